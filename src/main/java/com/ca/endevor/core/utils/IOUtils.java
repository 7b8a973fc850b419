package com.ca.endevor.core.utils;

import com.ca.endevor.service.GetElementDetailActions;

import javax.activation.DataHandler;

/**
 * Reading of returned attachments.
 */
public class IOUtils {

	/** The attachment's text, every line ended by "\n". */
	public static String readAttachmentToString(DataHandler dataHandler) {
		return GetElementDetailActions.readAttachmentToString(dataHandler);
	}
}
