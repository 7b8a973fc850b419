package com.ca.endevor.element;

import java.util.Vector;

/**
 * One row of the LIST SUB extract: a subsystem of a system at one stage of an environment.
 * Columns: site_id, env_name, stg_name, stg_id, stg_seq_num, sys_name, sbs_name, entry_stg (Y/N).
 */
public class NSubSystem {

	private String siteId;
	private String envName;
	private String stgName;
	private String stgId;
	private String stgSeqNum;
	private String sysName;
	private String sbsName;
	private Boolean isEntry;

	public NSubSystem(Vector<String> fields) {
		siteId = fields.get(0);
		envName = fields.get(1);
		stgName = fields.get(2);
		stgId = fields.get(3);
		stgSeqNum = fields.get(4);
		sysName = fields.get(5);
		sbsName = fields.get(6);
		isEntry = Stage.entryFlag(fields.get(7));
	}

	public String getSiteId() {
		return siteId;
	}

	public String getEnvName() {
		return envName;
	}

	public String getStgName() {
		return stgName;
	}

	public String getStgId() {
		return stgId;
	}

	public String getStgSeqNum() {
		return stgSeqNum;
	}

	public String getSysName() {
		return sysName;
	}

	public String getSbsName() {
		return sbsName;
	}

	/** Whether this is the entry stage of its environment; null when the row does not say. */
	public Boolean getIsEntry() {
		return isEntry;
	}

	public void setIsEntry(Boolean isEntry) {
		this.isEntry = isEntry;
	}
}
