package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.service.GetElementDetailActions;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Singleton holding, for every project, the map from the local element files (NAME.ext in the
 * workspace project named after the project) to their {@link ListingMapperEntry}. A project's map
 * is saved by {@link #serializeProjectFileMap(int, Project)} in the plug-in's state location as
 * "&lt;project&gt;.filemap" (project-relative path to entry) and read back the first time the
 * project's files are updated or linked. The int argument callers pass (always 1) is not used.
 */
public class TempFileManager {

	private static final String MAP_FILE_EXTENSION = ".filemap"; //$NON-NLS-1$

	private static TempFileManager instance = null;

	private Map<IFile, ListingMapperEntry> fileMap = new HashMap<IFile, ListingMapperEntry>();
	/** Names of the projects whose saved map has been read. */
	private Set<String> loadedProjects = new HashSet<String>();

	private TempFileManager() {
	}

	public static synchronized TempFileManager getInstance() {
		if (instance == null) {
			instance = new TempFileManager();
		}
		return instance;
	}

	/**
	 * Links an element of the project's entry stage with its local file, the file named like its
	 * node in the project, and refreshes the synchronization status of the file's entry.
	 * 
	 * @return the file (it may not exist)
	 */
	public static IFile linkWithResource(String nodeLabel, ElementViewElement ele, Project project) {
		IFile file = getWorkspaceProject(project).getFile(nodeLabel);
		TempFileManager manager = getInstance();
		synchronized (manager) {
			manager.loadProjectFileMap(project);
			ListingMapperEntry entry = manager.fileMap.get(file);
			if (entry != null) {
				entry.setDetails(ele, project, false);
				entry.updateIfSynchronized();
			}
		}
		return file;
	}

	/**
	 * Updates the map with the files of the project: a file without an entry gets one, entries of
	 * files that are gone are dropped, and each entry's FILE_CHANGED flag is set again.
	 * 
	 * @return the project's local files
	 */
	public static List<IFile> updateLocalFiles(Project project) {
		List<IFile> files = new ArrayList<IFile>();
		org.eclipse.core.resources.IProject workspaceProject = getWorkspaceProject(project);
		if (!workspaceProject.isAccessible()) {
			return files;
		}
		TempFileManager manager = getInstance();
		try {
			synchronized (manager) {
				manager.loadProjectFileMap(project);
				manager.fileMap.keySet().removeIf(f -> f.getProject().equals(workspaceProject) && !f.exists());
				for (IResource resource : workspaceProject.members()) {
					// Dot files such as .project are not elements.
					if (resource.getType() == IResource.FILE && !resource.getName().startsWith(".")) { //$NON-NLS-1$
						IFile file = (IFile) resource;
						ListingMapperEntry entry = manager.fileMap.get(file);
						if (entry == null) {
							entry = new ListingMapperEntry(file, project);
							manager.fileMap.put(file, entry);
						}
						manager.updateFileChanged(file, entry);
						files.add(file);
					}
				}
			}
		} catch (CoreException e) {
			UIPlugin.logError(e);
		}
		return files;
	}

	/**
	 * @return the entry of the file, or null
	 */
	public synchronized ListingMapperEntry getListingMapperEntry(IFile file) {
		return fileMap.get(file);
	}

	/**
	 * @return the element the file stands for, or null
	 */
	public synchronized ElementViewElement getElement(int mode, IFile file) {
		ListingMapperEntry entry = fileMap.get(file);
		return (entry == null) ? null : entry.getElement();
	}

	/**
	 * @return the project of the file, or null
	 */
	public synchronized IProject getProject(int mode, IFile file) {
		ListingMapperEntry entry = fileMap.get(file);
		return (entry == null) ? null : entry.getProject();
	}

	/**
	 * Lists the element the file stands for at the project's location and makes it the entry's
	 * element, leaving the entry's baseline as it is.
	 * 
	 * @return the result of the listing, or null when the file has no entry or the element was not
	 *         found
	 */
	public ResultsPkg updateElement(IFile file, Project project) {
		ListingMapperEntry entry = getListingMapperEntry(file);
		if (entry == null) {
			return null;
		}
		// Only name and type are given, so the project's location is listed: the one an ADD goes to.
		ElementViewElement wanted = new ElementViewElement();
		wanted.setFull_element_name(entry.getElement().getFull_element_name());
		wanted.setType_name(entry.getElement().getType_name());
		ResultsPkg retInfo = new ResultsPkg();
		ElementViewElement ele = new GetElementDetailActions().getElement(project, wanted, retInfo);
		if (ele == null) {
			return null;
		}
		ele.setProject(project);
		entry.setDetails(ele, project, false);
		return retInfo;
	}

	/**
	 * Maps the file to the element, which becomes the entry's baseline, with the file's hash code.
	 */
	public synchronized void setFileDetails(IFile file, int hashCode, ElementViewElement ele, Project project) {
		ListingMapperEntry entry = fileMap.get(file);
		if (entry == null) {
			entry = new ListingMapperEntry(ele, project);
			fileMap.put(file, entry);
		}
		entry.resetDetails(ele, hashCode);
		entry.setUnsourced(false);
	}

	/**
	 * Sets only the baseline version/level and last level time of the file's entry, with the file's
	 * hash code.
	 */
	public synchronized void setFileDetails(IFile file, int hashCode, String vvll, String lastLevelTime,
			boolean unsourced) {
		ListingMapperEntry entry = fileMap.get(file);
		if (entry != null) {
			entry.setElementVer(vvll);
			entry.setLastLevelTime(lastLevelTime);
			entry.resetFileStatusFlag();
			entry.setHashCode(hashCode);
			entry.setUnsourced(unsourced);
		}
	}

	/**
	 * Adds the file to the server as an element of the project.
	 */
	public ResultsPkg addToEndevor(Project project, IFile file, Integer checksum, AddElementParameters elemParms,
			IProgressMonitor monitor) {
		return project.addElementFromLocal(file, checksum, elemParms, monitor);
	}

	/**
	 * Saves the project's map in the plug-in's state location.
	 */
	public synchronized void serializeProjectFileMap(int mode, Project project) {
		loadProjectFileMap(project);
		HashMap<String, ListingMapperEntry> projectMap = new HashMap<String, ListingMapperEntry>();
		for (Map.Entry<IFile, ListingMapperEntry> entry : fileMap.entrySet()) {
			if (entry.getKey().getProject().getName().equals(project.getName())) {
				projectMap.put(entry.getKey().getProjectRelativePath().toPortableString(), entry.getValue());
			}
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getMapFile(project)))) {
			out.writeObject(projectMap);
		} catch (IOException e) {
			UIPlugin.logError(e);
		}
	}

	/**
	 * @return the mapping of the project's file that stands for the element, with its FILE_CHANGED
	 *         flag up to date, or null
	 */
	public synchronized Map.Entry<IFile, ListingMapperEntry> getHashMapEntry(int mode, ElementViewElement e,
			IProject project) {
		for (Map.Entry<IFile, ListingMapperEntry> entry : fileMap.entrySet()) {
			ElementViewElement ele = entry.getValue().getElement();
			if (ele != null && entry.getKey().getProject().getName().equals(project.getName())
					&& ele.getFull_element_name().equals(e.getFull_element_name())
					&& ele.getType_name().equalsIgnoreCase(e.getType_name())) {
				updateFileChanged(entry.getKey(), entry.getValue());
				return entry;
			}
		}
		return null;
	}

	/**
	 * Reads the project's saved map once; its entries get their file and project back.
	 */
	@SuppressWarnings("unchecked")
	private void loadProjectFileMap(Project project) {
		File mapFile = getMapFile(project);
		if (!loadedProjects.add(project.getName()) || !mapFile.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mapFile))) {
			for (Map.Entry<String, ListingMapperEntry> saved : ((Map<String, ListingMapperEntry>) in.readObject())
					.entrySet()) {
				IFile file = getWorkspaceProject(project).getFile(saved.getKey());
				saved.getValue().setDetails(file, project);
				fileMap.putIfAbsent(file, saved.getValue());
			}
		} catch (IOException | ClassNotFoundException e) {
			UIPlugin.logError(e);
		}
	}

	/**
	 * The file has changed when its hash code differs from the one kept with its mapping.
	 */
	private void updateFileChanged(IFile file, ListingMapperEntry entry) {
		if (entry.getHashCode() == null) {
			return;
		}
		try {
			if (entry.getHashCode().equals(FileUtils.getFileHashCode(file.getLocation().toFile()))) {
				entry.unsetFileStatusFlag(StatusFlag.FILE_CHANGED);
			} else {
				entry.setFileStatusFlag(StatusFlag.FILE_CHANGED);
			}
		} catch (Exception e) {
			UIPlugin.logError(e);
		}
	}

	private static File getMapFile(Project project) {
		return UIPlugin.getDefault().getStateLocation().append(project.getName() + MAP_FILE_EXTENSION).toFile();
	}

	private static org.eclipse.core.resources.IProject getWorkspaceProject(Project project) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(project.getName());
	}
}
