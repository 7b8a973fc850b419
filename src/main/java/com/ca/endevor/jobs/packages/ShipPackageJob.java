/*
 * Ships one named package as an Eclipse job, sending the destination, option and prefix given to
 * setOptions in a PUT through the packages REST client. run marks the package as executing and
 * calls ship. It builds a ProcessedActionResponse from the reply JSON, or from the error body when
 * a WebApplicationException is thrown, then passes it to the controller's syncWithUI and logs the
 * result. The success, HTTP error, cancel and other exception paths each sync the view for the
 * package before returning.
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

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ShipPackageJob extends Job {

	/**
	 * Serves as the plugin id and message prefix of every status this job returns.
	 */
	private static final String PKG_SHIP = "PackageShip";
	
	/**
	 * Static and filled on the first construction, so all ship jobs share the one controller.
	 */
	private static PackageViewController pvc;
	private Connection conn;
	private String destination;
	private String option;
	/**
	 * The three option fields stay null unless setOptions runs before scheduling, and run sends
	 * them as they are.
	 */
	private String prefix;
	private String packageName;
	private EndevorServiceRest.DatasourcePackages client;
	private int status = IStatus.INFO;
	
	/**
	 * @param name , name for the new job, this text will be visible when opening the job dialog
	 * @param conn, used connection to get the connectionName and packageList from project
	 */
	public ShipPackageJob(String name, Connection conn, String packageName, EndevorServiceRest.DatasourcePackages client) {
		
		super(name);
		if (pvc == null) {
			pvc = PackageViewController.getInstance();
		}
		this.client = client;
		this.conn = conn;
		this.packageName = packageName;
		// Uses SHORT priority.
		setPriority(Job.SHORT);
	}

	public final void setOptions(String parDestination, String parOption, String parPrefix) {
		this.destination = parDestination;
		this.option = parOption;
		this.prefix = parPrefix;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		ProcessedActionResponse response = null;
		PackageViewElement pve = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - Ship package " + this.packageName);
			/*
			 * Mark the package as executing
			 */
			pve = conn.getPackageList().getElement(packageName);
			pvc.setRefreshForExecutingPkgs(pve);
			/*
			 * Ship the package to target location
			 */
			String resultJSON = "";
			try {
				// Blocks until the server answers; the monitor is passed through to the client
				// call.
				resultJSON = client.packagenameShip(packageName).
						putAsJson(this.destination, this.option, this.prefix, String.class, monitor);
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				// With no error body, resultJSON keeps its initial value when the response is
				// built.
				if (errorResponse.hasEntity()) {
					resultJSON = errorResponse.readEntity(String.class);
				}
				response = new ProcessedActionResponse(resultJSON);
				pvc.syncWithUI(IStatus.OK, response, conn, pve);
				EndevorRestManager.logResult(response, conn.getConnectionName(), "Ship package", e);
				// An HTTP failure is returned with INFO severity and the raw JSON in the message.
				return new EndevorStatus(IStatus.INFO, PKG_SHIP, PKG_SHIP 
						+ " failed\nJSON = " + resultJSON, response);
			}
			// The flag is read only after the ship call has returned, so a canceled job drops a
			// completed reply and syncs with a null response.
			if (status == IStatus.CANCEL) {
				pvc.syncWithUI(IStatus.OK, null, conn, pve);
	        	return new Status(status, PKG_SHIP, PKG_SHIP + " canceled!");
	        }
			response = new ProcessedActionResponse(resultJSON);
			// Unlike the package action job, success passes IStatus.OK to syncWithUI.
			pvc.syncWithUI(IStatus.OK, response, conn, pve);
			EndevorRestManager.logResult(response, conn.getConnectionName(), "Ship package", null);			
		} catch (Exception e) {
			// pve is null if the exception came before the lookup; the view is synced with an
			// ActionResponse built from the string "1000".
			pvc.syncWithUI(IStatus.OK, new ActionResponse(Integer.toString(1000), null), conn, pve);
			EndevorRestManager.logResult(conn.getConnectionName(), "Ship package", e);
			return new Status(IStatus.INFO, PKG_SHIP, PKG_SHIP + " failed", e);
		}
		// The returned status carries the parsed response.
		return new EndevorStatus(IStatus.OK, PKG_SHIP, PKG_SHIP + " ended", response);
	}

	@Override
	protected final void canceling() {
		super.canceling();
		// Only sets the flag that run checks after the request.
		status = IStatus.CANCEL;
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - Ship package has been cancelled!");
	}
}
