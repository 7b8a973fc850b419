package com.ca.endevor.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.widgets.Display;

/**
 * Holds the rows of the latest summary of levels for the summary view, which listens for the
 * "summary" property.
 */
public enum ElementSummaryModel {
	INSTANCE;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private UIElementSummary[] summary = new UIElementSummary[0];

	public UIElementSummary[] getSummary() {
		return summary;
	}

	/**
	 * Replaces the rows and notifies the listeners on the UI thread.
	 */
	public void setSummary(UIElementSummary[] parSummary) {
		this.summary = parSummary;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				pcs.firePropertyChange("summary", null, parSummary); //$NON-NLS-1$
			}
		});
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
}
