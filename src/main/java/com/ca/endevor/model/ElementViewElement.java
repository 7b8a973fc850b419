/*
 * Holds one element's listed attributes as strings, filled one by one through the setters, copied
 * whole by the protected constructor, or derived from a local workspace file and its Project.
 * getElementDescriptor is the way out: it reads only the name, type, processor group, location and
 * elm_vvll fields and adds the CCID and description of the IProject it is given. The project and
 * components fields are not listed columns; callers attach them later through their setters. No
 * setter checks or trims its text, so a value's form is tested only when getElementDescriptor
 * splits elm_vvll.
 */
package com.ca.endevor.model;

import com.ca.endevor.element.ElementDescriptor;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * One element row: the fields of an element as the server lists them (ElementViewModel fills
 * them from an ElementDetail or an extract CSV row), all kept as text. "vvll" values are version
 * and level joined, e.g. "0102".
 */
public class ElementViewElement {

	/**
	 * The element name: the file name without its extension when built from a local file, and the
	 * element name of every descriptor built from this row.
	 */
	private String full_element_name = null;
	private String nosource = null;
	private String site_id = null;
	private String env_name = null;
	private String stg_name = null;
	/**
	 * Passed to the descriptor as the stage; stg_name is not read there. The local constructor
	 * gives both fields the project's stage.
	 */
	private String stg_id = null;
	private String stg_num = null;
	private String stg_seq_num = null;
	private String sys_name = null;
	private String sbs_name = null;
	private String type_name = null;
	private String proc_grp_name = null;
	private String update_time = null;
	private String signout_id = null;
	/**
	 * Must be null, empty, or at least four characters long, since getElementDescriptor takes
	 * characters 0 to 2 and 2 to 4; "012" would make substring(2, 4) throw
	 * StringIndexOutOfBoundsException.
	 */
	private String elm_vvll = null;
	private String cmpnt_vvll = null;
	private String rel_id = null;
	private String last_act_mod_elm = null;
	private String last_act = null;
	private String endevor_rc = null;
	private String last_act_time = null;
	private String last_act_usrid = null;
	private String last_act_ccid = null;
	private String last_act_comment = null;
	private String elm_base_mbr = null;
	private String elm_base_time = null;
	private String elm_base_num_stmts = null;
	private String base_vvll = null;
	private String base_compressed = null;
	private String base_usrid = null;
	private String base_comment = null;
	private String elm_delta_mbr_name = null;
	private String elm_last_ll_time = null;
	private String elm_last_ll_num_stmts = null;
	private String elm_last_ll_usrid = null;
	private String elm_last_ll_ccid = null;
	private String elm_last_ll_comment = null;
	private String elm_last_ll_num_insert = null;
	private String elm_last_ll_num_delete = null;
	private String elm_delta_format = null;
	private String cmpnt_mbr = null;
	private String cmpnt_time = null;
	private String cmpnt_base_num_stmts = null;
	private String cmpnt_base_vvll = null;
	private String cmpnt_delta_mbr_name = null;
	private String cmpnt_last_ll_time = null;
	private String cmpnt_last_ll_num_stmts = null;
	private String cmpnt_last_ll_num_insert = null;
	private String cmpnt_last_ll_num_delete = null;
	private String cmpnt_delta_format = null;
	private String cmpnt_list_monitor = null;
	private String cmpnt_list_copied = null;
	private String cmpnt_list_loc = null;
	private String move_time = null;
	private String move_usrid = null;
	private String proc_flg = null;
	private String proc_failed = null;
	private String last_proc_time = null;
	private String generate_time = null;
	private String generate_usrid = null;
	private String generate_ccid = null;
	private String generate_comment = null;
	private String failed_lit = null;
	private String proc_name = null;
	private String proc_rc = null;
	private String retr_time = null;
	private String retr_usrid = null;
	private String retr_ccid = null;
	private String retr_comment = null;
	private String pkg_id_s = null;
	private String pkg_exec_time_s = null;
	private String backed_out_o = null;
	private String pkg_id_o = null;
	private String pkg_exec_time_o = null;
	private String pkg_id = null;
	private String locked_time = null;
	private String site_id_f = null;
	private String env_name_f = null;
	private String sys_name_f = null;
	private String sbs_name_f = null;
	private String elm_f = null;
	private String type_name_f = null;
	private String stg_num_f = null;
	private String act_that_updt_f = null;
	private String vvll_num_f = null;
	private String add_updt_dsn_path_f = null;
	private String add_updt_mbr_file_f = null;
	private String retr_dsn_path_t = null;
	private String retr_mbr_file_t = null;
	private String user_data = null;
	/**
	 * False until setUsing_components(true); the local constructor leaves it false and the copy
	 * constructor copies it.
	 */
	private boolean using_components = false;
	/**
	 * A link to the project, not a listed column; the copy constructor shares the same Project
	 * object rather than duplicating it.
	 */
	private Project project = null;
	/**
	 * Null until setComponents; the copy constructor hands the copy the same list object, so
	 * changes made through one row's list show in the other's.
	 */
	private List<Component> components = null;

	/**
	 * Leaves every field null and using_components false; the caller fills the row through the
	 * setters.
	 */
	public ElementViewElement() {
	}

	/**
	 * Copies every field of the given element.
	 */
	protected ElementViewElement(ElementViewElement from) {
		// getDeclaredFields returns only this class's fields, so a subclass calling this
		// constructor gets its own fields left at their initial values. Code inside the declaring
		// class may read and write its private fields by reflection without setAccessible.
		try {
			for (Field field : ElementViewElement.class.getDeclaredFields()) {
				// Copies references, not contents: this is enough for the immutable strings, but
				// project and components end up shared. A final field added to the class would
				// make set throw IllegalAccessException.
				field.set(this, field.get(from));
			}
		} catch (IllegalAccessException e) {
			// IllegalAccessException is checked; wrapping it lets the constructor declare no
			// exceptions, and since it escapes the constructor no half-copied row reaches the
			// caller.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Describes a local workspace file as an element of the project: the name is the file name
	 * without its extension, the type the one the connection gives for the extension, and the
	 * location the project's. For example "PROG1.cbl" gives element PROG1 of the type whose file
	 * extension is "cbl".
	 */
	public ElementViewElement(IFile localFile, Project prj) {
		// Null when the name has no dot; the name is then kept whole, e.g. "MAKEFILE" gives
		// element MAKEFILE and a null extension is passed to getTypeBasedOnExtension.
		String ext = localFile.getFileExtension();
		String name = localFile.getName();
		if (ext != null) {
			// Drops the extension and its dot: "PROG1.cbl" has length 9 and the extension length
			// 3, so the end index is 9 - 3 - 1 = 5.
			name = name.substring(0, name.length() - ext.length() - 1);
		}
		this.full_element_name = name;
		// The project holds only the connection's name; the connection is looked up by that name,
		// and the type is chosen from its settings for this project and extension.
		this.type_name = ConnectionList.getInstance().getConnection(prj.getConnection()).getTypeBasedOnExtension(prj, ext);
		this.env_name = prj.getEnvironment();
		// The project has a single stage value, used for both stage fields so that the
		// descriptor's stage, taken from stg_id, is the project's stage.
		this.stg_id = prj.getStage();
		this.stg_name = prj.getStage();
		this.sys_name = prj.getSystem();
		this.sbs_name = prj.getSubsystem();
		// The only constructor that sets the project; stg_num, elm_vvll and the other listed
		// fields stay null, so a descriptor of such a row gets empty version and level.
		this.project = prj;
	}

	/**
	 * Builds a descriptor from this element's location, name, type, processor group and version
	 * plus the project's CCID and description, with no-signout "Y" and override "N". Callers
	 * change the options they need.
	 */
	public ElementDescriptor getElementDescriptor(IProject prj) {
		// A new descriptor on each call, so a caller may change its options without touching this
		// row or other descriptors.
		ElementDescriptor desc = new ElementDescriptor();
		// CCID and comment come from the project passed in, not from this row's last_act_ccid, so
		// the same row gives different descriptors for different projects.
		desc.setCcid(prj.getCCID());
		desc.setComm(prj.getDescription());
		desc.setEle(full_element_name);
		desc.setTyp(type_name);
		// Null for a row built from a local file, and passed on as null; no default processor
		// group is filled in.
		desc.setPgroup(proc_grp_name);
		desc.setEnv(env_name);
		desc.setStg(stg_id);
		desc.setSys(sys_name);
		desc.setSub(sbs_name);
		// "0102" gives version "01" and level "02"; no version gives empty strings.
		if (elm_vvll != null && !elm_vvll.isEmpty()) {
			desc.setVer(elm_vvll.substring(0, 2));
			desc.setLev(elm_vvll.substring(2, 4));
		} else {
			desc.setVer(""); //$NON-NLS-1$
			desc.setLev(""); //$NON-NLS-1$
		}
		desc.setNoSignout("Y"); //$NON-NLS-1$
		desc.setOverride("N"); //$NON-NLS-1$
		return desc;
	}

	public boolean isUsing_components() {
		return using_components;
	}

	public void setUsing_components(boolean using_components) {
		this.using_components = using_components;
	}

	/**
	 * @return the project whose tree shows this element, or null
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * Replacing the project leaves the location fields as they were, so a row built from a file
	 * keeps the environment, system and stage of the project it was built with.
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * @return the input and output components last listed for this element, or null
	 */
	public List<Component> getComponents() {
		return components;
	}

	/**
	 * Stores the caller's list itself; later changes to that list show through getComponents.
	 */
	public void setComponents(List<Component> components) {
		this.components = components;
	}

	public String getFull_element_name() {
		return full_element_name;
	}

	public void setFull_element_name(String full_element_name) {
		this.full_element_name = full_element_name;
	}

	public String getNosource() {
		return nosource;
	}

	public void setNosource(String nosource) {
		this.nosource = nosource;
	}

	public void setSite_id(String site_id) {
		this.site_id = site_id;
	}

	public String getEnv_name() {
		return env_name;
	}

	public void setEnv_name(String env_name) {
		this.env_name = env_name;
	}

	public void setStg_name(String stg_name) {
		this.stg_name = stg_name;
	}

	public String getStg_id() {
		return stg_id;
	}

	/**
	 * Independent of stg_name; nothing in this class keeps the two equal after construction.
	 */
	public void setStg_id(String stg_id) {
		this.stg_id = stg_id;
	}

	public String getStg_num() {
		return stg_num;
	}

	public void setStg_num(String stg_num) {
		this.stg_num = stg_num;
	}

	public void setStg_seq_num(String stg_seq_num) {
		this.stg_seq_num = stg_seq_num;
	}

	public String getSys_name() {
		return sys_name;
	}

	public void setSys_name(String sys_name) {
		this.sys_name = sys_name;
	}

	public String getSbs_name() {
		return sbs_name;
	}

	public void setSbs_name(String sbs_name) {
		this.sbs_name = sbs_name;
	}

	public String getType_name() {
		return type_name;
	}

	/**
	 * Overrides the type found by extension in the local constructor; getElementDescriptor sends
	 * whatever is set here.
	 */
	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public String getProc_grp_name() {
		return proc_grp_name;
	}

	public void setProc_grp_name(String proc_grp_name) {
		this.proc_grp_name = proc_grp_name;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getSignout_id() {
		return signout_id;
	}

	public void setSignout_id(String signout_id) {
		this.signout_id = signout_id;
	}

	public String getElm_vvll() {
		return elm_vvll;
	}

	/**
	 * The value set here is what getElementDescriptor splits into version and level, under the
	 * length rule given at the field.
	 */
	public void setElm_vvll(String elm_vvll) {
		this.elm_vvll = elm_vvll;
	}

	public String getCmpnt_vvll() {
		return cmpnt_vvll;
	}

	/**
	 * Stored as given; only elm_vvll is split into version and level by this class.
	 */
	public void setCmpnt_vvll(String cmpnt_vvll) {
		this.cmpnt_vvll = cmpnt_vvll;
	}

	public void setRel_id(String rel_id) {
		this.rel_id = rel_id;
	}

	public void setLast_act_mod_elm(String last_act_mod_elm) {
		this.last_act_mod_elm = last_act_mod_elm;
	}

	public void setLast_act(String last_act) {
		this.last_act = last_act;
	}

	public void setEndevor_rc(String endevor_rc) {
		this.endevor_rc = endevor_rc;
	}

	public void setLast_act_time(String last_act_time) {
		this.last_act_time = last_act_time;
	}

	public void setLast_act_usrid(String last_act_usrid) {
		this.last_act_usrid = last_act_usrid;
	}

	public String getLast_act_ccid() {
		return last_act_ccid;
	}

	public void setLast_act_ccid(String last_act_ccid) {
		this.last_act_ccid = last_act_ccid;
	}

	public void setLast_act_comment(String last_act_comment) {
		this.last_act_comment = last_act_comment;
	}

	public void setElm_base_mbr(String elm_base_mbr) {
		this.elm_base_mbr = elm_base_mbr;
	}

	public void setElm_base_time(String elm_base_time) {
		this.elm_base_time = elm_base_time;
	}

	public void setElm_base_num_stmts(String elm_base_num_stmts) {
		this.elm_base_num_stmts = elm_base_num_stmts;
	}

	public void setBase_vvll(String base_vvll) {
		this.base_vvll = base_vvll;
	}

	public void setBase_compressed(String base_compressed) {
		this.base_compressed = base_compressed;
	}

	public void setBase_usrid(String base_usrid) {
		this.base_usrid = base_usrid;
	}

	public void setBase_comment(String base_comment) {
		this.base_comment = base_comment;
	}

	public void setElm_delta_mbr_name(String elm_delta_mbr_name) {
		this.elm_delta_mbr_name = elm_delta_mbr_name;
	}

	public String getElm_last_ll_time() {
		return elm_last_ll_time;
	}

	public void setElm_last_ll_time(String elm_last_ll_time) {
		this.elm_last_ll_time = elm_last_ll_time;
	}

	public void setElm_last_ll_num_stmts(String elm_last_ll_num_stmts) {
		this.elm_last_ll_num_stmts = elm_last_ll_num_stmts;
	}

	public void setElm_last_ll_usrid(String elm_last_ll_usrid) {
		this.elm_last_ll_usrid = elm_last_ll_usrid;
	}

	public void setElm_last_ll_ccid(String elm_last_ll_ccid) {
		this.elm_last_ll_ccid = elm_last_ll_ccid;
	}

	public void setElm_last_ll_comment(String elm_last_ll_comment) {
		this.elm_last_ll_comment = elm_last_ll_comment;
	}

	public void setElm_last_ll_num_insert(String elm_last_ll_num_insert) {
		this.elm_last_ll_num_insert = elm_last_ll_num_insert;
	}

	public void setElm_last_ll_num_delete(String elm_last_ll_num_delete) {
		this.elm_last_ll_num_delete = elm_last_ll_num_delete;
	}

	public void setElm_delta_format(String elm_delta_format) {
		this.elm_delta_format = elm_delta_format;
	}

	public void setCmpnt_mbr(String cmpnt_mbr) {
		this.cmpnt_mbr = cmpnt_mbr;
	}

	public void setCmpnt_time(String cmpnt_time) {
		this.cmpnt_time = cmpnt_time;
	}

	public void setCmpnt_base_num_stmts(String cmpnt_base_num_stmts) {
		this.cmpnt_base_num_stmts = cmpnt_base_num_stmts;
	}

	/**
	 * Stored as given and not split; the descriptor's version and level come from elm_vvll alone.
	 */
	public void setCmpnt_base_vvll(String cmpnt_base_vvll) {
		this.cmpnt_base_vvll = cmpnt_base_vvll;
	}

	public void setCmpnt_delta_mbr_name(String cmpnt_delta_mbr_name) {
		this.cmpnt_delta_mbr_name = cmpnt_delta_mbr_name;
	}

	public void setCmpnt_last_ll_time(String cmpnt_last_ll_time) {
		this.cmpnt_last_ll_time = cmpnt_last_ll_time;
	}

	public void setCmpnt_last_ll_num_stmts(String cmpnt_last_ll_num_stmts) {
		this.cmpnt_last_ll_num_stmts = cmpnt_last_ll_num_stmts;
	}

	public void setCmpnt_last_ll_num_insert(String cmpnt_last_ll_num_insert) {
		this.cmpnt_last_ll_num_insert = cmpnt_last_ll_num_insert;
	}

	public void setCmpnt_last_ll_num_delete(String cmpnt_last_ll_num_delete) {
		this.cmpnt_last_ll_num_delete = cmpnt_last_ll_num_delete;
	}

	public void setCmpnt_delta_format(String cmpnt_delta_format) {
		this.cmpnt_delta_format = cmpnt_delta_format;
	}

	public void setCmpnt_list_monitor(String cmpnt_list_monitor) {
		this.cmpnt_list_monitor = cmpnt_list_monitor;
	}

	public void setCmpnt_list_copied(String cmpnt_list_copied) {
		this.cmpnt_list_copied = cmpnt_list_copied;
	}

	public void setCmpnt_list_loc(String cmpnt_list_loc) {
		this.cmpnt_list_loc = cmpnt_list_loc;
	}

	public void setMove_time(String move_time) {
		this.move_time = move_time;
	}

	public void setMove_usrid(String move_usrid) {
		this.move_usrid = move_usrid;
	}

	public void setProc_flg(String proc_flg) {
		this.proc_flg = proc_flg;
	}

	public void setProc_failed(String proc_failed) {
		this.proc_failed = proc_failed;
	}

	public void setLast_proc_time(String last_proc_time) {
		this.last_proc_time = last_proc_time;
	}

	public void setGenerate_time(String generate_time) {
		this.generate_time = generate_time;
	}

	public void setGenerate_usrid(String generate_usrid) {
		this.generate_usrid = generate_usrid;
	}

	public void setGenerate_ccid(String generate_ccid) {
		this.generate_ccid = generate_ccid;
	}

	public void setGenerate_comment(String generate_comment) {
		this.generate_comment = generate_comment;
	}

	public void setFailed_lit(String failed_lit) {
		this.failed_lit = failed_lit;
	}

	public String getProc_name() {
		return proc_name;
	}

	public void setProc_name(String proc_name) {
		this.proc_name = proc_name;
	}

	public void setProc_rc(String proc_rc) {
		this.proc_rc = proc_rc;
	}

	public void setRetr_time(String retr_time) {
		this.retr_time = retr_time;
	}

	public void setRetr_usrid(String retr_usrid) {
		this.retr_usrid = retr_usrid;
	}

	public void setRetr_ccid(String retr_ccid) {
		this.retr_ccid = retr_ccid;
	}

	public void setRetr_comment(String retr_comment) {
		this.retr_comment = retr_comment;
	}

	public void setPkg_id_s(String pkg_id_s) {
		this.pkg_id_s = pkg_id_s;
	}

	public void setPkg_exec_time_s(String pkg_exec_time_s) {
		this.pkg_exec_time_s = pkg_exec_time_s;
	}

	public void setBacked_out_o(String backed_out_o) {
		this.backed_out_o = backed_out_o;
	}

	public void setPkg_id_o(String pkg_id_o) {
		this.pkg_id_o = pkg_id_o;
	}

	public void setPkg_exec_time_o(String pkg_exec_time_o) {
		this.pkg_exec_time_o = pkg_exec_time_o;
	}

	public void setPkg_id(String pkg_id) {
		this.pkg_id = pkg_id;
	}

	public void setLocked_time(String locked_time) {
		this.locked_time = locked_time;
	}

	public void setSite_id_f(String site_id_f) {
		this.site_id_f = site_id_f;
	}

	public void setEnv_name_f(String env_name_f) {
		this.env_name_f = env_name_f;
	}

	public void setSys_name_f(String sys_name_f) {
		this.sys_name_f = sys_name_f;
	}

	public void setSbs_name_f(String sbs_name_f) {
		this.sbs_name_f = sbs_name_f;
	}

	public void setElm_f(String elm_f) {
		this.elm_f = elm_f;
	}

	public void setType_name_f(String type_name_f) {
		this.type_name_f = type_name_f;
	}

	public void setStg_num_f(String stg_num_f) {
		this.stg_num_f = stg_num_f;
	}

	public void setAct_that_updt_f(String act_that_updt_f) {
		this.act_that_updt_f = act_that_updt_f;
	}

	/**
	 * Stored as given; getElementDescriptor uses elm_vvll, not this value, for the version and
	 * level.
	 */
	public void setVvll_num_f(String vvll_num_f) {
		this.vvll_num_f = vvll_num_f;
	}

	public void setAdd_updt_dsn_path_f(String add_updt_dsn_path_f) {
		this.add_updt_dsn_path_f = add_updt_dsn_path_f;
	}

	public void setAdd_updt_mbr_file_f(String add_updt_mbr_file_f) {
		this.add_updt_mbr_file_f = add_updt_mbr_file_f;
	}

	public void setRetr_dsn_path_t(String retr_dsn_path_t) {
		this.retr_dsn_path_t = retr_dsn_path_t;
	}

	public void setRetr_mbr_file_t(String retr_mbr_file_t) {
		this.retr_mbr_file_t = retr_mbr_file_t;
	}

	/**
	 * Like every setter here it stores the text unchecked, so an empty string and null stay
	 * distinct.
	 */
	public void setUser_data(String user_data) {
		this.user_data = user_data;
	}
}
