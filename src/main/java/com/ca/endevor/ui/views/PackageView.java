/*
 * Fills the table from two sources. The repository view's selection decides which connection's
 * PackageList is the table input. PackageViewController's property events either start a busy icon
 * on one package, pop up the reply of a package action, or refresh the rows. Listeners are added
 * at the end of createPartControl, once the viewer exists, and removed in dispose. Each column
 * both renders one PackageViewElement value and, when its header is clicked, passes its sort
 * number to the shared comparator.
 */
package com.ca.endevor.ui.views;

import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.PackageList;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
import com.ca.endevor.service.ActionResponse;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;
import com.ca.endevor.ui.views.sorting.PackageViewComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Function;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * The package view: the package list of the connection selected in the repository view. A click
 * on a column header sorts by that column ({@link PackageViewComparator}). It follows the events
 * of {@link PackageViewController}.
 */
public class PackageView extends ViewPart implements PropertyChangeListener
{
	public static final String ID = "com.ca.endevor.packageView"; //$NON-NLS-1$

	private TableViewer viewer;
	/**
	 * One comparator serves every column; a header click only changes which column it sorts by.
	 */
	private final PackageViewComparator comparator = new PackageViewComparator();

	/**
	 * Kept in a field so that dispose removes the same instance that was added.
	 */
	private final ISelectionListener repositoryListener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart part, ISelection selection)
		{
			showConnectionOf(selection);
		}
	};

	@Override
	public void createPartControl(Composite parent)
	{
		viewer = ViewColumns.table(parent);
		viewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement)
			{
				// The input set in showConnectionOf is a PackageList, and its packages are copied
				// into a new array on each call.
				return ((PackageList) inputElement).getPackages().toArray();
			}
		});
		viewer.setComparator(comparator);
		// The number of each column is its column number in PackageViewComparator.
		TableViewerColumn first = addColumn("Package", 140, 1, e -> e.getPkgId());
		// The Package column gets its own label provider so it can show an image as well as the
		// package id.
		first.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				return ((PackageViewElement) element).getPkgId();
			}

			@Override
			public Image getImage(Object element)
			{
				// A package with a job running on it shows the processing animation.
				PackageViewController controller = PackageViewController.getInstance();
				return controller.isElementProcessing((PackageViewElement) element) ? (Image) controller.getCurrentResource() : null;
			}
		});
		addColumn("Status", 200, 9, e -> e.isAwaitingApproval() ? e.getStatus() + ", awaiting my approval" : e.getStatus());
		addColumn("Description", 200, 3, e -> e.getDescription());
		addColumn("Type", 50, 4, e -> e.getPkgType());
		addColumn("Sharable", 60, 5, e -> e.getShrOpt());
		addColumn("Backout", 60, 6, e -> e.getBackoutFlag());
		addColumn("Promotion", 70, 42, e -> e.getPromPkg());
		addColumn("Window start", 120, 7, e -> e.getWindowStartDate());
		addColumn("Window end", 120, 8, e -> e.getWindowEndDate());
		addColumn("Created", 120, 10, e -> e.getCreateDate());
		addColumn("Created by", 80, 11, e -> e.getCreateUsrid());
		addColumn("Updated", 120, 12, e -> e.getUpdtDate());
		addColumn("Updated by", 80, 13, e -> e.getUpdtUsrid());
		addColumn("Cast", 120, 20, e -> e.getCastDate());
		addColumn("Cast by", 80, 21, e -> e.getCastUsrid());
		addColumn("Approved", 120, 23, e -> e.getApprDate());
		addColumn("Executed", 120, 24, e -> e.getExecBeginDate());
		addColumn("Executed by", 80, 26, e -> e.getExecUsrid());
		addColumn("Execution RC", 80, 27, e -> e.getExecRc());
		addColumn("Committed", 120, 37, e -> e.getCommitDate());
		addColumn("Target env", 80, 47, e -> e.getPromTgtEnv());
		addColumn("Target stage", 80, 48, e -> e.getPromTgtStgid());
		getSite().setSelectionProvider(viewer);

		// The menu holds only an additions group marker, so its entries come from contributions
		// registered against this viewer.
		MenuManager menuManager = new MenuManager();
		menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menuManager, viewer);

		PackageViewController.getInstance().addPropertyChangeListener(this);
		// Only the repository view's selection is followed, so selecting in any other view leaves
		// the input unchanged.
		getSite().getPage().addSelectionListener(RepositoryTreeView.ID, repositoryListener);
		// The current repository selection is applied at once, so the table is filled even when a
		// node was selected before this view opened.
		showConnectionOf(getSite().getPage().getSelection(RepositoryTreeView.ID));
	}

	private TableViewerColumn addColumn(String title, int width, final int sortColumn, final Function<PackageViewElement, Object> text)
	{
		final TableViewerColumn column = ViewColumns.add(viewer, title, width, e -> text.apply((PackageViewElement) e));
		column.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Order matters here: the comparator is updated before the header reads its
				// direction, and the refresh comes last so the rows re-sort with the new settings.
				comparator.setColumn(sortColumn);
				TableColumn tableColumn = column.getColumn();
				tableColumn.getParent().setSortColumn(tableColumn);
				tableColumn.getParent().setSortDirection(comparator.getDirection());
				viewer.refresh();
			}
		});
		return column;
	}

	/**
	 * Shows the packages of the connection of the first node selected in the repository view.
	 */
	private void showConnectionOf(ISelection selection)
	{
		// Non-structured selections and calls after disposal are ignored, and the current table is
		// left as it is.
		if (!(selection instanceof IStructuredSelection) || viewer.getControl().isDisposed())
		{
			return;
		}
		String name = RepositoryViewContentProvider.getConnectionName(((IStructuredSelection) selection).getFirstElement());
		// A selection whose first node maps to no connection keeps the previous input and
		// description.
		if (name != null)
		{
			viewer.setInput(ConnectionList.getInstance().getConnection(name).getPackageList());
			setContentDescription("Packages of " + name);
		}
	}

	/**
	 * The controller fires its events on the display thread.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (viewer.getControl().isDisposed())
		{
			return;
		}
		// A processing event starts the busy animation on the given package, a response event
		// opens a dialog, and any other event refreshes the rows, but only while a list is shown.
		if (PackageViewController.PROCESSING_PROPERTY.equals(evt.getPropertyName()))
		{
			PackageViewController.getInstance().startIndicationOnElement(viewer, (PackageViewElement) evt.getNewValue());
		}
		else if (PackageViewController.RESPONSE_PROPERTY.equals(evt.getPropertyName()))
		{
			ActionResponse response = (ActionResponse) evt.getNewValue();
			// For example, return code 8 with one message gives "Return code 8", a blank line, and
			// then that message.
			String message = "Return code " + response.getReturnCode() + "\n\n" + response.getMessagesAsText(); //$NON-NLS-2$
			if (response.isError())
			{
				// Error responses open an error dialog; all others open an information dialog with
				// the same title and text.
				MessageDialog.openError(getSite().getShell(), "Package action", message);
			}
			else
			{
				MessageDialog.openInformation(getSite().getShell(), "Package action", message);
			}
		}
		else if (viewer.getInput() != null)
		{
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
		PackageViewController.getInstance().removePropertyChangeListener(this);
		// Both listeners are removed so that neither the singleton controller nor the page calls
		// into a disposed view.
		getSite().getPage().removeSelectionListener(RepositoryTreeView.ID, repositoryListener);
		super.dispose();
	}
}
