/*
 * Runs the Cast action for one package as an Eclipse background job and keeps the package view in
 * step with the outcome. The constructor fixes the connection, package and notes, and setOptions
 * supplies the cast options. run sends everything in one PUT through the REST client, parses the
 * JSON reply and passes the result to the shared PackageViewController. A server error reply, a
 * cancel, a finished reply and an unexpected exception each end in their own syncWithUI call and
 * status. On every path, the finally block then reloads the packages awaiting approval for the
 * same connection.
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

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CastPackageJob extends Job {

    private static final String PKG_CAST = "PackageCast";
    /**
     * Shared by all instances: the first constructor call fills it from
     * PackageViewController.getInstance() and later calls reuse it.
     */
    private static PackageViewController pvc;
    private Connection conn;
    private EndevorServiceRest.DatasourcePackages client;
    private String packageName;
    private String backout;
    private String validateComponents;
    private String ewfromdate;
    private String ewfromtime;
    private String ewtodate;
    private String ewtotime;
    /**
     * The constructor replaces this empty list with the caller's list, so the notes sent are
     * whatever that argument holds.
     */
    private ArrayList<String> notesList = new ArrayList<String>();
    /**
     * Stays INFO unless canceling() sets it to CANCEL, and run reads it only after the request has
     * returned.
     */
    private int status = IStatus.INFO;

    /**
     * Constructor integrating the job with a Connection
     *
     * @param name - the Job display name
     * @param conn - the Connection
     * @param packageName - the name of the Package
     * @param client - the rest library
     * @param notesList - the comments
     */
    public CastPackageJob(String name, Connection conn, String packageName,
            EndevorServiceRest.DatasourcePackages client, ArrayList<String> notesList) {
        super(name);

        if (pvc == null) {
            pvc = PackageViewController.getInstance();
        }

        this.client = client;
        this.conn = conn;
        this.packageName = packageName;

        setPriority(Job.LONG);
        this.notesList = notesList;
    }

    /**
     * Call this before the job is scheduled; until then the six option fields are null, and run
     * passes them to the cast request unchanged.
     */
    public final void setOptions(final String parBackout, final String parValidateComponents,
            final String parEwfromdate, final String parEwfromtime, final String parEwtodate,
            final String parEwtotime) {
        this.backout = parBackout;
        this.validateComponents = parValidateComponents;
        this.ewfromdate = parEwfromdate;
        this.ewfromtime = parEwfromtime;
        this.ewtodate = parEwtodate;
        this.ewtotime = parEwtotime;
    }

    /**
     * Method that contains the logic of performing the Cast package action and integrate the
     * results with the User Interface
     */
    protected IStatus run(IProgressMonitor monitor) {
        ProcessedActionResponse response = null;
        PackageViewElement pve = null;
        try {
            UIPlugin.logInfo("[" + conn.getConnectionName() + "] - Cast package " + packageName);
            String resultJSON = "";
            // The view element is looked up before the request so that every later syncWithUI,
            // including the exception path, refers to it.
            pve = conn.getPackageList().getElement(packageName);
            pvc.setRefreshForExecutingPkgs(pve);
            try {
                resultJSON = client.packagenameCast(packageName,
                        notesList).putAsJson(
                                backout,
                                validateComponents,
                                ewfromdate,
                                ewfromtime,
                                ewtodate,
                                ewtotime,
                                String.class,
                                monitor);
            } catch (WebApplicationException wae) {
                Response errorResponse = wae.getResponse();
                // An error reply with no body leaves resultJSON as the empty string it started
                // with, and that string is still parsed into a response.
                if (errorResponse.hasEntity()) {
                    resultJSON = errorResponse.readEntity(String.class);
                }
                response = new ProcessedActionResponse(resultJSON);
                pvc.syncWithUI(IStatus.INFO, response, conn, pve);
                EndevorRestManager.logResult(response, conn.getConnectionName(),
                                "Cast package", wae);
                return new EndevorStatus(IStatus.INFO,
                        PKG_CAST, PKG_CAST + " failed\nJSON = " + resultJSON, response);
            }

            // A cancel that arrives during the request is only noticed here, after a successful
            // reply, and the reply is then neither parsed nor logged.
            if (status == IStatus.CANCEL) {
                pvc.syncWithUI(IStatus.OK, null, conn, pve);
                return new Status(status, PKG_CAST, PKG_CAST + " canceled!");
            }

            response = new ProcessedActionResponse(resultJSON);
            EndevorRestManager.logResult(response, conn.getConnectionName(),
        			"Cast package", null);

            // Once the package is cast, its local SCL copy is removed; a failure there is logged
            // but does not change the job's result.
            if (response.isSuccess()) {
                try {
                    conn.getPackageList().deleteLocalSCL(packageName);
                } catch (CoreException e) {
                    EndevorRestManager.logResult(conn.getConnectionName(),
                        UIPlugin.bind("PackageViewController.AfterCastDeleteLocalSCL"), e);
                }
            }

            pvc.syncWithUI(IStatus.INFO, response, conn, pve);
        } catch (Exception e) {
            // Any unexpected exception, from the lookup or from parsing, still updates the view,
            // using an ActionResponse built from code "1000" with no data.
            pvc.syncWithUI(IStatus.OK, new ActionResponse(Integer.toString(1000), null), conn, pve);
            EndevorRestManager.logResult(conn.getConnectionName(),
        			"Cast package", e);
            return new Status(IStatus.INFO,
                    PKG_CAST, PKG_CAST + " failed", e);
        } finally {
        	PackageViewController.getInstance().getListOfPackagesForApproval(conn);
        }
        return new EndevorStatus(IStatus.OK, PKG_CAST,
                PKG_CAST + " ended", response);
    }

    /**
     * Canceling the Cast Package action based on a monitor
     */
    @Override
    protected final void canceling() {
        super.canceling();
        // Only sets the flag; the request in flight is not stopped here, and run checks the flag
        // once the request returns.
        status = IStatus.CANCEL;
        UIPlugin.logInfo("[" + conn.getConnectionName()
                + "] - Cast package has been canceled!");
    }
}
