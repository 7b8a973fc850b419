package com.ca.endevor.model;

/**
 * The node of one connection in the repository tree, named after the connection. Its children are
 * the systems of the connection's inventory.
 */
public class RepositoryNode extends EndevorNode {

}
