package com.ca.endevor.element;

import java.io.Serializable;

/**
 * This class holds all the user input for all planned Endevor actions.
 * Planned actions are actions that have a wizard associated. 
 */
public class ActionOption implements Serializable {
	/**
	 * Keep this value unchanged while the fields stay compatible, or instances serialized earlier
	 * will fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 47075001328166650L;

	/** The CCID that is used for various Endevor planned actions */
    private String ccid;

    /** The comment used for Endevor planned actions */
    private String comment;

    /** Indicates the move history parameter selection */
    private boolean moveWithHistory;

    /** Indicates the delete from original location parameter selection */
    private boolean deleteFromElement;

    /** Indicates the sync parameter selection */
    private boolean sync;

    /** Indicates the ackowledge element jump parameter selection */
    private boolean ackElemJump;
    
    /** Indicates the retain signout parameter selection */
    private boolean retainSignout;    

    /** The user who will retain signout */
    private String signoutTo;
    
    /** Indicates the generate elements in place parameter selection */
    private boolean generateInPlace;
    
    /** Indicates the generate elements no source parameter selection */
    private boolean generateNoSource;

    /** Indicates the execution of the predefined process group override */    
    private boolean procGroupOverride;
    
    /** Indicates the override signout parameter for generate action */
    private boolean overrideSignoutGen;
      
    /** The process group to be used for action-wizards that allow its selection */ 
    private String procGroup;

    /** Indicates the search parameter selection */
    private boolean search;

    /** Indicates the return all parameter selection */
    private boolean returnall;
    
    /** Indicates the return first parameter selection */
    private boolean returnfirst;
    
    /** Indicates the path logical parameter selection */
    private boolean pathLogical;
    
    /** Indicates the append parameter selection */
    private boolean append;
    
    /** Indicates the override signout parameter selection */
    private boolean overrideSignout;
    
    /**
     * A new instance has every flag false and every string null until the wizard sets them.
     */
    public ActionOption() {
    }
    
	/**
	 * The accessors from here to the process group are final, so subclasses cannot change how
	 * these values are stored or read.
	 */
	public final String getCcid() {
		return ccid;
	}

	public final void setCcid(String ccid) {
		this.ccid = ccid;
	}

	public final String getComment() {
		return comment;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final boolean isMoveWithHistory() {
		return moveWithHistory;
	}

	public final void setMoveWithHistory(boolean moveWithHistory) {
		this.moveWithHistory = moveWithHistory;
	}

	public final boolean isDeleteFromElement() {
		return deleteFromElement;
	}

	public final void setDeleteFromElement(boolean deleteFromElement) {
		this.deleteFromElement = deleteFromElement;
	}

	public final boolean isSync() {
		return sync;
	}

	public final void setSync(boolean sync) {
		this.sync = sync;
	}

	public final boolean isAckElemJump() {
		return ackElemJump;
	}

	public final void setAckElemJump(boolean ackElemJump) {
		this.ackElemJump = ackElemJump;
	}
	
    public final boolean isRetainSignout() {
		return retainSignout;
	}

	public final void setRetainSignout(boolean retainSignout) {
		this.retainSignout = retainSignout;
	}

	public final String getSignoutTo() {
		return signoutTo;
	}

	/**
	 * Nothing ties this to retainSignout; the value is kept even when retainSignout is false.
	 */
	public final void setSignoutTo(String signoutTo) {
		this.signoutTo = signoutTo;
	}
 

	public final boolean isGenerateInPlace() {
		return generateInPlace;
	}

	public final void setGenerateInPlace(boolean generateInPlace) {
		this.generateInPlace = generateInPlace;
	}

	public final boolean isGenerateNoSource() {
		return generateNoSource;
	}

	public final void setGenerateNoSource(boolean generateNoSource) {
		this.generateNoSource = generateNoSource;
	}

    /**
     * This boolean getter uses the get prefix rather than is; JavaBeans introspection accepts both
     * for boolean properties.
     */
    public final boolean getProcGroupOverride() {
		return procGroupOverride;
	}
    
	public final void setProcGroupOverride(boolean override) {
		this.procGroupOverride = override;
	}
	
	public final String getProcGroup() {
		return procGroup;
	}

	public final void setProcGroup(String procGroup) {
		this.procGroup = procGroup;
	}

	/**
	 * The plain and the generate override-signout flags are independent; their getters are
	 * isOverrideSignout and isOverrideSignoutGen below.
	 */
	public final void setOverrideSignout(boolean overrideSignout) {
		this.overrideSignout = overrideSignout;
	}

	public final void setOverrideSignoutGen(boolean overrideSignoutGen) {
		this.overrideSignoutGen = overrideSignoutGen;
	}

	/**
	 * Unlike the accessors above, these are not final, so subclasses may override them.
	 */
	public boolean isSearch() {
		return search;
	}
	public void setSearch(boolean search) {
		this.search = search;
	}

	public boolean isReturnall() {
		return returnall;
	}
	public void setReturnall(boolean returnall) {
		this.returnall = returnall;
	}

	public boolean isReturnfirst() {
		return returnfirst;
	}
	public void setReturnfirst(boolean returnfirst) {
		this.returnfirst = returnfirst;
	}

	public boolean isPathLogical() {
		return pathLogical;
	}
	public void setPathLogical(boolean pathLogical) {
		this.pathLogical = pathLogical;
	}

	public boolean isAppend() {
		return append;
	}
	public void setAppend(boolean append) {
		this.append = append;
	}

	public boolean isOverrideSignout() {
		return overrideSignout;
	}
	public boolean isOverrideSignoutGen() {
		return overrideSignoutGen;
	}

}
