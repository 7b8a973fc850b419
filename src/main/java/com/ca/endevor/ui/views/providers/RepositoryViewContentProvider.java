package com.ca.endevor.ui.views.providers;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.IEndevorNode;
import com.ca.endevor.model.RepositoryNode;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * Content of the repository tree: the root node of the connection list, its connections and their
 * inventory (system, subsystem, environment, stage).
 */
public class RepositoryViewContentProvider implements ITreeContentProvider
{
	/** The tree of the open repository view; null while the view is closed */
	private static TreeViewer viewer = null;

	/**
	 * Reads the named connection's inventory from the server again in a job. The connection shows
	 * the processing animation until the job ends, then the tree is refreshed.
	 * 
	 * @param connectionName name of the connection
	 */
	public static void refresh(final String connectionName)
	{
		final Connection conn = ConnectionList.getInstance().getConnection(connectionName);
		// Clears the cached types and processor groups and marks the inventory as refreshing, so
		// getInventory reads it again.
		conn.refresh();
		final RepositoryNode node = conn.getRepositoryNode();
		// The animation runs on the display thread.
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				if (viewer != null && !viewer.getControl().isDisposed())
				{
					ConnectionList.getInstance().startIndicationOnElement(viewer, node);
				}
			}
		});
		Job job = new Job("Reading the inventory of " + connectionName) {
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				// Fires "inventory" to the view when done.
				conn.getInventory();
				Display.getDefault().asyncExec(new Runnable() {
					public void run()
					{
						ConnectionList.getInstance().removeProcessingElement(node);
						if (viewer != null && !viewer.getControl().isDisposed())
						{
							viewer.refresh(node);
						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * @param node a node of the repository tree
	 * @return the name of the connection the node belongs to, or null for none
	 */
	public static String getConnectionName(Object node)
	{
		IEndevorNode n = (node instanceof IEndevorNode) ? (IEndevorNode) node : null;
		while (n != null && !(n instanceof RepositoryNode))
		{
			n = n.getParent();
		}
		return (n == null) ? null : n.getNodeName();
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
		return getChildren(inputElement);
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
		// A connection can be opened before its inventory is read; opening it reads it.
		return (element instanceof RepositoryNode) || ((IEndevorNode) element).hasChildren();
	}
}
