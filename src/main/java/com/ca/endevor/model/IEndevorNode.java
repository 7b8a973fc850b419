package com.ca.endevor.model;

import java.util.LinkedList;

/**
 * @ClassName: IEndevorNode.java
 * 
 * @Description: The methods that have to be implemented by a node of the model tree.
 */
public interface IEndevorNode {

	/**
	 * @return the live list of children of this node
	 */
	public LinkedList<IEndevorNode> getChildren();

	/**
	 * Adds a child node, or returns the existing equal child instead.
	 * 
	 * @param child the new child
	 * @return the added child, or the existing equal child
	 */
	public IEndevorNode setChild(IEndevorNode child);

	/**
	 * Replaces the existing child that equals the given node with the given node.
	 * 
	 * @param child the newer node
	 */
	public void replaceChild(IEndevorNode child);

	/**
	 * @return the parent node, or null for a top node
	 */
	public IEndevorNode getParent();

	/**
	 * @param parent the parent node
	 */
	public void setParent(EndevorNode parent);

	/**
	 * @return the name shown for this node
	 */
	public String getNodeName();

	/**
	 * @param nodeName the name shown for this node
	 */
	public void setNodeName(String nodeName);

	/**
	 * @return true if this node has children
	 */
	public boolean hasChildren();

	/**
	 * @return true if this node has a parent
	 */
	public boolean isChild();

	/**
	 * Marks this node and its subtree as refreshing.
	 */
	public void refresh();

	/**
	 * @return true while this node is marked as refreshing
	 */
	public boolean isRefreshing();

	/**
	 * Clears the refreshing mark of this node.
	 */
	public void refreshed();

	/**
	 * Drops the children still marked as refreshing.
	 */
	public void refreshFinished();
}
