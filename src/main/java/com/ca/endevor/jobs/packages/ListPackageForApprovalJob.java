package com.ca.endevor.jobs.packages;

import com.ca.endevor.jobs.EndevorPluginJobManager;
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
 * Fetches packages awaiting approval for an approver and merges their approver status into the
 * connection's package list.
 */
public class ListPackageForApprovalJob extends Job {

    // A package job family will be used to join together the jobs
    // related to a certain connection
    public static final String JOB_FAMILY = "PackagesForApprovalJob";
    private static PackageViewController pvc;
    private Connection conn;
    private String approverId;
    private EndevorServiceRestCustomized.DatasourcePackagesCustomized client;
    private int status = IStatus.INFO;

    /**
     * Constructor integrating the job with a Connection
     *
     * @param name - the Job display name
     * @param conn - the Connection
     * @param approverId - the approver Id used for retrieving the packages that are awaiting approval
     * @param client - the rest library
     */
    public ListPackageForApprovalJob(String name, Connection conn,
            String approverId, EndevorServiceRestCustomized.DatasourcePackagesCustomized client) {
        super(name);

        if (pvc == null) {
            pvc = PackageViewController.getInstance();
        }

        this.conn = conn;
        this.client = client;
        this.approverId = approverId;
        setPriority(Job.INTERACTIVE);
    }

    /**
     * Overwriting the belongsTo method of Job in order to differentiate different jobs within
     * different contexts: In this case consider a job belonging to the family to be in the same
     * connection
     */
    @Override
    public final boolean belongsTo(Object family) {
        // The family key is the constant plus the connection name, so one connection's approval
        // jobs can be found or waited on separately.
        if (family.equals(JOB_FAMILY + conn.getConnectionName())) {
            return true;
        }
        return super.belongsTo(family);
    }

    /**
     * Method that contains the logic of retrieving the packages awaiting approval and integrate
     * the results with the User Interface
     */
    protected IStatus run(IProgressMonitor monitor) {
        // The name is set at run time so the progress view shows which connection is being
        // queried.
        setName("Endevor: Get packages for approval in " + conn.getConnectionName());
        ProcessedActionResponse response = null;
        try {
            UIPlugin.logInfo("[" + conn.getConnectionName() + "] - Get packages for approval");

            String resultJSON = null;
            try {
                // Filtering and the REST request are delegated to the view controller; the client
                // and monitor are passed through.
                resultJSON = pvc.processPackageFilter(conn, approverId, client, monitor);
            } catch (WebApplicationException wae) {
                Response errorResponse = wae.getResponse();
                if (errorResponse.hasEntity()) {
                    resultJSON = errorResponse.readEntity(String.class);
                }
                response = new ProcessedActionResponse(resultJSON);
                EndevorRestManager.logResult(response, conn.getConnectionName(),
        			"Get packages for approval", wae);
                return new EndevorStatus(IStatus.INFO,
                        "List Packages",
                        "List Packages failed", response);
            }

            // Checked after retrieval, so a canceled job applies nothing to the package list.
            if (status == IStatus.CANCEL) {
                return new Status(status, "List Packages",
                        "List Packages canceled!");
            }

            response = new ProcessedActionResponse(resultJSON);
            ArrayList<PackageViewElement> responsePkgList =
                    response.getProcessedData(PackageViewElement.class);

            PackageList pkgList = conn.getPackageList();
            // An empty result leaves the existing approver status untouched and skips the wait.
            if (!responsePkgList.isEmpty()) {
	            // Wait for the refresh packages job to complete first
	            // in case a package is updated.
	            EndevorPluginJobManager.getInstance().waitForJob("RefreshPackagesJob" + conn.getConnectionName(), monitor);
	            pkgList.updatePackageApproverStatus(responsePkgList);
            }

            EndevorRestManager.logResult(response, conn.getConnectionName(),
        			"Get packages for approval", null);

        } catch (Exception e) {
            EndevorRestManager.logResult(conn.getConnectionName(),
        			"Get packages for approval", e);
            return new Status(IStatus.INFO,
                    "List Packages",
                    "List Packages failed", e);
        }
        // Reached only on success; the failure and cancel returns skip the view refresh.
        pvc.refreshPackageView();

        return new EndevorStatus(IStatus.OK, "List Packages",
                "List Packages ended", response);
    }

    /**
     * Canceling the Get packages for approval action based on a monitor
     */
    @Override
    protected final void canceling() {
        super.canceling();
        status = IStatus.CANCEL;
        UIPlugin.logInfo("[" + conn.getConnectionName()
                + "] - Get packages for approval has been cancelled!");
    }
}
