/*
 * Deletes one package on the server as a background job, then removes its local traces and updates
 * the package view. run looks up the package's view element, sends a DELETE through the REST
 * client and parses the JSON reply. After a successful reply it clears the local SCL copy and the
 * package entry held by the connection before syncing the view. Each outcome (error reply, cancel,
 * success, failure reply or unexpected exception) ends in a syncWithUI call on the shared
 * PackageViewController.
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

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DeletePackageJob extends Job {

    private static final String PKG_DEL = "PackageDelete";
    /**
     * Shared by all instances and filled lazily by the first constructor call.
     */
    private static PackageViewController pvc;
    private Connection conn;
    private EndevorServiceRest.DatasourcePackages client;
    private String packageName;
    private int status = IStatus.INFO;

    /**
     * Constructor integrating the job with a Connection
     *
     * @param name - the Job display name
     * @param conn - the Connection
     * @param packageName - the name of the Package
     * @param client - the rest library
     */
    public DeletePackageJob(String name, Connection conn, String packageName,
            EndevorServiceRest.DatasourcePackages client) {
        super(name);

        if (pvc == null) {
            pvc = PackageViewController.getInstance();
        }

        this.client = client;
        this.conn = conn;
        this.packageName = packageName;

        setPriority(Job.INTERACTIVE);
    }

    /**
     * Method that contains the logic of performing the Delete package action and integrate the
     * results with the User Interface
     */
    protected IStatus run(IProgressMonitor monitor) {
        ProcessedActionResponse response = null;
        PackageViewElement pve = null;
        try {
            UIPlugin.logInfo("[" + conn.getConnectionName() + "] - Delete package " + packageName);
            pve = conn.getPackageList().getElement(packageName);
            // Marks the package as in progress in the view before the request goes out.
            pvc.setRefreshForExecutingPkgs(pve);
            String resultJSON = "";
            try {
                resultJSON = client.packagename(packageName).deleteAsJson(String.class, monitor);
            } catch (WebApplicationException wae) {
                Response errorResponse = wae.getResponse();
                if (errorResponse.hasEntity()) {
                    // If the error reply has no body, the empty string is parsed instead.
                    resultJSON = errorResponse.readEntity(String.class);
                }
                response = new ProcessedActionResponse(resultJSON);
                pvc.syncWithUI(IStatus.OK, response, conn, pve);
                EndevorRestManager.logResult(response, conn.getConnectionName(),
                                "Delete package", wae);
                return new EndevorStatus(IStatus.INFO,
                        PKG_DEL, PKG_DEL + " failed\nJSON = " + resultJSON, response);
            }
            // Checked only after a successful reply, because the request itself is not cut short
            // by canceling().
            if (status == IStatus.CANCEL) {
                pvc.syncWithUI(IStatus.OK, null, conn, pve);
                return new Status(status, PKG_DEL, PKG_DEL + " canceled!");
            }
            response = new ProcessedActionResponse(resultJSON);
            EndevorRestManager.logResult(response, conn.getConnectionName(),
        			"Delete package", null);
            // The two cleanups are tried separately, so a failure to remove the local SCL still
            // lets the package entry be dropped; each failure is only logged.
            if (response.isSuccess()) {
                try {
                    conn.getPackageList().deleteLocalSCL(packageName);
                } catch (CoreException e) {
                    EndevorRestManager.logResult(conn.getConnectionName(),
                            UIPlugin.bind("PackageViewController.AfterDeleteLocalSCL"), e);
                }
                try {
                    // Drops the package from the connection's own list, so the view no longer
                    // keeps an entry for it.
                    conn.getPackageList().deletePackage(packageName);
                } catch (CoreException e) {
                    EndevorRestManager.logResult(conn.getConnectionName(),
                            UIPlugin.bind("PackageViewController.AfterDeleteInternalPkg"), e);
                }
                // Success and server-reported failure use different sync codes (3 and 2);
                // transport and unexpected errors use OK.
                pvc.syncWithUI(3, response, conn, pve);
            } else {
                pvc.syncWithUI(2, response, conn, pve);
            }
        } catch (Exception e) {
            // An unexpected exception falls back to an OK sync with an ActionResponse holding code
            // "1000" and no data.
            pvc.syncWithUI(IStatus.OK, new ActionResponse(Integer.toString(1000), null), conn, pve);
            EndevorRestManager.logResult(conn.getConnectionName(),
        			"Delete package", e);
            // Returned with INFO severity, like the error-reply path.
            return new Status(IStatus.INFO,
                    PKG_DEL, PKG_DEL + " failed", e);
        }
        return new EndevorStatus(IStatus.OK, PKG_DEL,
                PKG_DEL + " ended", response);
    }

    /**
     * Canceling the Delete Package action based on a monitor
     */
    @Override
    protected final void canceling() {
        super.canceling();
        status = IStatus.CANCEL;
        UIPlugin.logInfo("[" + conn.getConnectionName()
                + "] - Delete package has been cancelled!");
    }
}
