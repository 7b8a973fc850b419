package com.ca.endevor.core.utils;

import com.ca.endevor.model.Connection;
import com.ca.endevor.service.stub.EndevorServiceStub;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading of the service's answers: failures, messages and the version/level an ADD reports.
 */
public class WSUtils {

	/** A message line giving the new version and level, e.g. "ELEMENT PGM1 ADDED, VVLL 0102". */
	private static final Pattern VVLL = Pattern.compile("\\bVVLL\\s+(\\d{4})\\b");

	/**
	 * A readable text for a failed call to the connection's service, led by the connection name.
	 */
	public static String determineExceptionMessage(Exception e, Connection conn) {
		String text = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof UnknownHostException) {
				text = "Unknown host: " + t.getMessage() + ". Please check the web service URL " + conn.getServiceURL();
				break;
			} else if (t instanceof ConnectException) {
				text = "Connection was refused by " + conn.getServiceURL();
				break;
			} else if (t instanceof InterruptedIOException) {
				text = "Connection timed out: " + conn.getServiceURL();
				break;
			} else if (t.getMessage() != null && t.getMessage().contains("The endpoint reference (EPR) for the Operation not found")) {
				text = "Unsupported web service version at " + conn.getServiceURL();
				break;
			}
		}
		return "[" + conn.getConnectionName() + "] - " + text;
	}

	/**
	 * Joins the result's message and report with the message listings into the result's message,
	 * and tells whether the request failed (return code above 8).
	 */
	public static boolean determineResult(EndevorServiceStub.Result result, String apimsgs, String c1msgs1,
			String c1msgsa) {
		result.setMessage(result.getMessage() + "; \n\n" + (result.getReport() == null ? "" : result.getReport())
				+ "; \n\n" + (apimsgs == null ? "" : apimsgs) + (c1msgs1 == null ? "" : c1msgs1)
				+ (c1msgsa == null ? "" : c1msgsa));
		return Integer.parseInt(result.getReturnCode().trim()) > 8;
	}

	/**
	 * The version and level ("VVLL") that an ADD reports in its message listing: the last line with
	 * "VVLL nnnn". Null when the listing reports none.
	 */
	public static String determineVVLL(String listing) {
		String vvll = null;
		Matcher m = VVLL.matcher(listing);
		while (m.find()) {
			vvll = m.group(1);
		}
		return vvll;
	}
}
