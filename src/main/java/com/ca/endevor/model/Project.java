package com.ca.endevor.model;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.service.AddElementSCLAction;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * An Endevor project is composed of multiple Endevor locations. These locations
 * are bound together within the Endevor application via its Configuration
 * skeleton setup.
 */
public class Project extends ProjectFilter implements IProject {

    private static final Logger LOGGER = Logger.getLogger(Project.class);
    /**
     * Only two stages exist; createLocationNodes and the stage index in fetchEntryStageNodes rely
     * on these two numbers.
     */
    public static final String STAGE_NUM_1 = "1"; //$NON-NLS-1$
    public static final String STAGE_NUM_2 = "2"; //$NON-NLS-1$
    public static final String SEARCH_PROJECT = "EndevorSearchResults"; //$NON-NLS-1$
    /**
     * Name of temporary packages project.
     */
    public static final String PACKAGES_PROJECT = ".endevorpackages"; //$NON-NLS-1$
    public static final String SEARCH_PROJECT_CCID = "search from GUI"; //$NON-NLS-1$

     private String name = null; // identifier name of the project
     private String description = null; // descriptive name of the project
     private String path = null; // project path parameter for SCL AddPackage
                                 // command
     private String connectionName = null; // connection identifier name of the
                                           // connection object
     private String ccid = null; // change control for the SCL AddPackage command
     private Connection connection = null; // reference to the
                                           // com.ca.endevor.model.Connection
                                           // parent object
     private LinkedList<ElementViewElement> mapElements = new LinkedList<ElementViewElement>(); // map-containing
                                                                                                // elements
                                                                                                // for
                                                                                                // this
                                                                                                // project
     private LinkedList<ElementViewElement> projectElements = new LinkedList<ElementViewElement>(); // project-level
                                                                                                   // elements
                                                                                                   // for
                                                                                                   // this
                                                                                                   // project
    private List<String> elementList = null; // list of elements string - for
                                             // search from SCL
    private ProjectNode pNode = null; // tree-displayable root data for this
                                      // project
    private String contextPackage = ""; // Current package where the context
    // area is pointed at
    private String entryStage; // Number of the stage that denotes the entry
                               // stage where only one element version can exist
                               // within an inventory (e.g. production) 
    private boolean current = false;  // determines if this project is the "active" one that work will be added to. It is
                                     // exposed as a String flag but has a boolean operator here
                                     // for convienience
    private PropertyChangeSupport pcs = null;
    private boolean retrieveJobCanceling = false;
    private boolean searchProjectElement = false;
    private String elemntListString;
    private boolean searchProject = false;
    private String originalSearchProjectName = ""; //$NON-NLS-1$

    /**
     * default constructor
     */
    public Project() {
        // Created before any setter runs, since setName, setContextPackage and the refresh methods
        // fire events through it.
        pcs = new PropertyChangeSupport(this);
        if (pNode == null) {
            pNode = new ProjectNode();
        }
    }

     /**
     * This method gets the description field for the project
     * 
     * @return String with description if non-null or an empty string otherwise
     */
    @Override
    public String getDescription() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getDescription() - start"); //$NON-NLS-1$
        }

        // A null description is replaced by an empty string and stored, so later calls return that
        // same value.
        if (description == null) {
            description = new String(""); //$NON-NLS-1$
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getDescription() - end"); //$NON-NLS-1$
        }
        return description;
    }

    /**
     * This method sets the description field of the project
     * 
     * @param description
     *            - String representing new project description value
     */
    @Override
    public void setDescription(String description) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setDescription(String) - start"); //$NON-NLS-1$
        }

        this.description = description;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setDescription(String description=" + description + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method gets the project name
     * 
     * @return String representing the project name
     */
    @Override
    public String getName() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getName() - start"); //$NON-NLS-1$
        }

        // A null name is stored as an empty string; this name also forms the retrieve job name
        // used in addElementFromLocal.
        if (name == null) {
            name = new String(""); //$NON-NLS-1$
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getName() - end"); //$NON-NLS-1$
        }
        return name;
    }

    /**
     * This method sets the project name
     * 
     * @param name
     *            - String representing the project name
     */
    @Override
    public void setName(String name) {
        // Captured by the Runnable below, which needs a final local.
        final String prjName = name;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setName(String) - start"); //$NON-NLS-1$
        }

        this.name = name;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setName(String name=" + name + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The event is delivered later on the UI thread. Because the old value is null,
        // PropertyChangeSupport always fires it, even when the name has not changed.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                pcs.firePropertyChange("projectName", null, prjName); //$NON-NLS-1$
            }
        });

    }

    /**
     * This method gets the path for the SCL AddPackage command
     * 
     * @return String representing the path
     */
    @Override
    public String getPath() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getPath() - start"); //$NON-NLS-1$
        }

        if (path == null) {
            path = new String(""); //$NON-NLS-1$
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getPath() - end"); //$NON-NLS-1$
        }
        return path;
    }

    /**
     * This method sets the path for the SCL AddPackage command
     * 
     * @param path
     *            - String representing the path for the project
     */
    @Override
    public void setPath(String path) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setPath(String) - start"); //$NON-NLS-1$
        }

        this.path = path;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setPath(String path=" + path + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method gets the CCID for the SCL AddPackage command
     * 
     * @return String representing the project CCID value
     */
    @Override
    public String getCCID() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getCCID() - start"); //$NON-NLS-1$
        }

        if (ccid == null) {
            ccid = new String(""); //$NON-NLS-1$
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getCCID() - end"); //$NON-NLS-1$
        }
        return ccid;
    }

    /**
     * This method sets the CCID for the SCL AddPackage command
     * 
     * @param parCcid
     *            - String representing the project CCID value
     */
    @Override
    public void setCCID(String parCcid) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setCCID(String) - start"); //$NON-NLS-1$
        }
        ccid = parCcid;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setCCID(String ccid=" + ccid + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method gets the connection name this project uses
     * 
     * @return String representing the connection name
     */
    @Override
    public final String getConnection() {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getConnection() - start"); //$NON-NLS-1$
        }

        // Unlike the other getters, a missing connection name yields an empty string without
        // storing it.
        if (connectionName == null) {
            return ""; //$NON-NLS-1$
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getConnection() - end"); //$NON-NLS-1$
        }
        return connectionName;

    }

    /**
     * This method sets the connection name this project uses
     * 
     * @param connection
     *            - String representing the connection name
     */
    @Override
    public void setConnection(String connection) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setConnection(String) - start"); //$NON-NLS-1$
        }

        // A null name is ignored, keeping both the previous connection object and the previous
        // name.
        if (connection == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("setConnection(String connection=" + connection + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return;
        }

        this.connection = ConnectionList.getInstance().getConnection(connection);
        // set both in case connection object is null (i.e. doesn't yet exist)
        connectionName = connection;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setConnection(String connection=" + connection + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method gets the connection object for this project
     * 
     * @return com.ca.endevor.model.Connection representing the connection
     *         object for this project
     */
    @Override
    public Connection getConnectionObject() {
        return this.connection;

    }

    /**
     * This method sets the Connection class object for the project
     * 
     * @param conn
     *            - Endevor Connection object
     */
    public void setConnectionObject(Connection conn) {
        this.connection = conn;
    }

    /**
     * This method gets the flag indicating whether or not this project is the
     * current project
     * 
     * @return "true" if this is the current project, "false" otherwise
     */
    @Override
    public String getCurrentFlag() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getCurrentFlag() - start"); //$NON-NLS-1$
        }

        // Always lowercase "true" or "false", the form setCurrentFlag reads back.
        String result = "false"; //$NON-NLS-1$
        if (current == true) {
            result = "true"; //$NON-NLS-1$
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getCurrentFlag() - end"); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * This method sets the flag indicating whether or not this project is the
     * current project
     * 
     * @param currentFlag
     *            - String containing 'true' or 'false'
     */
    @Override
    public void setCurrentFlag(String currentFlag) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setCurrentFlag(String) - start"); //$NON-NLS-1$
        }

        // Any value other than "true", ignoring case, clears the flag; currentFlag must not be
        // null.
        if (currentFlag.equalsIgnoreCase("true")) { //$NON-NLS-1$
            current = true;
        } else {
            current = false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setCurrentFlag(String current=" + currentFlag + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method gets the package name where user had selected context pointer
     * 
     * @return String representing current context package
     */
    @Override
    public String getContextPackage() {
        return contextPackage;
    }

    /**
     * This method sets the package name indicating where user is setting
     * context pointer
     * 
     * @param pContextPackage
     *            - String containing package name to point context pointer at
     */
    @Override
    public void setContextPackage(String pContextPackage) {
        contextPackage = pContextPackage;
        // notify the project explorer of the new context so display can be
        // properly refreshed
        final String tempContextPackage = pContextPackage;
        // As with setName, the null old value makes the event fire even when the same package is
        // set again.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                pcs.firePropertyChange("contextPackage", null, tempContextPackage); //$NON-NLS-1$
            }
        });

    }

    /**
     * This method gets the entry stage number
     * 
     * @return String -is the value for the entry stage
     */
    public String getEntryStage() {
        // Null until setEntryStage is called; building the tree and looking up a type without a
        // stage both depend on it.
        return entryStage;
    }

    /**
     * This method sets the entry stage number
     * 
     * @param entryStage 
     *            - the stage number of the entry stage - this assumes a two stage setup
     */
    public void setEntryStage(String entryStage) {
        this.entryStage = entryStage;
    }

    /**
     * This method is a boolean indicator to denote if this is the current project
     * 
     * @return boolean - true if it is to be considered the current project or false otherwise
     */
    @Override
    public boolean isCurrent() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isCurrent() - start"); //$NON-NLS-1$
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isCurrent() - end"); //$NON-NLS-1$
        }
        return current;
    }

    /**
     * This method is a boolean indicator to denote if this is the current project
     * 
     * @param parCurrent
     *            - boolean indicating if project should be considered current
     */
    @Override
    public void isCurrent(boolean parCurrent) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isCurrent(boolean) - start"); //$NON-NLS-1$
        }

        current = parCurrent;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isCurrent(boolean current=" + parCurrent + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method gets the boolean value indicating project retrieve is being canceled
     * 
     * @return boolean - indicating flag
     */
    public boolean isRetrieveJobCanceling() {
        return retrieveJobCanceling;
    }

    /**
     * This method sets the flag indicating project retrieve is being canceled
     * 
     * @param parRetrieveJobCanceling - boolean indicator
     */
    public void isRetrieveJobCanceling(boolean parRetrieveJobCanceling) {
        this.retrieveJobCanceling = parRetrieveJobCanceling;
    }

    public final boolean isSearchProjectElement() {
        return this.searchProjectElement;
    }
    
    public final void updateSearchProjectElement(boolean parSearchProjectElement) {
        this.searchProjectElement = parSearchProjectElement;
    }

    /**
     * returns the activity status of this Project object Returns true if actual Project (i.e. one that has valid map
     * element data), otherwise false
     */
    public final boolean isActive() {
        // A project counts as active once a retrieve has filled either the tree or the map; a
        // cleared cache makes it inactive.
        if (pNode != null && fetchMapElementsList() != null) {
            // Project in context may or may not yet be populated with data;
            // map and project elements are empty until a retrieve has taken place
            if (pNode.hasChildren() || fetchMapElementsList().size() != 0)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * This method clears the cached map and project element containers.
     */

    public void clearCache() {
        // Both lists go to null; the next fetchMapElements call reloads them.
        mapElements = null;
        projectElements = null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("clearCache() - end"); //$NON-NLS-1$
        }

    }

    /**
     * This method gets the linked list of elements that populate the project's map
     * 
     * @param forceRefresh
     *            - boolean indicating whether or not the cached map container should be refreshed with live data
     * @return - LinkedList containing project details read from CA Endevor
     */
    @Override
    public LinkedList<ElementViewElement> fetchMapElements(boolean forceRefresh) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("fetchMapElements() - start"); //$NON-NLS-1$
        }

        // determine which flavor of this project the object has (search vs.
        // non-search)
        Boolean nosearch = new Boolean(this.getProjctLocnFilter());

        ResultsPkg retInfo = new ResultsPkg();
        // The cached list is reused unless it is null or a refresh is forced; clearCache nulls it,
        // so the next call fetches again.
        if (mapElements == null || forceRefresh) {
            // get elements using the ActionThrottle singleton instance
            mapElements = ActionThrottle.getInstance().getMapElements(this, retInfo);

            // if this project isn't a search project, seed project level
            // elements list with the map
            if (nosearch) {
                // For a non-search project the map list and the project list become the same
                // object, so a change through either name shows in both; putElementToList then
                // finds the element it just added to the map and replaces it in place instead of
                // adding a second copy.
                projectElements = mapElements;
            }

            if (retInfo != null) {
                // A return code above 8 returns a fresh empty list that is not cached, while
                // mapElements keeps whatever the throttle returned; this early exit also skips the
                // "map" property change fired below.
                if (retInfo.getRetcode() > 8) {
                    return new LinkedList<ElementViewElement>();
                }
            }

            // A null result, or a list whose first entry is null, is replaced by an empty list; a
            // search project then gets its own empty project list, while other projects share the
            // map list again.
            if (mapElements == null || (mapElements.size() > 0 && mapElements.getFirst() == null)) {
                mapElements = new LinkedList<ElementViewElement>();
                // if this project isn't a search project, seed project level
                // elements list with the map
                if (nosearch) {
                    projectElements = mapElements;
                } else {
                    projectElements = new LinkedList<ElementViewElement>();
                }
            }
        }

        // The "map" event is fired on every call that reaches this point, even when the cached
        // list is returned unchanged.
        final Project p = this;
        // trigger a refresh in the Project Explorer View since this is a cache
        // refresh
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("run() - start"); //$NON-NLS-1$
                }

                pcs.firePropertyChange("map", null, p); //$NON-NLS-1$

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("run() - end"); //$NON-NLS-1$
                }
            }
        });
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("fetchMapElements() - end"); //$NON-NLS-1$
        }

        return mapElements;
    }

    public final EndevorServiceStub.Type getType(String typeName, String stageNum, int messageSeverity) {
        Connection conn = this.connection;

        // A null or empty stage falls back to the entry stage, which may itself still be null.
        if (stageNum == null || stageNum.isEmpty()) {
            stageNum = entryStage;
        }

        // The lookup uses this project's environment and system, not an element's, so the
        // connection must be set before this call.
        EndevorServiceStub.Type type = conn.getType(typeName, getEnvironment(), stageNum, getSystem());
        if (type == null) {
            String message = Messages.bind(Messages.Project_UnknownType, conn.getConnectionName(), typeName);

            // Severity 0 logs nothing; severities 1 to 3 each log the unknown type as an error,
            // and any other value is silent.
            if (messageSeverity == 1) {
                UIPlugin.logError(new IllegalArgumentException(message));
            }

            if (messageSeverity == 2) {
                UIPlugin.logError(new IllegalArgumentException(message));
            }

            if (messageSeverity == 3) {
                UIPlugin.logError(new IllegalArgumentException(message));
            }

            return null;
        }

        return type;
    }

    public final String getTypeExtension(EndevorServiceStub.Type type) {
        String extension = type.getFileExt();
        // An empty or missing extension falls back to the type name, e.g. type "COBOL" with no
        // extension gives "COBOL".
        extension = ((extension == null || extension.isEmpty()) ? type.getTypeName() : type.getFileExt());

        return extension;
    }

    /**
     * Returns the file extension of the named type, falling back to the type name.
     */
    public final String getTypeExtension(String typeName, String stageNum) {
        // Severity 0 keeps an unknown type from being logged; its name is then the extension.
        EndevorServiceStub.Type type = getType(typeName, stageNum, 0);
        if (type == null) {
            return typeName;
        }

        String extension = type.getFileExt();
        extension = ((extension == null || extension.isEmpty()) ? type.getTypeName() : type.getFileExt());

        return extension;
    }

    /**
     * This method finds the {@link ElementViewElement} containing the name specified in the method call, using the type
     * of the element to further ensure singular match.
     * 
     * @param searchName
     *            - String containing element name to locate.
     * @param searchType
     *            - String containing element type to locate.
     * @return {@link ElementViewElement} object that matches or null if none.
     */
    public final ElementViewElement findElementInProject(String searchName, String searchType) {
        int index = this.getIndexOfElementInList(searchName, searchType, projectElements);

        if (index == -1)
            return null;
        else
            return projectElements.get(index);
    }

    /**
     * This method finds the {@link ElementViewElement} containing the name specified in the method call, using the type
     * of the element to further ensure singular match.
     * 
     * @param searchName
     *            - String containing element name to locate.
     * @param searchType
     *            - String containing element type to locate.
     * @return {@link ElementViewElement} object that matches or null if none.
     */
    public final ElementViewElement findElementInMap(String searchName, String searchType) {
        int index = this.getIndexOfElementInList(searchName, searchType, mapElements);

        if (index == -1)
            return null;
        else
            return mapElements.get(index);
    }

    /**
     * Returns the index of the element matching name and type in the list, or -1 if none.
     */
    private int getIndexOfElementInList(String searchName, String searchType,
            List<ElementViewElement> parElementList) {
        if (parElementList == null)
            return -1;

        for (int i = 0; i < parElementList.size(); i++) {
            ElementViewElement ele = parElementList.get(i);
            // The name is compared case-sensitively and the type case-insensitively, so
            // "PROG1"/"cobol" matches an element named "PROG1" of type "COBOL" but not one named
            // "prog1"; the first match wins.
            if (ele.getFull_element_name().equals(searchName)
                    && ele.getType_name().equalsIgnoreCase(searchType)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Adds the element to the map and project lists, replacing an existing entry with the same name and type.
     */
    public final void putElementToList(ElementViewElement ele) {
        // Both lists must be non-null here, so after clearCache the map has to be fetched again
        // before elements are put.
        int index = getIndexOfElementInList(ele.getFull_element_name(), ele.getType_name(), mapElements);
        if (index == -1)
            mapElements.add(ele);
        else
            mapElements.set(index, ele);

        index = this.getIndexOfElementInList(ele.getFull_element_name(), ele.getType_name(), projectElements);
        if (index == -1)
            projectElements.add(ele);
        else
            projectElements.set(index, ele);

        return;
    }

    public final boolean removeElementFromList(ElementViewElement ele, boolean doRefresh) {
        // find the element in the arraylist
        ElementViewElement foundEle = this.findElementInMap(ele.getFull_element_name(), ele.getType_name());
        // remove it from the list
        projectElements.remove(foundEle);
        boolean result = mapElements.remove(foundEle);
        if (doRefresh) {
            this.refreshElementsInProjectView();
        }

        return result;
    }

    /**
     * This method creates the tree of location nodes for this project corresponding to project's configuration setup on
     * the server
     * 
     * @return the two stage nodes
     */
    private ArrayList<StageNode> createLocationNodes() {
        // The tree is built top-down as system, subsystem, environment and then the two stages,
        // each level taking its name from this project's filter.
        ArrayList<StageNode> stgs = new ArrayList<StageNode>(2);
        // Set system node value
        SystemNode sys = new SystemNode();
        sys.setNodeName(getSystem());
        // From here on the node returned by setChild is used, not the local one, so each child
        // hangs under the instance the parent actually keeps.
        sys = (SystemNode) pNode.setChild(sys);

        // Set subsystem node value
        SubSystemNode sub = new SubSystemNode();
        sub.setNodeName(getSubsystem());
        sub = (SubSystemNode) sys.setChild(sub);

        // Set environment node value
        EnvironmentNode env = new EnvironmentNode();
        env.setNodeName(getEnvironment());
        env = (EnvironmentNode) sub.setChild(env);

        // Set first stage type (number always 1)
        StageNode stg1 = new StageNode();
        stg1.setNodeName(STAGE_NUM_1);
        // entryStage must be set before the tree is built, since it is dereferenced here; when it
        // holds "1" or "2", exactly one of the two stage nodes is flagged as the entry stage.
        stg1.setEntry(this.entryStage.equals(STAGE_NUM_1));
        stg1 = (StageNode) env.setChild(stg1);
        stgs.add(stg1);

        // Set second stage type (number always 2)
        StageNode stg2 = new StageNode();
        stg2.setNodeName(STAGE_NUM_2);
        stg2.setEntry(this.entryStage.equals(STAGE_NUM_2));
        stg2 = (StageNode) env.setChild(stg2);
        stgs.add(stg2);

        return stgs;
    }

    /**
     * This method fetches a project's entry stage nodes of {@link ElementNode} for the project when it is retrieved
     */
    @Override
    public void fetchEntryStageNodes() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("fetchEntryStageNodes() - start"); //$NON-NLS-1$
        }

        // mark subnodes of project node as stale in preparation to refresh
        pNode.refresh();

        ElementNode element = null;

        // stage1 and stage2 place holders
        ArrayList<StageNode> stgs = null;
        StageNode element_stg = null; // active stage 1 or stage 2

        Map<IFile, ElementNode> fileNodeMap = new HashMap<IFile, ElementNode>();

        // The project list is rebuilt from scratch by this loop, so anything put into it earlier
        // is dropped; a null map, as left by clearCache, is treated as empty and the tree then
        // shows only local files.
        LinkedList<ElementViewElement> list = mapElements;

        // Adding elements present in map by default
        projectElements = new LinkedList<ElementViewElement>();

        if (list == null) {
            list = new LinkedList<ElementViewElement>();
        }
        for (int i = 0; i < list.size(); i++) {
            ElementViewElement ele = list.get(i);
            // An element is placed only when its stage id and its environment name both match the
            // filter patterns; the stage id is trimmed first, while the environment name is
            // matched as given.
            Matcher match = getStgPattern().matcher(ele.getStg_id().trim());

            boolean select = match.matches();
            if (select) {
                match = getEnvPattern().matcher(ele.getEnv_name());

                select = match.matches();
                if (select) {
                    if (stgs == null)
                        stgs = createLocationNodes();

                    // The stage number picks the node from the two-entry list built by
                    // createLocationNodes: "1" gives index 0 and "2" gives index 1.
                    element_stg = stgs.get(Integer.parseInt(ele.getStg_num()) - 1);
                    ele.setProject(this);
                    EndevorServiceStub.Type type = connection.getType(ele.getType_name(), ele.getEnv_name(),
                            ele.getStg_id(), ele.getSys_name());
                    // The node label ends with the type's file extension, or the type name when
                    // there is none: "PROG1" of type "COBOL" with extension "cbl" gives
                    // "PROG1.cbl", and with no extension gives "PROG1.COBOL".
                    String suffix = (type == null || type.getFileExt() == null || type.getFileExt().isEmpty()) ? ele.getType_name()
                            : type.getFileExt();
                    String elementName = new String(ele.getFull_element_name() +
                            "." //$NON-NLS-1$
                            + suffix);
                    element = new ElementNode();
                    element.setNodeName(elementName);
                    element = (ElementNode) element_stg.setChild(element);
                    element.setNodeFromElement(ele);

                    // need to setup only for entry stage
                    // link the element with its local file and keep it as a project element
                    if (ele.getStg_num().equals(this.entryStage)) {
                        // The local file is linked under the same label as the node, so a change
                        // to the label format changes which resource the element is tied to.
                        IFile localFile = TempFileManager.linkWithResource(elementName, ele, this);
                        element.setLocalFile(localFile);
                        fileNodeMap.put(localFile, element);
                        // Only elements in the entry stage become project elements; elements of
                        // the other stage still get a tree node but findElementInProject will not
                        // find them.
                        projectElements.add(ele);
                    }
                }
            }

        }

        // update the local files of this project
        List<IFile> localElementList = TempFileManager.updateLocalFiles(this);
        // create node tree similar to entry stage tree
        if (stgs == null)
            stgs = createLocationNodes();
        // add unmapped elements nodes in project tree
        LocalProjectNode localNode = (LocalProjectNode) pNode.setChild(new LocalProjectNode());
        if (localElementList.size() > 0) {
            for (IFile localFile : localElementList) {
                ListingMapperEntry localEntry = TempFileManager.getInstance().getListingMapperEntry(localFile);
                String elementName = "";//$NON-NLS-1$
                if (localEntry != null) {
                    ElementViewElement foundEle = null;
                    if (localEntry.getElement() != null) {
                        // This lookup must run after the loop above, since it searches the project
                        // list that the loop has just rebuilt from entry-stage elements.
                        foundEle = findElementInProject(localEntry
                                .getElement().getFull_element_name(), localEntry
                                .getElement().getType_name());
                    }
                    if (foundEle != null) {
                        // This label uses the type name, not the type's file extension as the
                        // element node label does, so "PROG1" of type "COBOL" with extension "cbl"
                        // shows as "PROG1.COBOL" here but as "PROG1.cbl" in the stage tree.
                        elementName = foundEle.getFull_element_name()
                                + "." + foundEle.getType_name();//$NON-NLS-1$
                        localEntry.setDetails(foundEle, null, false);
                        localEntry.setUnsourced(false);
                    } else {
                        // A mapping entry whose element is not in the project is labelled by the
                        // file name and flagged unsourced.
                        elementName = localFile.getName();
                        localEntry.setDetails(localFile, this);
                        // there should be mapping but no corresponding element in CA Endevor™
                        localEntry.setUnsourced(true);
                    }
                } else {
                    elementName = localFile.getName();
                }
                LocalElementNode localElement = new LocalElementNode(localFile);
                localElement.setNodeName(elementName);
                localElement = (LocalElementNode) localNode
                        .setChild(localElement);
                localElement.setLocalFile(localFile);
                // The map holds only entry-stage files linked in the loop above, so any other
                // local file gets a null element node.
                localElement.setElementNode(fileNodeMap.get(localFile));
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("fetchEntryStageNodes() - end"); //$NON-NLS-1$
        }

        // signal that refresh is finished
        pNode.refreshFinished();
    }

    /**
     * This method adds property change listener to the list of property change support listeners
     * 
     * @param provider
     *            - ProjectEditor or anything that implements the PropertyChangeListener interface
     */
    public void addPropertyChangeListener(PropertyChangeListener provider) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addPropertyChangeListener(PropertyChangeListener) - start"); //$NON-NLS-1$
        }

        pcs.addPropertyChangeListener(provider);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addPropertyChangeListener(PropertyChangeListener provider=" + provider + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method adds property change listener for the named property, unless one is already registered for it
     * 
     * @param provider
     *            - ProjectEditor or anything that implements the PropertyChangeListener interface
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener provider) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addPropertyChangeListener(PropertyChangeListener) - start"); //$NON-NLS-1$
        }

        // Only the first listener registered for a property name is kept; a later call for the
        // same name is ignored, even with a different listener, and listeners added for all
        // properties do not count.
        if (pcs.getPropertyChangeListeners(propertyName).length == 0) {
            pcs.addPropertyChangeListener(propertyName, provider);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addPropertyChangeListener(PropertyChangeListener provider=" + provider + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method removes property change listener from the list of property change support listeners
     * 
     * @param provider
     *            - ProjectEditor or anything that implements the PropertyChangeListener interface
     */
    public void removePropertyChangeListener(PropertyChangeListener provider) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removePropertyChangeListener(PropertyChangeListener) - start"); //$NON-NLS-1$
        }

        pcs.removePropertyChangeListener(provider);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removePropertyChangeListener(PropertyChangeListener view=" + provider //$NON-NLS-1$
                    + ") - end"); //$NON-NLS-1$
        }
    }

    /**
     * This method removes property change listener from the list of property change support listeners
     * 
     * @param provider
     *            - ProjectEditor or anything that implements the PropertyChangeListener interface
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener provider) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removePropertyChangeListener(PropertyChangeListener) - start"); //$NON-NLS-1$
        }

        pcs.removePropertyChangeListener(propertyName, provider);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removePropertyChangeListener(PropertyChangeListener view=" + provider //$NON-NLS-1$
                    + ") - end"); //$NON-NLS-1$
        }
    }

    /**
     * This method gets the linked list of elements that populate the project's map
     * 
     * @return - LinkedList containing project details read from CA Endevor
     */
    public LinkedList<ElementViewElement> fetchMapElementsList() {
        return mapElements;
    }

    public void refreshSearchProjectViews() {
        final Project p = this;
        // trigger a refresh in the Project Explorer View since this is a cache
        // refresh
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("run() - start"); //$NON-NLS-1$
                }
                pcs.firePropertyChange("searchProjectViews", null, p); //$NON-NLS-1$
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("run() - end"); //$NON-NLS-1$
                }
            }
        });

    }

    public void refreshProjectView() {
        // trigger a refresh in the Project Explorer View since this is a cache
        // refresh
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("run() - start"); //$NON-NLS-1$
                }
                // Both values are null, which PropertyChangeSupport still delivers, so listeners
                // of "path" treat this as a plain refresh signal.
                pcs.firePropertyChange("path", null, null); //$NON-NLS-1$
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("run() - end"); //$NON-NLS-1$
                }
            }
        });
    }

    public void refreshElementsInProjectView() {
        final Project p = this;
        // trigger a refresh in the Endevor Resources view since this is a cache
        // refresh
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("run() - start"); //$NON-NLS-1$
                }
                pcs.firePropertyChange("map", null, p); //$NON-NLS-1$
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("run() - end"); //$NON-NLS-1$
                }
            }
        });
    }

    /**
     * This method adds an element to the project using the SCL add element command passed in by the caller. If the
     * process is successful the element is synchronized with the project's local cache.
     * 
     * @param fileResource
     *            - IFile object representing the file resource selected for add
     * @param hashCode
     *            - int representing the file's modification stamp to link with element's local file mapper data
     * @param elemParms
     *            - AddElementParmeters object containing add element parameters to use on the add action
     * @param monitor
     *            - IProgressMonitor object to update the UI with the status and progress of the add element process
     * @return ResultsPkg object containing information indicating the status of the element action request
     */
    public ResultsPkg addElementFromLocal(IFile fileResource, int hashCode,
            AddElementParameters elemParms, IProgressMonitor monitor) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addElementFromLocal(IFile, int, AddElementParameters) - start"); //$NON-NLS-1$
        }

        // setup for and add element
        AddElementSCLAction addelmSCL = new AddElementSCLAction();
        // No project is passed for a local add.
        ResultsPkg pkg = addelmSCL.saveElement(fileResource, elemParms, null);
        // if add element was successful, update local and mapped caches for
        // this element
        if (pkg != null && pkg.getVvll() != null && !pkg.getVvll().isEmpty()) {
            // wait for the project map retrieve job to finish before continuing here
            EndevorPluginJobManager.getInstance().waitForJob("ProjectMapRetrieveJob" //$NON-NLS-1$
                    + this.getName(), monitor);

            // now that that, wait is over, update file details for the added
            // element in the tempfile manager
            TempFileManager.getInstance().updateElement(fileResource, this);
            // get added element from current map
            ElementViewElement ele = TempFileManager.getInstance().getElement(1, fileResource);

            // Full element details are stored only when the element's version level equals the one
            // the add reported; otherwise only the version level is recorded.
            if (ele != null && pkg.getVvll().equals(ele.getElm_vvll())) {
                TempFileManager.getInstance().setFileDetails(fileResource, hashCode, ele, this);
            } else {
                // fall back to basic mapping of vvll so that project tree will still show
                // the element correctly
                TempFileManager.getInstance().setFileDetails(fileResource, hashCode, pkg.getVvll()
                        , "", false); //$NON-NLS-1$
            }
            // Finally, add the element to the project's Element view element list
            if (ele != null) {
                this.putElementToList(ele);
            }

            // refresh resources view for this action to fully sync with
            // Endevor
            this.refreshElementsInProjectView();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("addElementFromLocal(file=" + fileResource.getName() + ") - end"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            return pkg;

        }

        return pkg;

    }

    /**
     * This method adds an element from a remote source such as the mainframe by making the server call to add the
     * element and then refreshing the project tree.
     * 
     * @param elemParms
     *            - {@link AddElementParameters} object encapsulating add action request
     * @param p
     *            - indicates project under which element add is performed
     * @return {@link ResultsPkg} object containing results info from the add element request
     */
    public final ResultsPkg addElementFromMF(AddElementParameters elemParms, Project p) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addElement(AddElementParameters, Project) - start"); //$NON-NLS-1$
        }

        AddElementSCLAction addSCL = new AddElementSCLAction();
        ResultsPkg pkg = addSCL.saveElement(null, elemParms, p);

        // if add was successful, refresh the project tree from the map read again, which holds the new element
        if (pkg.getVvll() != null && !pkg.getVvll().isEmpty()) {
            ProjectTreeViewContentProvider.refresh(this, true);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("addElement(AddElementParameters, Project) - end"); //$NON-NLS-1$
            }
            return pkg;
        }

        return pkg;
    }

    public String constructInfoBarText() {
        String requestedElementsInfo = "";//$NON-NLS-1$
        // list of requested elements from element list
        if (this.searchProjectElement) {
            requestedElementsInfo = this.getOriginalSearchProjectName()
                    + " " + "[MAP SEARCH]"; //$NON-NLS-1$ //$NON-NLS-2$
        } else if (this.searchProject) {
            requestedElementsInfo = this.connectionName
                    + " " + "[REPOSITORY SEARCH]"; //$NON-NLS-1$ //$NON-NLS-2$
        } else if (new Boolean(this.getProjctLocnFilter())) {
            requestedElementsInfo = this.getName()
                    + " " + "[LOCATION]"; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            requestedElementsInfo = this.getName()
                    + " " + "[MAP]"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        // For a map search the element list must have been set through
        // setElementList; a "*" entry anywhere in it shows as all elements, otherwise
        // the stored string is shown.
        if (this.isSearchProjectElement()) {
            requestedElementsInfo += " | element(s): " //$NON-NLS-1$
                    + (this.getElementList().contains("*") ? "all elements" //$NON-NLS-1$ //$NON-NLS-2$
                            : this.elemntListString);
        } else {
            requestedElementsInfo += " | element: " //$NON-NLS-1$
                    + (this.getElement().equals("*") ? "all elements" //$NON-NLS-1$ //$NON-NLS-2$
                            : this.getElement());
        }
        // add filters type
        requestedElementsInfo += " | type: " //$NON-NLS-1$
                + (this.getType().equals("*") ? "all types" : this.getType()); //$NON-NLS-1$ //$NON-NLS-2$
        // Example result: "DEV1 [MAP] | element: all elements | type: COBOL".
        return requestedElementsInfo;
    }

    /**
     * Returns the list of requested elements of a search project.
     */
    public final List<String> getElementList() {
        return elementList;
    }

    /**
     * Returns the pNode.
     * 
     * @return ProjectNode
     */
    @Override
    public ProjectNode getProjectNode() {
        return this.pNode;
    }

    public final void updateSearchProject(boolean parSearchProject) {
        this.searchProject = parSearchProject;
    }

    /**
     * Returns the originalSearchProjectName.
     * 
     * @return String
     */
    public final String getOriginalSearchProjectName() {
        return originalSearchProjectName;
    }

    /**
     * Sets the originalSearchProjectName.
     * 
     * @param originalSearchProjectName
     *            The originalSearchProjectName to set
     */
    public final void setOriginalSearchProjectName(String originalSearchProjectName) {
        this.originalSearchProjectName = originalSearchProjectName;
    }

    public void updateElementListAsString(String elemList) {
        this.elemntListString = elemList;

    }

    public void setElementList(List<String> elemList) {
        this.elementList = elemList;
    }

}
