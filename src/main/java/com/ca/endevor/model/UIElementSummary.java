package com.ca.endevor.model;

import com.ca.endevor.core.utils.DateUtils;
import com.ca.endevor.service.stub.EndevorServiceStub;

/**
 * One row of an element or component summary of levels, as the summary view shows it: the
 * level's version/level, user, date, CCID, comment and statement counts.
 */
public class UIElementSummary {

	private String vvll;
	private String user;
	private String date;
	private String ccid;
	private String comment;
	private int numStmts;
	private int numInsert;
	private int numDelete;
	private boolean component = false;
	private Project project;

	/**
	 * @param summary one level of the summary the server returned
	 * @param project the project the summary was asked for
	 */
	public UIElementSummary(EndevorServiceStub.ElementSummary summary, Project project) {
		this.vvll = summary.getVvll();
		this.user = summary.getUser();
		this.date = DateUtils.calendarToString(summary.getDate());
		this.ccid = summary.getCcid();
		this.comment = summary.getComment();
		this.numStmts = summary.getNumStmts();
		this.numInsert = summary.getNumInsert();
		this.numDelete = summary.getNumDelete();
		this.project = project;
	}

	public String getVvll() {
		return vvll;
	}

	public String getUser() {
		return user;
	}

	public String getDate() {
		return date;
	}

	public String getCcid() {
		return ccid;
	}

	public String getComment() {
		return comment;
	}

	public int getNumStmts() {
		return numStmts;
	}

	public int getNumInsert() {
		return numInsert;
	}

	public int getNumDelete() {
		return numDelete;
	}

	/**
	 * @return true for a row of a component summary, false for an element summary
	 */
	public boolean isComponent() {
		return component;
	}

	public void setComponent(boolean component) {
		this.component = component;
	}

	public Project getProject() {
		return project;
	}
}
