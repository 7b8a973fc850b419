/*
 * Shows the connections and their inventory in a tree and keeps it in step with model events.
 * createPartControl connects the content and label providers, reads a connection's inventory on
 * its first expansion, adds a Refresh context action and subscribes the view to the connection
 * list and to every connection present at that time. propertyChange moves each event onto the
 * display thread, unsubscribes from connections that have left the list and refreshes the tree.
 * dispose undoes the subscriptions.
 */
package com.ca.endevor.ui.views;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.RepositoryNode;
import com.ca.endevor.ui.views.providers.EndevorNodeLabelProvider;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The repository view: the connections and their inventory (system, subsystem, environment,
 * stage). The selected nodes show in the Properties view. It listens to the connection list and to
 * each connection ("connection", "inventory").
 */
public class RepositoryTreeView extends ViewPart implements PropertyChangeListener
{
	public static final String ID = "com.ca.endevor.repositoryView"; //$NON-NLS-1$

	private TreeViewer viewer;

	@Override
	public void createPartControl(Composite parent)
	{
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new RepositoryViewContentProvider());
		// The label provider gets the connection list, so nodes it marks as processing show the
		// animation frame instead of a folder image.
		viewer.setLabelProvider(new EndevorNodeLabelProvider(ConnectionList.getInstance()));
		// The content provider returns the root's children as the top level, so the connections
		// are the visible roots.
		viewer.setInput(ConnectionList.getInstance().fetchRootNode());
		viewer.addTreeListener(new ITreeViewerListener() {
			public void treeExpanded(TreeExpansionEvent event)
			{
				// A connection's inventory is read when the connection is first opened.
				Object node = event.getElement();
				// Nodes that already have children, or whose read is still running, are skipped.
				// This keeps repeated expanding from starting a second read.
				if (node instanceof RepositoryNode && !((RepositoryNode) node).hasChildren()
						&& !ConnectionList.getInstance().isElementProcessing((RepositoryNode) node))
				{
					RepositoryViewContentProvider.refresh(((RepositoryNode) node).getNodeName());
				}
			}

			public void treeCollapsed(TreeExpansionEvent event)
			{
			}
		});
		getSite().setSelectionProvider(viewer);

		final Action refreshAction = new Action("Refresh") {
			@Override
			public void run()
			{
				// For each node, getConnectionName walks up to the owning RepositoryNode. A
				// selection outside any connection gives null and is skipped.
				for (Object node : ((IStructuredSelection) viewer.getSelection()).toList())
				{
					String name = RepositoryViewContentProvider.getConnectionName(node);
					if (name != null)
					{
						RepositoryViewContentProvider.refresh(name);
					}
				}
			}
		};
		MenuManager menuManager = new MenuManager();
		// The menu is emptied before each showing, so the listener rebuilds it every time and
		// Refresh is enabled only for the current selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager)
			{
				refreshAction.setEnabled(!viewer.getSelection().isEmpty());
				manager.add(refreshAction);
				// Contributions registered for this menu through registerContextMenu are added to
				// this group, after Refresh.
				manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			}
		});
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menuManager, viewer);

		// Connections added later register this view themselves (Connection.establishListener).
		ConnectionList.getInstance().addPropertyChangeListener(this);
		for (String name : ConnectionList.getInstance().getConnectionNames())
		{
			// Only connections that exist now are subscribed here.
			ConnectionList.getInstance().getConnection(name).addPropertyChangeListener(this);
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		// Events may come from job threads, where Display.getCurrent is null. The same event is
		// then replayed on the display thread.
		if (Display.getCurrent() == null)
		{
			Display.getDefault().asyncExec(new Runnable() {
				public void run()
				{
					propertyChange(evt);
				}
			});
			return;
		}
		// A replayed event may arrive after the view has closed, when its controls are gone.
		if (viewer.getControl().isDisposed())
		{
			return;
		}
		// A removed connection no longer reports to this view.
		if ("connection".equals(evt.getPropertyName()) && evt.getNewValue() instanceof Connection) //$NON-NLS-1$
		{
			Connection conn = (Connection) evt.getNewValue();
			// Once the list no longer has a connection of that name, the view stops listening to
			// it.
			if (!ConnectionList.getInstance().contains(conn.getConnectionName(), null))
			{
				conn.removePropertyChangeListener(this);
			}
		}
		// Every event refreshes the whole tree, including events for property names not tested
		// here.
		viewer.refresh();
		if ("inventory".equals(evt.getPropertyName())) //$NON-NLS-1$
		{
			// The new value is the node whose inventory was read. Opening it one level shows the
			// fresh children.
			viewer.expandToLevel(evt.getNewValue(), 1);
		}
	}

	@Override
	public void setFocus()
	{
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose()
	{
		// Connections that were removed earlier have already dropped this listener in
		// propertyChange.
		ConnectionList.getInstance().removePropertyChangeListener(this);
		for (String name : ConnectionList.getInstance().getConnectionNames())
		{
			ConnectionList.getInstance().getConnection(name).removePropertyChangeListener(this);
		}
		super.dispose();
	}
}
