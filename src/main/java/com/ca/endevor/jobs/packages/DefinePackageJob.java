/*
 * Creates or updates one package definition from multipart form data as a background job and
 * mirrors the result in the package view. setOptions supplies the form, whether to create or
 * update, and whether to drop the local SCL copy. run then sends a POST or a PUT, parses the JSON
 * reply and hands it to the shared PackageViewController. Unlike the cast and delete jobs, it
 * accepts a package that is not yet in the connection's package list, so every use of the view
 * element is guarded against null.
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
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public class DefinePackageJob extends Job {

    private static final String PKG_DEF = "PackageDefine";
    /**
     * Shared by all instances and filled lazily by the first constructor call.
     */
    private static PackageViewController pvc;
    private Connection conn;
    private EndevorServiceRest.DatasourcePackages client;
    private String packageName;
    private FormDataMultiPart formDataMultiPart;
    private boolean doCreate;
    private boolean deleteLocalSCL;
    private int status = IStatus.INFO;

    /**
     * Constructor integrating the job with a Connection
     *
     * @param name - the Job display name
     * @param conn - the Connection
     * @param packageName - the name of the Package
     * @param client - the rest library
     */
    public DefinePackageJob(String name, Connection conn, String packageName,
            EndevorServiceRest.DatasourcePackages client) {
        super(name);

        if (pvc == null) {
            pvc = PackageViewController.getInstance();
        }

        this.client = client;
        this.conn = conn;
        this.packageName = packageName;

        setPriority(Job.SHORT);
    }

    /**
     * Call this before scheduling; without it the form is null and both flags are false, so run
     * would send an update with no form.
     */
    public final void setOptions(final FormDataMultiPart parFormDataMultiPart,
            final boolean parDoCreate, final boolean parDeleteLocalSCL) {
        this.formDataMultiPart = parFormDataMultiPart;
        this.doCreate = parDoCreate;
        this.deleteLocalSCL = parDeleteLocalSCL;
    }

    /**
     * Method that contains the logic of performing the Define package action and integrate the
     * results with the User Interface
     */
    protected IStatus run(IProgressMonitor monitor) {
        ProcessedActionResponse response = null;
        PackageViewElement pve = null;
        try {
            UIPlugin.logInfo("[" + conn.getConnectionName() + "] - Define package " + packageName);
            // Null when the package is new to the connection's list, which is why the later uses
            // of pve check it first.
            pve = conn.getPackageList().getElement(packageName);
            if (pve != null) {
                pvc.setRefreshForExecutingPkgs(pve);
            }
            String resultJSON = "";
            try {
                // True sends a POST to create the definition; false sends a PUT to replace the
                // definition under the same package name.
                if (doCreate) {
                    resultJSON = client.packagename(packageName).postMultipartFormDataAsJson(formDataMultiPart, String.class, monitor);
                } else {
                    resultJSON = client.packagename(packageName).putMultipartFormDataAsJson(formDataMultiPart, String.class, monitor);
                }
            } catch (WebApplicationException wae) {
                Response errorResponse = wae.getResponse();
                if (errorResponse.hasEntity()) {
                    // With no body in the error reply, the empty string is parsed instead.
                    resultJSON = errorResponse.readEntity(String.class);
                }
                response = new ProcessedActionResponse(resultJSON);
                // A refusal for an unlisted package is only logged and returned, and nothing is
                // sent to the view.
                if (pve != null) {
                    pvc.syncWithUI(IStatus.OK, response, conn, pve);
                }
                EndevorRestManager.logResult(response, conn.getConnectionName(),
        			"Define package", wae);
                return new EndevorStatus(IStatus.INFO,
                        PKG_DEF, PKG_DEF + " failed\nJSON = " + resultJSON, response);
            }
            // Seen only after a successful request, because canceling() does not interrupt the
            // call.
            if (status == IStatus.CANCEL) {
                pvc.syncWithUI(IStatus.OK, null, conn, pve);
                return new Status(status, PKG_DEF, PKG_DEF + " canceled!");
            }
            response = new ProcessedActionResponse(resultJSON);
            EndevorRestManager.logResult(response, conn.getConnectionName(),
        			"Define package", null);
            // A non-success reply for a listed package is handed to the view as a refused request is.
            if (response.isSuccess()) {
                // The local SCL is removed only after a successful reply and only when requested;
                // any exception from the removal is logged and ignored.
                if (this.deleteLocalSCL) {
                    try {
                        conn.getPackageList().deleteLocalSCL(packageName);
                    } catch (Exception e) {
                        EndevorRestManager.logResult(conn.getConnectionName(),
                                UIPlugin.bind("PackageViewController.AfterDefineDeleteLocalSCL"), e);
                    }
                }
                // A newly created package has no entry yet, so an element holding just its id is
                // built for the view to take in.
                if (null == pve) {
                    pve = new PackageViewElement();
                    pve.setPkgId(packageName);
                }
                pvc.syncWithUI(IStatus.INFO, response, conn, pve);
            } else if (pve != null) {
                pvc.syncWithUI(IStatus.OK, response, conn, pve);
            }
        } catch (Exception e) {
            // pve may still be null here if the lookup threw or the package was new.
            pvc.syncWithUI(IStatus.OK, new ActionResponse(Integer.toString(1000), null), conn, pve);
            EndevorRestManager.logResult(conn.getConnectionName(),
        			"Define package", e);
            // Unexpected failures are reported with INFO severity, the same as error replies.
            return new Status(IStatus.INFO,
                    PKG_DEF, PKG_DEF + " failed", e);
        }
        return new EndevorStatus(IStatus.OK, PKG_DEF,
                PKG_DEF + " ended", response);
    }

    /**
     * Canceling the Define Package action based on a monitor
     */
    @Override
    protected final void canceling() {
        super.canceling();
        status = IStatus.CANCEL;
        UIPlugin.logInfo("[" + conn.getConnectionName()
                + "] - Define package has been cancelled!");
    }
}
