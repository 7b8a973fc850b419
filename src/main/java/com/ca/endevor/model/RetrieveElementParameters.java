package com.ca.endevor.model;

/**
 * Where a RETRIEVE writes the element when not to the workspace: a data set or a USS path.
 */
public class RetrieveElementParameters {

	private final String dsn;
	private final String ussPath;
	private final boolean replaceMember;

	public RetrieveElementParameters(String dsn, String ussPath, boolean replaceMember) {
		this.dsn = dsn;
		this.ussPath = ussPath;
		this.replaceMember = replaceMember;
	}

	/** The target data set ("TO DSN"), or null. */
	public String getDsn() {
		return dsn;
	}

	/** The target USS path ("TO PATH"), or null. */
	public String getUssPath() {
		return ussPath;
	}

	/** Whether an existing member is replaced. */
	public boolean isReplaceMember() {
		return replaceMember;
	}
}
