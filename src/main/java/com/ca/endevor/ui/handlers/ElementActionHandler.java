package com.ca.endevor.ui.handlers;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.AddElements;
import com.ca.endevor.element.ElementDescriptor;
import com.ca.endevor.element.ElementId;
import com.ca.endevor.element.ElementWithOverride;
import com.ca.endevor.element.GenerateElements;
import com.ca.endevor.element.GetSummary;
import com.ca.endevor.element.ListComponents;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.ElementNode;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.LocalElementNode;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RetrieveElementParameters;
import com.ca.endevor.model.scl.DeleteSCL;
import com.ca.endevor.model.scl.MoveSCL;
import com.ca.endevor.service.DeleteSCLAction;
import com.ca.endevor.service.ListComponetsSCLActions;
import com.ca.endevor.service.MoveSCLAction;
import com.ca.endevor.service.PrintSCLActions;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.service.RetrieveSCLAction;
import com.ca.endevor.service.SigninSCLAction;
import com.ca.endevor.service.TransferSCLAction;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;
import com.ca.endevor.ui.wizards.AddElementWizard;
import com.ca.endevor.ui.wizards.ElementWizardDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;

/**
 * The element jobs started from the project view on the selected element nodes (or local file
 * nodes) of the current project: retrieve, add local changes, new element, generate, move, delete,
 * sign in, transfer into the project, print, components, summary of levels and the signout list.
 * The jobs that work on elements answer belongsTo true for each element's ElementWithOverride; the
 * runnables of the element package (add, generate, components, summary) run in a progress dialog.
 */
public class ElementActionHandler extends AbstractHandler
{
	public static final String RETRIEVE = "com.ca.endevor.commands.retrieve"; //$NON-NLS-1$
	public static final String RETRIEVE_LEVEL = "com.ca.endevor.commands.retrieveLevel"; //$NON-NLS-1$
	public static final String ADD = "com.ca.endevor.commands.addElements"; //$NON-NLS-1$
	public static final String NEW_ELEMENT = "com.ca.endevor.commands.newElement"; //$NON-NLS-1$
	public static final String GENERATE = "com.ca.endevor.commands.generate"; //$NON-NLS-1$
	public static final String GENERATE_TO_PACKAGE = "com.ca.endevor.commands.generateToPackage"; //$NON-NLS-1$
	public static final String MOVE = "com.ca.endevor.commands.move"; //$NON-NLS-1$
	public static final String DELETE = "com.ca.endevor.commands.delete"; //$NON-NLS-1$
	public static final String SIGNIN = "com.ca.endevor.commands.signin"; //$NON-NLS-1$
	public static final String TRANSFER = "com.ca.endevor.commands.transfer"; //$NON-NLS-1$
	/** Followed by "." and one of {@link #PRINT_KINDS} */
	public static final String PRINT = "com.ca.endevor.commands.print"; //$NON-NLS-1$
	public static final String PRINT_MEMBER = "com.ca.endevor.commands.printMember"; //$NON-NLS-1$
	public static final String COMPONENTS = "com.ca.endevor.commands.components"; //$NON-NLS-1$
	public static final String SUMMARY = "com.ca.endevor.commands.summary"; //$NON-NLS-1$
	public static final String COMPONENT_SUMMARY = "com.ca.endevor.commands.componentSummary"; //$NON-NLS-1$
	public static final String SIGNOUTS = "com.ca.endevor.commands.signouts"; //$NON-NLS-1$

	/** The print kinds 1 to 6 of PrintSCLActions.printElement */
	public static final String[] PRINT_KINDS = { "browse", "listing", "master", "history", "changes", "summary" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/** The component print kind ListComponents reads */
	private static final int COMPONENT_BROWSE = 7;

	@Override
	public Object execute(ExecutionEvent event)
	{
		final String id = event.getCommand().getId();
		final Shell shell = HandlerUtil.getActiveShell(event);
		final ISelection selection = HandlerUtil.getCurrentSelection(event);
		final Project p = (Project) CurrentProject.getInstance().getCurrent();
		if (p == null)
		{
			return null;
		}
		final List<ElementViewElement> elements = selected(selection, p, false);
		if (id.startsWith(PRINT + ".")) //$NON-NLS-1$
		{
			final int kind = Arrays.asList(PRINT_KINDS).indexOf(id.substring(PRINT.length() + 1)) + 1;
			schedule("Print", elements, m -> { //$NON-NLS-1$
				for (ElementViewElement e : elements)
				{
					show(e.getFull_element_name() + "." + PRINT_KINDS[kind - 1], print(p, (ElementWithOverride) e, kind, m)); //$NON-NLS-1$
				}
			});
			return null;
		}
		Boolean toggle;
		switch (id)
		{
			case RETRIEVE:
			case RETRIEVE_LEVEL:
				// override signout, no signout, replace member; the target data set or USS path
				final boolean[] options = { false, false, false };
				final String[] target = { "" }; //$NON-NLS-1$
				String vvll = null;
				if (id.equals(RETRIEVE_LEVEL))
				{
					vvll = askLevel(shell, options, target);
					if (vvll == null)
					{
						return null;
					}
				}
				final String level = (vvll == null || vvll.isEmpty()) ? null : vvll;
				final boolean uss = target[0].startsWith("/"); //$NON-NLS-1$
				final RetrieveElementParameters to = target[0].isEmpty() ? null
						: new RetrieveElementParameters(uss ? null : target[0], uss ? target[0] : null, options[2]);
				final List<ElementViewElement> toRetrieve = selected(selection, p, options[0]);
				schedule("Retrieve", toRetrieve, m -> { //$NON-NLS-1$
					for (ElementViewElement e : toRetrieve)
					{
						retrieve(p, (ElementWithOverride) e, level, options[1], to, m);
					}
					TempFileManager.getInstance().serializeProjectFileMap(1, p);
					ProjectTreeViewContentProvider.refresh(p, true);
				});
				break;
			case ADD:
				run(shell, m -> addElements(elements, m));
				break;
			case NEW_ELEMENT:
				AddElementWizard wizard = new AddElementWizard(p, null, false);
				if (new ElementWizardDialog(shell, wizard, false).open() == Window.OK)
				{
					final AddElementParameters parms = wizard.getAddElementParameters();
					schedule("New Element", List.of(), m -> newElement(p, parms, m)); //$NON-NLS-1$
				}
				break;
			case GENERATE:
			case GENERATE_TO_PACKAGE:
				final boolean toPackage = id.equals(GENERATE_TO_PACKAGE);
				if (toPackage && (p.getContextPackage() == null || p.getContextPackage().isEmpty()))
				{
					MessageDialog.openInformation(shell, "Generate", "The project has no context package."); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
				run(shell, m -> generate(elements, toPackage, m));
				break;
			case MOVE:
				toggle = confirm(shell, "Move", "Move the selected elements to the next stage of the map?", "With history", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (toggle != null)
				{
					final boolean withHistory = toggle;
					schedule("Move", elements, m -> { //$NON-NLS-1$
						for (ElementViewElement e : elements)
						{
							move(p, (ElementWithOverride) e, withHistory);
						}
						ProjectTreeViewContentProvider.refresh(p, true);
					});
				}
				break;
			case DELETE:
			case SIGNIN:
			case TRANSFER:
				final String action = id.equals(DELETE) ? "Delete" : id.equals(SIGNIN) ? "Sign In" : "Add to Project"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				toggle = confirm(shell, action, action + " the selected elements?", "Override signout", false); //$NON-NLS-1$ //$NON-NLS-2$
				if (toggle != null)
				{
					final List<ElementViewElement> chosen = selected(selection, p, toggle);
					schedule(action, chosen, m -> {
						for (ElementViewElement e : chosen)
						{
							if (id.equals(DELETE))
							{
								delete(p, (ElementWithOverride) e);
							}
							else if (id.equals(SIGNIN))
							{
								signin(p, (ElementWithOverride) e);
							}
							else
							{
								transfer(p, (ElementWithOverride) e);
							}
						}
						ProjectTreeViewContentProvider.refresh(p, true);
					});
				}
				break;
			case PRINT_MEMBER:
				InputDialog member = new InputDialog(shell, "Print Member", "Data set and member, e.g. USER1.SOURCE.COBOL(PGM1)", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						s -> s.matches("[^()\\s]+\\([^()\\s]+\\)") ? null : "DSN(MEMBER)"); //$NON-NLS-1$ //$NON-NLS-2$
				if (member.open() == Window.OK)
				{
					final String[] dsnMember = member.getValue().split("[()]"); //$NON-NLS-1$
					schedule("Print Member", List.of(), m -> show(dsnMember[1], printMember(p, dsnMember[0], dsnMember[1], m))); //$NON-NLS-1$
				}
				break;
			case COMPONENTS:
			case SUMMARY:
			case COMPONENT_SUMMARY:
				final Viewer viewer = (Viewer) HandlerUtil.getActivePart(event).getSite().getSelectionProvider();
				final IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
				run(shell, m -> {
					if (id.equals(COMPONENTS))
					{
						components(viewer, m);
					}
					else
					{
						summary(viewer, page, id.equals(SUMMARY) ? 0 : 1, m);
					}
				});
				break;
			case SIGNOUTS:
				schedule("Signouts", List.of(), m -> { //$NON-NLS-1$
					final List<ElementId> signouts = signouts(p);
					if (signouts == null)
					{
						Display.getDefault().asyncExec(() -> MessageDialog.openError(shell, "Signouts of " + p.getName(), //$NON-NLS-1$
								"The signouts could not be listed; the error log tells why.")); //$NON-NLS-1$
						return;
					}
					final StringBuilder text = new StringBuilder();
					for (ElementId e : signouts)
					{
						text.append(e.getElement()).append('\t').append(e.getSignoutId()).append('\n');
					}
					Display.getDefault().asyncExec(() -> MessageDialog.openInformation(shell, "Signouts of " + p.getName(), text.toString())); //$NON-NLS-1$
				});
				break;
			default:
		}
		return null;
	}

	/**
	 * Retrieves the element (the level vvll, or its current level when null) into the project: its
	 * OUTPUT text becomes the workspace file NAME.ext, linked to the element in the TempFileManager
	 * with the level retrieved as its base level. The element is signed out to the user.
	 * 
	 * @return the file, or null when the retrieve failed
	 */
	public static IFile retrieve(Project p, ElementWithOverride e, String vvll, IProgressMonitor monitor) throws Exception
	{
		return retrieve(p, e, vvll, false, null, monitor);
	}

	/**
	 * As above, signed out to the user unless noSignout; with a target data set or USS path the
	 * element goes there instead, without a workspace file, and the server's messages are shown.
	 */
	public static IFile retrieve(Project p, ElementWithOverride e, String vvll, boolean noSignout, RetrieveElementParameters to,
			IProgressMonitor monitor) throws Exception
	{
		ElementDescriptor desc = e.getElementDescriptor(p);
		desc.setNoSignout(noSignout ? "Y" : "N"); //$NON-NLS-1$ //$NON-NLS-2$
		if (vvll != null)
		{
			desc.setVer(vvll.substring(0, 2));
			desc.setLev(vvll.substring(2));
		}
		final ResultsPkg pkg = new RetrieveSCLAction().retrieveElement(p, desc, monitor, to);
		if (pkg == null || pkg.getRetcode() > 8)
		{
			failed("Retrieve", e.getFull_element_name(), pkg); //$NON-NLS-1$
			return null;
		}
		if (to != null)
		{
			Display.getDefault().syncExec(() -> MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Retrieve", pkg.getErrorMessage())); //$NON-NLS-1$
			return null;
		}
		InputStream text = new ByteArrayInputStream(new byte[0]);
		for (EndevorServiceStub.Attachments a : (EndevorServiceStub.Attachments[]) pkg.getStream())
		{
			if ("OUTPUT".equals(a.getDDName())) //$NON-NLS-1$
			{
				text = a.getDD().getInputStream();
			}
		}
		EndevorServiceStub.Type type = ConnectionList.getInstance().getConnection(p.getPath()).getType(desc.getTyp(), desc.getEnv(),
				desc.getStg(), desc.getSys());
		String ext = (type == null) ? desc.getTyp() : p.getTypeExtension(type);
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(p.getName()).getFile(desc.getEle() + "." + ext); //$NON-NLS-1$
		write(file, text, monitor);
		ElementViewElement mapped = p.findElementInMap(e.getFull_element_name(), e.getType_name());
		TempFileManager.getInstance().setFileDetails(file, FileUtils.getFileHashCode(file.getLocation().toFile()),
				(mapped == null) ? e : mapped, p);
		if (vvll != null)
		{
			TempFileManager.getInstance().getListingMapperEntry(file).setElementVer(vvll);
		}
		return file;
	}

	/**
	 * Adds the local changes of the elements (their files NAME.ext of the current project) back to
	 * the server.
	 */
	public static void addElements(List<ElementViewElement> elements, IProgressMonitor monitor) throws Exception
	{
		new AddElements(elements).run(monitor);
	}

	/**
	 * Adds a new element as the add element wizard describes it: from a data set member or a USS
	 * file, or from a local file, which becomes the project's file NAME.ext first.
	 */
	public static ResultsPkg newElement(Project p, AddElementParameters parms, IProgressMonitor monitor) throws Exception
	{
		if (parms.isFromDSN() || parms.isFromUSS())
		{
			return p.addElementFromMF(parms, p);
		}
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(p.getName())
				.getFile(parms.getElementName() + "." + p.getTypeExtension(parms.getType(), p.getEntryStage())); //$NON-NLS-1$
		File source = new File(parms.getFilePath());
		if (!source.equals(file.getLocation().toFile()))
		{
			try (InputStream in = new FileInputStream(source))
			{
				write(file, in, monitor);
			}
		}
		TempFileManager.updateLocalFiles(p);
		return TempFileManager.getInstance().addToEndevor(p, file, FileUtils.getFileHashCode(file.getLocation().toFile()), parms,
				monitor);
	}

	/**
	 * Generates the elements, or in package mode writes their GENERATE SCL into the project's
	 * context package.
	 */
	public static void generate(List<ElementViewElement> elements, boolean toPackage, IProgressMonitor monitor) throws Exception
	{
		new GenerateElements(elements, toPackage).run(monitor);
	}

	/**
	 * Moves the element to the next stage of the map, deleting it at its stage.
	 */
	public static ResultsPkg move(Project p, ElementWithOverride e, boolean withHistory)
	{
		ActionOption options = options(p);
		options.setMoveWithHistory(withHistory);
		options.setDeleteFromElement(true);
		return new MoveSCLAction().moveElement(p, new MoveSCL(e.getElementDescriptor(p), options));
	}

	public static ResultsPkg delete(Project p, ElementWithOverride e)
	{
		return new DeleteSCLAction().deleteElement(p, new DeleteSCL(e.getElementDescriptor(p), options(p)));
	}

	public static ResultsPkg signin(Project p, ElementWithOverride e)
	{
		return new SigninSCLAction().signinElement(p, e.getElementDescriptor(p), options(p));
	}

	/**
	 * Transfers the element into the project's location (its environment, system, subsystem and
	 * stage), signed out to the user.
	 */
	public static ResultsPkg transfer(Project p, ElementWithOverride e)
	{
		ElementDescriptor to = new ElementDescriptor();
		to.setEnv(p.getEnvironment());
		to.setSys(p.getSystem());
		to.setSub(p.getSubsystem());
		to.setStg(p.getStage());
		return new TransferSCLAction().transferElement(p, e.getElementDescriptor(p), to, false);
	}

	/**
	 * @param kind 1 to 6, see {@link #PRINT_KINDS}
	 * @return the printed text, or null when the print failed
	 */
	public static String print(Project p, ElementWithOverride e, int kind, IProgressMonitor monitor)
	{
		return printed("Print", e.getFull_element_name(), new PrintSCLActions().printElement(p, e.getElementDescriptor(p), kind, monitor, false)); //$NON-NLS-1$
	}

	/**
	 * @return the printed member, or null when the print failed
	 */
	public static String printMember(Project p, String dsn, String member, IProgressMonitor monitor)
	{
		return printed("Print Member", member, new PrintSCLActions().printMember(p, dsn, member, monitor)); //$NON-NLS-1$
	}

	/**
	 * @return the text of the reply's PRINT attachment, or null when the print failed (its messages
	 *         are shown)
	 */
	private static String printed(String title, String name, ResultsPkg pkg)
	{
		String text = attachmentText(pkg, "PRINT"); //$NON-NLS-1$
		if (text == null)
		{
			failed(title, name, pkg);
		}
		return text;
	}

	/**
	 * Shows the server's messages of a failed action in UIPlugin's error dialog, as the element
	 * jobs do; without a reply the log has the failure.
	 */
	private static void failed(String title, String name, ResultsPkg pkg)
	{
		if (pkg != null)
		{
			UIPlugin.displayErrorMessage(title, name, pkg.getErrorMessage());
		}
	}

	/**
	 * Lists the input and output components of the elements selected in the viewer into the
	 * components view.
	 */
	public static void components(final Viewer viewer, IProgressMonitor monitor) throws Exception
	{
		// The runnable reads the viewer's selection when it is built, on the display thread.
		final ListComponents[] runnable = new ListComponents[1];
		Display.getDefault().syncExec(() -> runnable[0] = new ListComponents(viewer, COMPONENT_BROWSE));
		runnable[0].run(monitor);
	}

	/**
	 * Shows the summary of levels of the elements selected in the viewer in the summary view.
	 * 
	 * @param summaryType 0 element, 1 component
	 */
	public static void summary(final Viewer viewer, final IWorkbenchPage page, final int summaryType, IProgressMonitor monitor)
			throws Exception
	{
		final GetSummary[] runnable = new GetSummary[1];
		Display.getDefault().syncExec(() -> runnable[0] = new GetSummary(viewer, page, summaryType));
		runnable[0].run(monitor);
	}

	/**
	 * @return the elements at the project's location with their signout, or null when the listing
	 *         failed
	 */
	public static List<ElementId> signouts(Project p)
	{
		return new ListComponetsSCLActions().getMapElements(p);
	}

	private static ActionOption options(Project p)
	{
		ActionOption options = new ActionOption();
		options.setCcid(p.getCCID());
		options.setComment(p.getDescription());
		options.setSignoutTo(""); //$NON-NLS-1$
		return options;
	}

	/**
	 * @return the text of the reply's attachment with this DD name, or null when the action failed
	 */
	public static String attachmentText(ResultsPkg pkg, String ddName)
	{
		if (pkg == null || pkg.getRetcode() > 8 || pkg.getStream() == null)
		{
			return null;
		}
		for (EndevorServiceStub.Attachments a : (EndevorServiceStub.Attachments[]) pkg.getStream())
		{
			if (a != null && ddName.equals(a.getDDName()))
			{
				return IOUtils.readAttachmentToString(a.getDD());
			}
		}
		return null;
	}

	/**
	 * Writes the file, creating it when it is not there yet.
	 */
	private static void write(IFile file, InputStream in, IProgressMonitor monitor) throws CoreException
	{
		if (file.exists())
		{
			file.setContents(in, true, false, monitor);
		}
		else
		{
			file.create(in, true, monitor);
		}
	}

	/**
	 * The elements of the selected element and local file nodes (a local file without element node
	 * stands for the element its name and extension give), with the override choice.
	 */
	private static List<ElementViewElement> selected(ISelection selection, Project p, boolean override)
	{
		List<ElementViewElement> list = new ArrayList<ElementViewElement>();
		for (Object o : ((IStructuredSelection) selection).toList())
		{
			if (o instanceof LocalElementNode)
			{
				LocalElementNode local = (LocalElementNode) o;
				o = (local.getElementNode() != null) ? local.getElementNode() : new ElementViewElement(local.getLocalFile(), p);
			}
			if (o instanceof ElementNode)
			{
				o = ((ElementNode) o).getElementFromNode();
			}
			if (o instanceof ElementViewElement)
			{
				list.add(new ElementWithOverride((ElementViewElement) o, override));
			}
		}
		return list;
	}

	/**
	 * Opens the printed text in a text editor.
	 */
	private static void show(String name, String text) throws Exception
	{
		if (text == null)
		{
			return;
		}
		final File file = UIPlugin.getDefault().getStateLocation().append("print").append(name + ".txt").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Display.getDefault().asyncExec(() -> {
			try
			{
				IDE.openEditor(UIPlugin.getActivePage(), file.toURI(), "org.eclipse.ui.DefaultTextEditor", true); //$NON-NLS-1$
			}
			catch (PartInitException e)
			{
				UIPlugin.logError(e);
			}
		});
	}

	/**
	 * Asks for the level to retrieve, a target data set or USS path (one starting with "/") or none,
	 * and the options override signout, no signout and replace member.
	 * 
	 * @return the VVLL, "" for the current level, or null when cancelled
	 */
	private static String askLevel(Shell shell, final boolean[] options, final String[] target)
	{
		InputDialog dialog = new InputDialog(shell, "Retrieve", "Version and level (VVLL), empty for the current level", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				s -> s.matches("(\\d{4})?") ? null : "VVLL, e.g. 0102") { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			protected Control createDialogArea(Composite parent)
			{
				Composite area = (Composite) super.createDialogArea(parent);
				new Label(area, SWT.NONE).setText("Data set or USS path to retrieve to instead, empty for the workspace"); //$NON-NLS-1$
				final Text to = new Text(area, SWT.BORDER);
				to.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				to.addListener(SWT.Modify, ev -> target[0] = to.getText().trim());
				String[] labels = { "Override signout", "No signout", "Replace member" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				for (int i = 0; i < labels.length; i++)
				{
					final int at = i;
					final Button check = new Button(area, SWT.CHECK);
					check.setText(labels[i]);
					check.addListener(SWT.Selection, ev -> options[at] = check.getSelection());
				}
				return area;
			}
		};
		return (dialog.open() == Window.OK) ? dialog.getValue() : null;
	}

	/**
	 * @return the toggle's state, or null when cancelled
	 */
	private static Boolean confirm(Shell shell, String title, String question, String toggle, boolean toggleState)
	{
		MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(shell, title, question, toggle, toggleState, null, null);
		return (dialog.getReturnCode() == Window.OK) ? Boolean.valueOf(dialog.getToggleState()) : null;
	}

	private interface Work
	{
		void run(IProgressMonitor monitor) throws Exception;
	}

	/**
	 * Runs the work in a progress dialog, as the element package's runnables expect.
	 */
	private static void run(Shell shell, final Work work)
	{
		try
		{
			new ProgressMonitorDialog(shell).run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
				{
					try
					{
						work.run(monitor);
					}
					catch (Exception e)
					{
						UIPlugin.logError(e);
					}
				}
			});
		}
		catch (Exception e)
		{
			UIPlugin.logError(e);
		}
	}

	/**
	 * Runs the work in a user job that belongs to the ElementWithOverride of each of its elements.
	 */
	private static void schedule(String name, final List<ElementViewElement> elements, final Work work)
	{
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				try
				{
					work.run(monitor);
				}
				catch (Exception e)
				{
					UIPlugin.logError(e);
				}
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family)
			{
				if (family instanceof ElementWithOverride)
				{
					ElementWithOverride f = (ElementWithOverride) family;
					for (ElementViewElement e : elements)
					{
						if (e.getFull_element_name().equals(f.getFull_element_name()) && e.getType_name().equalsIgnoreCase(f.getType_name()))
						{
							return true;
						}
					}
				}
				return false;
			}
		};
		job.setUser(true);
		job.schedule();
	}
}
