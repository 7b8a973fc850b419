package com.ca.endevor.service.scl;

/**
 * The values of one submitSCL request: where it goes, who sends it and the SCL it carries.
 */
public interface ISubmitSCLRequestDataHandler {

	String getClassName();

	Object getAttachmentsMap();

	String getDataSource();

	String getPassword();

	String getScl();

	String getServerName();

	String getServerPortNumber();

	String getUserId();

	String getWsParameters();
}
