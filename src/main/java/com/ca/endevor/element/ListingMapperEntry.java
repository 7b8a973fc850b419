package com.ca.endevor.element;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;

import java.io.Serializable;
import java.util.EnumSet;

import org.eclipse.core.resources.IFile;

/**
 * Class representing a HashMap entry for checked-out elements. 
 *
 */
public class ListingMapperEntry implements Serializable {

    /**
     * Changing this value makes entries stored earlier fail to deserialize.
     */
    public static final long serialVersionUID = -3410659425312332456L;

    /**
     * Element, project and connection are not serialized and are null after loading until
     * setDetails or resetDetails is called.
     */
    private transient ElementViewElement element;
    private transient IProject project;
    private transient Connection conn;
    /** The VV and LL returned from the Element View */
    private String elementVer;
    /** The LL Time stamp returned from the Element View */
    private String lastLevelTime;
    /** The component VVLL of the element */
    private String componentVer;
    /** The CCID */
    private String ccid = null;
    /** The comment */
    private String comment = null;

    private String projectName = null;
    private Integer hashCode = null;
    /**
     * Starts with the constructor's status, or empty.
     */
    private EnumSet<StatusFlag> fileStatus = null; /* flags to represent the status of the element */
    /**
     * Defaults to true. While true, updateIfSynchronized changes nothing.
     */
    private boolean unsourced = true;

    /**
     * Constructor to initialize Map Entry passing the Element, Project and the starting status for the element.
     * 
     * @param element
     *            the UI Element
     * @param project
     *            the project in action
     * @param status
     *            the starting status
     */
    public ListingMapperEntry(ElementViewElement element, IProject project, StatusFlag status) {
        fileStatus = EnumSet.of(status);
        // Passing true records the element's VVLL, last level time and component VVLL as the
        // baseline.
        setDetails(element, project, true);
    }

    /**
     * Constructor to initialize Map Entry passing the Element, and Project.
     * 
     * @param element
     * @param project
     */
    public ListingMapperEntry(ElementViewElement element, IProject project) {
        fileStatus = EnumSet.noneOf(StatusFlag.class);
        setDetails(element, project, true);
    }

    /**
     * Initializes the hashmap entry using the provided File object and project.
     * 
     * @param file
     * @param project
     */
    public ListingMapperEntry(IFile file, IProject project) {
        fileStatus = EnumSet.noneOf(StatusFlag.class);
        // No baseline VVLL is captured here. Once sourced, any element VVLL therefore compares
        // unequal and sets NOT_SYNCHRONIZED.
        setElementFromFile(file, project);
        setProjectDetails(project);
    }

    public final void setCcid(String parCcid, String parComment) {
        this.ccid = parCcid;
        this.comment = parComment;
    }

    /**
     * Sets the element from the provided File object and the current Project.
     * 
     * @param file
     *            Element represented as a File on the local file system
     * @param prj
     *            Current Project for the Element
     */
    private void setElementFromFile(IFile file, IProject prj) {
        ElementViewElement element = new ElementViewElement(file, (Project) prj);
        this.element = element;
    }

    /**
     * Sets the UI Element and Endevor Project for this object.
     * 
     * @param parElement
     *            the UI element
     * @param parProject
     *            the endevor project
     * @param setVVLL
     *            Set the VV/LL/Time stamp
     */
    public final synchronized void setDetails(ElementViewElement parElement, IProject parProject, boolean setVVLL) {
        this.element = parElement;
        // The element is always replaced, even with null. The project is replaced only when one is
        // given.
        if (parProject != null) {
            setProjectDetails(parProject);
        }

        if (setVVLL && this.element != null) {
            this.lastLevelTime = element.getElm_last_ll_time();
            this.elementVer = element.getElm_vvll();
            this.componentVer = element.getCmpnt_vvll();
        }
    }

    /**
     * Sets the UI element and Endevor Project for this object.
     * 
     * @param file
     *            the local element file on the file system
     * @param parProject
     *            the endevor project
     */
    public final synchronized void setDetails(IFile file, IProject parProject) {
        setElementFromFile(file, parProject);
        setProjectDetails(parProject);
    }

    /**
     * Configure the Project Name and initialize the Connection object for the project
     * 
     * @param parProject
     *            - IProject with details
     */
    private synchronized void setProjectDetails(IProject parProject) {
        // A null project keeps the previous project, name and connection.
        if (parProject != null) {
            this.project = parProject;
            this.projectName = this.project.getName();
            this.conn = ConnectionList.getInstance().getConnection(project.getConnection());
        }
    }

    /**
     * Reset the file entry with new values for UI Element and the Endevor Project.
     * 
     * @param e
     *            - UI Element
     * @param hashcode
     *            - the computed hash for the file system object
     */
    public final synchronized void resetDetails(ElementViewElement e, int hashcode) {
        // Keeps the current project, re-baselines the version fields from e, and clears all status
        // flags.
        setDetails(e, null, true);
        resetFileStatusFlag();
        setHashCode(hashcode);
    }

    public boolean isUnsourced() {
        return unsourced;
    }

    public void setUnsourced(boolean unsourced) {
        this.unsourced = unsourced;
    }

    /**
     * Compares the previously set version/level with the element to set or clear the NOT_SYNCHRONIZED status flag.
     */
    public final synchronized void updateIfSynchronized() {
        ElementViewElement ele = getElement();

        if (unsourced) {
            return;
        }

        if (ele.getElm_vvll() == null) {
            return;
        }

        // Baseline "0102" at time T1: a remote "0102" at T2 sets NOT_SYNCHRONIZED, and "0103" sets
        // it too. An empty baseline time clears the flag and adopts the remote time.
        if (ele.getElm_vvll().equals(elementVer)) {
            if (null != lastLevelTime && !lastLevelTime.isEmpty()) {
                if (!ele.getElm_last_ll_time().equals(lastLevelTime)) {
                    this.setFileStatusFlag(StatusFlag.NOT_SYNCHRONIZED);
                } else {
                    this.unsetFileStatusFlag(StatusFlag.NOT_SYNCHRONIZED);
                }
            } else {
                this.unsetFileStatusFlag(StatusFlag.NOT_SYNCHRONIZED);
                this.lastLevelTime = ele.getElm_last_ll_time();
            }
        } else {
            this.setFileStatusFlag(StatusFlag.NOT_SYNCHRONIZED);
        }
    }

    /**
     * Get the project name
     * 
     * @return String - project name
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * Get the current VV/LL
     * 
     * @return String - VV/LL
     */
    public String getElementVer() {
        return elementVer;
    }

    public void setElementVer(String elementVer) {
        this.elementVer = elementVer;
    }

    public String getLastLevelTime() {
        return lastLevelTime;
    }

    public void setLastLevelTime(String lastLevelTime) {
        this.lastLevelTime = lastLevelTime;
    }

    /**
     * Returns the internal set itself, so callers' changes alter this entry.
     */
    public EnumSet<StatusFlag> getFileStatus() {
        return fileStatus;
    }

    /**
     * Sets the element status flag.
     * 
     * @param status
     *            new element status flag
     */
    public void setFileStatusFlag(StatusFlag status) {
        // UNKNOWN is exclusive. Setting it clears every other flag, and setting any other flag
        // drops UNKNOWN, e.g. {UNKNOWN} plus FILE_CHANGED gives {FILE_CHANGED}.
        if (status == StatusFlag.UNKNOWN) {
            fileStatus.clear();
        } else {
            fileStatus.remove(StatusFlag.UNKNOWN);
        }
        fileStatus.add(status);
    }

    public void unsetFileStatusFlag(StatusFlag status) {
        // Unsetting UNKNOWN clears all flags. Unsetting any other flag also drops UNKNOWN.
        if (status == StatusFlag.UNKNOWN) {
            fileStatus.clear();
        } else {
            fileStatus.remove(StatusFlag.UNKNOWN);
        }
        fileStatus.remove(status);
    }

    /**
     * Reset the element status flag.
     */
    public void resetFileStatusFlag() {
        fileStatus.clear();
    }

    /**
     * Gets the hash code for the file object.
     * 
     * @return the hash code
     */
    public Integer getHashCode() {
        return hashCode;
    }

    /**
     * Assigns the hash code of this file
     * 
     * @param hashCode
     *            the hash code to be associated with this object
     */
    public void setHashCode(Integer hashCode) {
        this.hashCode = hashCode;
    }

    /**
     * Transient field access for this object. If this object has been loaded from persistent storage (i.e. deserialized
     * from file), this transient field must be reset to get instantiated.
     * 
     * @see #setDetails(IFile, IProject) setDetails
     * @see #resetDetails(ElementViewElement, int) resetDetails
     */
    public IProject getProject() {
        return project;
    }

    /**
     * Transient field access for this object. If this object has been loaded from persistent storage (i.e. deserialized
     * from file), this transient field must be reset to get instantiated.
     * 
     * @see #setDetails(IFile, IProject) setDetails
     * @see #resetDetails(ElementViewElement, int) resetDetails
     */
    public ElementViewElement getElement() {
        return element;
    }

    public Connection getConn() {
        return conn;
    }

    public String getCcid() {
        return ccid;
    }

    public String getComment() {
        return comment;
    }

    public String getComponentVer() {
        return componentVer;
    }
}
