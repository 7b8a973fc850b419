/*
 * Turns element records from two sources, EndevorElementCSVBean rows and
 * EndevorServiceStub.ElementDetail objects, into ElementViewElement objects that share one set of
 * setters. populateElementViewModel is the entry point. It hands each input to
 * transformtoElementViewElement, which picks a branch by runtime type and copies every field
 * across one setter at a time. Separate version and level values are joined by mergeVersionLevel.
 * Dates become strings by convertDateTime for CSV input, or by DateUtils.calendarToString for
 * service input. Both instance fields are overwritten on each call, so an instance holds the
 * results of only its latest conversion.
 */
package com.ca.endevor.model;

import com.ca.endevor.core.utils.DateUtils;
import com.ca.endevor.datasource.EndevorElementCSVBean;
import com.ca.endevor.service.stub.EndevorServiceStub;

import java.util.ArrayList;

public class ElementViewModel {
	/**
	 * List built by the latest populateElementViewModel call; it stays null until the first call
	 * and is replaced, not appended to, on each later call.
	 */
	private ArrayList<ElementViewElement> elementList = null;
	/**
	 * The element most recently produced by transformtoElementViewElement; each branch assigns a
	 * fresh object here before filling and returning it, so after a run it holds the last
	 * successful conversion.
	 */
	private ElementViewElement endevorViewElement = null;

	/**
	 * Converts each input in order and returns the results as a plain Object array in the same
	 * order. An empty input yields an empty array, and a null array fails at the length read. Null
	 * entries and inputs of an unrecognised type do not throw: the transformer returns null for
	 * them, and that null is added as an entry.
	 */
	public final Object[] populateElementViewModel(Object[] endevorList) {
		// A new list per call keeps results of an earlier call out of this one.
		elementList = new ArrayList<ElementViewElement>();
		for (int i = 0; i < endevorList.length; i++) {
			// Each element is converted in its own try, so one bad record is reported and skipped
			// while the rest still convert; a skipped record leaves no entry, which shifts the
			// positions of later results by one.
			try {
				ElementViewElement transformedElement = transformtoElementViewElement(endevorList[i]);
				elementList.add(transformedElement);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("transformation failed for " + endevorList[i].getClass());
			}
		}
		// toArray returns Object[], so callers reach the ElementViewElement entries, or nulls,
		// only after casting.
		return elementList.toArray();
	}

	/**
	 * Dispatches on the runtime type of obj and returns a new ElementViewElement filled from it,
	 * or null for any other type, including a null obj since instanceof is false for null. Both
	 * branches call the same setters in the same order; a field set in only one branch stays unset
	 * for objects from the other source.
	 */
	private ElementViewElement transformtoElementViewElement(Object obj) {
		// CSV branch: counts and flags are copied as the bean returns them, and each date and its
		// time arrive as two separate values that convertDateTime joins.
		if (obj instanceof EndevorElementCSVBean) {
			EndevorElementCSVBean en = (EndevorElementCSVBean) obj;
			endevorViewElement = new ElementViewElement();
			endevorViewElement.setFull_element_name(en.getFull_elm_name());
			endevorViewElement.setNosource(en.getNosource());
			endevorViewElement.setSite_id(en.getSite_id());
			endevorViewElement.setEnv_name(en.getEnv_name());
			endevorViewElement.setStg_name(en.getStg_name());
			endevorViewElement.setStg_id(en.getStg_id());
			endevorViewElement.setStg_num(en.getStg_num());
			endevorViewElement.setStg_seq_num(en.getStg_seq_num());
			endevorViewElement.setSys_name(en.getSys_name());
			endevorViewElement.setSbs_name(en.getSbs_name());
			endevorViewElement.setType_name(en.getType_name());
			endevorViewElement.setProc_grp_name(en.getProc_grp_name());
			// Joins the separate date and time columns into one string, e.g. date "D" and time "T"
			// become "D T".
			endevorViewElement.setUpdate_time(convertDateTime(en.getUpdt_date(), en.getUpdt_time()));
			endevorViewElement.setSignout_id(en.getSignout_id());
			// Version and level come as two values and are combined into one, e.g. "1" and "5"
			// become "0105"; a blank version leaves the field null.
			endevorViewElement.setElm_vvll(mergeVersionLevel(en.getElm_vv(), en.getElm_ll()));
			endevorViewElement.setCmpnt_vvll(mergeVersionLevel(en.getCmpnt_vv(), en.getCmpnt_ll()));
			endevorViewElement.setRel_id(en.getRel_id());
			endevorViewElement.setLast_act_mod_elm(en.getLast_act_mod_elm());
			endevorViewElement.setLast_act(en.getLast_act());
			endevorViewElement.setEndevor_rc(en.getEndevor_rc());
			endevorViewElement.setLast_act_time(convertDateTime(en.getLast_act_date(), en.getLast_act_time()));
			endevorViewElement.setLast_act_usrid(en.getLast_act_usrid());
			endevorViewElement.setLast_act_ccid(en.getLast_act_ccid());
			endevorViewElement.setLast_act_comment(en.getLast_act_comment());
			endevorViewElement.setElm_base_mbr(en.getElm_base_mbr());
			endevorViewElement.setElm_base_time(convertDateTime(en.getElm_base_date(), en.getElm_base_time()));
			endevorViewElement.setElm_base_num_stmts(en.getElm_base_num_stmts());
			endevorViewElement.setBase_vvll(mergeVersionLevel(en.getBase_vv(), en.getBase_ll()));
			endevorViewElement.setBase_compressed(en.getBase_compressed());
			endevorViewElement.setBase_usrid(en.getBase_usrid());
			endevorViewElement.setBase_comment(en.getBase_comment());
			endevorViewElement.setElm_delta_mbr_name(en.getElm_delta_mbr_name());
			endevorViewElement.setElm_last_ll_time(convertDateTime(en.getElm_last_ll_date(), en.getElm_last_ll_time()));
			endevorViewElement.setElm_last_ll_num_stmts(en.getElm_last_ll_num_stmts());
			endevorViewElement.setElm_last_ll_usrid(en.getElm_last_ll_usrid());
			endevorViewElement.setElm_last_ll_ccid(en.getElm_last_ll_ccid());
			endevorViewElement.setElm_last_ll_comment(en.getElm_last_ll_comment());
			endevorViewElement.setElm_last_ll_num_insert(en.getElm_last_ll_num_insert());
			endevorViewElement.setElm_last_ll_num_delete(en.getElm_last_ll_num_delete());
			endevorViewElement.setElm_delta_format(en.getElm_delta_format());
			endevorViewElement.setCmpnt_mbr(en.getCmpnt_mbr());
			endevorViewElement.setCmpnt_time(convertDateTime(en.getCmpnt_date(), en.getCmpnt_time()));
			endevorViewElement.setCmpnt_base_num_stmts(en.getCmpnt_base_num_stmts());
			endevorViewElement.setCmpnt_base_vvll(mergeVersionLevel(en.getCmpnt_base_vv(), en.getCmpnt_ll()));
			endevorViewElement.setCmpnt_delta_mbr_name(en.getCmpnt_delta_mbr_name());
			endevorViewElement
					.setCmpnt_last_ll_time(convertDateTime(en.getCmpnt_last_ll_date(), en.getCmpnt_last_ll_time()));
			endevorViewElement.setCmpnt_last_ll_num_stmts(en.getCmpnt_last_ll_num_stmts());
			endevorViewElement.setCmpnt_last_ll_num_insert(en.getCmpnt_last_ll_num_insert());
			endevorViewElement.setCmpnt_last_ll_num_delete(en.getCmpnt_last_ll_num_delete());
			endevorViewElement.setCmpnt_delta_format(en.getCmpnt_delta_format());
			endevorViewElement.setCmpnt_list_monitor(en.getCmpnt_list_monitor());
			endevorViewElement.setCmpnt_list_copied(en.getCmpnt_list_copied());
			endevorViewElement.setCmpnt_list_loc(en.getCmpnt_list_loc());
			endevorViewElement.setMove_time(convertDateTime(en.getMove_date(), en.getMove_time()));
			endevorViewElement.setMove_usrid(en.getMove_usrid());
			endevorViewElement.setProc_flg(en.getProc_flg());
			endevorViewElement.setProc_failed(en.getProc_failed());
			endevorViewElement.setLast_proc_time(convertDateTime(en.getLast_proc_date(), en.getLast_proc_time()));
			endevorViewElement.setGenerate_time(convertDateTime(en.getGenerate_date(), en.getGenerate_time()));
			endevorViewElement.setGenerate_usrid(en.getGenerate_usrid());
			endevorViewElement.setGenerate_ccid(en.getGenerate_ccid());
			endevorViewElement.setGenerate_comment(en.getGenerate_comment());
			endevorViewElement.setFailed_lit(en.getFailed_lit());
			endevorViewElement.setProc_name(en.getProc_name());
			endevorViewElement.setProc_rc(en.getProc_rc());
			endevorViewElement.setRetr_time(convertDateTime(en.getRetr_date(), en.getRetr_time()));
			endevorViewElement.setRetr_usrid(en.getRetr_usrid());
			endevorViewElement.setRetr_ccid(en.getRetr_ccid());
			endevorViewElement.setRetr_comment(en.getRetr_comment());
			endevorViewElement.setPkg_id_s(en.getPkg_id_s());
			endevorViewElement.setPkg_exec_time_s(convertDateTime(en.getPkg_exec_date_s(), en.getPkg_exec_time_s()));
			endevorViewElement.setBacked_out_o(en.getBacked_out_o());
			endevorViewElement.setPkg_id_o(en.getPkg_id_o());
			endevorViewElement.setPkg_exec_time_o(convertDateTime(en.getPkg_exec_date_o(), en.getPkg_exec_time_o()));
			endevorViewElement.setPkg_id(en.getPkg_id());
			endevorViewElement.setLocked_time(convertDateTime(en.getLocked_date(), en.getLocked_time()));
			endevorViewElement.setSite_id_f(en.getSite_id_f());
			endevorViewElement.setEnv_name_f(en.getEnv_name_f());
			endevorViewElement.setSys_name_f(en.getSys_name_f());
			endevorViewElement.setSbs_name_f(en.getSbs_name_f());
			endevorViewElement.setElm_f(en.getElm_f());
			endevorViewElement.setType_name_f(en.getType_name_f());
			endevorViewElement.setStg_num_f(en.getStg_num_f());
			endevorViewElement.setAct_that_updt_f(en.getAct_that_updt_f());
			// Same joining, applied to the from-location version and level.
			endevorViewElement.setVvll_num_f(mergeVersionLevel(en.getVv_num_f(), en.getLl_num_f()));
			endevorViewElement.setAdd_updt_dsn_path_f(en.getAdd_updt_dsn_path_f());
			endevorViewElement.setAdd_updt_mbr_file_f(en.getAdd_updt_mbr_file_f());
			endevorViewElement.setRetr_dsn_path_t(en.getRetr_dsn_path_t());
			endevorViewElement.setRetr_mbr_file_t(en.getRetr_mbr_file_t());
			endevorViewElement.setUser_data(en.getUser_data());
			return endevorViewElement;
		} else if (obj instanceof EndevorServiceStub.ElementDetail) {
			EndevorServiceStub.ElementDetail en = (EndevorServiceStub.ElementDetail) obj;
			endevorViewElement = new ElementViewElement();
			endevorViewElement.setFull_element_name(en.getFullElmName());
			endevorViewElement.setNosource(en.getNosource());
			endevorViewElement.setSite_id(en.getSiteId());
			endevorViewElement.setEnv_name(en.getEnvName());
			endevorViewElement.setStg_name(en.getStgName());
			endevorViewElement.setStg_id(en.getStgId());
			endevorViewElement.setStg_num(en.getStgNum());
			endevorViewElement.setStg_seq_num(en.getStgSeqNum());
			endevorViewElement.setSys_name(en.getSysName());
			endevorViewElement.setSbs_name(en.getSbsName());
			endevorViewElement.setType_name(en.getTypeName());
			endevorViewElement.setProc_grp_name(en.getProcGrpName());
			// The service record carries date and time in one value, so no separate time getter is
			// read and convertDateTime is not used in this branch.
			endevorViewElement.setUpdate_time(DateUtils.calendarToString(en.getUpdtDate()));
			endevorViewElement.setSignout_id(en.getSignoutId());
			endevorViewElement.setElm_vvll(mergeVersionLevel(en.getElmVv(), en.getElmLl()));
			endevorViewElement.setCmpnt_vvll(mergeVersionLevel(en.getCmpntVv(), en.getCmpntLl()));
			endevorViewElement.setRel_id(en.getRelId());
			endevorViewElement.setLast_act_mod_elm(en.getLastActModElm());
			endevorViewElement.setLast_act(en.getLastAct());
			endevorViewElement.setEndevor_rc(en.getEndevorRc());
			endevorViewElement.setLast_act_time(DateUtils.calendarToString(en.getLastActDate()));
			endevorViewElement.setLast_act_usrid(en.getLastActUsrid());
			endevorViewElement.setLast_act_ccid(en.getLastActCcid());
			endevorViewElement.setLast_act_comment(en.getLastActComment());
			endevorViewElement.setElm_base_mbr(en.getElmBaseMbr());
			endevorViewElement.setElm_base_time(DateUtils.calendarToString(en.getElmBaseDate()));
			// Integer.toString renders the int count as text, e.g. 120 becomes "120".
			endevorViewElement.setElm_base_num_stmts(Integer.toString(en.getElmBaseNumStmts()));
			endevorViewElement.setBase_vvll(mergeVersionLevel(en.getBaseVv(), en.getBaseLl()));
			endevorViewElement.setBase_compressed(en.getBaseCompressed());
			endevorViewElement.setBase_usrid(en.getBaseUsrid());
			endevorViewElement.setBase_comment(en.getBaseComment());
			endevorViewElement.setElm_delta_mbr_name(en.getElmDeltaMbrName());
			endevorViewElement.setElm_last_ll_time(DateUtils.calendarToString(en.getElmLastLlDate()));
			endevorViewElement.setElm_last_ll_num_stmts(Integer.toString(en.getElmLastLlNumStmts()));
			endevorViewElement.setElm_last_ll_usrid(en.getElmLastLlUsrid());
			endevorViewElement.setElm_last_ll_ccid(en.getElmLastLlCcid());
			endevorViewElement.setElm_last_ll_comment(en.getElmLastLlComment());
			endevorViewElement.setElm_last_ll_num_insert(Integer.toString(en.getElmLastLlNumInsert()));
			endevorViewElement.setElm_last_ll_num_delete(Integer.toString(en.getElmLastLlNumDelete()));
			endevorViewElement.setElm_delta_format(en.getElmDeltaFormat());
			endevorViewElement.setCmpnt_mbr(en.getCmpntMbr());
			endevorViewElement.setCmpnt_time(DateUtils.calendarToString(en.getCmpntDate()));
			endevorViewElement.setCmpnt_base_num_stmts(Integer.toString(en.getCmpntBaseNumStmts()));
			endevorViewElement.setCmpnt_base_vvll(mergeVersionLevel(en.getCmpntBaseVv(), en.getCmpntBaseLl()));
			endevorViewElement.setCmpnt_delta_mbr_name(en.getCmpntDeltaMbrName());
			endevorViewElement.setCmpnt_last_ll_time(DateUtils.calendarToString(en.getCmpntLastLlDate()));
			endevorViewElement.setCmpnt_last_ll_num_stmts(Integer.toString(en.getCmpntLastLlNumStmts()));
			endevorViewElement.setCmpnt_last_ll_num_insert(Integer.toString(en.getCmpntLastLlNumInsert()));
			endevorViewElement.setCmpnt_last_ll_num_delete(Integer.toString(en.getCmpntLastLlNumDelete()));
			endevorViewElement.setCmpnt_delta_format(en.getCmpntDeltaFormat());
			endevorViewElement.setCmpnt_list_monitor(en.getCmpntListMonitor());
			endevorViewElement.setCmpnt_list_copied(en.getCmpntListCopied());
			endevorViewElement.setCmpnt_list_loc(en.getCmpntListLoc());
			endevorViewElement.setMove_time(DateUtils.calendarToString(en.getMoveDate()));
			endevorViewElement.setMove_usrid(en.getMoveUsrid());
			endevorViewElement.setProc_flg(en.getProcFlg());
			endevorViewElement.setProc_failed(en.getProcFailed());
			endevorViewElement.setLast_proc_time(DateUtils.calendarToString(en.getLastProcDate()));
			endevorViewElement.setGenerate_time(DateUtils.calendarToString(en.getGenerateDate()));
			endevorViewElement.setGenerate_usrid(en.getGenerateUsrid());
			endevorViewElement.setGenerate_ccid(en.getGenerateCcid());
			endevorViewElement.setGenerate_comment(en.getGenerateComment());
			endevorViewElement.setFailed_lit(en.getFailedLit());
			endevorViewElement.setProc_name(en.getProcName());
			endevorViewElement.setProc_rc(en.getProcRc());
			endevorViewElement.setRetr_time(DateUtils.calendarToString(en.getRetrDate()));
			endevorViewElement.setRetr_usrid(en.getRetrUsrid());
			endevorViewElement.setRetr_ccid(en.getRetrCcid());
			endevorViewElement.setRetr_comment(en.getRetrComment());
			endevorViewElement.setPkg_id_s(en.getPkgIdSource());
			endevorViewElement.setPkg_exec_time_s(DateUtils.calendarToString(en.getPkgExecDateSource()));
			endevorViewElement.setBacked_out_o(en.getBackedOutOutput());
			endevorViewElement.setPkg_id_o(en.getPkgIdOutput());
			endevorViewElement.setPkg_exec_time_o(DateUtils.calendarToString(en.getPkgExecDateOutput()));
			endevorViewElement.setPkg_id(en.getPkgId());
			endevorViewElement.setLocked_time(DateUtils.calendarToString(en.getLockedDate()));
			endevorViewElement.setSite_id_f(en.getSiteIdFrom());
			endevorViewElement.setEnv_name_f(en.getEnvNameFrom());
			endevorViewElement.setSys_name_f(en.getSysNameFrom());
			endevorViewElement.setSbs_name_f(en.getSbsNameFrom());
			endevorViewElement.setElm_f(en.getElmFrom());
			endevorViewElement.setType_name_f(en.getTypeNameFrom());
			endevorViewElement.setStg_num_f(en.getStgNumFrom());
			endevorViewElement.setAct_that_updt_f(en.getActThatUpdtFrom());
			endevorViewElement.setVvll_num_f(mergeVersionLevel(en.getVvNumFrom(), en.getLlNumFrom()));
			endevorViewElement.setAdd_updt_dsn_path_f(en.getAddUpdtDsnPathFrom());
			endevorViewElement.setAdd_updt_mbr_file_f(en.getAddUpdtMbrFileFrom());
			endevorViewElement.setRetr_dsn_path_t(en.getRetrDsnPathTo());
			endevorViewElement.setRetr_mbr_file_t(en.getRetrMbrFileTo());
			endevorViewElement.setUser_data(en.getUserData());
			return endevorViewElement;
		} else {
			// Unknown types produce null rather than an exception, so the caller's catch never
			// runs for them and the null is kept as an entry.
			return null;
		}

	}

	/**
	 * Builds a combined version-level string by left-padding each part with a single zero when it
	 * is shorter than two characters, then concatenating version first.
	 */
	private String mergeVersionLevel(String version, String level) {
		// A null, empty or whitespace-only version means no version is recorded, so null is
		// returned without reading level.
		if (version == null || version.trim().isEmpty()) {
			return null;
		}

		// Only one zero is added, so "" becomes "0" and "7" becomes "07"; values of two or more
		// characters are kept as they are, so "123" stays three characters and the result is then
		// longer than four.
		if (version.length() < 2) {
			version = "0" + version;
		}

		// Level gets the same padding, e.g. "3" becomes "03". Level is read only after version
		// passed the check above, and its length is taken directly, so a non-blank version is
		// expected to come with a non-null level.
		if (level.length() < 2) {
			level = "0" + level;
		}

		// Example: version "12" and level "3" give "12" + "03" = "1203".
		return version + level;

	}

	/**
	 * Joins a date string and a time string with one space between them; only the CSV branch calls
	 * it.
	 */
	private String convertDateTime(String date, String time) {

		// String concatenation writes a null part as the text "null", so date "D" with a missing
		// time gives "D null", and both missing give "null null".
		return date + " " + time;
	}

}
