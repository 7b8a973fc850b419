package com.ca.endevor.model;

/**
 * The root of one project's tree: the location nodes of the project and its local files.
 */
public class ProjectNode extends EndevorNode {

}
