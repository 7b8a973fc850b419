package com.ca.endevor.model;

/**
 * @ClassName: IConnection.java
 * 
 * @Description: The methods that have to be implemented for a connection to the server.
 */
public interface IConnection {

	public String getCmewURL();

	public void setCmewURL(String cmewURL);

	public String getHostName();

	public void setHostName(String hostName);

	public String getConnectionName();

	public void setConnectionName(String connectionName);

	public String getJobName();

	public void setJobName(String jobName);

	public String getPgmName();

	public void setPgmName(String pgmName);

	public String getUserName();

	public void setUserName(String userName);

	public String getUserPassword();

	public void setUserPassword(String userPassword);

	/**
	 * Loads the inventory tree of this connection and notifies its listeners.
	 */
	public void getInventory();
}
