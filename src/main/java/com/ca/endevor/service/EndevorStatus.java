package com.ca.endevor.service;

import org.eclipse.core.runtime.Status;

/**
 * A job's status that carries the REST reply it ended with (null when there was none).
 */
public class EndevorStatus extends Status {

	private ProcessedActionResponse response;

	public EndevorStatus(int severity, String pluginId, String message, ProcessedActionResponse response) {
		super(severity, pluginId, message);
		this.response = response;
	}

	public ProcessedActionResponse getResponse() {
		return response;
	}
}
