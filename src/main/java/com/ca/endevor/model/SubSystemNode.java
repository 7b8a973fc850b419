package com.ca.endevor.model;

/**
 * The SubSystemNode is a location node representing a subsystem.
 */
public class SubSystemNode extends EndevorNode implements ILocationNode {

}
