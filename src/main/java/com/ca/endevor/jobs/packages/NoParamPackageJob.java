/*
 * Runs one package action chosen by the action string (Approve, Commit, Deny, Execute or Reset) as
 * an Eclipse job against the packages REST client. run marks the package as executing and sends a
 * PUT for that action. It then builds a ProcessedActionResponse from the reply JSON, or from the
 * error body of a WebApplicationException, and hands it to the controller's syncWithUI. The
 * success, HTTP error, cancel and other exception paths each call syncWithUI before returning.
 * Only Approve and Deny send the notes list.
 */
package com.ca.endevor.jobs.packages;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
import com.ca.endevor.service.ActionResponse;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.stub.EndevorServiceRest;
import com.ca.endevor.ui.UIPlugin;

import java.util.ArrayList;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class NoParamPackageJob extends Job {

	/**
	 * Static and lazily set on first construction, so all instances share it.
	 */
	private static PackageViewController pvc;
	private String action;
	private Connection conn;
	private String packageName;
	private String packageAction;
	
	private EndevorServiceRest.DatasourcePackages endevorPackages;
	private int status = IStatus.INFO;
	/**
	 * Stays null when the four-argument constructor is used; passed only for Approve and Deny.
	 */
	private ArrayList<String> notesList;

	
	public NoParamPackageJob(String action, Connection conn, String packageName, EndevorServiceRest.DatasourcePackages endevorPackages) {
		
		// For action "Commit", package "P1" and connection "C1", this gives the job name "Endevor:
		// Commit package P1 in C1".
		super("Endevor: " + action + " package " + packageName + " in " + conn.getConnectionName());
		if (pvc == null) {
			pvc = PackageViewController.getInstance();
		}
		this.action = action;
		this.conn = conn;
		this.packageName = packageName;
		this.endevorPackages = endevorPackages;				
		// Used as the plugin id and message prefix of every returned status, for example "Package
		// Reset".
		this.packageAction = "Package " + action;
	}
	
	public NoParamPackageJob(String action, Connection conn, String packageName, EndevorServiceRest.DatasourcePackages endevorPackages, ArrayList<String> notesList) {
		
		this(action, conn, packageName, endevorPackages);				
		this.notesList = notesList;
	}

	@Override
	protected final IStatus run(IProgressMonitor monitor) {
		
		ProcessedActionResponse response = null;
		PackageViewElement pve = null;
		try {		 
			String resultJSON = "";
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + this.action + " package " + this.packageName);
			/*
			 * Mark the package as executing
			 */
			pve = this.conn.getPackageList().getElement(this.packageName);
			pvc.setRefreshForExecutingPkgs(pve);
			try {
				// The string switch is case-sensitive, so "approve" falls to default; a null
				// action throws NullPointerException, which the outer catch handles.
				switch (action) {
				case "Approve":
					resultJSON = 
							endevorPackages.packagenameApprove(packageName, notesList).putAsJson(String.class, monitor);
					break;

				case "Commit":
					resultJSON = 
							endevorPackages.packagenameCommit(packageName).putAsJson(String.class, monitor);
					break;
					
				case "Deny":
					resultJSON = 
							endevorPackages.packagenameDeny(packageName, notesList).putAsJson(String.class, monitor);
					break;
					
				case "Execute":
					resultJSON = 
							endevorPackages.packagenameExecute(packageName).putAsJson(String.class, monitor);
					break;

				case "Reset":
					resultJSON = 
							endevorPackages.packagenameReset(packageName).putAsJson(String.class, monitor);					
					break;
					
				default:
					// Returns ERROR without calling the server.
					return new Status(IStatus.ERROR, packageAction, "Invalid Package action: " + this.action);
	
				}
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				// With no body, resultJSON keeps its initial value and the response is built from
				// that.
				if (errorResponse.hasEntity()) {
					resultJSON = errorResponse.readEntity(String.class);
				}
				response = new ProcessedActionResponse(resultJSON);
				pvc.syncWithUI(IStatus.OK, response, conn, pve);
				EndevorRestManager.logResult(response, conn.getConnectionName(), this.action + " package", e);
				// An HTTP failure is returned with INFO severity and the raw JSON appended to the
				// message.
				return new EndevorStatus(IStatus.INFO, packageAction, packageAction + " failed\nJSON = " + resultJSON, response);
			}
			// Cancellation is checked only after the request has returned, so a canceled job drops
			// the reply and syncs with a null response.
			if (status == IStatus.CANCEL) {
	        	pvc.syncWithUI(IStatus.OK, null, conn, pve);
	        	return new Status(status, packageAction, packageAction + " canceled!");
	        }
			response = new ProcessedActionResponse(resultJSON);
			// Here success passes IStatus.INFO to syncWithUI, while the failure and cancel paths
			// pass IStatus.OK.
			pvc.syncWithUI(IStatus.INFO, response, conn, pve);
			EndevorRestManager.logResult(response, conn.getConnectionName(), this.action + " package", null);		
		} catch (Exception e) {
			// pve is still null if the failure came before the lookup; the view is synced with an
			// ActionResponse whose first argument is the string "1000".
			pvc.syncWithUI(IStatus.OK, new ActionResponse(Integer.toString(1000), null), conn, pve);
			EndevorRestManager.logResult(conn.getConnectionName(), this.action + " package", e); 
			return new Status(IStatus.INFO, packageAction, packageAction + " failed", e);
		}
		return new EndevorStatus(IStatus.OK, packageAction, packageAction + " ended", response);
	}

	@Override
	protected final void canceling() {
		super.canceling();
		// Only sets the flag; run reads it after the REST call completes.
		status = IStatus.CANCEL;
		UIPlugin.logInfo("[" + this.conn.getConnectionName() + "] - " + this.action + " package has been cancelled!");
	}
}
