/*
 * Fills the public static String fields with the text stored under the key of the same name in the
 * messages bundle, once, when the class is first initialized.
 */
package com.ca.endevor.model;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ca.endevor.model.messages"; //$NON-NLS-1$

	public static String Connection_NoTypes;
	public static String Connection_UnknownType;
	public static String Connection_WaitingForResource;
	public static String Project_UnknownType;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
