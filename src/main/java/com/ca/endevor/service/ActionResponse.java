package com.ca.endevor.service;

import java.util.List;

/**
 * The outcome of a REST action: its return code (text, "1000" when the client got no result) and
 * messages. Return code 0 is success, below 8 a success with warning, 8 and more an error.
 */
public class ActionResponse {

	private String returnCode;
	private List<String> messages;

	public ActionResponse(String returnCode, List<String> messages) {
		this.returnCode = returnCode;
		this.messages = messages;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public int getIntReturnCode() {
		return Integer.parseInt(returnCode.trim());
	}

	public boolean isSuccess() {
		return getIntReturnCode() < 8;
	}

	public boolean isWarning() {
		return getIntReturnCode() > 0 && getIntReturnCode() < 8;
	}

	public boolean isError() {
		return getIntReturnCode() >= 8;
	}

	public String getMessagesAsText() {
		return messages == null ? "" : String.join("\n", messages);
	}
}
