package com.ca.endevor.model;

/**
 * The invisible root of the repository tree (ConnectionList) and of the project tree (ProjectList).
 */
public class RootNode extends EndevorNode {

}
