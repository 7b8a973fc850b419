/*
 * Read-only view of one parsed CSV row. The constructor keeps the given field vector, and every
 * getter returns the string at a fixed column index, with no trimming, conversion or size check.
 * The columns run from index 0 to 106, so a short row fails only when a getter past its end is
 * called: with a 30-field row, getFull_elm_name works but getBase_vv (index 32) throws
 * ArrayIndexOutOfBoundsException.
 */
package com.ca.endevor.datasource;

import java.util.Vector;

/**
 * One element row of an element CSV extract. The columns are in the order of the getters below
 * (see src/main/wsdl/wire-format.md); dates are yyyy-MM-dd and times HH:mm:ss.
 */
public class EndevorElementCSVBean {

	/**
	 * Held by reference, not copied, so later changes to the vector show through the getters; with
	 * fields from CSVParse.parseLine no value is null and an empty column reads as "".
	 */
	private final Vector<String> fields;

	/**
	 * Accepts a vector of any length, including an empty one, because the column count is never
	 * checked here.
	 */
	public EndevorElementCSVBean(Vector<String> fields) {
		this.fields = fields;
	}

	/**
	 * ElementId reads the same column 0 for its element name, so moving this column changes both
	 * classes.
	 */
	public String getFull_elm_name() {
		return fields.get(0);
	}

	public String getNosource() {
		return fields.get(1);
	}

	public String getSite_id() {
		return fields.get(2);
	}

	public String getEnv_name() {
		return fields.get(3);
	}

	public String getStg_name() {
		return fields.get(4);
	}

	public String getStg_id() {
		return fields.get(5);
	}

	public String getStg_num() {
		return fields.get(6);
	}

	public String getStg_seq_num() {
		return fields.get(7);
	}

	public String getSys_name() {
		return fields.get(8);
	}

	public String getSbs_name() {
		return fields.get(9);
	}

	public String getType_name() {
		return fields.get(10);
	}

	public String getProc_grp_name() {
		return fields.get(11);
	}

	/**
	 * Columns 12 and 13 hold the update date and time as separate texts, and combining them into
	 * one date value is left to the caller.
	 */
	public String getUpdt_date() {
		return fields.get(12);
	}

	public String getUpdt_time() {
		return fields.get(13);
	}

	/**
	 * ElementId also reads column 14, as its signout id.
	 */
	public String getSignout_id() {
		return fields.get(14);
	}

	/**
	 * Version and level come as two columns (15 and 16), each its own string rather than one
	 * combined VVLL value.
	 */
	public String getElm_vv() {
		return fields.get(15);
	}

	public String getElm_ll() {
		return fields.get(16);
	}

	public String getCmpnt_vv() {
		return fields.get(17);
	}

	public String getCmpnt_ll() {
		return fields.get(18);
	}

	public String getRel_id() {
		return fields.get(19);
	}

	public String getLast_act_mod_elm() {
		return fields.get(20);
	}

	public String getLast_act() {
		return fields.get(21);
	}

	/**
	 * The return code is kept as text, so callers must parse it, and an empty column would make
	 * Integer.parseInt throw.
	 */
	public String getEndevor_rc() {
		return fields.get(22);
	}

	public String getLast_act_date() {
		return fields.get(23);
	}

	public String getLast_act_time() {
		return fields.get(24);
	}

	public String getLast_act_usrid() {
		return fields.get(25);
	}

	public String getLast_act_ccid() {
		return fields.get(26);
	}

	public String getLast_act_comment() {
		return fields.get(27);
	}

	public String getElm_base_mbr() {
		return fields.get(28);
	}

	public String getElm_base_date() {
		return fields.get(29);
	}

	public String getElm_base_time() {
		return fields.get(30);
	}

	/**
	 * Statement counts are strings too, so sorting or comparing them numerically needs a
	 * conversion first.
	 */
	public String getElm_base_num_stmts() {
		return fields.get(31);
	}

	public String getBase_vv() {
		return fields.get(32);
	}

	public String getBase_ll() {
		return fields.get(33);
	}

	public String getBase_compressed() {
		return fields.get(34);
	}

	public String getBase_usrid() {
		return fields.get(35);
	}

	public String getBase_comment() {
		return fields.get(36);
	}

	public String getElm_delta_mbr_name() {
		return fields.get(37);
	}

	public String getElm_last_ll_date() {
		return fields.get(38);
	}

	public String getElm_last_ll_time() {
		return fields.get(39);
	}

	public String getElm_last_ll_num_stmts() {
		return fields.get(40);
	}

	public String getElm_last_ll_usrid() {
		return fields.get(41);
	}

	public String getElm_last_ll_ccid() {
		return fields.get(42);
	}

	public String getElm_last_ll_comment() {
		return fields.get(43);
	}

	public String getElm_last_ll_num_insert() {
		return fields.get(44);
	}

	public String getElm_last_ll_num_delete() {
		return fields.get(45);
	}

	public String getElm_delta_format() {
		return fields.get(46);
	}

	/**
	 * Columns 47 to 61 describe the component in the same pattern as the element's base and delta
	 * columns above.
	 */
	public String getCmpnt_mbr() {
		return fields.get(47);
	}

	public String getCmpnt_date() {
		return fields.get(48);
	}

	public String getCmpnt_time() {
		return fields.get(49);
	}

	public String getCmpnt_base_num_stmts() {
		return fields.get(50);
	}

	public String getCmpnt_base_vv() {
		return fields.get(51);
	}

	public String getCmpnt_delta_mbr_name() {
		return fields.get(52);
	}

	public String getCmpnt_last_ll_date() {
		return fields.get(53);
	}

	public String getCmpnt_last_ll_time() {
		return fields.get(54);
	}

	public String getCmpnt_last_ll_num_stmts() {
		return fields.get(55);
	}

	public String getCmpnt_last_ll_num_insert() {
		return fields.get(56);
	}

	public String getCmpnt_last_ll_num_delete() {
		return fields.get(57);
	}

	public String getCmpnt_delta_format() {
		return fields.get(58);
	}

	public String getCmpnt_list_monitor() {
		return fields.get(59);
	}

	public String getCmpnt_list_copied() {
		return fields.get(60);
	}

	public String getCmpnt_list_loc() {
		return fields.get(61);
	}

	public String getMove_date() {
		return fields.get(62);
	}

	public String getMove_time() {
		return fields.get(63);
	}

	public String getMove_usrid() {
		return fields.get(64);
	}

	public String getProc_flg() {
		return fields.get(65);
	}

	public String getProc_failed() {
		return fields.get(66);
	}

	public String getLast_proc_date() {
		return fields.get(67);
	}

	public String getLast_proc_time() {
		return fields.get(68);
	}

	public String getGenerate_date() {
		return fields.get(69);
	}

	public String getGenerate_time() {
		return fields.get(70);
	}

	public String getGenerate_usrid() {
		return fields.get(71);
	}

	public String getGenerate_ccid() {
		return fields.get(72);
	}

	public String getGenerate_comment() {
		return fields.get(73);
	}

	public String getFailed_lit() {
		return fields.get(74);
	}

	public String getProc_name() {
		return fields.get(75);
	}

	public String getProc_rc() {
		return fields.get(76);
	}

	public String getRetr_date() {
		return fields.get(77);
	}

	public String getRetr_time() {
		return fields.get(78);
	}

	public String getRetr_usrid() {
		return fields.get(79);
	}

	public String getRetr_ccid() {
		return fields.get(80);
	}

	public String getRetr_comment() {
		return fields.get(81);
	}

	/**
	 * Indexes 82 to 88 come in _s and _o groups that only the getter names tell apart, so keep
	 * each index and name together when editing.
	 */
	public String getPkg_id_s() {
		return fields.get(82);
	}

	public String getPkg_exec_date_s() {
		return fields.get(83);
	}

	public String getPkg_exec_time_s() {
		return fields.get(84);
	}

	public String getBacked_out_o() {
		return fields.get(85);
	}

	public String getPkg_id_o() {
		return fields.get(86);
	}

	public String getPkg_exec_date_o() {
		return fields.get(87);
	}

	public String getPkg_exec_time_o() {
		return fields.get(88);
	}

	public String getPkg_id() {
		return fields.get(89);
	}

	public String getLocked_date() {
		return fields.get(90);
	}

	public String getLocked_time() {
		return fields.get(91);
	}

	/**
	 * The _f columns (92 to 103) and _t columns (104 and 105) are read like all others; inserting
	 * a column anywhere before them shifts every later index by one.
	 */
	public String getSite_id_f() {
		return fields.get(92);
	}

	public String getEnv_name_f() {
		return fields.get(93);
	}

	public String getSys_name_f() {
		return fields.get(94);
	}

	public String getSbs_name_f() {
		return fields.get(95);
	}

	public String getElm_f() {
		return fields.get(96);
	}

	public String getType_name_f() {
		return fields.get(97);
	}

	public String getStg_num_f() {
		return fields.get(98);
	}

	public String getAct_that_updt_f() {
		return fields.get(99);
	}

	public String getVv_num_f() {
		return fields.get(100);
	}

	public String getLl_num_f() {
		return fields.get(101);
	}

	public String getAdd_updt_dsn_path_f() {
		return fields.get(102);
	}

	public String getAdd_updt_mbr_file_f() {
		return fields.get(103);
	}

	public String getRetr_dsn_path_t() {
		return fields.get(104);
	}

	public String getRetr_mbr_file_t() {
		return fields.get(105);
	}

	/**
	 * Index 106 is the last column, so a row needs 107 fields for every getter to work.
	 */
	public String getUser_data() {
		return fields.get(106);
	}
}
