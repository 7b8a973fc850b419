package com.ca.endevor.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IContributorResourceAdapter;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * @ClassName: EndevorNode.java
 * 
 * @Description: The abstract root node for Endevor model tree.
 */
public abstract class EndevorNode implements IEndevorNode, IPropertySource, IAdaptable, IProcessIndicationElement {
    private static final Logger LOGGER = Logger.getLogger(EndevorNode.class);

    protected String nodeName = null;
    private LinkedList<IEndevorNode> children = null;
    private EndevorNode parent = null;
    private boolean isRefreshing = false;
    protected Vector<IPropertyDescriptor> m_descriptors = new Vector<IPropertyDescriptor>();
    public static final String C_INFO = "Info";

    /**
     * The <b>getChildren</b> method Initializes and return list of children.
     * 
     * @return the list of endevor children
     * @see com.ca.endevor.model.IEndevorNode#getChildren()
     */
    @Override
    public LinkedList<IEndevorNode> getChildren() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " getChildren() - start");
        }
        // Created on first call and returned live, so callers that add to or remove from this list
        // change this node's children.
        if (children == null) {
            children = new LinkedList<IEndevorNode>();
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " getChildren() children.size=" + children.size() + " - end");
        }
        return children;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#setChild(com.ca.endevor.model.IEndevorNode)
     */
    @Override
    public final IEndevorNode setChild(IEndevorNode child) {
        return setChild(child, false);
    }

    /**
     * The <b>setChild</b> method Adds a child node. If an equal child already exists, that existing
     * node is marked as refreshed and returned instead. When sorting is requested, the new child is
     * inserted in order of its node name.
     * 
     * @param child
     *            the new child
     * @param sort
     *            the boolean flag whether list should be sorted
     * @return the added child, or the existing equal child
     */
    public final IEndevorNode setChild(IEndevorNode child, boolean sort) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setChild(IEndevorNode) - start curNode=" + nodeName + " child=" + child.getNodeName()); 
        }

        int index = 0;
        if (hasChildren()) {

            Iterator<IEndevorNode> tempChildren = getChildren().iterator();
            while (tempChildren.hasNext()) {
                IEndevorNode childNode = tempChildren.next();
                // An equal child (same class and name) is kept, not replaced: its mark is cleared
                // so refreshFinished keeps it, and the passed node is dropped with its parent left
                // unset.
                if (childNode.equals(child)) {
                    childNode.refreshed();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("setChild(IEndevorNode child=" + child + ") - end"); 
                    }
                    return childNode;
                } else if (sort) {
                    // index counts existing children whose names sort before the new one; with A,
                    // C, D and a new B, index is 1. The list stays ordered only if it already was.
                    // The loop runs to the end because the duplicate check needs every child.
                    if (childNode.getNodeName().compareTo(child.getNodeName()) < 0) {
                        index++;
                    }
                }

            }
        }
        // The parent is set only for a node that is actually inserted.
        child.setParent(this);
        if (sort) {
            getChildren().add(index, child);
        } else {
            getChildren().add(child);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setChild(IEndevorNode child=" + child + ") - end"); 
        }
        return child;
    }

    /**
     * The <b>removeChild</b> method Remove a child from the parent based the project it is linked
     * to.
     * 
     * @param prj
     *            the project to be removed
     */
    public final void removeChild(Project prj) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeChild(Project) - start"); 
        }
        for (int i = 0; i < getChildren().size(); i++) {
            IEndevorNode oldChild = children.get(i);
            // The child whose node name equals the project name is removed; only the first match
            // goes.
            if (oldChild.getNodeName().equals(prj.getName())) {
                children.remove(i);
                break;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeChild(Project prj=" + prj + ") - end"); 
        }
    }

    /**
     * The <b>removeChild</b> method Remove a child from this parent.
     * 
     * @param child
     *            IEndevorNode child
     */
    private void removeChild(IEndevorNode child) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeChild(IEndevorNode) - start");
        }
        // This very instance goes, not another child with its name.
        getChildren().removeIf(c -> c == child);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeChild(IEndevorNode child=" + child + ") - end"); 
        }
    }

    /**
     * The <b>removeChild</b> method Remove a child from this parent based on the children name.
     * 
     * @param child
     *            String name the name of the child
     */
    public final void removeChild(String child) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeChild(String) - start");
        }
        for (int i = 0; i < getChildren().size(); i++) {
            IEndevorNode oldChild = children.get(i);
            if (oldChild.getNodeName().equals(child)) {
                children.remove(i);
                break;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeChild(String child=" + child + ") - end");
        }
    }

    /**
     * The <b>replaceChild</b> method Replaces the existing child that equals the given node with
     * the given node.
     * 
     * @param child
     *            a newer node that needs to be substituted
     */
    @Override
    public final void replaceChild(IEndevorNode child) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("replaceChild(IEndevorNode) - start"); 
        }
        for (int i = 0; i < getChildren().size(); i++) {
            IEndevorNode oldChild = children.get(i);
            // Only an equal child is replaced, in the same position; if none matches, the list is
            // unchanged and the node's parent is not set.
            if (oldChild.equals(child)) {
                children.remove(i);
                children.add(i, child);

                child.setParent(this);
                break;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("replaceChild(IEndevorNode child=" + child + ") - end"); 
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#getParent()
     */
    @Override
    public IEndevorNode getParent() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getParent() - start"); 
        }
        IEndevorNode result = parent;
        if (LOGGER.isDebugEnabled()) {
            if (result != null) {
                LOGGER.debug("getParent() -  : IEndevorNode result=" + result.getNodeName()); 
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getParent() - end"); 
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#setParent(com.ca.endevor.model.EndevorNode)
     */
    @Override
    public void setParent(EndevorNode parent) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setParent(EndevorNode) - start"); 
        }
        this.parent = parent;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setParent(EndevorNode parent=" + parent + ") - end"); 
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#getNodeName()
     */
    @Override
    public String getNodeName() {
        return nodeName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        // Equal only for the same concrete class and the same name; two nodes with null names are
        // equal. setChild and replaceChild match children by this rule.
        if (!(object instanceof EndevorNode) || !(this.getClass().equals(object.getClass()))) {
            return false;
        }
        EndevorNode node = (EndevorNode) object;
        if ((nodeName == null) && (node.getNodeName() == null)) {
            return true;
        } else {
            return (nodeName != null) && nodeName.equals(node.getNodeName());
        }
    }
    
    @Override
    public int hashCode() {
    	return nodeName == null ? 0 : nodeName.hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#setNodeName(java.lang.String)
     */
    @Override
    public void setNodeName(String nodeName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setNodeName(String) - start"); 
        }
        this.nodeName = nodeName;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setNodeName(String nodeName=" + nodeName + ") - end"); 
        }
    }

    /**
     * The <b>hasChildren</b> method Find out whether this node has children.
     * 
     * @return true if we have children, otherwise false.
     */
    @Override
    public final boolean hasChildren() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("hasChildren() - start"); 
        }
        boolean hasChildren = false;
        // Return true if children has been initialized and greater than 0.
        if ((children != null) && children.size() > 0) {
            hasChildren = true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " hasChildren()=" + hasChildren + " - end"); 
        }
        return hasChildren;
    }

    /**
     * The <b>isChild</b> method Find out whether this node is a child.
     * 
     * @return true if this node has a parent, otherwise false.
     */
    @Override
    public final boolean isChild() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isChild() - start"); //$NON-NLS-1$
        }

        // True whenever a parent was set, also for a node later removed from that parent's list,
        // since removal does not reset it.
        boolean returnboolean = (parent == null) ? false : true;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isChild() - end");  //$NON-NLS-1$
        }
        return returnboolean;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#refresh()
     */
    @Override
    public void refresh() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " refresh() - start"); 
        }
        // Mark as refreshing; refreshed() sets this back to false.

        isRefreshing = true;
        // Recurse the children and check all subtrees for children
        if (hasChildren()) {
            // Marks the whole subtree, depth first. setChild clears the mark on each child it
            // finds again and refreshFinished then prunes what stays marked, so refresh, setChild
            // and refreshFinished must run in that order.
            Iterator<IEndevorNode> tempChildren = getChildren().iterator();

            while (tempChildren.hasNext()) {
                IEndevorNode child = tempChildren.next();
                child.refresh();
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " refresh() - end"); 
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#isRefreshing()
     */
    @Override
    public boolean isRefreshing() {
        return isRefreshing;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#refreshed()
     */
    @Override
    public void refreshed() {
        // Clears the mark set by refresh so refreshFinished keeps this node.
        isRefreshing = false;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " refreshed() - end"); 
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.endevor.model.IEndevorNode#refreshFinished()
     */
    @Override
    public void refreshFinished() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " refreshFinished() - start"); 
        }
        // Reset refreshing variable in case it was set true outside of a refresh.
        // Children that are still marked as refreshing were not refreshed and are removed.
        isRefreshing = false;
        if (hasChildren()) {
            Iterator<IEndevorNode> tempChildren = getChildren().iterator();
            while (tempChildren.hasNext()) {
                IEndevorNode child = tempChildren.next();
                // A child still marked was not found again through setChild since the last
                // refresh, so it is dropped with its whole subtree.
                if (child.isRefreshing()) {
                    removeChild(child);
                    // removeChild changes the list directly, so the old iterator would throw
                    // ConcurrentModificationException on its next call; the walk restarts from the
                    // head instead. Children already passed are visited again, which only repeats
                    // refreshFinished on them.
                    tempChildren = getChildren().iterator();

                } else {
                    child.refreshFinished();
                }

            }

        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " refreshFinished() - end"); 
        }
    }

    public Object getEditableValue() {
        return null;
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        // A new array of whatever subclasses put in m_descriptors; empty when none were added.
        return m_descriptors.toArray(new IPropertyDescriptor[m_descriptors.size()]);
    }

    public Object getPropertyValue(Object id) {
        return null;
    }

    public boolean isPropertySet(Object id) {
        return false;
    }

    public void resetPropertyValue(Object id) {

    }

    public void setPropertyValue(Object id, Object value) {

    }
    
    @Override
    public Object getAdapter( Class adapter )
    {
        // Only IContributorResourceAdapter is answered, with this node; every other type gets
        // null.
        if( adapter == IContributorResourceAdapter.class )
        		return this;

        return null;
    }
}
