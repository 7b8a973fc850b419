package com.ca.endevor.model;

import org.eclipse.core.resources.IFile;

/**
 * Class for Element nodes
 * 
 */
public class ElementNode extends EndevorNode implements IElementNode {

	
	/**
	 * These level selectors are only understood by getNodeName(int).
	 */
	private static final int ENV = 0;
	private static final int STG = 1;
	private static final int SYS = 2;
	private static final int SUB = 3;
	
	private IFile localFile = null;
	private String signout = null;
	private String verlevel = null;
	private String ccid = null;
	private String stgId = null;
	
	
	/**
	 * Verlevel of current element
	 */
	public String getVerlevel() {
		// A null version level is turned into "", so this getter never returns null.
		if (this.verlevel == null) {
			 this.verlevel = "";
		 }
		 return verlevel;
	 }

	 public void setVerlevel(String verlevel) {
		 this.verlevel = verlevel;
	 }

	 /**
	  * Signout id for current node
	  */
	 public String getSignout() {
		 if (this.signout == null) {
			 this.signout = "";
		 }
		 return signout;
	 }

	 public void setSignout(String signout) {
		 this.signout = signout;
	 }

	/**
     * Construct a ElementNode object
     */
    public ElementNode(){ 
    }
    
    public ElementNode(ElementViewElement from){
    	setNodeFromElement(from);
    }

    /**
     * Naive implementation of equals. Compares node name, type and
     * version level.
     * @param object 
     * @return boolean
     */
    public final boolean equals(Object object) {

        if(object instanceof ElementNode) {
            ElementNode element = (ElementNode) object;

            // getVerlevel never returns null here, so only a null type makes this false.
            if(this.getType() == null || this.getVerlevel() == null) {
                return false;
            } else if(this.getNodeName().equals(element.getNodeName()) && 
                    this.getType().equals(element.getType()) &&
                    this.getVerlevel().equals(element.getVerlevel())) {
                
                return true;
            }
        }
        return false;
    }

    /**
     * Naive implementation of hashCode. Currently using the base class.
     * @return int
     */
    public final int hashCode() {
        return super.hashCode();
    }

    /**
     * Builds an ElementViewElement from the current Element Node, taking
     * environment, stage, system and sub system from the parent nodes.
     * 
     * @return ElementViewElement the Element
     */
    public final ElementViewElement getElementFromNode() {
        ElementViewElement e = new ElementViewElement();
        
        String eleName = this.getNodeName();
        
        // Strip the last dot-separated segment from the node name.
        int i = eleName.lastIndexOf(".");
        // The node name must contain a dot, otherwise lastIndexOf gives -1 and substring throws.
        // For example, "PROG1.COBOL" becomes "PROG1".
        eleName = eleName.substring(0, i);
        
        e.setFull_element_name(eleName);
        
        // The stage id is the element's own, kept from the map element.
        e.setStg_id(this.stgId);
        // The stage number is the name of the parent stage node.
        e.setStg_num(this.getNodeName(STG));
        
        // Add the remaining components that do make up the uniqueness of an
        // Element.
        e.setEnv_name(this.getNodeName(ENV));
        e.setSys_name(this.getNodeName(SYS));
        e.setSbs_name(this.getNodeName(SUB));
        //Get type, proc_name, proc_grp from node value
        e.setType_name(this.getType());
        e.setProc_name(this.getProcName());
        e.setProc_grp_name(this.getProcGroupName());
        e.setLast_act_ccid(this.getCCID());
        e.setElm_vvll(this.getVerlevel());
		e.setUsing_components(usingComponents);
		// This maps back to the "Y" or "" form read in setNodeFromElement.
		e.setNosource(nosource?"Y":"");
		e.setElm_last_ll_time(getLlUpdateTime());
        
        return e;
    }

    public final void setNodeFromElement(ElementViewElement from){

    	 setSignout(from.getSignout_id());
    	 stgId = from.getStg_id();
    	 setType(from.getType_name());
    	 setProcName(from.getProc_name());
    	 setProcGroupName(from.getProc_grp_name());
    	 setVerlevel(from.getElm_vvll());
    	 setCCID(from.getLast_act_ccid());
    	 // Only an exact "Y" sets nosource; null or any other value clears it.
    	 if ((from.getNosource() != null) && from.getNosource().equals("Y")){
    		 setNosource(true);
    	 } else {
    		 setNosource(false);
    	 }
    	 setUsingComponents(from.isUsing_components());
    	 setLlUpdateTime(from.getElm_last_ll_time());
    }
    
  
    // Walks up the parents until a node of the requested level is found.
    private String getNodeName( int node ) {
        // The search starts at this node. Every selector other than ENV, STG, SYS or SUB keeps
        // next unchanged.
        IEndevorNode next = this;
        
        do { 
            // "" is returned once a node without a parent is reached, so the topmost node itself
            // is never matched.
            if( next.getParent() == null ) {
                return "";
            }
            
            switch( node ) {
            case ENV:
                if( next instanceof EnvironmentNode ) {
                    return next.getNodeName();
                }
                next = next.getParent();
                break;
                
            case STG:
                if( next instanceof StageNode ) {
                    return next.getNodeName();
                }
                next = next.getParent();
                break;
                
            case SYS:
                if( next instanceof SystemNode ) {
                    return next.getNodeName();
                }
                next = next.getParent();
                break;
                
            case SUB:
                if( next instanceof SubSystemNode ) {
                    return next.getNodeName();
                }
                next = next.getParent();
                break;
                
            default:
                break;
            }
            
        } while( true );
    }


	public IFile getLocalFile() {
		return this.localFile;
	}
	
	public void setLocalFile(IFile localFile) {
		this.localFile = localFile;
	}

	public final String getCCID() {
		// A null CCID is turned into "", so this getter never returns null.
		if(ccid == null) {
			ccid ="";
		}
		return ccid;
	}

	public final void setCCID(String parCcid) {
		this.ccid = parCcid;
	}

	public final void setUsingComponents(boolean use) {
		this.usingComponents = use;
	}

	public final boolean isUsingComponents() {
		return usingComponents;
	}

	public final boolean isNosource() {
		return nosource;
	}

	public final void setNosource(boolean nosource) {
		this.nosource = nosource;
	}

	public final String getType() {
		return type;
	}
	
	public final void setType(String type) {
		this.type = type;
	}
	
	public final String getProcName() {
		return procName;
	}
	
	public final void setProcName(String procName) {
		this.procName = procName;
	}
	
	public final String getProcGroupName() {
		return procGroupName;
	}
	
	public final void setProcGroupName(String procGroupName) {
		this.procGroupName = procGroupName;
	}

	public final String getLlUpdateTime() {
		return llUpdateTime;
	}

	public final void setLlUpdateTime(String llUpdateTime) {
		this.llUpdateTime = llUpdateTime;
	}
	/**
	 * These fields stay null until set; a null type makes equals return false.
	 */
	private String type = null;
	private String procName = null;
	private String procGroupName = null;
	private String llUpdateTime = null;
	
	
	/**
	 * Whether or not element is using components.
	 */
	private boolean usingComponents = false;
	private boolean nosource = false;


}
