package com.ca.endevor.model;

import com.ca.endevor.model.scl.GenerateSCL;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The packages of one connection, as last listed from the server, and their local SCL files. A
 * package's SCL file is "<package id>.scl" in the connection's folder of the packages project
 * (see {@link Connection#getPackagePath()}).
 */
public class PackageList {

	/**
	 * Extension of a package's local SCL file.
	 */
	public static final String SCL_FILE_EXTENSION = ".scl"; //$NON-NLS-1$

	private Connection conn;
	private ArrayList<PackageViewElement> packages = new ArrayList<PackageViewElement>();

	public PackageList(Connection conn) {
		this.conn = conn;
	}

	/**
	 * @return the live list of packages
	 */
	public ArrayList<PackageViewElement> getPackages() {
		return packages;
	}

	public void setPackages(ArrayList<PackageViewElement> parPackages) {
		this.packages = parPackages;
	}

	/**
	 * @return the index of the package with this id, or -1
	 */
	public int findPackage(String pkgId) {
		for (int i = 0; i < packages.size(); i++) {
			if (packages.get(i).getPkgId().equals(pkgId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the package with this id, or null
	 */
	public PackageViewElement getElement(String pkgId) {
		int index = findPackage(pkgId);
		return (index == -1) ? null : packages.get(index);
	}

	/**
	 * Marks the listed packages that are in the given for-approval result as awaiting approval and
	 * clears the mark on the others.
	 */
	public void updatePackageApproverStatus(ArrayList<PackageViewElement> forApproval) {
		for (PackageViewElement pve : packages) {
			pve.setAwaitingApproval(forApproval.contains(pve));
		}
	}

	/**
	 * Removes the package from the list.
	 */
	public void deletePackage(String pkgId) throws CoreException {
		int index = findPackage(pkgId);
		if (index != -1) {
			packages.remove(index);
		}
	}

	/**
	 * @return the file of that name in the connection's package folder (it may not exist)
	 */
	public IFile getSCLFile(String sclFileName) {
		return conn.getPackagePath().getFile(sclFileName);
	}

	/**
	 * Deletes the package's local SCL file, if there is one.
	 */
	public void deleteLocalSCL(String pkgId) throws CoreException {
		IFile file = getSCLFile(pkgId + SCL_FILE_EXTENSION);
		if (file.exists()) {
			file.delete(true, null);
		}
	}

	/**
	 * Writes the statement to the package's local SCL file, after what it holds when append is
	 * true, in place of it otherwise.
	 */
	public void writeToPackage(String pkgId, GenerateSCL scl, boolean append) throws IOException {
		IFile file = getSCLFile(pkgId + SCL_FILE_EXTENSION);
		try (FileWriter writer = new FileWriter(file.getLocation().toFile(), append)) {
			writer.write(scl.generateSCLStatement() + "\n"); //$NON-NLS-1$
		}
		try {
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException e) {
			throw new IOException(e);
		}
	}
}
