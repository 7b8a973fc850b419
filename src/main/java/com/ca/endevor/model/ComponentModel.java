package com.ca.endevor.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Holds the input and output components of the element last listed, for the components view,
 * which listens for the "components" property.
 */
public enum ComponentModel {
	INSTANCE;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private List<Component> components = new ArrayList<Component>();
	private ElementViewElement element = null;

	public List<Component> getComponents() {
		return components;
	}

	/**
	 * @return the element whose components are held, or null
	 */
	public ElementViewElement getElement() {
		return element;
	}

	/**
	 * Replaces the components and their element and notifies the listeners on the UI thread.
	 */
	public void setComponents(List<Component> parComponents, ElementViewElement parElement) {
		this.components = parComponents;
		this.element = parElement;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				pcs.firePropertyChange("components", null, parComponents); //$NON-NLS-1$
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
