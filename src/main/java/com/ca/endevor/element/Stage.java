package com.ca.endevor.element;

import java.util.Vector;

/**
 * One row of the LIST STAGE extract.
 * Columns: site_id, env_name, stg_name, stg_id, stg_seq_num, entry_stg (Y/N).
 */
public class Stage {

	private String siteId;
	private String envName;
	private String stgName;
	private String stgId;
	private String stgSeqNum;
	private Boolean isEntry;

	public Stage(Vector<String> fields) {
		siteId = fields.get(0);
		envName = fields.get(1);
		stgName = fields.get(2);
		stgId = fields.get(3);
		stgSeqNum = fields.get(4);
		isEntry = entryFlag(fields.get(5));
	}

	/** "Y" is true, "N" false, anything else unknown (null). */
	static Boolean entryFlag(String value) {
		if ("Y".equals(value)) {
			return Boolean.TRUE;
		}
		return "N".equals(value) ? Boolean.FALSE : null;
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

	public Boolean getIsEntry() {
		return isEntry;
	}
}
