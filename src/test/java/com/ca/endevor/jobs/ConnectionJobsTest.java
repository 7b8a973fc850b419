/*
 * Drives connection-level jobs end to end through the workbench: defining a connection with the
 * new-repository wizard, removing one by command, SOAP sign-in by pass ticket or password, opening
 * and searching projects, listing elements, and restoring saved state. Each test creates its
 * connections and projects through StandIn helpers and removes them in a finally block, because
 * ConnectionList, ProjectList and CurrentProject are singletons shared by every test. Widget work
 * always runs inside Display.syncExec on the UI thread. Background results are awaited either by
 * joining the job family that the production code names, or by polling with waitFor.
 */
package com.ca.endevor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ca.endevor.StandIn;
import com.ca.endevor.jobs.elements.ListElementsJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IEndevorNode;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectList;
import com.ca.endevor.model.RepositoryNode;
import com.ca.endevor.model.RepositoryStageNode;
import com.ca.endevor.service.InventorySCLActions;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.handlers.RepositoryActionHandler;
import com.ca.endevor.ui.views.ProjectTreeView;
import com.ca.endevor.ui.views.RepositoryTreeView;
import com.ca.endevor.ui.wizards.NewRepositoryWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

/**
 * The connection, inventory, pass ticket and project jobs against the stand-in server, started as
 * the repository and project views start them.
 */
public class ConnectionJobsTest {

	/** The wizard dialog, with its buttons at hand. */
	static class Dialog extends WizardDialog {
		/**
		 * Parents the dialog to the active shell. With blocking off, open() returns at once, so
		 * the test can go on to drive the dialog inside the same syncExec.
		 */
		Dialog(NewRepositoryWizard wizard) {
			super(Display.getDefault().getActiveShell(), wizard);
			setBlockOnOpen(false);
		}

		/**
		 * Calls WizardDialog's protected buttonPressed, the same path a click takes. NEXT_ID moves
		 * to the next page and FINISH_ID runs the wizard's finish.
		 */
		void press(int id) {
			buttonPressed(id);
		}

		/**
		 * Any id passed here must belong to a button the dialog created, or getButton returns null
		 * and this throws.
		 */
		boolean enabled(int id) {
			return getButton(id).isEnabled();
		}
	}

	/**
	 * Polls every 100 ms for up to 300 rounds, about 30 seconds. It then checks once more inside
	 * the assertion, so a condition that turns true on the last round still passes, and a failure
	 * reports what was awaited.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Takes the first SWT List on the current page. setSelection raises no event by itself, so the
	 * Selection event is sent by hand to make the page react as it would to a user's click.
	 */
	private static void selectConfiguration(Dialog dialog, String name) {
		org.eclipse.swt.widgets.List list = StandIn.widgets(dialog.getCurrentPage().getControl(),
				org.eclipse.swt.widgets.List.class, new ArrayList<>()).get(0);
		list.setSelection(list.indexOf(name));
		list.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Walks environment, system, subsystem and stage below the connection's repository node. The
	 * cast fails if the node at that path is of another type.
	 */
	private static RepositoryStageNode stage(Connection conn) {
		return (RepositoryStageNode) StandIn.node(conn.getRepositoryNode(), "FINANCE", "ACCTPAY", "DEV", "1");
	}

	/**
	 * Iterates over a copy of the children, so a tree rebuild on another thread cannot change the
	 * list mid-loop; the names keep the children's order.
	 */
	private static List<String> names(IEndevorNode parent) {
		List<String> names = new ArrayList<>();
		for (IEndevorNode node : new ArrayList<>(parent.getChildren())) {
			names.add(node.getNodeName());
		}
		return names;
	}

	private static IEndevorNode stage1(Project prj) {
		return StandIn.node(prj.getProjectNode(), "FINANCE", "ACCTPAY", "DEV", "1");
	}

	/**
	 * The two job families are keyed by project name. Joining both means the map and the processor
	 * group prefetch have finished before the project's tree is read.
	 */
	private static Project openProject(Connection conn, String name) throws InterruptedException {
		Project prj = RepositoryActionHandler.openProject(stage(conn), name, "*", "*");
		Job.getJobManager().join("ProjectMapRetrieveJob" + name, null);
		Job.getJobManager().join("ProcGroupPrefetchJob" + name, null);
		return prj;
	}

	/**
	 * The project is removed from ProjectList before the current project is cleared. The workspace
	 * project is then deleted with its contents and by force, so a later test can reuse the name.
	 */
	private static void close(Project prj) throws Exception {
		ProjectList.getInstance().removeProject(prj);
		CurrentProject.getInstance().setCurrent(null);
		ResourcesPlugin.getWorkspace().getRoot().getProject(prj.getName()).delete(true, true, null);
	}

	/**
	 * Relies on the first page's Text fields coming back in the order name, host, port, user,
	 * password.
	 */
	private static void fillAndFinish(Dialog dialog) {
		List<Text> texts = StandIn.widgets(dialog.getCurrentPage().getControl(), Text.class, new ArrayList<>());
		String[] values = { "WIZARD", StandIn.HOST, StandIn.port(), StandIn.USER, StandIn.PASSWORD };
		for (int i = 0; i < values.length; i++) {
			texts.get(i).setText(values[i]);
		}
		dialog.press(IDialogConstants.NEXT_ID);

		// NDVRDS2 must be refused: Finish stays disabled and the page shows an error mentioning
		// maintenance. Only after switching to NDVRDS1 is Finish enabled.
		selectConfiguration(dialog, "NDVRDS2");
		WizardPage page = (WizardPage) dialog.getCurrentPage();
		assertFalse(dialog.enabled(IDialogConstants.FINISH_ID));
		assertEquals(IMessageProvider.ERROR, page.getMessageType());
		assertTrue(page.getMessage(), page.getMessage().contains("stopped for maintenance"));

		selectConfiguration(dialog, "NDVRDS1");
		assertTrue(dialog.enabled(IDialogConstants.FINISH_ID));
		dialog.press(IDialogConstants.FINISH_ID);
	}

	@Test
	public void newConnectionWizardRefusesUnavailableConfigurationAndDefinesConnection() throws Exception {
		final NewRepositoryWizard wizard = new NewRepositoryWizard();
		Display.getDefault().syncExec(() -> {
			try {
				// The repository view is opened first so that it exists to read the new
				// connection's inventory once the wizard finishes.
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(RepositoryTreeView.ID);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			Dialog dialog = new Dialog(wizard);
			dialog.open();
			try {
				fillAndFinish(dialog);
			} finally {
				// Finish normally closes the dialog, leaving no shell. Close is called only when a
				// failed step left the dialog open.
				if (dialog.getShell() != null) {
					dialog.close();
				}
			}
		});
		// The wizard creates the Connection on finish, so it can only be read after syncExec
		// returns.
		Connection conn = wizard.getConn();
		try {
			assertSame(conn, ConnectionList.getInstance().getConnection("WIZARD"));
			// The repository view reads the new connection's inventory.
			waitFor("inventory read", () -> conn.getRepositoryNode().hasChildren());
			stage(conn);
			StandIn.node(conn.getRepositoryNode(), "HR", "PAYROLL", "QA", "4");
		} finally {
			// Always removed, so the name WIZARD does not leak into other tests through the
			// ConnectionList singleton.
			ConnectionList.getInstance().removeConnection("WIZARD");
		}
	}

	@Test
	public void removeConnectionCommand() throws Exception {
		final Connection conn = StandIn.connection("REMOVE");
		Display.getDefault().syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// The view is shown and activated, and its selection set to the connection's node,
				// so the handler service resolves the command against that selection.
				IViewPart view = page.showView(RepositoryTreeView.ID);
				page.activate(view);
				view.getSite().getSelectionProvider().setSelection(new StructuredSelection(conn.getRepositoryNode()));
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.ca.endevor.commands.removeConnection", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertFalse(ConnectionList.getInstance().contains("REMOVE", null));
		assertFalse(ConnectionList.getInstance().fetchRootNode().getChildren().contains(conn.getRepositoryNode()));
		// The remove command stays enabled exactly when some connection remains, whatever other
		// tests have left in the list.
		assertEquals(!ConnectionList.getInstance().isEmpty(), UIPlugin.getDefault().isRemoveConnectionEnabled());
	}

	@Test
	public void soapCallsSendThePassTicketOrWithoutOneThePassword() throws Exception {
		Connection conn = StandIn.connection("TICKET");
		// This connection is made on data source NDVRDS3 instead of the default used for TICKET.
		Connection plain = StandIn.connection("NOTICKET", "NDVRDS3");
		try {
			// This data source's /auth answers 404: the inventory was read with the password.
			assertFalse(plain.isMfaEnabled());
			assertNull(plain.getPassTicket());
			stage(plain);

			assertTrue(conn.isMfaEnabled());
			assertFalse(conn.getPassTicket() == null || conn.getPassTicket().isEmpty());
			// The heartbeat must be running for a connection signed in with a ticket.
			assertTrue(conn.getHeartBeat().isAlive());
			// The ticket's claim, not the stored password, signs the SOAP call in.
			conn.setUserPassword("WRONG");
			ResultsPkg result = new ResultsPkg();
			// If the call had used the stored password WRONG, it would not return retcode 0 or a
			// tree containing the stage.
			RepositoryNode node = new InventorySCLActions().getRepository(conn, null, result, false);
			assertEquals(0, result.getRetcode());
			StandIn.node(node, "FINANCE", "ACCTPAY", "DEV", "1");
		} finally {
			ConnectionList.getInstance().removeConnection("TICKET");
			ConnectionList.getInstance().removeConnection("NOTICKET");
		}
	}

	@Test
	public void openProjectShowsTheElementsOfItsLocation() throws Exception {
		Connection conn = StandIn.connection("OPEN");
		// openProject has already joined the project's jobs, so the element nodes are expected to
		// be present without polling.
		Project prj = openProject(conn, "PAYOPEN");
		try {
			assertSame(prj, CurrentProject.getInstance().getCurrent());
			assertSame(prj, ProjectList.getInstance().getProjectsByHost("OPEN").get(0));
			// The info bar text is the project name, a bracketed mode, then the element and type
			// filters; the wildcard filters passed to openProject read as "all".
			assertEquals("PAYOPEN [LOCATION] | element: all elements | type: all types", prj.constructInfoBarText());
			assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("PAYOPEN").isOpen());
			StandIn.node(stage1(prj), "PAYCALC.cbl");
			StandIn.node(stage1(prj), "PAYJOB.jcl");
		} finally {
			close(prj);
			ConnectionList.getInstance().removeConnection("OPEN");
		}
	}

	@Test
	public void searchTwoElementNames() throws Exception {
		Connection conn = StandIn.connection("SEARCH");
		Project prj = openProject(conn, "PAYSRCH");
		try {
			Project search = RepositoryActionHandler.searchElements(prj, "PAYCALC PAYREC");
			// The search builds a separate project whose map job family is keyed by
			// Project.SEARCH_PROJECT, not by PAYSRCH.
			Job.getJobManager().join("ProjectMapRetrieveJob" + Project.SEARCH_PROJECT, null);
			assertTrue(CurrentProject.getInstance().isSearchProjectDisplayed());
			assertEquals("PAYSRCH [MAP SEARCH] | element(s): PAYCALC, PAYREC | type: all types", search.constructInfoBarText());
			// The project view rebuilds the tree once more on the "map" event; while a rebuild runs,
			// the old nodes stay beside the new ones until it finishes.
			waitFor("search tree", () -> names(stage1(search)).equals(List.of("PAYCALC.cbl", "PAYREC.cpy")));
		} finally {
			close(prj);
			ConnectionList.getInstance().removeConnection("SEARCH");
		}
	}

	@Test
	public void listElementsShowsTheElementsOfTheReply() throws Exception {
		Connection conn = StandIn.connection("LIST");
		try {
			Job job = RepositoryActionHandler.listElements(stage(conn), "COBOL", "PAY*");
			// The job succeeding only means the reply was handled; the result is shown afterwards
			// in an information dialog.
			job.join();
			assertTrue(job.getResult().getMessage(), job.getResult().isOK());
			// The information dialog's text, read and closed as the user's OK does.
			final StringBuilder shown = new StringBuilder();
			waitFor("elements shown", () -> {
				// Each poll scans every shell on the UI thread. It collects the labels of the
				// visible shell titled with the action name and closes that shell, so the loop
				// ends on the first round that found one.
				Display.getDefault().syncExec(() -> {
					for (Shell shell : Display.getDefault().getShells()) {
						if (ListElementsJob.ACTION_NAME.equals(shell.getText()) && shell.isVisible()) {
							StandIn.widgets(shell, Label.class, new ArrayList<>()).forEach(label -> shown.append(label.getText()));
							shell.close();
						}
					}
				});
				return shown.length() > 0;
			});
			// (?s) lets the leading .* cross newlines, so any header text passes. The message must
			// then end with exactly two element lines: name, type and a four-digit number.
			assertTrue(shown.toString(), shown.toString().matches("(?s).*\nPAYCALC  COBOL  \\d{4}\nPAYRPT  COBOL  \\d{4}"));
		} finally {
			ConnectionList.getInstance().removeConnection("LIST");
		}
	}

	@Test
	public void restoredConnectionAndProjectWorkAfterRestart() throws Exception {
		Connection conn = StandIn.connection("RESTORE");
		Project prj = openProject(conn, "PAYREST");
		// State is saved before the project and connection are removed, which mimics a shutdown
		// followed by a fresh start.
		ProjectList.saveState();
		ProjectList.getInstance().removeProject(prj);
		ConnectionList.getInstance().removeConnection("RESTORE");
		// The project view shows the restored project only once the password is given (below).
		Display.getDefault().syncExec(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The project view is hidden so that showing it again later is the first display of
			// the restored project, which triggers the map read.
			if (page.findView(ProjectTreeView.ID) != null) {
				page.hideView(page.findView(ProjectTreeView.ID));
			}
		});
		// Loading recreates both the connection RESTORE and its project, and makes the project
		// current again.
		ProjectList.loadState();
		Connection conn2 = ConnectionList.getInstance().getConnection("RESTORE");
		Project prj2 = (Project) ProjectList.getInstance().getProjectsByHost("RESTORE").get(0);
		try {
			assertSame(prj2, CurrentProject.getInstance().getCurrent());
			// Passwords are not kept: the user gives it again in the credentials dialog.
			conn2.setUserPassword(StandIn.PASSWORD);
			// The inventory is read explicitly after the password is set, and stage then checks
			// that the tree contains the expected stage.
			conn2.getInventory();
			stage(conn2);
			// The project view reads the restored project's map the first time it shows it.
			Display.getDefault().syncExec(() -> {
				try {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ProjectTreeView.ID);
				} catch (PartInitException e) {
					throw new IllegalStateException(e);
				}
			});
			waitFor("elements in the restored tree", () -> {
				try {
					return StandIn.node(stage1(prj2), "PAYCALC.cbl") != null;
				} catch (AssertionError | RuntimeException e) {
					return false;
				}
			});
		} finally {
			close(prj2);
			ConnectionList.getInstance().removeConnection("RESTORE");
		}
	}
}
