package com.ca.endevor.ui.views.providers;

import com.ca.endevor.model.IEndevorNode;
import com.ca.endevor.model.Project;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * Content of the project tree. The input is a {@link Project}; its tree is the project node with
 * the location and stage nodes of its elements and the node of its local files, as
 * {@link Project#fetchEntryStageNodes()} builds them.
 */
public class ProjectTreeViewContentProvider implements ITreeContentProvider
{
	/** The tree of the open project view; null while the view is closed */
	private static TreeViewer viewer = null;

	/**
	 * Builds the project's tree again and refreshes the view when it shows the project. On the
	 * display thread the work runs in a job, since the element types may have to be read from the
	 * server.
	 * 
	 * @param project the project
	 * @param forceRefresh true to read the project's map from the server first
	 */
	public static void refresh(final Project project, final boolean forceRefresh)
	{
		if (Display.getCurrent() != null)
		{
			Job job = new Job("Refreshing project " + project.getName()) {
				@Override
				protected IStatus run(IProgressMonitor monitor)
				{
					refresh(project, forceRefresh);
					return Status.OK_STATUS;
				}
			};
			job.schedule();
			return;
		}
		synchronized (project)
		{
			if (forceRefresh)
			{
				project.fetchMapElements(true);
			}
			project.fetchEntryStageNodes();
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run()
			{
				if (viewer != null && !viewer.getControl().isDisposed() && viewer.getInput() == project)
				{
					viewer.refresh();
				}
			}
		});
	}

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput)
	{
		viewer = (TreeViewer) v;
	}

	@Override
	public void dispose()
	{
		viewer = null;
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		if (inputElement instanceof Project)
		{
			return new Object[] { ((Project) inputElement).getProjectNode() };
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement)
	{
		return ((IEndevorNode) parentElement).getChildren().toArray();
	}

	@Override
	public Object getParent(Object element)
	{
		return ((IEndevorNode) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element)
	{
		return ((IEndevorNode) element).hasChildren();
	}
}
