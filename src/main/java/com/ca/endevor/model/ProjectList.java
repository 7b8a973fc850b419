package com.ca.endevor.model;

import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Singleton holding the user's projects and the root of the project tree; the counterpart of
 * ConnectionList. It also keeps the connections (without passwords) and the projects across
 * restarts, in the file STATE_FILE of the plug-in's state location.
 */
public class ProjectList {

	/** Name of the file in the plug-in's state location that keeps connections and projects */
	public static final String STATE_FILE = "connections-projects.xml"; //$NON-NLS-1$

	// Instance variable of the singleton
	private static ProjectList instance = null;

	// Root element of the project tree; its children are the projects' nodes
	private RootNode root = null;

	private LinkedList<Project> projectList = null;

	private ProjectList() {
		this.projectList = new LinkedList<Project>();
		this.root = new RootNode();
	}

	public synchronized static ProjectList getInstance() {
		if (instance == null) {
			instance = new ProjectList();
		}
		return instance;
	}

	/**
	 * @return the root of the project tree
	 */
	public RootNode fetchRootNode() {
		return this.root;
	}

	/**
	 * @return the first project, or null when there is none
	 */
	public IProject getFirstProject() {
		return projectList.isEmpty() ? null : projectList.getFirst();
	}

	/**
	 * @return the projects using the named connection
	 */
	public List<IProject> getProjectsByHost(String connectionName) {
		List<IProject> result = new ArrayList<IProject>();
		for (Project prj : projectList) {
			if (prj.getConnection().equals(connectionName)) {
				result.add(prj);
			}
		}
		return result;
	}

	/**
	 * Adds the project, replacing a project of the same name, and puts its node, named after the
	 * project, under the root.
	 */
	public void addProject(Project prj) {
		removeProject(prj);
		projectList.add(prj);
		ProjectNode node = prj.getProjectNode();
		node.setNodeName(prj.getName());
		root.setChild(node);
	}

	/**
	 * Removes the project of this name and its node.
	 */
	public void removeProject(Project prj) {
		for (int i = 0; i < projectList.size(); i++) {
			if (projectList.get(i).getName().equals(prj.getName())) {
				projectList.remove(i);
				root.removeChild(prj);
				break;
			}
		}
	}

	/**
	 * Binds the projects using the named connection to the connection object of that name, for
	 * example after the connection has been added.
	 */
	public void reconnect(String connectionName) {
		Connection conn = ConnectionList.getInstance().getConnection(connectionName);
		for (IProject prj : getProjectsByHost(connectionName)) {
			((Project) prj).setConnectionObject(conn);
		}
	}

	/**
	 * Renames the connection in the projects that use it, keeping their connection object. The
	 * path carries the connection name as well.
	 */
	public void updateConnections(String oldName, String newName) {
		for (IProject project : getProjectsByHost(oldName)) {
			Project prj = (Project) project;
			Connection conn = prj.getConnectionObject();
			prj.setConnection(newName);
			prj.setConnectionObject(conn);
			if (prj.getPath().equals(oldName)) {
				prj.setPath(newName);
			}
		}
	}

	/**
	 * Saves every connection (with its package filter) except its password and every project into the file STATE_FILE of
	 * the state location, as an XML memento: &lt;state&gt;&lt;connection name=".." .../&gt;
	 * &lt;project name=".." .../&gt;&lt;/state&gt;. Called when the plug-in stops.
	 */
	public static void saveState() {
		XMLMemento state = XMLMemento.createWriteRoot("state"); //$NON-NLS-1$
		ConnectionList connections = ConnectionList.getInstance();
		for (String name : connections.getConnectionNames()) {
			Connection conn = connections.getConnection(name);
			IMemento m = state.createChild("connection"); //$NON-NLS-1$
			m.putString("name", conn.getConnectionName()); //$NON-NLS-1$
			m.putString("user", conn.getUserName()); //$NON-NLS-1$
			m.putString("host", conn.getHostName()); //$NON-NLS-1$
			m.putString("cmewURL", conn.getCmewURL()); //$NON-NLS-1$
			m.putString("jobName", conn.getJobName()); //$NON-NLS-1$
			m.putString("pgmName", conn.getPgmName()); //$NON-NLS-1$
			m.putString("server", conn.getServerName()); //$NON-NLS-1$
			m.putString("port", conn.getServerPortNumber()); //$NON-NLS-1$
			m.putString("dataSource", conn.getDataSource()); //$NON-NLS-1$
			m.putString("protocol", conn.getProtocol()); //$NON-NLS-1$
			m.putString("configuration", conn.getConfiguration()); //$NON-NLS-1$
			m.putString("confDetails", conn.getConfDetails()); //$NON-NLS-1$
			m.putString("serviceURL", conn.getServiceURL()); //$NON-NLS-1$
			m.putBoolean("mfa", conn.isMfaEnabled()); //$NON-NLS-1$
			m.putBoolean("filteringOptionsSet", conn.isFilteringOptionsSet()); //$NON-NLS-1$
			PackageFilter filter = conn.getPackageFilter();
			if (filter != null) {
				IMemento f = m.createChild("packageFilter"); //$NON-NLS-1$
				if (filter.getStatus() != null) {
					f.putString("status", String.join(",", filter.getStatus())); //$NON-NLS-1$ //$NON-NLS-2$
				}
				f.putString("type", filter.getType().name()); //$NON-NLS-1$
				f.putString("enterprise", filter.getEnterprise().name()); //$NON-NLS-1$
				f.putString("promotion", filter.getPromotion().name()); //$NON-NLS-1$
				f.putString("targetEnv", filter.getTargetEnv()); //$NON-NLS-1$
				f.putString("targetStg", filter.getTargetStg()); //$NON-NLS-1$
			}
		}
		for (Project prj : getInstance().projectList) {
			IMemento m = state.createChild("project"); //$NON-NLS-1$
			m.putString("name", prj.getName()); //$NON-NLS-1$
			m.putString("description", prj.getDescription()); //$NON-NLS-1$
			m.putString("path", prj.getPath()); //$NON-NLS-1$
			m.putString("connection", prj.getConnection()); //$NON-NLS-1$
			m.putString("ccid", prj.getCCID()); //$NON-NLS-1$
			m.putString("contextPackage", prj.getContextPackage()); //$NON-NLS-1$
			m.putString("entryStage", prj.getEntryStage()); //$NON-NLS-1$
			m.putString("current", prj.getCurrentFlag()); //$NON-NLS-1$
			m.putString("environment", prj.getEnvironment()); //$NON-NLS-1$
			m.putString("stage", prj.getStage()); //$NON-NLS-1$
			m.putString("system", prj.getSystem()); //$NON-NLS-1$
			m.putString("subsystem", prj.getSubsystem()); //$NON-NLS-1$
			m.putString("type", prj.getType()); //$NON-NLS-1$
			m.putString("element", prj.getElement()); //$NON-NLS-1$
			m.putString("locationFilter", prj.getProjctLocnFilter()); //$NON-NLS-1$
		}
		File file = UIPlugin.getDefault().getStateLocation().append(STATE_FILE).toFile();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			state.save(writer);
		} catch (IOException e) {
			UIPlugin.logError(e);
		}
	}

	/**
	 * Restores the connections and the projects that saveState wrote, if any. The projects come
	 * first, so that adding each connection binds its projects through reconnect; then the heart
	 * beats of the connections are resuscitated and the project that was current is made current
	 * again. Called when the plug-in starts.
	 */
	public static void loadState() {
		// The connection list is made here, while the display is up, also when there is nothing to
		// restore: it loads images, which saveState could not do once the workbench has closed.
		ConnectionList connections = ConnectionList.getInstance();
		File file = UIPlugin.getDefault().getStateLocation().append(STATE_FILE).toFile();
		if (!file.exists()) {
			return;
		}
		XMLMemento state;
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			state = XMLMemento.createReadRoot(reader);
		} catch (IOException | WorkbenchException e) {
			UIPlugin.logError(e);
			return;
		}
		Project current = null;
		for (IMemento m : state.getChildren("project")) { //$NON-NLS-1$
			Project prj = new Project();
			prj.setName(m.getString("name")); //$NON-NLS-1$
			prj.setDescription(m.getString("description")); //$NON-NLS-1$
			prj.setPath(m.getString("path")); //$NON-NLS-1$
			prj.setConnection(m.getString("connection")); //$NON-NLS-1$
			prj.setCCID(m.getString("ccid")); //$NON-NLS-1$
			prj.setContextPackage(m.getString("contextPackage")); //$NON-NLS-1$
			prj.setEntryStage(m.getString("entryStage")); //$NON-NLS-1$
			prj.setEnvironment(m.getString("environment")); //$NON-NLS-1$
			prj.setStage(m.getString("stage")); //$NON-NLS-1$
			prj.setSystem(m.getString("system")); //$NON-NLS-1$
			prj.setSubsystem(m.getString("subsystem")); //$NON-NLS-1$
			prj.setType(m.getString("type")); //$NON-NLS-1$
			prj.setElement(m.getString("element")); //$NON-NLS-1$
			prj.setProjctLocnFilter(m.getString("locationFilter")); //$NON-NLS-1$
			// Its map is not read yet: the project view reads it the first time it shows the project.
			prj.clearCache();
			getInstance().addProject(prj);
			if ("true".equals(m.getString("current"))) { //$NON-NLS-1$ //$NON-NLS-2$
				current = prj;
			}
		}
		for (IMemento m : state.getChildren("connection")) { //$NON-NLS-1$
			Connection conn = new Connection();
			conn.setConnectionName(m.getString("name")); //$NON-NLS-1$
			conn.setUserName(m.getString("user")); //$NON-NLS-1$
			conn.setHostName(m.getString("host")); //$NON-NLS-1$
			conn.setCmewURL(m.getString("cmewURL")); //$NON-NLS-1$
			conn.setJobName(m.getString("jobName")); //$NON-NLS-1$
			conn.setPgmName(m.getString("pgmName")); //$NON-NLS-1$
			conn.setServerName(m.getString("server")); //$NON-NLS-1$
			conn.setServerPortNumber(m.getString("port")); //$NON-NLS-1$
			conn.setDataSource(m.getString("dataSource")); //$NON-NLS-1$
			conn.setProtocol(m.getString("protocol")); //$NON-NLS-1$
			conn.setConfiguration(m.getString("configuration")); //$NON-NLS-1$
			conn.setConfDetails(m.getString("confDetails")); //$NON-NLS-1$
			conn.setServiceURL(m.getString("serviceURL")); //$NON-NLS-1$
			conn.setMfaEnabled(m.getBoolean("mfa")); //$NON-NLS-1$
			conn.setFilteringOptionsSet(m.getBoolean("filteringOptionsSet")); //$NON-NLS-1$
			IMemento f = m.getChild("packageFilter"); //$NON-NLS-1$
			if (f != null) {
				PackageFilter filter = new PackageFilter();
				if (f.getString("status") != null) { //$NON-NLS-1$
					filter.setStatus(f.getString("status").split(",")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				filter.setType(PackageFilter.PackageType.valueOf(f.getString("type"))); //$NON-NLS-1$
				filter.setEnterprise(PackageFilter.EnterprisePackage.valueOf(f.getString("enterprise"))); //$NON-NLS-1$
				filter.setPromotion(PackageFilter.PackagePromotion.valueOf(f.getString("promotion"))); //$NON-NLS-1$
				filter.setTargetEnv(f.getString("targetEnv")); //$NON-NLS-1$
				filter.setTargetStg(f.getString("targetStg")); //$NON-NLS-1$
				conn.setPackageFilter(filter);
			}
			ActionThrottle.getInstance().addRepo(ActionThrottle.getInstance().buildKey(conn));
			connections.addConnection(conn, false);
		}
		connections.resuscitateConnections();
		if (current != null) {
			CurrentProject.getInstance().setCurrent(current);
		}
	}
}
