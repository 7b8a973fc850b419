package com.ca.endevor.ui.views;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;

/**
 * Adds a text column to a table of the views.
 */
final class ViewColumns
{
	private ViewColumns()
	{
	}

	static TableViewerColumn add(TableViewer viewer, String title, int width, final Function<Object, Object> text)
	{
		TableViewerColumn column = new TableViewerColumn(viewer, 0);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				Object value = text.apply(element);
				return (value == null) ? "" : value.toString(); //$NON-NLS-1$
			}
		});
		return column;
	}
}
