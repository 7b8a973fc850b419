package com.ca.endevor.model;

/**
 * The SystemNode is a location node representing a system.
 */
public class SystemNode extends EndevorNode implements ILocationNode {

}
