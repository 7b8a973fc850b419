package com.ca.endevor.jobs.elements;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.stub.EndevorServiceRest;
import com.ca.endevor.ui.UIPlugin;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs one element-list REST call for a connection and turns the result into a job status, with a
 * configurable severity on failure.
 */
public class ListElementsJob extends Job {

    public static final String JOB_FAMILY = "ListElementsJob";
    public static final String ACTION_NAME = "List elements";

    private Connection conn;
    private EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client;
    private int status = IStatus.INFO;
    private String elementPattern;

    /**
     * Constructor linking the job with a connection
     * @param name - The Job name
     * @param conn - Connection
     * @param elementPattern - elements filter pattern
     * @param client - The rest interface library
     * @param isQuiet - Indicates if failures should be reported as info instead of error
     */
    public ListElementsJob(String name, Connection conn,
    		String elementPattern, EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client,
    		boolean isQuiet) {
        super(name);
        this.conn = conn;
        this.elementPattern = elementPattern;
        this.client = client;
        // Quiet jobs report failures as INFO, others as ERROR; this severity is used on both
        // failure paths, while success always returns OK.
        status = isQuiet ? IStatus.INFO : IStatus.ERROR;
        setPriority(Job.INTERACTIVE);
    }

    /**
     * Overwriting the belongsTo method of Job in order to differentiate different jobs
     * within different contexts:
     * In this case consider a job belonging to the family to be in the same connection
     */
    @Override
    public final boolean belongsTo(Object family) {
        // The family key is the constant plus the connection name, so "ListElementsJob" with
        // connection "DEV" matches only "ListElementsJobDEV". The family must be non-null.
        if (family.equals(JOB_FAMILY + conn.getConnectionName())) {
            return true;
        }
        return super.belongsTo(family);
    }

    /**
     * Method that contains the logic of the Job
     */
    protected IStatus run(IProgressMonitor monitor) {
        String resultJSON = null;
        ProcessedActionResponse response = null;
        try {
            UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + ACTION_NAME);

            try {
                resultJSON = client.element(elementPattern).getAsJson(String.class, monitor);
            } catch (WebApplicationException wae) {
                // Non-2xx replies arrive as this exception; the body is read so the server's
                // message reaches the status. With no body, resultJSON stays null.
                Response errorResponse = wae.getResponse();
                if (errorResponse.hasEntity()) {
                    resultJSON = errorResponse.readEntity(String.class);
                }
                response = new ProcessedActionResponse(resultJSON);
                EndevorRestManager.logResult(response, conn.getConnectionName(),
                                ACTION_NAME, wae);
                return new EndevorStatus(status,
                        ACTION_NAME, ACTION_NAME + " failed", response);
            }

            response = new ProcessedActionResponse(resultJSON);

            EndevorRestManager.logResult(response, conn.getConnectionName(),
        			ACTION_NAME, null);
        } catch (Exception e) {
            // Any other failure has no server reply, so it is logged without a response.
            EndevorRestManager.logResult(conn.getConnectionName(),
    			ACTION_NAME, e);
            return new Status(status,
                    ACTION_NAME, ACTION_NAME + " failed", e);
        }
        return new EndevorStatus(IStatus.OK, ACTION_NAME,
                ACTION_NAME + " ended", response);
    }
}
