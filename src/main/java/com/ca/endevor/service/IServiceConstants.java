/*
 * Holds the return and reason codes for a bad user ID or password, and the icons folder path.
 */
package com.ca.endevor.service;

public class IServiceConstants {

	public static final int BAD_USER_PWD_RETURN = 20;
    public static final int BAD_USER_PWD_REASON = 34;	
	
	public static final String ICON_PATH = "icons/"; //$NON-NLS-1$
	
	
	private IServiceConstants() {
		//private constructor
	}
	
}
