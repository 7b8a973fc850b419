package com.ca.endevor.model;

import java.beans.PropertyChangeListener;

/**
 * @ClassName: ICurrentProject.java
 * 
 * @Description: The methods that have to be implemented by the holder of the current project.
 */
public interface ICurrentProject {

	/**
	 * Makes the given project the current one.
	 * 
	 * @param project the new current project
	 * @return the project passed in
	 */
	public IProject setCurrent(IProject project);

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);
}
