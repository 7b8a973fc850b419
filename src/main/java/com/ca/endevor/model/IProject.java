package com.ca.endevor.model;

import java.util.LinkedList;

/**
 * @ClassName: IProject.java
 * 
 * @Description: The methods that have to be implemented for a project.
 */
public interface IProject {

	public String getDescription();

	public void setDescription(String description);

	public String getName();

	public void setName(String name);

	public String getPath();

	public void setPath(String path);

	public String getCCID();

	public void setCCID(String ccid);

	/**
	 * @return the name of the connection this project uses
	 */
	public String getConnection();

	public void setConnection(String connection);

	public Connection getConnectionObject();

	public String getCurrentFlag();

	public void setCurrentFlag(String currentFlag);

	public String getContextPackage();

	public void setContextPackage(String contextPackage);

	public boolean isCurrent();

	public void isCurrent(boolean current);

	/**
	 * @param forceRefresh true to read the map from the server again
	 * @return the elements of the project's map
	 */
	public LinkedList<ElementViewElement> fetchMapElements(boolean forceRefresh);

	/**
	 * Builds the project tree from the map elements and the local files.
	 */
	public void fetchEntryStageNodes();

	public ProjectNode getProjectNode();
}
