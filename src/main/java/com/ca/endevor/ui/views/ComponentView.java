/*
 * Shows the components held by the shared ComponentModel singleton in a table, where each column
 * reads one Component getter. The view adds itself as a model listener once its table is built and
 * removes itself on dispose. Every property change reloads the whole component list and the
 * description line, so rows are never updated one at a time.
 */
package com.ca.endevor.ui.views;

import com.ca.endevor.model.Component;
import com.ca.endevor.model.ComponentModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The input and output components of an element, as {@link ComponentModel} holds them.
 */
public class ComponentView extends ViewPart implements PropertyChangeListener
{
	public static final String ID = "com.ca.endevor.ComponetView"; //$NON-NLS-1$

	private TableViewer viewer;

	@Override
	public void createPartControl(Composite parent)
	{
		viewer = ViewColumns.table(parent);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Only the OUTPUT_COMPONENT type shows as Output; any other value, null included, shows as
		// Input, because the constant's equals returns false for it.
		ViewColumns.add(viewer, "In/Out", 60,
				e -> Component.OUTPUT_COMPONENT.equals(((Component) e).getComponentType()) ? "Output" : "Input");
		ViewColumns.add(viewer, "Step", 80, e -> ((Component) e).getStep());
		ViewColumns.add(viewer, "DD", 80, e -> ((Component) e).getDd());
		ViewColumns.add(viewer, "Data set", 200, e -> ((Component) e).getDsn());
		ViewColumns.add(viewer, "Member", 80, e -> ((Component) e).getMember());
		ViewColumns.add(viewer, "VVLL", 50, e -> ((Component) e).getVvll());
		ViewColumns.add(viewer, "Date", 80, e -> ((Component) e).getDate());
		ViewColumns.add(viewer, "Time", 60, e -> ((Component) e).getTime());
		ViewColumns.add(viewer, "Element", 100, e -> ((Component) e).getElement());
		ViewColumns.add(viewer, "Type", 80, e -> ((Component) e).getType());
		ViewColumns.add(viewer, "Environment", 80, e -> ((Component) e).getEnv());
		ViewColumns.add(viewer, "System", 80, e -> ((Component) e).getSystem());
		ViewColumns.add(viewer, "Subsystem", 80, e -> ((Component) e).getSubsystem());
		ViewColumns.add(viewer, "Stage", 50, e -> ((Component) e).getStg());
		// Publishing the table as the site's selection provider lets other workbench parts and
		// handlers see the selected components.
		getSite().setSelectionProvider(viewer);
		ComponentModel.INSTANCE.addPropertyChangeListener(this);
		show();
	}

	private void show()
	{
		viewer.setInput(ComponentModel.INSTANCE.getComponents());
		// With no element in the model, the description is left empty instead of naming one.
		setContentDescription(ComponentModel.INSTANCE.getElement() == null ? "" //$NON-NLS-1$
				: "Components of " + ComponentModel.INSTANCE.getElement().getFull_element_name());
	}

	/**
	 * The model fires "components" on the display thread.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// A change that arrives after the table is disposed, but before dispose has removed this
		// listener, is ignored.
		if (!viewer.getControl().isDisposed())
		{
			show();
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
		ComponentModel.INSTANCE.removePropertyChangeListener(this);
		super.dispose();
	}
}
