package com.ca.endevor.model;

/**
 * The access state of one repository in the ActionThrottle: its condition (GREEN, ORANGE, RED or
 * FIRSTTIME) and the reason it was cancelled. The ActionThrottle also locks on it.
 */
public class RepositoryPacket {

	private int condition = ActionThrottle.FIRSTTIME;
	private String reason = null;

	public int getCondition() {
		return condition;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
