package com.ca.endevor.model;

/**
 * The EnvironmentNode is a location node representing an environment. Nodes are ordered by their
 * environment sequence number.
 */
public class EnvironmentNode extends EndevorNode implements ILocationNode, Comparable<EnvironmentNode> {
	
    /** Sequence number of the environment, used for ordering */
    private int environmentSequenceNumber;

    /**
     * @return the environmentSequenceNumber
     */
    public int getEnvironmentSequenceNumber() {
        return environmentSequenceNumber;
    }

    /**
     * @param environmentSequenceNumber the environmentSequenceNumber to set
     */
    public void setEnvironmentSequenceNumber(int environmentSequenceNumber) {
        this.environmentSequenceNumber = environmentSequenceNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public final int compareTo(EnvironmentNode other) {
        // Negative when this environment sorts first: sequence 2 against 5 gives -3, so lower
        // sequence numbers come first. equals still compares only class and node name.
        return (this.environmentSequenceNumber - other.environmentSequenceNumber);
    }

}
