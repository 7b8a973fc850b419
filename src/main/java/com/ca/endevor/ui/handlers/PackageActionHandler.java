package com.ca.endevor.ui.handlers;

import com.ca.endevor.jobs.packages.CastPackageJob;
import com.ca.endevor.jobs.packages.DefinePackageJob;
import com.ca.endevor.jobs.packages.DeletePackageJob;
import com.ca.endevor.jobs.packages.ListPackageJob;
import com.ca.endevor.jobs.packages.ListSCLPackageJob;
import com.ca.endevor.jobs.packages.NoParamPackageJob;
import com.ca.endevor.jobs.packages.ShipPackageJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.PackageFilter;
import com.ca.endevor.model.PackageList;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
import com.ca.endevor.model.Project;
import com.ca.endevor.ui.PackageFilterDialogPage;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.RepositoryTreeView;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

/**
 * The package jobs started from the package view: on the connection whose packages it shows (list
 * them with a filter, mark those awaiting my approval, define a new package) and on the selected
 * package (refresh, update from or get its local SCL, cast, approve, deny, commit, execute, reset,
 * ship, delete, make it the current project's context package). A package's local SCL is the file
 * "<package id>.scl" in the connection's folder of the packages project.
 */
public class PackageActionHandler extends AbstractHandler
{
	private static final String PREFIX = "com.ca.endevor.commands.package."; //$NON-NLS-1$
	public static final String LIST = PREFIX + "list"; //$NON-NLS-1$
	public static final String APPROVALS = PREFIX + "approvals"; //$NON-NLS-1$
	public static final String DEFINE = PREFIX + "define"; //$NON-NLS-1$
	public static final String REFRESH = PREFIX + "refresh"; //$NON-NLS-1$
	public static final String UPDATE = PREFIX + "update"; //$NON-NLS-1$
	public static final String GET_SCL = PREFIX + "getSCL"; //$NON-NLS-1$
	public static final String CAST = PREFIX + "cast"; //$NON-NLS-1$
	public static final String SHIP = PREFIX + "ship"; //$NON-NLS-1$
	public static final String DELETE = PREFIX + "delete"; //$NON-NLS-1$
	public static final String CONTEXT = PREFIX + "context"; //$NON-NLS-1$
	/**
	 * The NoParamPackageJob actions; their command ids are PREFIX + the action in lower case.
	 */
	private static final String[] ACTIONS = { "Approve", "Deny", "Commit", "Execute", "Reset" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	@Override
	public Object execute(ExecutionEvent event)
	{
		Shell shell = HandlerUtil.getActiveShell(event);
		String id = event.getCommand().getId();
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		Object first = (selection instanceof IStructuredSelection) ? ((IStructuredSelection) selection).getFirstElement() : null;
		PackageViewElement pve = (first instanceof PackageViewElement) ? (PackageViewElement) first : null;
		Connection conn = (pve != null) ? connectionOf(pve, selectedConnection(event)) : selectedConnection(event);
		if (conn == null)
		{
			MessageDialog.openInformation(shell, "Packages", "Select a connection in the Repositories view."); //$NON-NLS-1$
			return null;
		}
		// The package as the connection lists it now: a refresh lists a new object for the selected row.
		pve = (pve != null) ? conn.getPackageList().getElement(pve.getPkgId()) : null;
		String pkgId = (pve != null) ? pve.getPkgId() : null;
		String[] in;
		if (LIST.equals(id))
		{
			PackageFilter filter = askFilter(shell);
			if (filter != null)
			{
				listPackages(conn, filter);
			}
		}
		else if (APPROVALS.equals(id))
		{
			PackageViewController.getInstance().getListOfPackagesForApproval(conn);
		}
		else if (DEFINE.equals(id) || UPDATE.equals(id))
		{
			boolean create = DEFINE.equals(id);
			in = create ? RepositoryActionHandler.ask(shell, "Define Package", new String[] { "Package", "Description", "Delete local SCL after define (Y/N)" }, //$NON-NLS-1$
					new String[] { "", "", "N" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					: RepositoryActionHandler.ask(shell, "Update Package " + pkgId, new String[] { "Description", "Delete local SCL after update (Y/N)" }, //$NON-NLS-1$
							new String[] { text(pve.getDescription()), "N" }); //$NON-NLS-1$
			if (in != null && !(create && in[0].isEmpty()))
			{
				String name = create ? in[0].toUpperCase() : pkgId;
				IFile file = sclFile(conn, name);
				try
				{
					// The file may have been written outside Eclipse.
					file.refreshLocal(IResource.DEPTH_ZERO, null);
				}
				catch (CoreException e)
				{
					UIPlugin.logError(e);
				}
				if (file.exists())
				{
					definePackage(conn, name, in[in.length - 2], create, "Y".equalsIgnoreCase(in[in.length - 1])); //$NON-NLS-1$
				}
				else
				{
					// There is no local SCL yet: it is opened empty for the user to write first.
					try
					{
						file.create(new ByteArrayInputStream(new byte[0]), false, null);
					}
					catch (CoreException e)
					{
						UIPlugin.logError(e);
						return null;
					}
					conn.openPackageSCL(file);
					MessageDialog.openInformation(shell, "Packages", "Write the SCL of package " + name + " into " + file.getFullPath() //$NON-NLS-1$
							+ ", save it and start this action again.");
				}
			}
		}
		else if (REFRESH.equals(id))
		{
			refreshPackage(conn, pkgId);
		}
		else if (GET_SCL.equals(id))
		{
			getSCL(conn, pkgId);
			// Waits until the job has written the file, then opens it.
			conn.openPackageSCL(pkgId + PackageList.SCL_FILE_EXTENSION);
		}
		else if (CAST.equals(id))
		{
			in = RepositoryActionHandler.ask(shell, "Cast Package " + pkgId, new String[] { "Notes", "Backout (Y/N)", "Validate components (Y/N/W)", //$NON-NLS-1$
					"Execution window from date (yyyy-MM-dd)", "From time (HH:mm)", "To date (yyyy-MM-dd)", "To time (HH:mm)" },
					new String[] { "", text(pve.getBackoutFlag()), "", "", "", "", "" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			if (in != null)
			{
				cast(conn, pkgId, notes(in[0]), value(in[1]), value(in[2]), value(in[3]), value(in[4]), value(in[5]), value(in[6]));
			}
		}
		else if (SHIP.equals(id))
		{
			in = RepositoryActionHandler.ask(shell, "Ship Package " + pkgId, new String[] { "Destination", "Option", "Prefix" }, new String[] { "", "", "" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (in != null)
			{
				ship(conn, pkgId, value(in[0]), value(in[1]), value(in[2]));
			}
		}
		else if (DELETE.equals(id))
		{
			if (MessageDialog.openConfirm(shell, "Delete Package", "Delete package " + pkgId + "?")) //$NON-NLS-1$
			{
				delete(conn, pkgId);
			}
		}
		else if (CONTEXT.equals(id))
		{
			if (!setContextPackage((Project) CurrentProject.getInstance().getCurrent(), conn, pve))
			{
				MessageDialog.openInformation(shell, "Packages", //$NON-NLS-1$
						"Only a package in status INEDIT of the current project's connection can be its context package.");
			}
		}
		else
		{
			for (String action : ACTIONS)
			{
				if (id.equals(PREFIX + action.toLowerCase()))
				{
					ArrayList<String> notes = null;
					if (action.equals("Approve") || action.equals("Deny")) //$NON-NLS-1$ //$NON-NLS-2$
					{
						in = RepositoryActionHandler.ask(shell, action + " Package " + pkgId, new String[] { "Notes" }, new String[] { "" }); //$NON-NLS-1$ //$NON-NLS-2$
						if (in == null)
						{
							return null;
						}
						notes = notes(in[0]);
					}
					packageAction(action, conn, pkgId, notes);
				}
			}
		}
		return null;
	}

	/**
	 * Sets the connection's package filter and lists its packages with it (job family
	 * "RefreshPackagesJob"+connection); the package view shows them.
	 */
	public static void listPackages(Connection conn, PackageFilter filter)
	{
		conn.setPackageFilter(filter);
		PackageViewController.getInstance().refreshPackageList(conn, false);
	}

	public static Job refreshPackage(Connection conn, String pkgId)
	{
		return schedule(new ListPackageJob(jobName("List", conn, pkgId), conn, pkgId, EndevorRestManager.getInstance().packageAPIResource(conn))); //$NON-NLS-1$
	}

	/**
	 * Defines (create) or updates the package from its local SCL file, sent as the "scl" part of the
	 * form, with the description when one is given.
	 */
	public static Job definePackage(Connection conn, String pkgId, String description, boolean create, boolean deleteLocalSCL)
	{
		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new FileDataBodyPart("scl", sclFile(conn, pkgId).getLocation().toFile())); //$NON-NLS-1$
		if (!description.isEmpty())
		{
			form.field("description", description); //$NON-NLS-1$
		}
		DefinePackageJob job = new DefinePackageJob(jobName("Define", conn, pkgId), conn, pkgId, //$NON-NLS-1$
				EndevorRestManager.getInstance().packageAPIResource(conn));
		job.setOptions(form, create, deleteLocalSCL);
		return schedule(job);
	}

	/**
	 * Gets the package's SCL into its local SCL file.
	 */
	public static Job getSCL(Connection conn, String pkgId)
	{
		ListSCLPackageJob job = new ListSCLPackageJob(jobName("Get SCL of", conn, pkgId), conn, pkgId); //$NON-NLS-1$
		job.setOptions(sclFile(conn, pkgId).getLocation().toFile());
		return schedule(job);
	}

	public static Job cast(Connection conn, String pkgId, ArrayList<String> notes, String backout, String validateComponents,
			String fromDate, String fromTime, String toDate, String toTime)
	{
		CastPackageJob job = new CastPackageJob(jobName("Cast", conn, pkgId), conn, pkgId, //$NON-NLS-1$
				EndevorRestManager.getInstance().packageAPIResource(conn), notes);
		job.setOptions(backout, validateComponents, fromDate, fromTime, toDate, toTime);
		return schedule(job);
	}

	/**
	 * Approve, Deny (both with notes), Commit, Execute or Reset.
	 */
	public static Job packageAction(String action, Connection conn, String pkgId, ArrayList<String> notes)
	{
		return schedule(new NoParamPackageJob(action, conn, pkgId, EndevorRestManager.getInstance().packageAPIResource(conn), notes));
	}

	public static Job ship(Connection conn, String pkgId, String destination, String option, String prefix)
	{
		ShipPackageJob job = new ShipPackageJob(jobName("Ship", conn, pkgId), conn, pkgId, //$NON-NLS-1$
				EndevorRestManager.getInstance().packageAPIResource(conn));
		job.setOptions(destination, option, prefix);
		return schedule(job);
	}

	public static Job delete(Connection conn, String pkgId)
	{
		return schedule(new DeletePackageJob(jobName("Delete", conn, pkgId), conn, pkgId, EndevorRestManager.getInstance().packageAPIResource(conn))); //$NON-NLS-1$
	}

	/**
	 * Makes the package the project's context package, the target of package-mode generate. As
	 * Connection.updateProjectPackages keeps it, only a package of the project's connection in
	 * status INEDIT can be one.
	 * 
	 * @return whether it was set
	 */
	public static boolean setContextPackage(Project prj, Connection conn, PackageViewElement pve)
	{
		if (prj == null || !conn.getConnectionName().equals(prj.getConnection()) || !"INEDIT".equalsIgnoreCase(pve.getStatus())) //$NON-NLS-1$
		{
			return false;
		}
		prj.setContextPackage(pve.getPkgId());
		return true;
	}

	private static Job schedule(Job job)
	{
		job.schedule();
		return job;
	}

	/**
	 * The job name in the form NoParamPackageJob gives its jobs.
	 */
	private static String jobName(String action, Connection conn, String pkgId)
	{
		return "Endevor: " + action + " package " + pkgId + " in " + conn.getConnectionName(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The package's local SCL file.
	 */
	private static IFile sclFile(Connection conn, String pkgId)
	{
		return conn.getPackageList().getSCLFile(pkgId + PackageList.SCL_FILE_EXTENSION);
	}

	/**
	 * The connection whose package list holds this package (by package id, as the rows compare),
	 * looked for first in the one the package view shows.
	 */
	private static Connection connectionOf(PackageViewElement pve, Connection shown)
	{
		if (shown != null && shown.getPackageList().getPackages().contains(pve))
		{
			return shown;
		}
		for (String name : ConnectionList.getInstance().getConnectionNames())
		{
			Connection conn = ConnectionList.getInstance().getConnection(name);
			for (PackageViewElement p : conn.getPackageList().getPackages())
			{
				if (p.equals(pve))
				{
					return conn;
				}
			}
		}
		return null;
	}

	/**
	 * The connection of the node selected in the repository view, whose packages the package view
	 * shows.
	 */
	private static Connection selectedConnection(ExecutionEvent event)
	{
		ISelection selection = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().getSelection(RepositoryTreeView.ID);
		String name = (selection instanceof IStructuredSelection)
				? RepositoryViewContentProvider.getConnectionName(((IStructuredSelection) selection).getFirstElement())
				: null;
		return (name == null) ? null : ConnectionList.getInstance().getConnection(name);
	}

	private static String text(String value)
	{
		return (value == null) ? "" : value; //$NON-NLS-1$
	}

	/**
	 * An empty input is not sent.
	 */
	private static String value(String input)
	{
		return input.isEmpty() ? null : input;
	}

	private static ArrayList<String> notes(String input)
	{
		ArrayList<String> notes = new ArrayList<String>();
		if (!input.isEmpty())
		{
			notes.add(input);
		}
		return notes;
	}

	/**
	 * The package filter from the filter page, shown with its defaults.
	 * 
	 * @return the filter, or null when cancelled
	 */
	private static PackageFilter askFilter(Shell shell)
	{
		final PackageFilterDialogPage page = new PackageFilterDialogPage();
		final PackageFilter[] filter = new PackageFilter[1];
		new Dialog(shell) {
			@Override
			protected void configureShell(Shell newShell)
			{
				super.configureShell(newShell);
				newShell.setText("List Packages");
			}

			@Override
			protected Control createDialogArea(Composite parent)
			{
				Composite area = (Composite) super.createDialogArea(parent);
				Composite form = new Composite(area, SWT.NONE);
				form.setLayout(new FormLayout());
				form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				page.createControl(form);
				page.initializeDefaults();
				return area;
			}

			@Override
			protected void okPressed()
			{
				filter[0] = page.getPackageFilter();
				super.okPressed();
			}
		}.open();
		return filter[0];
	}
}
