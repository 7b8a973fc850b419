/*
 * Drives the element actions of ElementActionHandler against the server the test command starts.
 * All tests share one project, opened once at DEV stage 1 of FINANCE/ACCTPAY. Results are checked
 * by refreshing the project's element map, by printing elements and by reading the files retrieved
 * into the workspace. Any dialog an action opens is answered by press, which polls the display's
 * shells for that title and clicks a button. Server state carries over from test to test, and
 * tests that switch the connection's user, port or preferences set them back themselves.
 */
package com.ca.endevor.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.endevor.StandIn;
import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.Component;
import com.ca.endevor.model.ComponentModel;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.ElementNode;
import com.ca.endevor.model.ElementSummaryModel;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectList;
import com.ca.endevor.model.RepositoryStageNode;
import com.ca.endevor.model.RetrieveElementParameters;
import com.ca.endevor.model.UIElementSummary;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.handlers.ElementActionHandler;
import com.ca.endevor.ui.handlers.RepositoryActionHandler;
import com.ca.endevor.ui.wizards.AddElementWizard;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The element jobs of the project view against the stand-in server, through the joins of
 * ElementActionHandler, on a project at DEV stage 1 FINANCE/ACCTPAY.
 */
public class ElementJobsTest {

	/**
	 * Serves as the connection name, the project name and the suffix of the names of the project's
	 * background job families.
	 */
	private static final String NAME = "ELEMJOBS";
	private static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	/**
	 * Set once in openProject and removed in closeProject; every test acts on it.
	 */
	private static Project prj;

	@BeforeClass
	public static void openProject() throws Exception {
		Connection conn = StandIn.connection(NAME);
		// The path below the repository node is system, subsystem, environment and stage id.
		RepositoryStageNode stage = (RepositoryStageNode) StandIn.node(conn.getRepositoryNode(), "FINANCE", "ACCTPAY", "DEV", "1");
		prj = RepositoryActionHandler.openProject(stage, NAME, "*", "*");
		// The project's map and processor group jobs run in the background; joining their families
		// waits for them, so the tests start with a filled element map.
		Job.getJobManager().join("ProjectMapRetrieveJob" + NAME, null);
		Job.getJobManager().join("ProcGroupPrefetchJob" + NAME, null);
		// Actions on this project carry this CCID, which the generate tests expect as the last
		// action CCID.
		prj.setCCID("ELEMTEST");
		prj.setDescription("element jobs");
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// Without these dialogs, add and generate run without stopping for a modal dialog; the one
		// test that wants the add dialog turns it on for itself.
		store.setValue("pref_ao_add_always_open_ao_dialog", false);
		store.setValue("pref_ao_gen_always_open_ao_dialog", false);
	}

	@AfterClass
	public static void closeProject() throws Exception {
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// Puts back the preferences that openProject changed, so later test classes see the
		// defaults.
		store.setToDefault("pref_ao_add_always_open_ao_dialog");
		store.setToDefault("pref_ao_gen_always_open_ao_dialog");
		// Undoes openProject: drops the project and the current project, deletes the workspace
		// project with its contents, then removes the connection.
		ProjectList.getInstance().removeProject(prj);
		CurrentProject.getInstance().setCurrent(null);
		ResourcesPlugin.getWorkspace().getRoot().getProject(NAME).delete(true, true, null);
		ConnectionList.getInstance().removeConnection(NAME);
	}

	/** The element node of stage 1 with that label */
	private static ElementNode node(String label) {
		// The project node repeats the system, subsystem, environment and stage path, and element
		// nodes are labelled name plus extension, such as PAYREC.cpy.
		return (ElementNode) StandIn.node(prj.getProjectNode(), "FINANCE", "ACCTPAY", "DEV", "1", label);
	}

	/** The element of a node, as the handler takes it from the selection */
	private static ElementWithOverride element(String label) {
		return new ElementWithOverride(node(label).getElementFromNode(), false);
	}

	/**
	 * Builds an element from its location alone, for elements outside the project's own stage such
	 * as ARCALC at DEV 2 or EMPLIST at QA 3; the type is always COBOL.
	 */
	private static ElementWithOverride element(String name, String env, String stage, String sys, String sub) {
		ElementViewElement e = new ElementViewElement();
		e.setFull_element_name(name);
		e.setType_name("COBOL");
		e.setEnv_name(env);
		e.setStg_id(stage);
		e.setSys_name(sys);
		e.setSbs_name(sub);
		return new ElementWithOverride(e, false);
	}

	private static String text(IFile file) throws Exception {
		// Reads the file's bytes from its location on disk rather than through the workspace.
		return new String(Files.readAllBytes(file.getLocation().toFile().toPath()));
	}

	private static ElementViewElement mapped(String name, String type) {
		// The map is fetched again first, so the lookup reflects the server after the action; the
		// tests expect null for an element that is gone.
		prj.fetchMapElements(true);
		return prj.findElementInMap(name, type);
	}

	private static String signout(String name) {
		// Returns the first listing of that element. An element that is listed with no signout
		// gives an empty string, while one not listed at all fails the test.
		for (ElementId e : ElementActionHandler.signouts(prj)) {
			if (e.getElement().equals(name)) {
				return e.getSignoutId();
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The project's connection works as this user from now on, with the user's own pass ticket */
	private static void as(String user, String password) {
		// The same connection object that StandIn registered under NAME, so the project's later
		// calls use the new credentials.
		Connection conn = ConnectionList.getInstance().getConnection(NAME);
		conn.setUserName(user);
		conn.setUserPassword(password);
		// A pass ticket is requested at once for the new user, so the following actions
		// authenticate as that user.
		EndevorRestManager.getInstance().authenticationCallForPassTicket(conn);
	}

	/**
	 * Presses the button of the dialog with this title when it opens (within 30 s), after typing the
	 * texts into its first text fields.
	 * 
	 * @return the texts of the dialog's labels, set once pressed
	 */
	private static AtomicReference<String> press(final String title, final String button, final String... texts) {
		// Stays null until the button has been pressed, so a caller checks it after the action
		// that opens the dialog has returned.
		final AtomicReference<String> pressed = new AtomicReference<>();
		final Display display = Display.getDefault();
		// Queued before the action starts; it keeps polling because the dialog only appears once
		// the action opens it.
		display.asyncExec(new Runnable() {
			// 300 tries, 100 ms apart, give the 30 seconds.
			int tries = 300;

			public void run() {
				for (Shell shell : display.getShells()) {
					// Only a shell with exactly this title, holding a button with this label,
					// counts.
					Button b = title.equals(shell.getText()) ? find(shell, button) : null;
					if (b != null) {
						List<Text> fields = StandIn.widgets(shell, Text.class, new ArrayList<>());
						for (int i = 0; i < texts.length; i++) {
							// Texts go to the text fields in widget tree order, so a dialog needs
							// at least as many fields as texts given.
							fields.get(i).setText(texts[i]);
						}
						// The labels are read before the press, while the dialog is still open.
						pressed.set(labels(shell));
						// Sends the selection event straight to the button, which runs its
						// listeners as a click would.
						b.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				// Once the tries run out, polling stops and the reference stays null.
				if (--tries > 0) {
					display.timerExec(100, this);
				}
			}
		});
		return pressed;
	}

	/** The texts of the labels in the control, one a line */
	private static String labels(Control control) {
		String text = "";
		for (Label label : StandIn.widgets(control, Label.class, new ArrayList<>())) {
			text += label.getText() + "\n";
		}
		return text;
	}

	private static Button find(Control control, String label) {
		for (Button b : StandIn.widgets(control, Button.class, new ArrayList<>())) {
			// Mnemonic ampersands are dropped, so a button labelled &OK matches OK.
			if (b.getText().replace("&", "").equals(label)) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void retrieveAnElementIntoTheWorkspace() throws Exception {
		// The null third argument means no level, where retrieveIntoADataSetAndAnOlderLevel passes
		// 0100.
		IFile rec = ElementActionHandler.retrieve(prj, element("PAYREC.cpy"), null, MONITOR);
		assertEquals("PAYREC.cpy", rec.getName());
		assertTrue(text(rec).contains("05  PAY-AMOUNT      PIC S9(7)V99 COMP-3."));
		// A retrieved file is recorded in the temp file manager's listing map.
		assertNotNull(TempFileManager.getInstance().getListingMapperEntry(rec));
	}

	@Test
	public void addChangedFileBackGivesNewLevel() throws Exception {
		IFile file = ElementActionHandler.retrieve(prj, element("PAYCALC.cbl"), null, MONITOR);
		// The level is read as four digits, the version and then a two-digit level.
		String before = prj.findElementInMap("PAYCALC", "COBOL").getElm_vvll();
		file.appendContents(new ByteArrayInputStream("      * CHANGED\n".getBytes()), true, false, null);
		ElementActionHandler.addElements(List.of(element("PAYCALC.cbl")), MONITOR);
		// Same version and level plus one, zero padded: for example, 0102 gives 01 and 03, so
		// 0103.
		String next = before.substring(0, 2) + String.format("%02d", Integer.parseInt(before.substring(2)) + 1);
		assertEquals(next, prj.findElementInMap("PAYCALC", "COBOL").getElm_vvll());
	}

	@Test
	public void overLongSourceLineIsRefused() throws Exception {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(NAME).getFile("LONGSRC.cbl");
		// The line is 16 + 90 + 2 = 108 characters long, over the source length that the add
		// checks.
		file.create(new ByteArrayInputStream(("       DISPLAY '" + "X".repeat(90) + "'.\n").getBytes()), true, null);
		// Queued before addElements because the dialog opens during that call.
		AtomicReference<String> shown = press(Messages.AddElements_ExceededSourceLengthTitle, "OK");
		ElementActionHandler.addElements(List.of(new ElementWithOverride(new ElementViewElement(file, prj), false)), MONITOR);
		assertNotNull(shown.get());
		// The refused file gets an error marker, and the element never reaches the map.
		assertEquals(IMarker.SEVERITY_ERROR, file.findMaxProblemSeverity(IMarker.PROBLEM, false, IResource.DEPTH_ZERO));
		assertNull(mapped("LONGSRC", "COBOL"));
	}

	@Test
	public void newElementFromDataSetMember() throws Exception {
		// Only the wizard's parameter object is used; the wizard is not opened here.
		AddElementParameters parms = new AddElementWizard(prj, null, false).getAddElementParameters();
		parms.setFromDSN("USER1.SOURCE.COBOL");
		parms.setFromMember("NEWPGM");
		parms.setElementName("NEWPGM");
		parms.setType("COBOL");
		// Return code 0 means the server accepted the element from the data set member.
		ResultsPkg pkg = ElementActionHandler.newElement(prj, parms, MONITOR);
		assertEquals(0, pkg.getRetcode());
		assertNotNull(prj.findElementInMap("NEWPGM", "COBOL"));
		// Print kind 1 gives the element's source, as the first expected text in
		// printEachKindAndAMember shows.
		String browse = ElementActionHandler.print(prj, element("NEWPGM.cbl"), 1, MONITOR);
		assertTrue(browse.contains("DISPLAY 'NEWPGM'."));
	}

	@Test
	public void generateAndGenerateIntoPackage() throws Exception {
		// With false the generate runs at once and the map shows the project's CCID. With true and
		// a context package set, as below, the statements go into the package's SCL file.
		ElementActionHandler.generate(List.of(element("PAYJOB.jcl")), false, MONITOR);
		assertEquals("ELEMTEST", mapped("PAYJOB", "JCL").getLast_act_ccid());

		// The CCID typed in the dialog, shown for the first element only, holds for both.
		prj.setContextPackage("ELEMPKG");
		// Types PKGCCID into the dialog's first text field, then presses Append.
		AtomicReference<String> append = press("Generate", "Append", "PKGCCID");
		ElementActionHandler.generate(List.of(element("PAYJOB.jcl"), element("PAYREC.cpy")), true, MONITOR);
		assertNotNull(append.get());
		IFile scl = ConnectionList.getInstance().getConnection(NAME).getPackageList().getSCLFile("ELEMPKG.scl");
		String text = text(scl);
		// PAYJOB's statement comes first with the typed CCID; the check after 'PAYREC' looks only
		// at the text from there on, so it tests PAYREC's own CCID.
		assertTrue(text, text.startsWith("GENERATE ELEMENT 'PAYJOB' FROM ENV DEV SYS FINANCE SUB ACCTPAY TYP JCL STA 1 OPT CCI 'PKGCCID'"));
		assertTrue(text, text.contains("GENERATE ELEMENT 'PAYREC'") && text.substring(text.indexOf("'PAYREC'")).contains("CCI 'PKGCCID'"));
	}

	@Test
	public void moveToTheNextStageOfTheMap() throws Exception {
		// ARCALC lies at DEV 2 of FINANCE/ACCTREC, outside the project's stage, so it is built by
		// location.
		ResultsPkg pkg = ElementActionHandler.move(prj, element("ARCALC", "DEV", "2", "FINANCE", "ACCTREC"), true);
		assertEquals(0, pkg.getRetcode());
		// Printing at the old stage fails and opens a dialog, which is answered with OK; print
		// then returns null.
		press("Print", "OK");
		assertNull(ElementActionHandler.print(prj, element("ARCALC", "DEV", "2", "FINANCE", "ACCTREC"), 1, MONITOR));
		// After the move the element prints from QA 3, the next stage in the map.
		assertTrue(ElementActionHandler.print(prj, element("ARCALC", "QA", "3", "FINANCE", "ACCTREC"), 1, MONITOR).contains("PROGRAM-ID. ARCALC."));
	}

	@Test
	public void deleteAnElementAddedFromUss() throws Exception {
		AddElementParameters parms = new AddElementWizard(prj, null, false).getAddElementParameters();
		// A USS path and file take the place of a data set member as the source.
		parms.setFromUSSPath("/u/user1/src");
		parms.setFromUSSFile("hello.cbl");
		parms.setElementName("HELLO");
		parms.setType("COBOL");
		ElementActionHandler.newElement(prj, parms, MONITOR);
		assertNotNull(prj.findElementInMap("HELLO", "COBOL"));
		assertEquals(0, ElementActionHandler.delete(prj, element("HELLO.cbl")).getRetcode());
		// The fresh map no longer holds HELLO after the delete.
		assertNull(mapped("HELLO", "COBOL"));
	}

	@Test
	public void signoutListAndSignIn() throws Exception {
		// PAYRPT is signed out to USER2 in the server's seed data; the retrieve and generate tests
		// also rely on this.
		assertEquals("USER2", signout("PAYRPT"));
		ElementActionHandler.retrieve(prj, element("PAYREC.cpy"), null, MONITOR);
		// Retrieving signs the element out to the connection's user.
		assertEquals(StandIn.USER, signout("PAYREC"));
		assertEquals(0, ElementActionHandler.signin(prj, element("PAYREC.cpy")).getRetcode());
		// After signin the element is still listed, now with an empty signout id.
		assertEquals("", signout("PAYREC"));
	}

	@Test
	public void transferIntoTheProject() throws Exception {
		ResultsPkg pkg = ElementActionHandler.transfer(prj, element("EMPLIST", "QA", "3", "HR", "PAYROLL"));
		assertEquals(0, pkg.getRetcode());
		// The transfer from QA 3 of HR/PAYROLL leaves the element signed out to the connection's
		// user.
		assertEquals(StandIn.USER, mapped("EMPLIST", "COBOL").getSignout_id());
	}

	@Test
	public void printEachKindAndAMember() throws Exception {
		// The entry at kind - 1 is the text expected from print kind kind, from 1 (the source) to
		// 6 (the summary), in the order of PRINT_KINDS.
		String[] expected = { "05  PAY-ID          PIC 9(6).", "COMPILE LISTING  ELEMENT PAYREC", "ELEMENT MASTER",
				"HISTORY  ELEMENT PAYREC", "CHANGES  ELEMENT PAYREC", "SUMMARY  ELEMENT PAYREC" };
		for (int kind = 1; kind <= expected.length; kind++) {
			String text = ElementActionHandler.print(prj, element("PAYREC.cpy"), kind, MONITOR);
			assertTrue(ElementActionHandler.PRINT_KINDS[kind - 1] + ": " + text, text.contains(expected[kind - 1]));
		}
		// printMember prints a data set member directly, with no element involved.
		assertTrue(ElementActionHandler.printMember(prj, "USER1.SOURCE.COPY", "NEWREC", MONITOR).contains("01  NEW-RECORD."));
	}

	@Test
	public void componentsAndSummaryViewsGetTheirModel() throws Exception {
		// One-element arrays carry the viewer and the page out of the lambda that runs on the
		// display thread.
		final Viewer[] viewer = new Viewer[1];
		final IWorkbenchPage[] page = new IWorkbenchPage[1];
		Display.getDefault().syncExec(() -> {
			try {
				page[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// The project view's selection provider is its viewer; selecting PAYCALC's node
				// gives the handlers their element.
				viewer[0] = (Viewer) page[0].showView("com.ca.endevor.projectView").getSite().getSelectionProvider();
				viewer[0].setSelection(new StructuredSelection(node("PAYCALC.cbl")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// components and summary take the element from the viewer's current selection.
		ElementActionHandler.components(viewer[0], MONITOR);
		assertEquals("PAYCALC", ComponentModel.INSTANCE.getElement().getFull_element_name());
		Map<String, Integer> members = new HashMap<>();
		for (Component c : ComponentModel.INSTANCE.getComponents()) {
			members.put(c.getMember(), c.getComponentType());
		}
		// PAYREC is an input component of PAYCALC, and PAYCALC's own member is its output.
		assertEquals(Integer.valueOf(Component.INPUT_COMPONENT), members.get("PAYREC"));
		assertEquals(Integer.valueOf(Component.OUTPUT_COMPONENT), members.get("PAYCALC"));

		// Passing 0 and then 1 gives two different summaries; with 1, the first row is a component
		// row.
		ElementActionHandler.summary(viewer[0], page[0], 0, MONITOR);
		UIElementSummary[] rows = ElementSummaryModel.INSTANCE.getSummary();
		assertTrue(rows.length >= 2);
		// Row 1 carries CCID CHG001 from the seed data.
		assertEquals("CHG001", rows[1].getCcid());
		ElementActionHandler.summary(viewer[0], page[0], 1, MONITOR);
		assertTrue(ElementSummaryModel.INSTANCE.getSummary()[0].isComponent());
	}

	@Test
	public void addWithoutOverrideOfElementSignedOutMeanwhileIsRefused() throws Exception {
		AddElementParameters parms = new AddElementWizard(prj, null, false).getAddElementParameters();
		parms.setFromDSN("USER1.SOURCE.COBOL");
		parms.setFromMember("NEWPGM");
		parms.setElementName("SIGNPGM");
		parms.setType("COBOL");
		// SIGNPGM is added and then signed in, so it starts with no signout.
		ElementActionHandler.newElement(prj, parms, MONITOR);
		ElementActionHandler.signin(prj, element("SIGNPGM.cbl"));
		assertEquals("", mapped("SIGNPGM", "COBOL").getSignout_id());
		// Retrieving as USER2 signs the element out to USER2; the connection then switches back to
		// the default user.
		as("USER2", "PASS2");
		IFile file = ElementActionHandler.retrieve(prj, element("SIGNPGM.cbl"), null, MONITOR);
		as(StandIn.USER, StandIn.PASSWORD);
		file.appendContents(new ByteArrayInputStream("      * CHANGED\n".getBytes()), true, false, null);
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// The add dialog is turned on just for this add, and press clicks Finish in it. The
		// signout staying with USER2 shows that the add without override did not go through.
		store.setValue("pref_ao_add_always_open_ao_dialog", true);
		AtomicReference<String> finished = press("Add Element", "Finish");
		ElementActionHandler.addElements(List.of(element("SIGNPGM.cbl")), MONITOR);
		store.setValue("pref_ao_add_always_open_ao_dialog", false);
		assertNotNull(finished.get());
		assertEquals("USER2", signout("SIGNPGM"));
	}

	@Test
	public void generateWithTheOverrideSignoutOption() throws Exception {
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// With the override option on, PAYRPT, which is signed out to USER2, is still generated
		// under the project's CCID.
		store.setValue("pref_ao_gen_override_signout", true);
		ElementActionHandler.generate(List.of(element("PAYRPT.cbl")), false, MONITOR);
		store.setToDefault("pref_ao_gen_override_signout");
		assertEquals("ELEMTEST", mapped("PAYRPT", "COBOL").getLast_act_ccid());
	}

	@Test
	public void truncatedAddCutsLinesToTheSourceLength() throws Exception {
		// The line is 16 + 71 + 2 = 89 characters; the check expects the first 80 followed by a
		// line end.
		String line = "       DISPLAY '" + "X".repeat(71) + "'.";
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(NAME).getFile("LONGCUT.cbl");
		file.create(new ByteArrayInputStream((line + "\n").getBytes()), true, null);
		AddElementParameters parms = new AddElementWizard(prj, null, false).getAddElementParameters();
		parms.setFilePath(file.getLocation().toOSString());
		parms.setElementName("LONGCUT");
		parms.setType("COBOL");
		// setTruncateLines(1) makes the add cut the long line instead of refusing the file.
		parms.setTruncateLines(1);
		ElementActionHandler.newElement(prj, parms, MONITOR);
		String browse = ElementActionHandler.print(prj, element("LONGCUT", "DEV", "1", "FINANCE", "ACCTPAY"), 1, MONITOR);
		assertTrue(browse, browse.contains(line.substring(0, 80) + "\n"));
	}

	@Test
	public void newElementOfATypeTheStageDoesNotKnowIsRefusedByTheServer() throws Exception {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(NAME).getFile("ODDTYPE.src");
		file.create(new ByteArrayInputStream("       DISPLAY 'ODD'.\n".getBytes()), true, null);
		AddElementParameters parms = new AddElementWizard(prj, null, false).getAddElementParameters();
		parms.setFilePath(file.getLocation().toOSString());
		parms.setElementName("ODDTYPE");
		parms.setType("NOSUCH");
		// A return code above 8 is the server refusing the unknown type, and no element of that
		// type reaches the map.
		assertTrue(ElementActionHandler.newElement(prj, parms, MONITOR).getRetcode() > 8);
		assertNull(mapped("ODDTYPE", "NOSUCH"));
	}

	@Test
	public void signoutsThatCannotBeListedAreShownAsFailed() throws Exception {
		Connection conn = ConnectionList.getInstance().getConnection(NAME);
		// The real port is kept so that the finally block can restore it for later tests.
		String port = conn.getPort();
		AtomicReference<String> shown = press("Signouts of " + NAME, "OK");
		// Port 1 points the connection away from the server, so listing the signouts fails.
		conn.setPort("1");
		try {
			Display.getDefault().syncExec(() -> {
				try {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					((Viewer) page.showView("com.ca.endevor.projectView").getSite().getSelectionProvider())
							.setSelection(new StructuredSelection(node("PAYREC.cpy")));
					// The signouts command runs through the handler service, as from a menu, on
					// the selected element.
					PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ElementActionHandler.SIGNOUTS, null);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// The command reports in a dialog later, so the test waits up to 30 s for press to
			// catch it.
			for (int i = 0; i < 300 && shown.get() == null; i++) {
				Thread.sleep(100);
			}
		} finally {
			conn.setPort(port);
		}
		// String.valueOf turns a dialog that never came into the text null, which then shows in
		// the failure message.
		assertTrue(String.valueOf(shown.get()), String.valueOf(shown.get()).contains("could not be listed"));
	}

	@Test
	public void retrieveFailureShowsTheServersMessage() throws Exception {
		AtomicReference<String> shown = press("Retrieve", "OK");
		// PAYRPT is signed out to USER2, so retrieve returns null and the dialog shows the
		// server's message.
		assertNull(ElementActionHandler.retrieve(prj, element("PAYRPT.cbl"), null, MONITOR));
		assertTrue(shown.get(), shown.get().contains("ELEMENT PAYRPT IS SIGNED OUT TO USER2"));
	}

	@Test
	public void retrieveIntoADataSetAndAnOlderLevel() throws Exception {
		AtomicReference<String> shown = press("Retrieve", "OK");
		// The retrieve goes into the data set USER1.RETR.COBOL, so no workspace file comes back
		// and the call returns null; the dialog names the element.
		RetrieveElementParameters to = new RetrieveElementParameters("USER1.RETR.COBOL", null, false);
		assertNull(ElementActionHandler.retrieve(prj, element("PAYCALC.cbl"), null, true, to, MONITOR));
		assertTrue(shown.get(), shown.get().contains("ELEMENT PAYCALC"));
		assertTrue(ElementActionHandler.printMember(prj, "USER1.RETR.COBOL", "PAYCALC", MONITOR).contains("PROGRAM-ID. PAYCALC."));

		// Level 0100 is older than the current one, so adding the changed file raises a sync
		// conflict dialog, which is cancelled.
		IFile file = ElementActionHandler.retrieve(prj, element("PAYCALC.cbl"), "0100", MONITOR);
		file.appendContents(new ByteArrayInputStream("      * CHANGED\n".getBytes()), true, false, null);
		AtomicReference<String> conflict = press(Messages.AddElements_SyncConflictTitle, "Cancel");
		ElementActionHandler.addElements(List.of(element("PAYCALC.cbl")), MONITOR);
		assertNotNull(conflict.get());
	}

	@Test
	public void retrieveFromAProjectOnAStageWhoseIdIsNotItsNumber() throws Exception {
		Connection conn = ConnectionList.getInstance().getConnection(NAME);
		// The repository reaches this stage as number 3 under QA, while the project's node for the
		// same stage is labelled 1.
		Project qa = RepositoryActionHandler.openProject((RepositoryStageNode) StandIn.node(conn.getRepositoryNode(), "HR", "PAYROLL", "QA", "3"), "ELEMQA", "*", "*");
		Job.getJobManager().join("ProjectMapRetrieveJobELEMQA", null);
		Job.getJobManager().join("ProcGroupPrefetchJobELEMQA", null);
		ElementNode node = (ElementNode) StandIn.node(qa.getProjectNode(), "HR", "PAYROLL", "QA", "1", "EMPLIST.cbl");
		IFile file = ElementActionHandler.retrieve(qa, new ElementWithOverride(node.getElementFromNode(), false), null, true, null, MONITOR);
		String text = text(file);
		// The second project is removed and the first made current again before the assertion, so
		// a failure does not leave it open for later tests.
		ProjectList.getInstance().removeProject(qa);
		CurrentProject.getInstance().setCurrent(prj);
		ResourcesPlugin.getWorkspace().getRoot().getProject("ELEMQA").delete(true, true, null);
		assertTrue(text.contains("PROGRAM-ID. EMPLIST."));
	}
}
