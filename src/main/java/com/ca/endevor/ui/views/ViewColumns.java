/*
 * Helpers that build a view's table and add text columns to it. Each column takes its text from a
 * function applied to the row object.
 */
package com.ca.endevor.ui.views;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The tables of the views and their text columns.
 */
final class ViewColumns
{
	private ViewColumns()
	{
	}

	static TableViewer table(Composite parent)
	{
		// Rows can be multi-selected and are highlighted across all columns.
		TableViewer viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		return viewer;
	}

	static TableViewerColumn add(TableViewer viewer, String title, int width, final Function<Object, Object> text)
	{
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				// A null value gives an empty cell. Other values use toString, so a count of 42
				// shows "42".
				Object value = text.apply(element);
				return (value == null) ? "" : value.toString(); //$NON-NLS-1$
			}
		});
		return column;
	}
}
