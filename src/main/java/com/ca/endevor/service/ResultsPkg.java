package com.ca.endevor.service;

/**
 * The outcome of one service request: return and reason code, the merged messages, the returned
 * attachments and, after an ADD, the new version/level.
 */
public class ResultsPkg {

	private int retcode = 0;
	private int reasoncode = 0;
	private String errorMessage;
	private Object stream;
	private String vvll;

	public int getRetcode() {
		return retcode;
	}

	public void setRetcode(int retcode) {
		this.retcode = retcode;
	}

	public int getReasoncode() {
		return reasoncode;
	}

	public void setReasoncode(int reasoncode) {
		this.reasoncode = reasoncode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** The whole attachments array of the response (OUTPUT or PRINT). */
	public Object getStream() {
		return stream;
	}

	public void setStream(Object stream) {
		this.stream = stream;
	}

	public String getVvll() {
		return vvll;
	}

	public void setVvll(String vvll) {
		this.vvll = vvll;
	}

	/**
	 * Keeps the highest return code of the requests made with this package, with its reason code.
	 * Both arguments are numeric text as the service returns them.
	 */
	public void setHighReturnCode(String returnCode, String reasonCode) {
		int rc = Integer.parseInt(returnCode.trim());
		if (rc >= retcode) {
			retcode = rc;
			reasoncode = Integer.parseInt(reasonCode.trim());
		}
	}

	/** Forgets the results of an earlier attempt. */
	public void resetResults() {
		retcode = 0;
		reasoncode = 0;
		errorMessage = null;
		stream = null;
		vvll = null;
	}
}
