package com.ca.endevor.jobs;

import com.ca.endevor.element.ElementWithOverride;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Finds and waits for the plug-in's jobs through the platform's job manager: a job is found by
 * its family (Job.belongsTo).
 */
public class EndevorPluginJobManager {

	private static final EndevorPluginJobManager instance = new EndevorPluginJobManager();

	private EndevorPluginJobManager() {
	}

	public static EndevorPluginJobManager getInstance() {
		return instance;
	}

	/**
	 * Blocks until no job of the family is waiting or running. Returns early when the monitor
	 * is canceled; the caller checks the monitor.
	 */
	public void waitForJob(String family, IProgressMonitor monitor) {
		try {
			Job.getJobManager().join(family, monitor);
		} catch (OperationCanceledException e) {
			// canceled by the user
		} catch (InterruptedException e) {
			UIPlugin.logError(e);
		}
	}

	/**
	 * The waiting or running job that works on the element, that is whose belongsTo(element) is
	 * true; null when there is none.
	 */
	public Job findElementJob(ElementWithOverride element) {
		Job[] jobs = Job.getJobManager().find(element);
		return jobs.length == 0 ? null : jobs[0];
	}
}
