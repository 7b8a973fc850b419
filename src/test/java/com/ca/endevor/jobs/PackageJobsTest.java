/*
 * Runs the package jobs against one connection shared by every test and checks their effect on the
 * connection's PackageList, on the SCL files in the workspace, and on the package view. Connect
 * first waits out the package lists that the inventory load starts. It then switches the
 * connection to USER2 and signs in again, so that later approval checks run as USER2. Each test
 * uses its own package id, because package state persists across tests; helpers define packages
 * from one SCL text and wait for the status each re-list brings in. The view-driven tests run
 * commands through the handler service while a repeating timer answers every dialog the command
 * opens.
 */
package com.ca.endevor.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.endevor.StandIn;
import com.ca.endevor.jobs.packages.ListPackageForApprovalJob;
import com.ca.endevor.jobs.packages.ListPackagesJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.PackageFilter;
import com.ca.endevor.model.PackageList;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectList;
import com.ca.endevor.service.ActionResponse;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.handlers.PackageActionHandler;
import com.ca.endevor.ui.views.PackageView;
import com.ca.endevor.ui.views.RepositoryTreeView;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The package jobs against the stand-in server, scheduled as the package view's handler schedules
 * them. The connection works as USER2, whom the stand-in's seed makes the approver of packages
 * naming environment QA.
 */
public class PackageJobsTest {

	/**
	 * Each defined package's SCL file holds this text. Two tests read the file back and require it
	 * to equal this string byte for byte.
	 */
	private static final String SCL = "GENERATE ELEMENT 'EMPLIST' FROM ENV QA SYS HR SUB PAYROLL TYP COBOL STA 3 OPT CCI 'PKGTEST' COM 'package test' .";
	/**
	 * Shared by all tests. Filters and the package list persist between them, so a test that
	 * changes the filter restores it in finally.
	 */
	private static Connection conn;

	@BeforeClass
	public static void connect() throws InterruptedException {
		conn = StandIn.connection("PKGJOBS");
		// The inventory load lists the packages (ActionThrottle.getAllRepoData).
		joinListJobs();
		conn.setUserName("USER2");
		conn.setUserPassword("PASS2");
		// The pass ticket the connection signed in with is USER1's.
		EndevorRestManager.getInstance().authenticationCallForPassTicket(conn);
	}

	private static void joinListJobs() throws InterruptedException {
		// Both families are keyed by connection name, so joining them waits only for this
		// connection's list jobs.
		Job.getJobManager().join(ListPackagesJob.JOB_FAMILY + conn.getConnectionName(), null);
		Job.getJobManager().join(ListPackageForApprovalJob.JOB_FAMILY + conn.getConnectionName(), null);
	}

	/**
	 * Fails with the job's own status message unless the severity is exactly OK. Returns the job
	 * so callers can read its result.
	 */
	private static Job run(Job job) throws InterruptedException {
		job.join();
		assertEquals(job.getResult().getMessage(), IStatus.OK, job.getResult().getSeverity());
		return job;
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 100 ms, about 10 seconds, then one final check inside the assertion.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Waits for the status the package's re-list (scheduled as a job ends) brings into the list.
	 */
	private static PackageViewElement await(final String pkgId, final String status) throws InterruptedException {
		// Checks for null before reading the status, since a re-list can leave the package briefly
		// absent from the list.
		waitFor(pkgId + " " + status, () -> conn.getPackageList().getElement(pkgId) != null
				&& status.equals(conn.getPackageList().getElement(pkgId).getStatus()));
		return conn.getPackageList().getElement(pkgId);
	}

	private static IFile sclFile(String pkgId) {
		// The file name is the package id plus PackageList.SCL_FILE_EXTENSION, for example PKGLIFE
		// plus that extension.
		return conn.getPackageList().getSCLFile(pkgId + PackageList.SCL_FILE_EXTENSION);
	}

	private static void define(String pkgId, boolean deleteLocalSCL) throws Exception {
		// IFile.create fails if the file already exists, so each package id can be defined only
		// once per workspace.
		sclFile(pkgId).create(new ByteArrayInputStream(SCL.getBytes(UTF_8)), true, null);
		run(PackageActionHandler.definePackage(conn, pkgId, "package test", true, deleteLocalSCL));
		await(pkgId, "INEDIT");
	}

	private static ArrayList<String> notes(String... notes) {
		// Returns a resizable copy, since Arrays.asList alone gives a fixed-size list.
		return new ArrayList<String>(Arrays.asList(notes));
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Shows the package view on the connection's packages (the connection selected in the
	 * repository view) with the package's row selected, if one is given.
	 */
	private static IViewPart packageView(final PackageViewElement selected) {
		// The one-element array carries the view out of the lambda that syncExec runs.
		final IViewPart[] view = new IViewPart[1];
		Display.getDefault().syncExec(() -> {
			try {
				// The repository selection is set before the package view opens, so the view picks
				// up this connection's packages.
				page().showView(RepositoryTreeView.ID).getSite().getSelectionProvider()
						.setSelection(new StructuredSelection(conn.getRepositoryNode()));
				view[0] = page().showView(PackageView.ID);
			} catch (PartInitException e) {
				throw new IllegalStateException(e);
			}
			if (selected != null) {
				view[0].getSite().getSelectionProvider().setSelection(new StructuredSelection(selected));
			}
		});
		return view[0];
	}

	/**
	 * Runs the package view's command on its selection as the user does, then hides the view; each
	 * dialog the command opens gets the input in its first text field, if it has one, and OK.
	 *
	 * @return the titles of those dialogs
	 */
	private static List<String> command(final String id, final String input) {
		final List<String> titles = new ArrayList<String>();
		final Display display = Display.getDefault();
		display.syncExec(() -> {
			// Re-arms itself every 100 ms. It therefore keeps running while a modal dialog opened
			// by the command spins the event loop, and answers each dialog in turn.
			Runnable answer = new Runnable() {
				public void run() {
					for (Shell shell : display.getShells()) {
						if (shell.isVisible() && shell.getData() instanceof Dialog) {
							titles.add(shell.getText());
							List<Text> texts = StandIn.widgets(shell, Text.class, new ArrayList<Text>());
							if (!texts.isEmpty() && input != null) {
								texts.get(0).setText(input);
							}
							// Each answered dialog must have a default button, or getDefaultButton
							// returns null and this throws.
							shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						}
					}
					display.timerExec(100, this);
				}
			};
			display.timerExec(100, answer);
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				// A delay of -1 cancels the pending timer, so the answer runnable stops once the
				// command returns or fails.
				display.timerExec(-1, answer);
				page().hideView(page().findView(PackageView.ID));
			}
		});
		return titles;
	}

	@Test
	public void listsThePackagesOfAStatus() throws Exception {
		assertNotNull(conn.getPackageList().getElement("PKGPAY01"));
		PackageFilter filter = new PackageFilter();
		// Only INAPPROVAL is requested, so every listed package must carry that status, and
		// PKGEMP01 is expected among them.
		filter.setStatus(new String[] { "INAPPROVAL" });
		try {
			PackageActionHandler.listPackages(conn, filter);
			joinListJobs();
			assertNotNull(conn.getPackageList().getElement("PKGEMP01"));
			for (PackageViewElement pve : conn.getPackageList().getPackages()) {
				assertEquals("INAPPROVAL", pve.getStatus());
			}
		} finally {
			conn.setPackageFilter(new PackageFilter());
		}
	}

	@Test
	public void refreshesOnePackage() throws Exception {
		// Deleting the entry locally first means the refreshed status can only have come from the
		// server.
		conn.getPackageList().deletePackage("PKGEMP01");
		run(PackageActionHandler.refreshPackage(conn, "PKGEMP01"));
		assertEquals("INAPPROVAL", conn.getPackageList().getElement("PKGEMP01").getStatus());
	}

	@Test
	public void actsOnTheRowStillSelectedAfterARefresh() throws Exception {
		define("PKGSEL", false);
		PackageViewElement selected = conn.getPackageList().getElement("PKGSEL");
		packageView(selected);
		run(PackageActionHandler.refreshPackage(conn, "PKGSEL"));
		// The refresh replaced the element, yet the cast command must still act on the row
		// selected before it.
		assertNotSame(selected, conn.getPackageList().getElement("PKGSEL"));
		assertEquals(List.of("Cast Package PKGSEL"), command(PackageActionHandler.CAST, null));
		selected = await("PKGSEL", "INAPPROVAL");

		// A current project is needed so that the context command has a project to store the
		// package in.
		Project prj = new Project();
		prj.setName("PKGSELPRJ");
		prj.setConnection(conn.getConnectionName());
		CurrentProject.getInstance().setCurrent(prj);
		try {
			// Deny and Reset list the package anew while the row selected as INAPPROVAL stays selected.
			packageView(selected);
			run(PackageActionHandler.packageAction("Deny", conn, "PKGSEL", notes()));
			run(PackageActionHandler.packageAction("Reset", conn, "PKGSEL", null));
			await("PKGSEL", "INEDIT");
			command(PackageActionHandler.CONTEXT, null);
			assertEquals("PKGSEL", prj.getContextPackage());
		} finally {
			CurrentProject.getInstance().setCurrent(null);
		}
	}

	@Test
	public void definesAPackageFromAnSCLFileWrittenOutsideEclipse() throws Exception {
		// Writing through java.nio bypasses the workspace, so the workspace does not yet know the
		// file exists when the define command runs.
		File file = sclFile("PKGDISK").getLocation().toFile();
		Files.write(file.toPath(), SCL.getBytes(UTF_8));
		packageView(null);
		assertEquals(List.of("Define Package"), command(PackageActionHandler.DEFINE, "PKGDISK"));
		await("PKGDISK", "INEDIT");
		// The define leaves the file on disk unchanged.
		assertEquals(SCL, new String(Files.readAllBytes(file.toPath()), UTF_8));
	}

	@Test
	public void thePackageViewMarksThePackagesAwaitingMyApproval() throws Exception {
		define("PKGMARK", false);
		// The six nulls leave the cast's backout, window and date options unset.
		run(PackageActionHandler.cast(conn, "PKGMARK", notes(), null, null, null, null, null, null));
		await("PKGMARK", "INAPPROVAL");
		PackageViewController.getInstance().getListOfPackagesForApproval(conn);
		joinListJobs();
		final IViewPart view = packageView(null);
		final Map<String, String> status = new HashMap<String, String>();
		Display.getDefault().syncExec(() -> {
			// Column 0 holds the package id and column 1 the status text; the view adds the
			// awaiting-approval suffix only to packages the current user approves.
			for (TableItem item : ((TableViewer) view.getSite().getSelectionProvider()).getTable().getItems()) {
				status.put(item.getText(0), item.getText(1));
			}
			page().hideView(view);
		});
		assertEquals("INAPPROVAL, awaiting my approval", status.get("PKGMARK"));
		// It awaits USER1's approval.
		assertEquals("INAPPROVAL", status.get("PKGEMP01"));
	}

	@Test
	public void walksAPackageFromDefineToCommit() throws Exception {
		define("PKGLIFE", true);
		IFile file = sclFile("PKGLIFE");
		// With deleteLocalSCL true, the define removed the local file, and getSCL writes it back
		// from the server.
		assertFalse(file.exists());
		run(PackageActionHandler.getSCL(conn, "PKGLIFE"));
		assertTrue(file.exists());
		assertEquals(SCL, new String(Files.readAllBytes(file.getLocation().toFile().toPath()), UTF_8));

		// The context package is kept only while the package is INEDIT.
		final Project prj = new Project();
		prj.setName("PKGJOBSPRJ");
		prj.setConnection(conn.getConnectionName());
		ProjectList.getInstance().addProject(prj);
		try {
			// Setting the context package succeeds here because the package is still INEDIT.
			assertTrue(PackageActionHandler.setContextPackage(prj, conn, conn.getPackageList().getElement("PKGLIFE")));
			assertEquals("PKGLIFE", prj.getContextPackage());

			// The arguments after the notes are the backout flag, another flag, then the window
			// start date and time and the end date and time.
			run(PackageActionHandler.cast(conn, "PKGLIFE", notes("cast"), "N", "Y", "2030-01-01", "08:00", "2030-12-31", "18:00"));
			PackageViewElement pve = await("PKGLIFE", "INAPPROVAL");
			assertEquals("N", pve.getBackoutFlag());
			// The window start comes back as date and time joined by a space, for example
			// 2030-01-01 08:00.
			assertEquals("2030-01-01 08:00", pve.getWindowStartDate());
			assertFalse(file.exists());
			// Once the status leaves INEDIT, the project's context package becomes an empty
			// string, but not immediately, so it is polled.
			waitFor("context package cleared", () -> "".equals(prj.getContextPackage()));
		} finally {
			ProjectList.getInstance().removeProject(prj);
		}

		PackageViewController.getInstance().getListOfPackagesForApproval(conn);
		joinListJobs();
		// The approval list must be fetched again before the package shows as awaiting approval
		// for USER2.
		assertTrue(conn.getPackageList().getElement("PKGLIFE").isAwaitingApproval());

		run(PackageActionHandler.packageAction("Approve", conn, "PKGLIFE", notes("fine")));
		await("PKGLIFE", "APPROVED");
		run(PackageActionHandler.packageAction("Execute", conn, "PKGLIFE", null));
		await("PKGLIFE", "EXECUTED");
		// Ships to destination REMOTE1; the reply messages confirm the shipment.
		Job ship = run(PackageActionHandler.ship(conn, "PKGLIFE", "REMOTE1", "B", "PFX"));
		assertTrue(((EndevorStatus) ship.getResult()).getResponse().getMessagesAsText().contains("shipped to REMOTE1"));
		run(PackageActionHandler.packageAction("Commit", conn, "PKGLIFE", null));
		await("PKGLIFE", "COMMITTED");
	}

	@Test
	public void deniesResetsAndDeletes() throws Exception {
		define("PKGDENY", false);
		run(PackageActionHandler.cast(conn, "PKGDENY", notes(), null, null, null, null, null, null));
		await("PKGDENY", "INAPPROVAL");
		run(PackageActionHandler.packageAction("Deny", conn, "PKGDENY", notes("not now")));
		assertTrue(await("PKGDENY", "DENIED").getNotesList().contains("not now"));
		run(PackageActionHandler.packageAction("Reset", conn, "PKGDENY", null));
		await("PKGDENY", "INEDIT");

		run(PackageActionHandler.getSCL(conn, "PKGDENY"));
		assertTrue(sclFile("PKGDENY").exists());
		// Deleting the package removes both the list entry and the local SCL file.
		run(PackageActionHandler.delete(conn, "PKGDENY"));
		assertNull(conn.getPackageList().getElement("PKGDENY"));
		assertFalse(sclFile("PKGDENY").exists());

		// The SCL of a package the server no longer holds is not written, and the job says so.
		Job gone = PackageActionHandler.getSCL(conn, "PKGDENY");
		gone.join();
		assertFalse(gone.getResult().isOK());
		assertFalse(sclFile("PKGDENY").exists());
	}

	@Test
	public void anActionTheStateDoesNotAllowReachesTheViewWithTheServerReply() throws Exception {
		final BlockingQueue<ActionResponse> responses = new LinkedBlockingQueue<ActionResponse>();
		// Collects every response the controller publishes, so the test can inspect the server's
		// reply to the failed action.
		PropertyChangeListener listener = evt -> {
			if (PackageViewController.RESPONSE_PROPERTY.equals(evt.getPropertyName())) {
				responses.add((ActionResponse) evt.getNewValue());
			}
		};
		PackageViewController.getInstance().addPropertyChangeListener(listener);
		try {
			Job job = PackageActionHandler.packageAction("Commit", conn, "PKGPAY01", null);
			job.join();
			// The job ends with INFO, not ERROR; the server's refusal reaches the view only as a
			// published response.
			assertEquals(IStatus.INFO, job.getResult().getSeverity());
			ActionResponse response;
			// Non-error responses published meanwhile, for example by list jobs, are skipped. A
			// 10-second poll that returns nothing fails the test.
			do {
				response = responses.poll(10, TimeUnit.SECONDS);
				assertNotNull(response);
			} while (!response.isError());
			assertEquals("0012", response.getReturnCode());
			assertTrue(response.getMessagesAsText(),
					response.getMessagesAsText().contains("Commit of package PKGPAY01 is not allowed in status INEDIT"));
		} finally {
			PackageViewController.getInstance().removePropertyChangeListener(listener);
		}
	}
}
