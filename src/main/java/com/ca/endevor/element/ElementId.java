package com.ca.endevor.element;

import java.util.Vector;

/**
 * One row of the LIS ELE extract, in the element CSV layout: column 0 is the element name and
 * column 14 the signout id.
 */
public class ElementId {

	private String element;
	private String signoutId;

	public ElementId(Vector<String> fields) {
		element = fields.get(0);
		signoutId = fields.get(14);
	}

	public String getElement() {
		return element;
	}

	public String getSignoutId() {
		return signoutId;
	}
}
