package com.ca.endevor.element;

import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.IProject;

/**
 * An element picked for an action, with the user's choice whether the action overrides another
 * user's signout.
 */
public class ElementWithOverride extends ElementViewElement {

	private final boolean override;

	/**
	 * @param element the element, whose fields are copied
	 * @param override true to override the signout
	 */
	public ElementWithOverride(ElementViewElement element, boolean override) {
		super(element);
		this.override = override;
	}

	public boolean isOverride() {
		return override;
	}

	/**
	 * As {@link ElementViewElement#getElementDescriptor(IProject)}, with the override option "Y"
	 * or "N" from this element's choice.
	 */
	@Override
	public ElementDescriptor getElementDescriptor(IProject prj) {
		ElementDescriptor desc = super.getElementDescriptor(prj);
		desc.setOverride(override ? "Y" : "N"); //$NON-NLS-1$ //$NON-NLS-2$
		return desc;
	}
}
