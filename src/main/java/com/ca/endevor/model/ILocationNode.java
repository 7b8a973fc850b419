package com.ca.endevor.model;

/**
 * Marks a node that stands for an inventory location: system, subsystem, environment or stage.
 */
public interface ILocationNode {

}
