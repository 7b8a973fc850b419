package com.ca.endevor.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.widgets.Display;

/**
 * Singleton holding the current project and the search-view mode. It notifies its listeners
 * through the "searchProjectViews" property.
 */
public class CurrentProject 
    implements ICurrentProject, PropertyChangeListener {
    // Class for representing the current project
    // Current project is set by actioning an Add project request. Search
    // projects and Import project are also handled by placing the search
    // parameters into a treenode.

    // This class is a singleton.
    private static CurrentProject instance = null;
    
    // This object contains all of the bound properties for this project. It will
    // issue an event when requested to do so.
    protected PropertyChangeSupport pcs = null;
    
    // This variable is the object that holds all variables and methods
    // related to the current project.
    private Project project = null;
    
    // Variable to flag if a search project is currently active
    private boolean searchProjectDisplayed = false;


    /**
     * Construction for CurrentProject. Is only called internally as this
     * is a singleton.
     */
    private CurrentProject() {
        // Events fired here name this singleton as their source.
        this.pcs = new PropertyChangeSupport(this);
    }

    /**
     * Static method called to get one and only instance of CurrentProject.
     * It includes the call for synchronization. This is done in order to protect
     * the instance variable from being initialized more than once.
     * 
     * @return CurrentProject
     */
    public synchronized static CurrentProject getInstance() {
        if (instance == null) {
            instance = new CurrentProject();
        }
        
        return instance;
    }
    
    /**
     * Returns the current project. If none is set yet and the project list
     * has children, the first project becomes the current one. May return null.
     * 
     * @return IProject project object from project data
     * */
    public IProject getCurrent() {
        // The first project is picked lazily and only if the project list has children. That call
        // goes through setCurrent, so it also fires a view refresh.
        if (project == null) {
            // If this is the first time current project has been obtained, and
        	// if there is at least one child in the project list, 
        	// then take its first child as the current project.
            if (ProjectList.getInstance().fetchRootNode().hasChildren()) {
                setCurrent(ProjectList.getInstance().getFirstProject());
            }
        }
        return project;
    }

    /* (non-Javadoc)
     * @see com.ca.endevor.model.ICurrentProject#setCurrent(com.ca.endevor.model.IProject)
     */
    public IProject setCurrent(IProject parProject) {
    	// The old flag is cleared before the new one is set, so passing the current project again
    	// leaves its flag "true".
    	if (project != null) {
    		project.setCurrentFlag("false");
    	}
    	if (parProject != null) {
    		parProject.setCurrentFlag("true");
    	}   	
        // The argument must be a Project or null; any other IProject throws ClassCastException.
        project = (Project) parProject;
        // Choosing a project always leaves search mode.
        this.searchProjectDisplayed = false;
        
        refreshSearchProjectViews(parProject);
        
        return parProject; 
    }
    
    /**
     * @param parProject project passed with the search project views event
     *
     */
    public void refreshSearchProjectViews(IProject parProject) {
        // Fire search project active property event. Only one view in the current
        // view set will respond to this and that view will then fire an event
        // to display the view it controls. This page of code is used to handle
        // switching between normal and search project mode. If switching to search
        // project mode an event is fired in response to an event from the search
        // project controller. If this method is called with a null parameter all 
        // views should remain as search views if so or reinstate normal view if not.
    	final Project p = (Project) parProject;
    	// The event is fired later on the UI thread, so listeners may run after this method has
    	// returned. The project is captured now. Because the old value is null, the event fires
    	// even when the project is null.
    	Display.getDefault().asyncExec(new Runnable() {
	    	public void run() {
	            pcs.firePropertyChange(
	                    "searchProjectViews", null, p);
	    	}
    	});
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {

    }
    
    // Bound property handlers
    /* (non-Javadoc)
     * @see com.ca.endevor.model.ICurrentProject#addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(listener);

    }

    /* (non-Javadoc)
     * @see com.ca.endevor.model.ICurrentProject#removePropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.pcs.removePropertyChangeListener(listener);

    }

    /**
     * @return returns boolean is search project currently displayed
     */
    public boolean isSearchProjectDisplayed() {
        return searchProjectDisplayed;
    }


    /**
     * 
     * Set search project active and refresh the search project views.
     * 
     */
    public void setSearchProjectActive(IProject parProject) {
        // Setting the search project active means the search state of the views
        // should be set ON. For this to happen we need to simulate a change to the
        // current project. This will cause the current project to appear as the
        // last active search project.

        // Once the state of the search variable is set, the refresh event can
        // be sent to the views.
        this.searchProjectDisplayed = true;
        // The flag is set first, so listeners see search mode when the queued event runs.
        refreshSearchProjectViews(parProject);
        
    }

}
