/*
 * Fetches one package's details from the server as a background job and merges them into the
 * connection's package list. run asks the REST client for the package and takes the first element
 * of the parsed reply. It either replaces the matching local entry or appends the new one, then
 * updates the project's packages and refreshes the view. Error replies and cancels instead sync
 * the view with the element already held locally.
 */
package com.ca.endevor.jobs.packages;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.PackageList;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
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

public class ListPackageJob extends Job {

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
     * @param packageName - the Package name
     * @param client - the rest library
     */
    public ListPackageJob(String name, Connection conn,
    		String packageName, EndevorServiceRest.DatasourcePackages client) {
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
     * Method that contains the logic of performing the ListPackage action and integrate the results
     * with the User Interface
     */
    protected IStatus run(IProgressMonitor monitor) {
        PackageViewElement pve = null;
        ProcessedActionResponse response = null;
        try {
            UIPlugin.logInfo("[" + conn.getConnectionName() + "] - List package " + packageName);
            String resultJSON = null;
            // The local element is kept so the error and cancel paths have something to sync; it
            // is replaced by the server's copy once the reply is parsed.
            pve = conn.getPackageList().getElement(packageName);
            try {
                resultJSON = client.packagename(packageName).getAsJson(String.class, monitor);
            } catch (WebApplicationException wae) {
                Response errorResponse = wae.getResponse();
                if (errorResponse.hasEntity()) {
                    resultJSON = errorResponse.readEntity(String.class);
                }
                response = new ProcessedActionResponse(resultJSON);
                pvc.syncWithUI(IStatus.OK, response, conn, pve);
                EndevorRestManager.logResult(response, conn.getConnectionName(),
        			"List package", wae);
                // Unlike the package action jobs, failures here carry ERROR severity.
                return new EndevorStatus(IStatus.ERROR,
                        "List Package",
                        "List Package failed", response);
            }
            // Checked only after a successful reply; canceling() does not stop the request.
            if (status == IStatus.CANCEL) {
                pvc.syncWithUI(IStatus.OK, null, conn, pve);
                return new Status(status, "List Package",
                        "List Package canceled!");
            }
            response = new ProcessedActionResponse(resultJSON);
            ArrayList<PackageViewElement> responsePkgList =
                    response.getProcessedData(PackageViewElement.class);

            // If the reply holds no package, get(0) throws; the catch then removes the earlier
            // local element from the processing list and returns ERROR.
            pve = responsePkgList.get(0);

            PackageList pkgList = conn.getPackageList();
            // findPackage gives -1 when the name is not in the list, which selects the append
            // branch.
            int index = pkgList.findPackage(packageName);
            if (index != -1) {
                // The local execution status is copied onto the fetched element, so replacing the
                // entry at the same index keeps that status and the entry's position.
                pve.setExecStatus(pkgList.getPackages().get(index).getExecStatus());
                pkgList.getPackages().set(index, pve); // Update the existing element
                // Only the replace branch clears the processing mark; a newly appended package has
                // none to clear here.
                pvc.removeProcessingElement(pve); // Remove from Processing list
            } else {
                // Package not found..
                pkgList.getPackages().add(pve); // Add the current element
            }

            // Publishes the changed list after either branch.
            conn.updateProjectPackages();

            EndevorRestManager.logResult(response, conn.getConnectionName(),
        			"List package", null);

        } catch (Exception e) {
            // pve is null only when the lookup itself threw or found nothing.
            if (pve != null) {
                pvc.removeProcessingElement(pve);
            }
            EndevorRestManager.logResult(conn.getConnectionName(),
        			"List package", e);
            return new Status(IStatus.ERROR,
                    "List Package",
                    "List Package failed", e);
        }
        // Reached only on success; the cancel and error-reply returns refresh through syncWithUI,
        // an exception skips the refresh.
        pvc.refreshPackageView();
        return new EndevorStatus(IStatus.OK, "List Package",
                "List Package ended", response);
    }

    /**
     * Canceling the List package action based on a monitor
     */
    @Override
    protected final void canceling() {
        super.canceling();
        status = IStatus.CANCEL;
        UIPlugin.logInfo("[" + conn.getConnectionName()
                + "] - List package has been cancelled!");
    }
}
