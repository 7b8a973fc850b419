/*
 * Holds the localized texts of the element actions. The static initializer has NLS fill every
 * public static String field from the bundle key of the same name, once, when the class is first
 * loaded.
 */
package com.ca.endevor.element;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the messages.properties file in this package; renaming or moving that file
	 * requires changing this value.
	 */
	private static final String BUNDLE_NAME = "com.ca.endevor.element.messages"; //$NON-NLS-1$

	/**
	 * Field names must equal the property keys; a field without a key gets a missing-message text
	 * from NLS instead of failing.
	 */
	public static String AddElements_Add;
	public static String AddElements_AddingElements;
	public static String AddElements_ElementNotExists;
	public static String AddElements_ExceededSourceLengthMessage;
	public static String AddElements_ExceededSourceLengthTitle;
	public static String AddElements_List;
	public static String AddElements_LocalResourceNotExists;
	public static String AddElements_MapperEntryNotExists;
	public static String AddElements_PreFetchProGroup;
	public static String AddElements_ProblemsWithLocalResource;
	public static String AddElements_SyncConflictMessage;
	public static String AddElements_SyncConflictTitle;
	public static String AddElements_WaitingForJob;
	public static String GenerateElements_Add;
	public static String GenerateElements_Generate;
	public static String GenerateElements_GeneratingElement;
	public static String GenerateElements_LocalChangesMessage;
	public static String GenerateElements_LocalChangesTitle;
	public static String GenerateElements_LocalChangesToggle;
	public static String GenerateElements_WaitingForJob;
	public static String GetSummary_ProcessingSummaryComponent;
	public static String GetSummary_ProcessingSummaryElement;
	public static String ListComponents_ProcessingComponentList;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
