package com.ca.endevor.model;

/**
 * Marks a node that stands for an element, on the server or in the workspace.
 */
public interface IElementNode {

}
