/*
 * Builds Jersey REST clients for a connection, turns them into typed resources for the Endevor
 * service, and logs request outcomes. Each resource method first calls checkAndGetClient, which
 * may prompt for missing credentials and then calls createClient for a new client that carries
 * basic authentication and the connection's pass ticket. The resource URI is always the
 * connection's service URL plus SERVICE_PATH, and any step that fails yields null, so callers must
 * check for it. authenticationCallForPassTicket uses the auth resource to fetch a pass ticket and
 * token lifetime, stores them on the connection, and clears the credentials when the call fails.
 */
package com.ca.endevor.model;

import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.stub.EndevorServiceRest;
import com.ca.endevor.service.stub.EndevorServiceRestCustomized;
import com.ca.endevor.ui.UIPlugin;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.eclipse.jface.dialogs.InputDialog;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class EndevorRestManager {

    private static final String SERVICE_PATH = "/EndevorService/rest";

    /**
     * Client property key that createClient fills with the connection's pass ticket or null, and
     * that authAPIResource resets to null.
     */
    private static final String PASSTICKET_PROPERTY_NAME = "com.ca.endevor.rest.passticket";

    private static EndevorRestManager instance = null;

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls create only
     * one.
     */
    public static synchronized EndevorRestManager getInstance() {
        if (instance == null) {
            instance = new EndevorRestManager();
        }
        return instance;
    }

    /**
     * Logs a parsed response at info, warning or error level, depending on its return code and
     * flags. The header is always built without the exception, so it never ends in " failed!". A
     * non-zero code that is neither a warning nor an error is not logged at all.
     */
    public static void logResult(ProcessedActionResponse response, String connName, String action, Exception e) {
        String logEntryHeader = getLogEntryHeader(connName, action, null);

        if (response == null) {
            UIPlugin.logError(logEntryHeader + UIPlugin.bind("PackageViewController.NoResponse", action));
            return;
        }

        if (response.getIntReturnCode() == 0) {
            UIPlugin.logInfo(UIPlugin.bind("PackageViewController.RequestOK",
                    new Object[] { logEntryHeader, response.getReturnCode() }), response);
        } else if (response.isWarning()) {
            UIPlugin.logWarning(UIPlugin.bind("PackageViewController.RequestWarning",
                    new Object[] { logEntryHeader, response.getReturnCode() }), response);
        } else if (response.isError()) {
            String logEntry = UIPlugin.bind(UIPlugin.bind("PackageViewController.RequestFailed",
                    new Object[] { logEntryHeader, response.getReturnCode() }), response);
            if (e == null) {
                UIPlugin.logError(logEntry, response);
            } else {
                UIPlugin.logError(logEntry, e, response);
            }
        }
    }

    /**
     * Same as the four-argument form, with no reason appended.
     */
    public static void logResult(String connName, String action, Exception e) {
        logResult(connName, action, null, e);
    }

    /**
     * Logs at info level when e is null and at error level with e otherwise; the header gets "
     * failed!" only in the error case.
     */
    public static void logResult(String connName, String action, String reason, Exception e) {
        String logEntryHeader = getLogEntryHeader(connName, action, e);

        // A null or empty reason adds nothing; otherwise it goes on a new line after the bound
        // label text.
        if (reason != null && !reason.isEmpty()) {
            logEntryHeader += " \n" + UIPlugin.bind("EndevorRestManager.Reason") + reason; 
        }

        if (e == null) {
            UIPlugin.logInfo(logEntryHeader);
        } else {
            UIPlugin.logError(logEntryHeader, e);
        }
    }

    /**
     * For example, connection "PROD" and action "Authentication" give "[PROD] - Authentication"
     * or, with an exception, "[PROD] - Authentication failed!".
     */
    private static String getLogEntryHeader(String connName, String action, Exception e) {
        if (e == null) {
            return "[" + connName + "] - " + action;
        } else {
            return "[" + connName + "] - " + action + " failed!";
        }
    }

    /**
     * Returns null when the user cancels the credential prompt, so no client is built with an
     * empty user name or password.
     */
    private synchronized Client checkAndGetClient(Connection conn) {
        if (conn.getUserName() == null || conn.getUserName().isEmpty() || conn.getUserPassword() == null
                || conn.getUserPassword().isEmpty()) {
            int status = UIPlugin.askForCredentials(conn);
            if (status == InputDialog.CANCEL) {
                return null;
            }
        }

        // The client is only built after the prompt, so it picks up whatever credentials the
        // prompt stored on the connection.
        Client client = createClient(conn);
        if (client == null) {
            logResult(conn.getConnectionName(), UIPlugin.bind("PackageViewController.NoRESTClientMsg"), null);
        }
        return client;
    }

    /**
     * Like every resource method here, a malformed service URL prints the stack trace and returns
     * null instead of throwing.
     */
    public final synchronized EndevorServiceRest.Root rootAPIResource(Connection conn) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        try {
            return EndevorServiceRest.root(client, new URI(conn.getServiceURL() + SERVICE_PATH));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the packages resource for the connection's data source, using the customized stub
     * rather than the generated one.
     */
    public final synchronized EndevorServiceRestCustomized.DatasourcePackagesCustomized packageAPIResource(
            Connection conn) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }
        try {
            return EndevorServiceRestCustomized.datasourcePackagesCustomized(client, new URI(conn.getServiceURL()
                    + SERVICE_PATH), conn.getDataSource());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final synchronized EndevorServiceRest.DatasourceAuth authAPIResource(Connection conn) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        // Removes the pass ticket from this client, so the auth resource is built from a client
        // that carries only the basic credentials, even when the connection already holds a
        // ticket.
        client.property(PASSTICKET_PROPERTY_NAME, null);
        try {
            return EndevorServiceRest.datasourceAuth(client, new URI(conn.getServiceURL() + SERVICE_PATH),
                    conn.getDataSource());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    public final synchronized EndevorServiceRest.DatasourceEnv envAPIResource(Connection conn) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        try {
            return EndevorServiceRest.datasourceEnv(client, new URI(conn.getServiceURL() + SERVICE_PATH),
                    conn.getDataSource());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final synchronized EndevorServiceRest.DatasourceEnvEnvironmentStgnum stageAPIResource(Connection conn,
            String environment) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        try {
            return EndevorServiceRest.datasourceEnvEnvironmentStgnum(client,
                    new URI(conn.getServiceURL() + SERVICE_PATH), conn.getDataSource(), environment);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final synchronized EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSys systemAPIResource(
            Connection conn, String environment, String stage) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        try {
            return EndevorServiceRest.datasourceEnvEnvironmentStgnumStageSys(client,
                    new URI(conn.getServiceURL() + SERVICE_PATH), conn.getDataSource(), environment, stage);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final synchronized EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsys subsystemAPIResource(
            Connection conn, String environment, String stage, String system) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        try {
            return EndevorServiceRest.datasourceEnvEnvironmentStgnumStageSysSystemSubsys(client, new URI(
                    conn.getServiceURL() + SERVICE_PATH), conn.getDataSource(), environment, stage, system);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final synchronized EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemType typeAPIResource(
            Connection conn, String environment, String stage, String system) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        try {
            return EndevorServiceRest.datasourceEnvEnvironmentStgnumStageSysSystemType(client,
                    new URI(conn.getServiceURL() + SERVICE_PATH), conn.getDataSource(), environment, stage, system);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the five-argument form, but takes the connection, environment, stage and system from
     * the project.
     */
    public final synchronized EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemType typeAPIResource(
            Project project) {
        Connection conn = project.getConnectionObject();
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        try {
            return EndevorServiceRest.datasourceEnvEnvironmentStgnumStageSysSystemType(client,
                    new URI(conn.getServiceURL() + SERVICE_PATH), conn.getDataSource(), project.getEnvironment(),
                    project.getStage(), project.getSystem());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final synchronized EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle eleAPIResource(
            Connection conn, String environment, String stage, String system, String subsystem, String type) {
        Client client = checkAndGetClient(conn);
        if (client == null) {
            return null;
        }

        try {
            return EndevorServiceRest.datasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle(client,
                    new URI(conn.getServiceURL() + SERVICE_PATH), conn.getDataSource(), environment, stage, system,
                    subsystem, type);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new client is built on every call, so credential or pass ticket changes on the connection
     * apply to the next resource request.
     */
    private synchronized Client createClient(Connection conn) {
        Client cc = ClientBuilder.newClient();
        cc.register(MultiPartFeature.class);
        cc.register(HttpAuthenticationFeature.basicBuilder()
                .credentials(
                        conn.getUserName(),        //$NON-NLS-1$ 
                        conn.getUserPassword())    //$NON-NLS-1$ 
                .build());

        // Sets this Jersey client property to true.
        cc.property("jersey.config.client.suppressHttpComplianceValidation", true);//$NON-NLS-1$ 

        // An empty ticket is stored as null, so the property is either null or a non-empty ticket.
        if (conn.getPassTicket() == null || conn.getPassTicket().isEmpty()) {
            cc.property(PASSTICKET_PROPERTY_NAME, null);
        } else {
            cc.property(PASSTICKET_PROPERTY_NAME, conn.getPassTicket());
        }

        return cc;
    }

    /**
     * Returns null when no response arrives or a 200 response has no body. Otherwise it returns a
     * response built from the body or from the HTTP status. Credentials are cleared only on the
     * failure paths that reach the end of the catch block.
     */
    public ProcessedActionResponse authenticationCallForPassTicket(Connection connection) {
        ProcessedActionResponse response = null;
        Response restResponse = null;

        try {
            String resultText = null;

            EndevorServiceRest.DatasourceAuth ds = EndevorRestManager
                    .getInstance()
                    .authAPIResource(connection);

            // If authAPIResource returned null, this throws a NullPointerException, which is
            // handled like a missing response: it is logged with the no-response reason and null
            // is returned.
            restResponse = ds.getAsJson(Response.class, null);
            // A 206 or 404 status means the connection is treated as not using MFA; the status is
            // returned without reading the body and without clearing credentials.
            if (restResponse == null) {
                throw new Exception();
            } else if (restResponse.getStatus() == 206
                    || restResponse.getStatus() == 404) {

                connection.setMfaEnabled(false);

                return new ProcessedActionResponse(restResponse.getStatusInfo());
            }

            // The body is read before the status is checked, so a non-200 body can become the
            // exception message.
            resultText = restResponse.readEntity(String.class);

            if (restResponse.getStatus() == 200) {
                if (resultText == null) {
                    return null;
                }

                response = new ProcessedActionResponse(resultText);

                // A parsed non-zero return code is thrown so that the catch block logs it through
                // the response overload and clears the credentials.
                if (response.getIntReturnCode() != 0) {
                    throw new Exception(response.getMessagesAsText());
                }

                /*
                 * We have connected successfully and the authentication token was passed
                 */
                if (response.getPassTicket() != null) {
                    // The ticket is trimmed before it is stored, because createClient puts the
                    // value into the client exactly as it is stored.
                    connection.setPassTicket(response.getPassTicket()
                            .trim());
                }
                if (response.getTokenValidFor() != null) {
                    connection.setTokenValidFor(response.getTokenValidFor());
                }
            } else {
                // For example, a 401 lands here; the catch block then logs its reason phrase,
                // returns a response built from the status, and clears the credentials.
                throw new Exception(resultText);
            }
        } catch (Exception e) {
            // Set only when a 200 body was parsed and its return code was non-zero; this response
            // is returned after logging.
            if (response != null) {
                logResult(response, connection.getConnectionName(),
                        UIPlugin.bind("EndevorRestManager.Authentication"), e);
            } else {
                if (restResponse == null) {
                    logResult(
                            connection.getConnectionName(),
                            UIPlugin.bind("EndevorRestManager.Authentication"),
                            UIPlugin.bind("EndevorRestManager.NoResponse"), e); 
                    // This return skips clearCredentials, so a missing response leaves the stored
                    // user name and password unchanged.
                    return null;
                }
                logResult(connection.getConnectionName(),
                        UIPlugin.bind("EndevorRestManager.Authentication"),
                        restResponse.getStatusInfo().getReasonPhrase(), e);
                // The returned response carries the HTTP status, so callers can see the failure
                // without reading the log.
                response = new ProcessedActionResponse(restResponse.getStatusInfo());
            }
            // Clearing the credentials makes the next checkAndGetClient call prompt for them
            // again.
            connection.clearCredentials();
        }

        return response;
    }
}
