package com.ca.endevor.model;

import org.eclipse.core.resources.IFile;

/**
 * A local workspace file of a project, tied to its element node of the entry stage when there is
 * one.
 */
public class LocalElementNode extends EndevorNode implements IElementNode {

	private IFile localFile = null;
	private ElementNode elementNode = null;

	public LocalElementNode(IFile localFile) {
		this.localFile = localFile;
	}

	public IFile getLocalFile() {
		return localFile;
	}

	public void setLocalFile(IFile localFile) {
		this.localFile = localFile;
	}

	/**
	 * @return the element node of the entry stage this file is linked to, or null
	 */
	public ElementNode getElementNode() {
		return elementNode;
	}

	public void setElementNode(ElementNode elementNode) {
		this.elementNode = elementNode;
	}
}
