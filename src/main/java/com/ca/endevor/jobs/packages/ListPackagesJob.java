package com.ca.endevor.jobs.packages;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.PackageList;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.stub.EndevorServiceRestCustomized;
import com.ca.endevor.ui.UIPlugin;

import java.util.ArrayList;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that reloads a connection's package list from the server and then refreshes the package
 * view.
 */
public class ListPackagesJob extends Job {
	
	/**
	 * belongsTo() matches this prefix followed by the connection name, so each connection forms
	 * its own family.
	 */
	public static final String JOB_FAMILY = "RefreshPackagesJob";

	/**
	 * Shared by every instance and set lazily by the first constructor that runs.
	 */
	private static PackageViewController pvc;
	private Connection conn;
	private EndevorServiceRestCustomized.DatasourcePackagesCustomized client;
	/**
	 * Holds the severity of failure results: INFO when quiet and ERROR otherwise. canceling()
	 * overwrites it with CANCEL, so a failure after a cancel is reported with CANCEL severity.
	 */
	private int status = IStatus.INFO;

	/**
	 * @param name, name for the new job, the text will be visible if you open
	 *               the job dialog
	 * @param conn, used connection in order to get connection name and
	 *               package list
	 * @param isQuiet, if true, means that if there is an error on listing packages, will not be shown any error message	
	 */
	public ListPackagesJob(String name, Connection conn, EndevorServiceRestCustomized.DatasourcePackagesCustomized client, boolean isQuiet) {

		super(name);
		/*
		 * Get instance of PackageViewController
		 */
		if (pvc == null) {
			pvc = PackageViewController.getInstance();
		}
		this.conn = conn;
		this.client = client;
		status = (isQuiet) ? IStatus.INFO : IStatus.ERROR;
		setPriority(Job.INTERACTIVE);
	}

	@Override
	public final boolean belongsTo(Object family) {
		
		// For example, the connection "DEV" matches the family "RefreshPackagesJobDEV". Waiting on
		// or cancelling that family affects only this connection's list jobs.
		if (family.equals(JOB_FAMILY + conn.getConnectionName())) {
			return true;
		}
        return super.belongsTo(family);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - List packages");
			/*
			 * Get the list of packages 
			 */
			String resultJSON = null;
			try {
				resultJSON = pvc.processPackageFilter(conn, null, client, monitor);
			} catch (WebApplicationException e) {
				// The error body is read so that the server's messages reach the logged response.
				// Without a body, the response is built from null.
				Response errorResponse = e.getResponse();
				if (errorResponse.hasEntity()) {
					resultJSON = errorResponse.readEntity(String.class);
				}
				response = new ProcessedActionResponse(resultJSON);
				EndevorRestManager.logResult(response, conn.getConnectionName(), "List packages", e);
				return new EndevorStatus(status, "List Packages", "List Packages failed", response);
			}
			// The request is not aborted by a cancel. Its result is dropped here before the
			// package list is touched.
			if (status == IStatus.CANCEL) {
	        	return new Status(status, "List Packages", "List Packages canceled!");
	        }
			/*
			 * Replace the list of packages with the new content
			 */
			response = new ProcessedActionResponse(resultJSON);
			ArrayList<PackageViewElement> responsePkgList = response.getProcessedData(PackageViewElement.class);
			PackageList pkgList = conn.getPackageList();
			if (!responsePkgList.isEmpty()) {
				pkgList.setPackages(responsePkgList);
			} else {
				// An empty result clears the existing list in place, so holders of that list see
				// it emptied.
				pkgList.getPackages().clear();
			}
			/*
			 * Update packages from each project belonging to specific connection
			 */
			conn.updateProjectPackages();
			EndevorRestManager.logResult(response, conn.getConnectionName(), "List packages", null);
		} catch (Exception e) {
			EndevorRestManager.logResult(conn.getConnectionName(), "List packages", e);
			return new Status(status, "List Packages", "List Packages failed", e);
		} 
		// Reached only on success; failures and cancels leave the view as it was.
		pvc.refreshPackageView();
		return new EndevorStatus(IStatus.OK, "List Packages", "List Packages ended", response);
	}

	@Override
	protected final void canceling() {
		super.canceling();
		status = IStatus.CANCEL;
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - List Packages action has been cancelled!");

	}
}
