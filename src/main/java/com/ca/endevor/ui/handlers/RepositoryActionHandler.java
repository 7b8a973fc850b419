package com.ca.endevor.ui.handlers;

import com.ca.endevor.element.Stage;
import com.ca.endevor.jobs.elements.ListElementsJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.IEndevorNode;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectList;
import com.ca.endevor.model.RepositoryStageNode;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.stub.EndevorServiceRest;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.ProjectTreeView;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The connection and project jobs started from the repository view (on a stage node: open a
 * project, list its elements over REST, search the location) and from the project view (search
 * element names in the current project's map).
 */
public class RepositoryActionHandler extends AbstractHandler
{
	public static final String OPEN_PROJECT = "com.ca.endevor.commands.openProject"; //$NON-NLS-1$
	public static final String LIST_ELEMENTS = "com.ca.endevor.commands.listElements"; //$NON-NLS-1$
	public static final String SEARCH = "com.ca.endevor.commands.search"; //$NON-NLS-1$

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		Shell shell = HandlerUtil.getActiveShell(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		Object node = (selection instanceof IStructuredSelection) ? ((IStructuredSelection) selection).getFirstElement() : null;
		String id = event.getCommand().getId();
		String[] in = null;
		if (node instanceof RepositoryStageNode)
		{
			RepositoryStageNode stage = (RepositoryStageNode) node;
			if (OPEN_PROJECT.equals(id))
			{
				in = ask(shell, "Open Project", new String[] { "Project name", "Type filter", "Element filter" }, //$NON-NLS-1$
						new String[] { stage.getParent().getParent().getNodeName(), "*", "*" }); //$NON-NLS-1$ //$NON-NLS-2$
				if (in != null)
				{
					openProject(stage, in[0], in[1], in[2]);
				}
			}
			else
			{
				in = ask(shell, LIST_ELEMENTS.equals(id) ? ListElementsJob.ACTION_NAME : "Search", //$NON-NLS-1$
						new String[] { "Type filter", "Element filter" }, new String[] { "*", "*" }); //$NON-NLS-1$ //$NON-NLS-2$
				if (in != null && LIST_ELEMENTS.equals(id))
				{
					listElements(stage, in[0], in[1]);
					return null;
				}
				if (in != null)
				{
					searchRepository(stage, in[0], in[1]);
				}
			}
		}
		else if (SEARCH.equals(id) && CurrentProject.getInstance().getCurrent() != null)
		{
			in = ask(shell, "Search", new String[] { "Element names (separated by blanks)" }, new String[] { "" }); //$NON-NLS-1$ //$NON-NLS-2$
			if (in != null && !in[0].isEmpty())
			{
				searchElements((Project) CurrentProject.getInstance().getCurrent(), in[0]);
			}
		}
		if (in != null)
		{
			try
			{
				HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage().showView(ProjectTreeView.ID);
			}
			catch (PartInitException e)
			{
				throw new ExecutionException(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Opens a project at the stage's location: it is added to the project list and made current,
	 * its workspace project (the local files) is created, its map is read in the
	 * "ProjectMapRetrieveJob"+name job, which then builds its tree, and the processor groups of its
	 * types are read in the "ProcGroupPrefetchJob"+name job.
	 */
	public static Project openProject(RepositoryStageNode stage, String name, String type, String element)
	{
		final Project prj = locate(new Project(), stage, type, element);
		prj.setName(name);
		prj.setProjctLocnFilter("true"); //$NON-NLS-1$
		IProject local = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		try
		{
			if (!local.exists())
			{
				local.create(null);
			}
			local.open(null);
		}
		catch (CoreException e)
		{
			UIPlugin.logError(e);
		}
		ProjectList.getInstance().addProject(prj);
		CurrentProject.getInstance().setCurrent(prj);
		load(prj);
		schedule("ProcGroupPrefetchJob" + name, () -> prj.getConnectionObject().prefetchProcessorGroups(prj)); //$NON-NLS-1$
		return prj;
	}

	/**
	 * Lists the elements at the stage's location over REST; when the job ends well, the elements
	 * of its reply (name, type, level) are shown to the user.
	 * 
	 * @return the scheduled job, or null when there is no REST client (credentials cancelled)
	 */
	public static Job listElements(RepositoryStageNode stage, String type, String element)
	{
		IEndevorNode env = stage.getParent(), sub = env.getParent(), sys = sub.getParent();
		Connection conn = connection(stage);
		String stageNum = stageNumber(conn, env.getNodeName(), stage.getNodeName());
		EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client = EndevorRestManager
				.getInstance().eleAPIResource(conn, env.getNodeName(), stageNum, sys.getNodeName(), sub.getNodeName(), type);
		if (client == null)
		{
			return null;
		}
		Job job = new ListElementsJob(ListElementsJob.ACTION_NAME + " " + env.getNodeName() + "/" + stageNum + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ sys.getNodeName() + "/" + sub.getNodeName(), conn, element, client, false); //$NON-NLS-1$
		job.setUser(true);
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event)
			{
				if (event.getResult().isOK())
				{
					final StringBuilder text = new StringBuilder(event.getJob().getName() + ":"); //$NON-NLS-1$
					for (Map<?, ?> e : ((EndevorStatus) event.getResult()).getResponse().getProcessedData(Map.class))
					{
						text.append('\n').append(e.get("fullElmName")).append("  ").append(e.get("typeName")).append("  ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								.append(e.get("elmVv")).append(e.get("elmLl")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					Display.getDefault().asyncExec(() -> MessageDialog.openInformation(Display.getDefault().getActiveShell(), ListElementsJob.ACTION_NAME,
							text.toString()));
				}
			}
		});
		job.schedule();
		return job;
	}

	/**
	 * Shows the search project of the repository location (the stage, narrowed by type and element
	 * filters) in the project view.
	 */
	public static Project searchRepository(RepositoryStageNode stage, String type, String element)
	{
		Project prj = locate(new Project(), stage, type, element);
		prj.setProjctLocnFilter("true"); //$NON-NLS-1$
		prj.updateSearchProject(true);
		return showSearch(prj);
	}

	/**
	 * Shows the search project of the named elements, searched up the map from the location of the
	 * given project, in the project view.
	 * 
	 * @param names element names separated by blanks
	 */
	public static Project searchElements(Project origin, String names)
	{
		Project prj = new Project();
		prj.setConnection(origin.getConnection());
		prj.setPath(origin.getPath());
		prj.setEnvironment(origin.getEnvironment());
		prj.setStage(origin.getStage());
		prj.setSystem(origin.getSystem());
		prj.setSubsystem(origin.getSubsystem());
		prj.setType(origin.getType());
		prj.setElement(origin.getElement());
		prj.setEntryStage(origin.getEntryStage());
		prj.setProjctLocnFilter("false"); //$NON-NLS-1$
		List<String> list = Arrays.asList(names.split("\\s+")); //$NON-NLS-1$
		prj.setElementList(list);
		prj.updateElementListAsString(String.join(", ", list)); //$NON-NLS-1$
		prj.updateSearchProjectElement(true);
		prj.setOriginalSearchProjectName(origin.getName());
		return showSearch(prj);
	}

	private static Project showSearch(Project prj)
	{
		prj.setName(Project.SEARCH_PROJECT);
		CurrentProject.getInstance().setSearchProjectActive(prj);
		load(prj);
		return prj;
	}

	/**
	 * Reads the project's map and builds its tree in the "ProjectMapRetrieveJob"+name job.
	 */
	private static void load(final Project prj)
	{
		schedule("ProjectMapRetrieveJob" + prj.getName(), () -> ProjectTreeViewContentProvider.refresh(prj, true)); //$NON-NLS-1$
	}

	/**
	 * Schedules the work in a job of that name, which is also its family.
	 */
	private static void schedule(String name, final Runnable work)
	{
		new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				work.run();
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family)
			{
				return getName().equals(family);
			}
		}.schedule();
	}

	/**
	 * Sets the project's connection (name and path) and location from the stage node of the
	 * repository tree (system / subsystem / environment / stage), with the type and element filters.
	 */
	private static Project locate(Project prj, RepositoryStageNode stage, String type, String element)
	{
		IEndevorNode env = stage.getParent(), sub = env.getParent(), sys = sub.getParent();
		Connection conn = connection(stage);
		prj.setConnection(conn.getConnectionName());
		prj.setPath(conn.getConnectionName());
		prj.setSystem(sys.getNodeName());
		prj.setSubsystem(sub.getNodeName());
		prj.setEnvironment(env.getNodeName());
		prj.setStage(stage.getNodeName());
		prj.setType(type);
		prj.setElement(element);
		prj.setEntryStage(stageNumber(conn, env.getNodeName(), null));
		return prj;
	}

	private static Connection connection(IEndevorNode node)
	{
		return ConnectionList.getInstance().getConnection(RepositoryViewContentProvider.getConnectionName(node));
	}

	/**
	 * The number (1 or 2) of the environment's stage with this id, or of its entry stage for a null
	 * id: its place in the environment's part of the connection's stage list, which is in map order.
	 */
	private static String stageNumber(Connection conn, String env, String stageId)
	{
		int num = 0;
		for (Stage s : conn.getEnvironments())
		{
			if (s.getEnvName().equals(env))
			{
				num++;
				if (stageId == null ? Boolean.TRUE.equals(s.getIsEntry()) : s.getStgId().equals(stageId))
				{
					return String.valueOf(num);
				}
			}
		}
		return Project.STAGE_NUM_1;
	}

	/**
	 * A small dialog with a labelled text field for each input.
	 * 
	 * @return the texts entered, or null when cancelled
	 */
	static String[] ask(Shell shell, final String title, final String[] labels, final String[] values)
	{
		final Text[] texts = new Text[labels.length];
		Dialog dialog = new Dialog(shell) {
			@Override
			protected void configureShell(Shell newShell)
			{
				super.configureShell(newShell);
				newShell.setText(title);
			}

			@Override
			protected Control createDialogArea(Composite parent)
			{
				Composite area = (Composite) super.createDialogArea(parent);
				area.setLayout(new GridLayout(2, false));
				for (int i = 0; i < labels.length; i++)
				{
					new Label(area, SWT.NONE).setText(labels[i]);
					texts[i] = new Text(area, SWT.BORDER);
					texts[i].setText(values[i]);
					texts[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				}
				return area;
			}

			@Override
			protected void okPressed()
			{
				for (int i = 0; i < labels.length; i++)
				{
					values[i] = texts[i].getText().trim();
				}
				super.okPressed();
			}
		};
		return (dialog.open() == Window.OK) ? values : null;
	}
}
