package com.ca.endevor.model;

/**
 * The stage node of the repository tree, named by its stage id, with the stage's sequence number.
 */
public class RepositoryStageNode extends StageNode {

	private String sequenceNum = null;

	/**
	 * @return the stage sequence number
	 */
	public String getSequenceNum() {
		return sequenceNum;
	}

	/**
	 * @param sequenceNum the stage sequence number
	 */
	public void setSequenceNum(String sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
}
