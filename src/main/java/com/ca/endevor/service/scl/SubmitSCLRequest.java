/*
 * Holds the inputs for one SCL submission: data source, user id and password, the SCL text, server
 * name and port, web-service parameters and a class name. All are kept as plain strings. They are
 * read through the ISubmitSCLRequestDataHandler getters and filled by the final setters. Nothing
 * is validated, and every field stays null until its setter is called.
 */
package com.ca.endevor.service.scl;

/**
 * The submitSCLRequest object.
 *
 */
public class SubmitSCLRequest implements ISubmitSCLRequestDataHandler {
    private String dataSource;
    private String password;
    private String scl;

    private String serverName;
    /**
     * The port is held as text and is not parsed or range-checked here, so any string, including
     * an empty one, is accepted.
     */
    private String serverPortNumber;
    private String userId;
    private String wsParameters;
    private String className;

    /**
     * No setter or other assignment exists for this private field, so getAttachmentsMap on this
     * class always returns null.
     */
    private Object attachmentsMap = null;

    @Override
    public final String getClassName() {
        return className;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    @Override
    public Object getAttachmentsMap() { return attachmentsMap; }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getScl() {
        return scl;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public String getServerPortNumber() {
        return serverPortNumber;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getWsParameters() {
        return wsParameters;
    }

    public final void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final void setScl(String scl) {
        this.scl = scl;
    }

    public final void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public final void setServerPortNumber(String serverPortNumber) {
        this.serverPortNumber = serverPortNumber;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setWsParameters(String wsParameters) {
        this.wsParameters = wsParameters;
    }
}
