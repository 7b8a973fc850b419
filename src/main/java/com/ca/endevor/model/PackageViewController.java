package com.ca.endevor.model;

import com.ca.endevor.jobs.packages.ListPackageForApprovalJob;
import com.ca.endevor.jobs.packages.ListPackageJob;
import com.ca.endevor.jobs.packages.ListPackagesJob;
import com.ca.endevor.service.ActionResponse;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.stub.EndevorServiceRestCustomized;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;

/**
 * Singleton controller of the package view: it schedules the package list jobs, marks packages
 * while a package job runs on them and tells the view what changed. Listeners added through
 * {@link #addPropertyChangeListener(java.beans.PropertyChangeListener)} get, on the display thread:
 * <ul>
 * <li>{@link #PACKAGES_PROPERTY}: a package list changed, refresh the table (no value);</li>
 * <li>{@link #PROCESSING_PROPERTY}: a package job started on the new value, a
 * {@link PackageViewElement} (start its indication with {@link #startIndicationOnElement});</li>
 * <li>{@link #RESPONSE_PROPERTY}: a package job ended with the new value, an {@link ActionResponse}
 * to show to the user.</li>
 * </ul>
 */
public class PackageViewController extends AbstractProcessingSupport {

	public static final String PACKAGES_PROPERTY = "packages"; //$NON-NLS-1$
	public static final String PROCESSING_PROPERTY = "packageProcessing"; //$NON-NLS-1$
	public static final String RESPONSE_PROPERTY = "packageResponse"; //$NON-NLS-1$

	private static PackageViewController instance = null;

	private PackageViewController() {
	}

	public static synchronized PackageViewController getInstance() {
		if (instance == null) {
			instance = new PackageViewController();
		}
		return instance;
	}

	/**
	 * The package view shows the same animated refresh icon as the repository view.
	 */
	protected void loadResourceArrays() {
		ConnectionList connections = ConnectionList.getInstance();
		this.resourcesArray = connections.resourcesArray;
		this.delayArray = connections.delayArray;
		this.numberOfResources = connections.numberOfResources;
	}

	/**
	 * Schedules the job that lists the connection's packages with its package filter.
	 */
	public void refreshPackageList(Connection conn, boolean isQuiet) {
		new ListPackagesJob("Endevor: List packages in " + conn.getConnectionName(), conn, //$NON-NLS-1$
				EndevorRestManager.getInstance().packageAPIResource(conn), isQuiet).schedule();
	}

	/**
	 * Schedules the job that marks the packages awaiting the connection user's approval.
	 */
	public void getListOfPackagesForApproval(Connection conn) {
		new ListPackageForApprovalJob("Endevor: Get packages for approval in " + conn.getConnectionName(), conn, //$NON-NLS-1$
				conn.getUserName(), EndevorRestManager.getInstance().packageAPIResource(conn)).schedule();
	}

	/**
	 * Lists the packages that pass the connection's package filter, those awaiting the approver's
	 * approval when one is given.
	 * 
	 * @return the JSON reply, or null when cancelled
	 */
	public String processPackageFilter(Connection conn, String approver,
			EndevorServiceRestCustomized.DatasourcePackagesCustomized client, IProgressMonitor monitor) {
		PackageFilter filter = conn.getPackageFilter();
		return client.getAsJson(filter.getStatus(), filter.getType(), filter.getEnterprise(),
				filter.getPromotion(), filter.getTargetEnv(), filter.getTargetStg(), approver, String.class, monitor);
	}

	/**
	 * Gets the package from the server and writes its SCL into the file, which lies in the folder of
	 * the package's connection (see {@link Connection#getPackagePath()}).
	 */
	public void listSCLPackage(String pkgId, File sclFile, IProgressMonitor monitor) throws IOException, CoreException {
		Connection conn = ConnectionList.getInstance().getConnection(sclFile.getParentFile().getName());
		String resultJSON = EndevorRestManager.getInstance().packageAPIResource(conn).packagename(pkgId)
				.getAsJson(String.class, monitor);
		ProcessedActionResponse response = new ProcessedActionResponse(resultJSON);
		EndevorRestManager.logResult(response, conn.getConnectionName(), "List package SCL", null); //$NON-NLS-1$
		Files.writeString(sclFile.toPath(), response.getProcessedData(PackageViewElement.class).get(0).getScl());
		// The file was written outside the workspace; Connection.openPackageSCL waits until it shows.
		conn.getPackageList().getSCLFile(sclFile.getName()).refreshLocal(IResource.DEPTH_ZERO, monitor);
	}

	/**
	 * Marks the package as executing and asks the view to indicate it.
	 */
	public void setRefreshForExecutingPkgs(PackageViewElement pve) {
		if (pve != null) {
			pve.setExecStatus(true);
			setProcessingForElement(pve, PROCESSING_PROPERTY);
		}
	}

	/**
	 * Ends a package job: clears the package's executing mark, hands the response to the view and
	 * refreshes it. Mode {@link IStatus#INFO} means the package may have changed on the server, so
	 * it is listed again; the other modes (OK, 2 = delete refused, 3 = deleted, already removed
	 * from the list) only refresh.
	 */
	public void syncWithUI(int mode, final ActionResponse response, Connection conn, PackageViewElement pve) {
		if (pve != null) {
			pve.setExecStatus(false);
			removeProcessingElement(pve);
			if (mode == IStatus.INFO) {
				new ListPackageJob("Endevor: List package " + pve.getPkgId() + " in " + conn.getConnectionName(), //$NON-NLS-1$ //$NON-NLS-2$
						conn, pve.getPkgId(), EndevorRestManager.getInstance().packageAPIResource(conn)).schedule();
			}
		}
		if (response != null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					pcs.firePropertyChange(RESPONSE_PROPERTY, null, response);
				}
			});
		}
		refreshPackageView();
	}

	/**
	 * Tells the view to show the package lists again.
	 */
	public void refreshPackageView() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				pcs.firePropertyChange(PACKAGES_PROPERTY, null, null);
			}
		});
	}
}
