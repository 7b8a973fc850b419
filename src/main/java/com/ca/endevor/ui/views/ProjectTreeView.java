package com.ca.endevor.ui.views;

import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectNode;
import com.ca.endevor.ui.views.providers.EndevorNodeLabelProvider;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The project view: the tree of the current project (or of the search project shown in its
 * place) under an info line telling what the project shows. It follows the "searchProjectViews"
 * event of {@link CurrentProject} and the events of the shown {@link Project}.
 */
public class ProjectTreeView extends ViewPart implements PropertyChangeListener
{
	public static final String ID = "com.ca.endevor.projectView"; //$NON-NLS-1$

	private TreeViewer viewer;
	private Label infoLine;
	private Project project = null;

	@Override
	public void createPartControl(Composite parent)
	{
		parent.setLayout(new GridLayout(1, false));
		infoLine = new Label(parent, SWT.NONE);
		infoLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new ProjectTreeViewContentProvider());
		viewer.setLabelProvider(new EndevorNodeLabelProvider(null) {
			@Override
			public String getText(Object element)
			{
				// The project node is labelled with the project, and its context package if any.
				if (element instanceof ProjectNode && project != null)
				{
					String pkg = project.getContextPackage();
					return project.getName() + ((pkg == null || pkg.isEmpty()) ? "" : " [" + pkg + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				return super.getText(element);
			}
		});
		getSite().setSelectionProvider(viewer);

		MenuManager menuManager = new MenuManager();
		menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menuManager, viewer);

		CurrentProject.getInstance().addPropertyChangeListener(this);
		showProject((Project) CurrentProject.getInstance().getCurrent());
	}

	/**
	 * Shows the project's tree, building it when the project has none yet, after reading its map
	 * from the server when it was never read (a restored project).
	 */
	private void showProject(Project p)
	{
		if (project != p)
		{
			if (project != null)
			{
				project.removePropertyChangeListener(this);
			}
			if (p != null)
			{
				p.addPropertyChangeListener(this);
			}
			project = p;
		}
		infoLine.setText(p == null ? "" : p.constructInfoBarText()); //$NON-NLS-1$
		viewer.setInput(p);
		if (p != null && !p.getProjectNode().hasChildren())
		{
			ProjectTreeViewContentProvider.refresh(p, p.fetchMapElementsList() == null);
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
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
		if (viewer.getControl().isDisposed())
		{
			return;
		}
		String property = evt.getPropertyName();
		if ("searchProjectViews".equals(property)) //$NON-NLS-1$
		{
			// Without a project the view goes back to the current one.
			Object p = (evt.getNewValue() != null) ? evt.getNewValue() : CurrentProject.getInstance().getCurrent();
			showProject((Project) p);
		}
		else if ("map".equals(property)) //$NON-NLS-1$
		{
			ProjectTreeViewContentProvider.refresh((Project) evt.getSource(), false);
		}
		else if (project != null)
		{
			// "path", "contextPackage" and "projectName" change only what is shown.
			infoLine.setText(project.constructInfoBarText());
			viewer.refresh();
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
		CurrentProject.getInstance().removePropertyChangeListener(this);
		if (project != null)
		{
			project.removePropertyChangeListener(this);
		}
		super.dispose();
	}
}
