package com.ca.endevor.model;

/**
 * The container under a project node for the project's local workspace files. Its name is fixed,
 * so the same node is found again on every refresh.
 */
public class LocalProjectNode extends EndevorNode {

	public static final String LOCAL_FILES = "Local Files"; //$NON-NLS-1$

	public LocalProjectNode() {
		setNodeName(LOCAL_FILES);
	}
}
