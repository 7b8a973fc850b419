package com.ca.endevor.model;

import com.ca.endevor.element.Stage;
import com.ca.endevor.service.stub.EndevorServiceStub.ProcessorGroup;
import com.ca.endevor.service.stub.EndevorServiceStub.Type;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.RepositoryTreeView;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Connection class contains parameters about EBS server, Endevor system,
 * Endevor subsystem and repository view.
 * 
 */
public class Connection implements IConnection {

	private static final Logger LOGGER = Logger.getLogger(Connection.class);

	private PropertyChangeSupport pcs = null;
	
	private String userName = null; 
	private String userPassword = null;
	private String connectionName = null;
	private String jobName = null;
	private String pgmName = null;
	private String cmewURL = null;
	private String hostName = null;
	private RepositoryNode rNode = null;
	private String serverName = null;
	private String serverPortNumber = null;
	private String dataSource = null;
	private String protocol = null;
	private String configuration = null;
	private String confDetails = null;
	private String serviceURL = null;
	private Map<String, List<Type>> types;
	private Map<String, Object> typeLocks;
	private Map<Type, List<ProcessorGroup>> processorGroupMap;
	private ArrayList<Stage> environmentMap;
	private PackageFilter packageFilter;
	private PackageList packageList = new PackageList(this);
	private boolean retrieveJobCanceling = false;
	private boolean filteringOptionsSet = false;
	
	private boolean mfaEnabled;
	private String passTicket;
	private HeartBeat heartBeat;
	private int tokenValidFor;
	
	/**
	 * @return list of system environments
	 */
	public ArrayList<Stage> getEnvironments() {
		return environmentMap;
	}

	public void storeEnvironments(ArrayList<Stage> environments) {
		this.environmentMap = environments;
	}


	/**
	 * @return Endevor(tm) server name
	 */
	public String getEndevorServer() {
		return this.serverName;
	}

	public void setEndevorServer(String parServerName) {
		this.serverName = parServerName;
	}


	/**
	 * @return Endevor(tm) server port number
	 */
	public final String getPort() {
		return this.serverPortNumber;
	}

	public final void setPort(String parServerPortNumber) {
		this.serverPortNumber = parServerPortNumber;
	}

	/**
	 * @return data source
	 */
	public final String getdataSource() {
		return dataSource;
	}

	public final void setdataSource(String parDataSource) {
		this.dataSource = parDataSource;
	}
	
	@Override
	public String getCmewURL() {
		return this.cmewURL;
	}

	@Override
	public void setCmewURL(String cmewURL) {
		this.cmewURL = cmewURL;
	}

	@Override
	public String getHostName() {
		return this.hostName;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Public constructor
	 */
	public Connection() {
		// Multi-factor support is on by default until setMfaEnabled changes it.
		pcs = new PropertyChangeSupport(this);
		rNode = new RepositoryNode();
		mfaEnabled = true;
	}


	@Override
	public String getConnectionName() {
		return this.connectionName;
	}

	@Override
	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	@Override
	public String getJobName() {
		return this.jobName;
	}

	@Override
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	@Override
	public String getPgmName() {
		return this.pgmName;
	}

	@Override
	public void setPgmName(String pgmName) {
		this.pgmName = pgmName;
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String getUserPassword() {
		return this.userPassword;
	}

	@Override
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * Sets connection protocol(HTTP\\HTTPS)
	 * @param protocol
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	/**
	 * Gets connection protocol(HTTP\\HTTPS)
	 * @return protocol option
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * @return package filter object
	 */
	public PackageFilter getPackageFilter() {
		return packageFilter;
	}
	
	public void setPackageFilter(PackageFilter parPackageFilter) {
		this.packageFilter = parPackageFilter;
	}
	
	/**
	 * @return package list
	 */
	public PackageList getPackageList() {
		return packageList;
	}
	
	/**
	 * @return repository node
	 */
	public final RepositoryNode getRepositoryNode() {
		return rNode;
	}

	@Override
	public void getInventory() {
		
		// Fetches the tree only when there is no node, it is refreshing, or it has no children.
		// Otherwise the cached node is reused.
		if (rNode == null || rNode.isRefreshing() || !rNode.hasChildren()) {
			try {
				RepositoryNode tempNode = ActionThrottle.getInstance().getAllRepoData(this, rNode);
				// A null result keeps the previous node, and a failed fetch is only logged.
				// Listeners are then notified with whatever node is current.
				if (tempNode != null) {
					rNode = tempNode;
				}
			} catch (Exception e) {
				UIPlugin.logError(e);
			}
		}

		// Captured in a final local so the asynchronous notification sends this node, even if
		// rNode is reassigned before it runs.
		final RepositoryNode r = rNode;
		if (r != null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// The old value is null, so PropertyChangeSupport always fires, even when the
					// same node is sent again.
					pcs.firePropertyChange("inventory", null, r);
				}
			});
		}
		
	}
	
	public final boolean isEmpty() {
		if (rNode == null || rNode.getChildren().isEmpty()) {
			return true;
		}
		
		return  false;
	}


	public final void refreshPackages() {
		PackageViewController.getInstance().refreshPackageList(this, true);
	}
	
	public final IFolder getPackagePath() {
		// One folder per connection, named after the connection, under the packages project. It is
		// created on first use.
		IFolder connFolder = UIPlugin.getPackagesProject().getFolder(this.connectionName);
		
		try {
			if (!connFolder.exists()) {
				connFolder.create(IResource.NONE, true, null);
			}
		} catch (CoreException e) {
			// A creation failure is only logged. The folder handle is still returned and may not
			// exist.
			UIPlugin.logError(e);
		}
		
		return connFolder;
	}

	public final void updateProjectPackages() {
		
		for (IProject project : ProjectList.getInstance()
				.getProjectsByHost(this.connectionName)) {
			Project prj = (Project) project;
			String contextPackage = prj.getContextPackage();
			
			int index = this.getPackageList().findPackage(contextPackage);
			
			// The project's context package is cleared unless the package list contains it with
			// status INEDIT, compared ignoring case. -1 means not found.
			if (index == -1 || !this.getPackageList().getPackages().get(index).getStatus().equalsIgnoreCase("INEDIT")) {
				prj.setContextPackage("");
			}
			
		}
	}
	
	public final void openPackageSCL(String packageSCLFileName) {
		IFile resource = this.getPackageList().getSCLFile(packageSCLFileName);
		
		openPackageSCL(resource);
		
	}
	
	public final void openPackageSCL(final IFile resource) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchWindow activeWindow = workbench
				.getActiveWorkbenchWindow();
		// Without an active window there is no shell for the progress dialog, so nothing is
		// opened.
		if (activeWindow == null) {
			return;
		}
	
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeWindow.getShell());
		
		try {
			// Runs forked and cancelable. The loop keeps touching the file until it exists or the
			// user cancels, and CoreExceptions just retry.
			dialog.run(true, true, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.Connection_WaitingForResource,
							IProgressMonitor.UNKNOWN);
					while (!resource.exists()) {
						try {
							if (monitor.isCanceled()) {
								break;
							}
							
							resource.touch(null);
							
						} catch (CoreException e) {
						}
					}
				}
			});
			
			// Reached after the wait ends either way, including when the user canceled.
			UIPlugin.openResource(resource);
			
		} catch (InvocationTargetException e1) {
			UIPlugin.logError(e1);
		} catch (InterruptedException e1) {
			UIPlugin.logError(e1);
		}
	}
	
	/**
	 *  Gets available types in a system
	 * @param system the name of the system
	 * @return a list of the retrieved types for the given
	 *         system
	 */
	public final List<Type> getTypes(String system, boolean forceProcAndTypeRetrieve) {
		// Both maps are created lazily together, so typeLocks is non-null whenever types is. Callers
		// of several threads create them and the locks one at a time.
		synchronized (this) {
			if (types == null) {
				types = new HashMap<String, List<Type>>();
				typeLocks = new HashMap<String, Object>();
			}
			
			// One lock object per system, so fetching types for one system does not block another.
			if (typeLocks.get(system) == null) {
				typeLocks.put(system, new Object());
			}
		}
		
		synchronized (typeLocks.get(system)) {
			// Refetches when nothing is cached, the cached list is empty, or the caller forces it.
			if (types.get(system) == null || types.get(system).isEmpty() || forceProcAndTypeRetrieve) {
				types.put(system, ActionThrottle.getInstance().getTypes(this, system));
			}
		}
		
		return types.get(system);
	}
	
	/**
	 * Gets available types in for the given environment,
	 * stage and system
	 * @param environment the name of the environment
	 * @param stageId the stage number
	 * @param system the name of the system
	 * @return a list of the retrieved types for the given
	 *         environment, stage and system
	 */
	public List<Type> getTypes(String environment, String stageId,
			String system) {
		List<Type> result = new ArrayList<Type>();

		for (Type type : this.getTypes(system, false)) {
			// A stageId of "*" matches every stage. stageId must be non-null.
			if (type.getEnvName().equals(environment)
					&& (type.getStgId().equals(stageId) || stageId.equals("*"))
					&& type.getSysName().equals(system)) {
				result.add(type);
			}
		}

		// No match is logged as a warning and an empty list is returned, not null.
		if (result.isEmpty()) {
			LOGGER.warn(Messages.bind(
					Messages.Connection_NoTypes,
					new Object[] { environment, system, stageId }));
		}

		return result;
	}
	
	/**
	 * Gets a type matching the given paarameters
	 * 
	 * @param typeName the name of the type
	 * @param environment the name of the environment
	 * @param stageId the stage number
	 * @param system the name of the system
	 * @return the type matching the given type name\
	 *         environment, stage and system
	 */
	public Type getType(String typeName, String environment,
			String stageId, String system) {
		// All four values must match exactly, and "*" is not a wildcard here.
		for (Type type : this.getTypes(system, false)) {
			if (type.getTypeName().equals(typeName)
					&& type.getEnvName().equals(environment)
					&& type.getStgId().equals(stageId)
					&& type.getSysName().equals(system)) {
				return type;
			}
		}

		LOGGER.warn(Messages.bind(Messages.Connection_UnknownType,
				new Object[] { typeName, environment, system, stageId }));
		// Null when no type matches, so getProcessorGroups may receive a null type.
		return null;
	}
	
	/**
	 * Retrieves processor group list  matching the given 
	 * parameters.
	 * 
	 * @param typeName the name of the type
	 * @param environment the name of the environment
	 * @param stageId the stage number
	 * @param system the name of the system
	 * @return a list of processor groups matching the given type\
	 *         name, environment, stage and system
	 */
	public final List<ProcessorGroup> getProcessorGroups(String typeName,
			String environment, String stageId, String system) {
		return this.getProcessorGroups(getType(typeName, environment, stageId,
				system));
	}
	
	/**
	 * Retrieves processor group list for the given type, caching the result.
	 * @param ptype the type requested
	 * @return a list of processor groups used by the giveen
	 *         type
	 */
	public final List<ProcessorGroup> getProcessorGroups(Type ptype) {		
			
		//Attempt to look up selected type if it is in the map.
		if (processorGroupMap == null) {
			processorGroupMap = new HashMap<Type, List<ProcessorGroup>>();
		}
		
		// Whatever getProcGroups returns, including null, is cached under this key and never
		// refetched until refresh().
		if (!processorGroupMap.containsKey(ptype)) {
			processorGroupMap.put(ptype, ActionThrottle.getInstance().getProcGroups(this, ptype));
		}
		
		return processorGroupMap.get(ptype);
	}
	
	/**
	 * Retrieves processor groups as if in a project context  A call to refresh needs to be made once the project is closed to remove all of these processor groups
	 * @param p the Endevor(tm) project properties model being used
	 */
	public void prefetchProcessorGroups(Project p) {
		
		if (processorGroupMap == null) {
			processorGroupMap = new HashMap<Type, List<ProcessorGroup>>();
		}
		
		List<Type> tempTypes = getTypes(p.getEnvironment(), p.getStage(), p.getSystem());
		// With an empty type list this stays true, and no fetch happens.
		boolean alreadyFetched = true;
		for (Type type : tempTypes) {
			if (!processorGroupMap.containsKey(type)) {
				alreadyFetched = false;
				break;
			}
		}
		
		if (alreadyFetched) { //all of the data for the groups have already been fetched
			return;
		}
		
		// One request fetches the groups for the whole project context, not per type.
		List<ProcessorGroup> groups = ActionThrottle.getInstance().getProcGroups(this, p);
		
		// Every type gets a fresh empty list, replacing anything cached for it before.
		for (Type type : tempTypes) {
			processorGroupMap.put(type, new ArrayList<ProcessorGroup>());
		}
		
		for (ProcessorGroup group : groups) {
			for (Type type : tempTypes) {
				// A group goes to the first type with the same type name and stage number. Groups
				// matching no type are dropped.
				if (type.getTypeName().equals(group.getTypeName()) && type.getStgNum().equals(group.getStgNum())) {
					processorGroupMap.get(type).add(group);
					break;
				}
			}
		}
	}
	
	/**
	 *  clear all content in the connection.
	 */
	public final void refresh() {
		
		// Only cached data is cleared. typeLocks keep their lock objects.
		if (types != null) {
			types.clear();
		}
		
		if (processorGroupMap != null ) {
			processorGroupMap.clear();
		}
		
		// Refresh the repository node
		if (rNode != null) {
			rNode.refresh();
		}
	}
	
	/**
	 * Adds a new provider to the inventory listener list
	 * @param provider the property change listener that will
	 *        listen to inventory changes
	 */
	public void addPropertyChangeListener(PropertyChangeListener provider) {
		pcs.addPropertyChangeListener(provider);
	}

	/**
	 * Removes a given provider from the inventory listener list
	 * @param provider the property change listener to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener provider) {
		pcs.removePropertyChangeListener(provider);
	}
	
	/**
	 * setup listener to get inventory changes.
	 */
	public final void establishListener(final boolean refresh) {
		
		final Connection curConnection = this;
		
		// Runs later on the UI thread, because the view lookup and the property change must happen
		// there.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
								
				IWorkbenchPage wbp = UIPlugin.getActivePage();
				if (wbp != null) {
					// Nothing is registered or fired when there is no active page or the
					// repository view is not open.
					RepositoryTreeView repTreeView = (RepositoryTreeView) wbp.findView("com.ca.endevor.repositoryView");
					
					if (repTreeView != null) {
						addPropertyChangeListener(repTreeView);
					
						// The old value is null, so this always fires.
						pcs.firePropertyChange("connection", null, curConnection);

						if (refresh) {
							RepositoryViewContentProvider.refresh(connectionName);
						}
					}
				}
			}
		});
	}

	/**
	 * Gets the name of the Endevor Server
	 * 
	 * @return the name of the server object representing the
	 *         endevor server
	 */
	public String getServerName() {
		return serverName;
	}
	
	/**
	 * Sets the Endevor Server name
	 * 
	 * @param serverName the Endevor server name
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * Gets the port number of the Endevor server
	 * 
	 * @return the port number as a string
	 */
	public String getServerPortNumber() {
		return serverPortNumber;
	}
	
	/**
	 * Sets the Endevor Server port number as a string. This is
	 * a local class property
	 * 
	 * @param serverPortNumber the port number on which the server is
	 *        listening for requests
	 */
	public void setServerPortNumber(String serverPortNumber) {
		this.serverPortNumber = serverPortNumber;
	}
	
	
	public String getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public String getConfDetails() {
		return confDetails;
	}

	public void setConfDetails(String confDetails) {
		this.confDetails = confDetails;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}
	
	public boolean isRetrieveJobCanceling() {
		return retrieveJobCanceling;
	}

	public void isRetrieveJobCanceling(boolean parRetrieveJobCanceling) {
		this.retrieveJobCanceling = parRetrieveJobCanceling;
	}
	
	public boolean isFilteringOptionsSet() {
		return filteringOptionsSet;
	}

	public void setFilteringOptionsSet(boolean parFilteringOptionsSet) {
		this.filteringOptionsSet = parFilteringOptionsSet;
	}
	

	/**
	 * Retrieves the type of the element which will be the Endevor type of the elemement, iff the type of the element 
	 * in Eclipse is empty, or the same as the Endevor type
	 * @param project The project that the element lives in
	 * @param extension The extension derived from the Eclipse resource
	 * @return The type of the element
	 */
	public String getTypeBasedOnExtension(Project project, String extension) {
		// Types come from the connection named by the project, not necessarily this instance.
		Connection conn = ConnectionList.getInstance().getConnection(project.getConnection());
		List<Type> tempTypes = conn.getTypes(project.getEnvironment(), project.getStage(), project.getSystem());
		
		String type = extension;
		for (Type typ : tempTypes) {
			// The first type whose non-empty file extension, or whose type name, equals the
			// extension wins. For example, "cbl" with a type named COBOL whose extension is "cbl"
			// gives "COBOL". With no match, the extension itself is returned.
			if ((!typ.getFileExt().isEmpty() && typ.getFileExt().equals(extension)) || typ.getTypeName().equals(extension)) {
				type = typ.getTypeName();
				break;
			}
		}
		
		return type;
	}

	public boolean isMfaEnabled() {
		return mfaEnabled;
	}

	public void setMfaEnabled(boolean parMfaEnabled) {
		this.mfaEnabled = parMfaEnabled;
	}
	
	/**
	 * Synchronized like setPassTicket and clearCredentials, so a reader never overlaps a change.
	 */
	public synchronized String getPassTicket() {
		return this.passTicket;
	}

	public synchronized void setPassTicket(String passTicket) {
		this.passTicket = passTicket;
	}

	public void startHeartBeat() {
		// heart beat is not running if null, dead, or interrupted
		if (heartBeat == null || !heartBeat.isAlive() || heartBeat.isInterrupted()) {
			heartBeat = new HeartBeat(this);
			heartBeat.start();
		}
	}
	
	public void restartHeartBeat() {
		// startHeartBeat creates a new thread only if the current one is no longer alive or is
		// interrupted.
		stopHeartBeat();
		startHeartBeat();
	}
	
	public void stopHeartBeat() {
		if (heartBeat != null) {
			heartBeat.end();
		}
	}

	public final HeartBeat getHeartBeat() {
		return heartBeat;
	}
	
	public final int getTokenValidFor() {
		return this.tokenValidFor;
	}

	public final void setTokenValidFor(String tokenValidFor) {
		if (tokenValidFor != null) {
			// Stored as one less than the given value, e.g. "30" gives 29. Null keeps the previous
			// value, and non-numeric text throws NumberFormatException.
			this.tokenValidFor = Integer.parseInt(tokenValidFor) - 1;
		}
	}

	public synchronized void clearCredentials() {
		// Both are set to empty strings, not null. The user name is kept.
		this.userPassword = "";
		this.passTicket = "";
	}

}
