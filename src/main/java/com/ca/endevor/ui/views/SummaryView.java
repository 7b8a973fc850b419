/*
 * Shows the rows of ElementSummaryModel in an eight-column table and redraws it on each model
 * event. createPartControl builds the table through ViewColumns, with each column reading one
 * UIElementSummary getter. It then subscribes the view and shows the current summary.
 */
package com.ca.endevor.ui.views;

import com.ca.endevor.model.ElementSummaryModel;
import com.ca.endevor.model.UIElementSummary;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The summary of levels of an element or component, as {@link ElementSummaryModel} holds it.
 */
public class SummaryView extends ViewPart implements PropertyChangeListener
{
	public static final String ID = "com.ca.endevor.SumaryView"; //$NON-NLS-1$

	private TableViewer viewer;

	@Override
	public void createPartControl(Composite parent)
	{
		viewer = ViewColumns.table(parent);
		// Each array item becomes one row. The casts in the column functions need every item to be
		// a UIElementSummary.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		ViewColumns.add(viewer, "VVLL", 60, e -> ((UIElementSummary) e).getVvll());
		ViewColumns.add(viewer, "User", 80, e -> ((UIElementSummary) e).getUser());
		ViewColumns.add(viewer, "Date", 120, e -> ((UIElementSummary) e).getDate());
		ViewColumns.add(viewer, "CCID", 100, e -> ((UIElementSummary) e).getCcid());
		ViewColumns.add(viewer, "Comment", 200, e -> ((UIElementSummary) e).getComment());
		ViewColumns.add(viewer, "Statements", 80, e -> ((UIElementSummary) e).getNumStmts());
		ViewColumns.add(viewer, "Inserted", 70, e -> ((UIElementSummary) e).getNumInsert());
		ViewColumns.add(viewer, "Deleted", 70, e -> ((UIElementSummary) e).getNumDelete());
		getSite().setSelectionProvider(viewer);
		ElementSummaryModel.INSTANCE.addPropertyChangeListener(this);
		show(ElementSummaryModel.INSTANCE.getSummary());
	}

	private void show(UIElementSummary[] summary)
	{
		viewer.setInput(summary);
		// Only the first row decides the title. An empty array, or a first row that is not a
		// component, gives "Element summary". A null summary would fail on length.
		setContentDescription((summary.length > 0 && summary[0].isComponent()) ? "Component summary" : "Element summary");
	}

	/**
	 * The model fires "summary" on the display thread.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Every property name is treated as a summary change. The disposed check skips events that
		// arrive after the view closed.
		if (!viewer.getControl().isDisposed())
		{
			show(ElementSummaryModel.INSTANCE.getSummary());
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
		// Removing the listener keeps the model from calling into a closed view.
		ElementSummaryModel.INSTANCE.removePropertyChangeListener(this);
		super.dispose();
	}
}
