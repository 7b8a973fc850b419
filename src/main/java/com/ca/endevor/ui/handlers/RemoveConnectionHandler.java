/*
 * Deletes connections from the shared ConnectionList singleton, one for each selected repository
 * node whose connection name can be resolved, while a flag held by the plug-in decides whether the
 * command is enabled.
 */
package com.ca.endevor.ui.handlers;

import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Removes the connections of the nodes selected in the repository view. It is enabled while
 * there are connections ({@link UIPlugin#enableRemoveConnectionHandler()}).
 */
public class RemoveConnectionHandler extends AbstractHandler
{
	public Object execute(ExecutionEvent event)
	{
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection)
		{
			// Every selected node is visited, so several selected nodes under one connection can
			// request removal of the same name more than once.
			for (Object node : ((IStructuredSelection) selection).toList())
			{
				String name = RepositoryViewContentProvider.getConnectionName(node);
				// Nodes that map to no connection name are skipped.
				if (name != null)
				{
					ConnectionList.getInstance().removeConnection(name);
				}
			}
		}
		return null;
	}

	@Override
	public boolean isEnabled()
	{
		return UIPlugin.getDefault().isRemoveConnectionEnabled();
	}
}
