package com.ca.endevor.model;

/**
 * The stage node of the repository tree, named by its stage id, with the stage's sequence number.
 */
public class RepositoryStageNode extends StageNode {

	private String sequenceNum = null;

	/**
	 * @param sequenceNum the stage sequence number
	 */
	public void setSequenceNum(String sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
}
