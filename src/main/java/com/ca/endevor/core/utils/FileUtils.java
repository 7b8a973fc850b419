package com.ca.endevor.core.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Workspace files of elements: lookup, source-length check and content checksum.
 */
public class FileUtils {

	/**
	 * The workspace file of the project at the given local file, refreshed from disk when asked.
	 */
	public static IFile getFileResource(File file, IProject project, boolean refresh) throws CoreException {
		IPath relative = new Path(file.getAbsolutePath()).makeRelativeTo(project.getLocation());
		IFile resource = project.getFile(relative);
		if (refresh) {
			resource.refreshLocal(IResource.DEPTH_ZERO, null);
		}
		return resource;
	}

	/**
	 * Marks every line longer than the type's source length with a problem marker (a warning when
	 * truncateLines is 1, the lines are then cut on add; an error otherwise), after removing the
	 * markers of an earlier check. Returns the checksum of the file's content.
	 */
	public static Integer checkFile(IFile file, int typeSourceLength, int truncateLines)
			throws IOException, CoreException {
		file.deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
		byte[] content;
		try (InputStream in = file.getContents(true)) {
			content = in.readAllBytes();
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), file.getCharset()));
		String line;
		int number = 0;
		while ((line = reader.readLine()) != null) {
			number++;
			if (line.length() > typeSourceLength) {
				IMarker marker = file.createMarker(IMarker.PROBLEM);
				marker.setAttribute(IMarker.SEVERITY, truncateLines == 1 ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR);
				marker.setAttribute(IMarker.LINE_NUMBER, number);
				marker.setAttribute(IMarker.MESSAGE, "Line is " + line.length() + " characters long; the type allows "
						+ typeSourceLength);
			}
		}
		return Arrays.hashCode(content);
	}

	/** The checksum of a file's content, the same as checkFile gives. */
	public static Integer getFileHashCode(File file) throws IOException {
		return Arrays.hashCode(Files.readAllBytes(file.toPath()));
	}
}
