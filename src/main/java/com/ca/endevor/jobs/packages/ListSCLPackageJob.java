/*
 * Eclipse job that writes the SCL of one named package into the file given to setOptions. run
 * looks the package up in the connection's package list, has the shared controller mark it as
 * executing, and then delegates the listing to the controller. A finally block syncs the view for
 * that package whether the listing succeeds, fails or is canceled. Once canceling() has run, a
 * failure is reported as canceled and is not logged.
 */
package com.ca.endevor.jobs.packages;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ListSCLPackageJob extends Job {

	/**
	 * Static, so every instance shares the one controller instance, fetched on first construction.
	 */
	private static PackageViewController pvc;
	private Connection conn;
	/**
	 * run passes this value as it is, so setOptions is expected to be called before the job is
	 * scheduled.
	 */
	private File sCLFile;
	private String packageName;
	private int status = IStatus.INFO;

	public ListSCLPackageJob(String name, Connection conn, String packageName) {
		
		super(name);
		if (pvc == null) {
			pvc = PackageViewController.getInstance();
		}
		this.conn = conn;
		this.packageName = packageName;
		setPriority(Job.INTERACTIVE);
	}

	/**
	 * @param parSCLFile , the file the package SCL is listed into
	 */
	public final void setOptions(File parSCLFile) {
		sCLFile = parSCLFile;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		/*
		 * Mark the package as executing
		 */
		PackageViewElement pve = conn.getPackageList().getElement(packageName);
		pvc.setRefreshForExecutingPkgs(pve);
		/*
		 * List the package SCL into the file
		 */
		try {
			pvc.listSCLPackage(packageName, sCLFile, monitor);
		} catch (Exception e) {
			// The status flag set by canceling() turns a failed listing into a CANCEL result and
			// skips logging.
			if (status == IStatus.CANCEL) {
	        	return new Status(status, "PackageListSCL", "PackageListSCL canceled!");
			}
			EndevorRestManager.logResult(conn.getConnectionName(), "List package SCL", e);
			// A failure comes back with INFO severity and the exception attached.
			return new Status(IStatus.INFO, "PackageListSCL", "PackageListSCL failed", e);
		} finally {
			// Runs on the success, cancel and failure paths alike.
			pvc.syncWithUI(IStatus.OK, null, conn , pve);
		}
		return new Status(IStatus.OK, "PackageListSCL", "PackageListSCL ended");
	}

	@Override
	protected final void canceling() {
		super.canceling();
		status =  IStatus.CANCEL;
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - List Package SCL action has been cancelled!");
	} 
}
