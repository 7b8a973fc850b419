package com.ca.endevor.model;

/**
 * The StageNode is a location node representing a stage, named by its stage number in the project
 * tree. It knows whether it is the entry stage.
 */
public class StageNode extends EndevorNode implements ILocationNode {

	private boolean entry = false;

	/**
	 * @return true if this is the entry stage
	 */
	public boolean isEntry() {
		return entry;
	}

	/**
	 * @param isEntryStage true if this is the entry stage
	 */
	public void setEntry(boolean isEntryStage) {
		this.entry = isEntryStage;
	}
}
