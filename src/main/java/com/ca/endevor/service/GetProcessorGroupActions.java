/*
 * Lists processor groups from an Endevor web service and returns them with duplicates removed. The
 * first getEndevorProcessorGroup builds a descriptor from the project's settings and passes it to
 * the second. The second builds a LIST PROCESSOR GROUP SCL statement whose options come from
 * ActionOption, logs in with the connection's credentials, and makes a blocking getProcessorGroup
 * call. Message attachments from the reply go with the result to WSUtils, the return and reason
 * codes go to the caller's ResultsPkg, and the outcome is logged at a level chosen by the return
 * code.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.EndevorProcessorGroupDescriptor;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.Project;
import com.ca.endevor.service.scl.ISubmitSCLResponseDataHandler;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.service.stub.EndevorServiceStub.Attachments;
import com.ca.endevor.service.stub.EndevorServiceStub.GetElementSummary;
import com.ca.endevor.service.stub.EndevorServiceStub.LoginProperties;
import com.ca.endevor.service.stub.EndevorServiceStub.ProcessorGroup;
import com.ca.endevor.service.stub.EndevorServiceStub.Result;
import com.ca.endevor.service.stub.EndevorServiceStub.ResultProcessorGroup;
import com.ca.endevor.service.stub.EndevorServiceStub.SCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCL;
import com.ca.endevor.ui.UIPlugin;

import java.io.FileOutputStream;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;

public class GetProcessorGroupActions implements ISubmitSCLResponseDataHandler {
    /**
     * Latest SCL statement built by getEndevorProcessorGroup; each call overwrites it, so calls
     * sharing one instance see only the newest value.
     */
    private String requestSCL = null;

    /**
     * Looks up the connection by the project's path and builds the descriptor from the project's
     * environment, stage, system, subsystem and type plus the given group name, with two null
     * arguments. It then delegates to the overload below.
     */
    public final Object[] getEndevorProcessorGroup(String processorGroup,
            Project prj, ActionOption actOpt, ResultsPkg retInfo) {

        Connection connection = ConnectionList.getInstance().getConnection(
                prj.getPath());

        EndevorProcessorGroupDescriptor processorGroupDescriptor =
                new EndevorProcessorGroupDescriptor(prj.getEnvironment(),
                        prj.getStage(), null, null, prj.getSystem(),
                        prj.getSubsystem(), prj.getType(), processorGroup);

        return getEndevorProcessorGroup(processorGroupDescriptor, actOpt, connection, retInfo);
    }

    /**
     * Returns the de-duplicated groups as a ProcessorGroup array. The array is never null: it is
     * empty when a failure occurs before any group is kept, and it holds the groups kept so far
     * when a failure comes later.
     */
    public final Object[] getEndevorProcessorGroup(
            EndevorProcessorGroupDescriptor processorGroupDescriptor,
            ActionOption actOpt, Connection connection, ResultsPkg retInfo) {
        boolean writeToTemp = false;

        // Variables declaration
        String apimsgs = null;
        String c1msgs1 = null;
        String c1msgsa = null;
        ResultProcessorGroup resultProcessorGroup = null;
        Result result = null;
        ProcessorGroup[] endevorProcessorGroups = null;
        java.util.List<ProcessorGroup> filteredEndevorProcessorGroups =
                new java.util.ArrayList<ProcessorGroup>();

        Connection repo = connection;

        // Example: group PG1, env DEV, system SYS1, type COBOL, stage 1, search on, return first
        // on, logical path off gives LIST PROCESSOR GROUP PG1 FROM ENV DEV SYS SYS1 TYPE COBOL STA
        // 1 OPTIONS  SEARCH  RETURN FIRST  PATH PHYSICAL . Subsystem is not part of the statement.
        this.requestSCL =
                "LIST PROCESSOR GROUP "
                        + processorGroupDescriptor.getProcessorGroup()
                        + " FROM ENV "
                        + processorGroupDescriptor.getEnvironment() + " SYS "
                        + processorGroupDescriptor.getSystem() + " TYPE "
                        + processorGroupDescriptor.getType() + " STA "
                        + processorGroupDescriptor.getStageId() + " OPTIONS ";

        // Set parameters

        if (actOpt.isSearch()) {
            this.requestSCL += " SEARCH ";
        } else {
            this.requestSCL += " NOSEARCH ";
        }

        // RETURN ALL and RETURN FIRST are appended independently, so both appear when both flags
        // are set and neither appears when both are off.
        if (actOpt.isReturnall()) {
            this.requestSCL += " RETURN ALL ";
        }

        if (actOpt.isReturnfirst()) {
            this.requestSCL += " RETURN FIRST ";
        }

        if (actOpt.isPathLogical()) {
            this.requestSCL += " PATH LOGICAL ";
        } else {
            this.requestSCL += " PATH PHYSICAL ";
        }

        this.requestSCL += ".";

        // Variables declaration
        String errMsg = "";
        try {
            try {
                LoginProperties loginProperties = new LoginProperties();
                loginProperties.setDataSource(repo.getdataSource());
                loginProperties.setUserId(repo.getUserName());

                // A non-empty pass ticket wins over the stored password: its JWT passticket claim
                // becomes the password, and if that claim is absent, no password is set.
                if (repo.getPassTicket() != null
                        && !repo.getPassTicket().isEmpty()) {
                    DecodedJWT decodedPassTicket =
                            JWT.decode(repo.getPassTicket());
                    if (decodedPassTicket.getClaims() != null
                            && decodedPassTicket.getClaims().get("passticket") != null) {
                        loginProperties
                                .setPassword(decodedPassTicket
                                        .getClaims().get("passticket")
                                        .asString());
                    }
                } else {
                    loginProperties.setPassword(repo.getUserPassword());
                }

                SubmitSCL submitSCL = new SubmitSCL();
                submitSCL.setLoginProperties(loginProperties);

                SCL scl = new SCL();
                scl.setStatement(this.requestSCL);
                scl.setWsParameters("Category=" + "\"" + "C" + "\"");

                GetElementSummary getElementSummary = new GetElementSummary();
                getElementSummary.setLoginProperties(loginProperties);
                getElementSummary.setScl(scl);

                String endpointAddress =
                        connection.getProtocol() + "://"
                                + connection.getServerName() + ":"
                                + connection.getServerPortNumber()
                                + "/EndevorService/services/EndevorService";

                EndevorServiceStub stub =
                        new EndevorServiceStub(endpointAddress);

                ServiceClient serviceClient = stub._getServiceClient();
                Options options = serviceClient.getOptions();
                // 2 * 60000 ms, two minutes, bounds how long the blocking call below waits for a
                // reply.
                options.setTimeOutInMilliSeconds(2 * 60000);

                options.setProperty("enableMTOM", "true");
                options.setProperty("enableSwA", "true");
                options.setTransportInProtocol("http");
                serviceClient.setOptions(options);

                String initMsgs = "List Processor Group" + " action invocation; ";

                initMsgs =
                        "[" + connection.getConnectionName() + "]" + " - "
                                + initMsgs + " \n\n Submitted SCL: "
                                + scl.getStatement();

                UIPlugin.logInfo(initMsgs);

                // Blocks until the reply arrives or the timeout is reached; no progress monitor is
                // checked, so the call cannot be cancelled from here.
                resultProcessorGroup = stub.getProcessorGroup(loginProperties, scl);

                result = resultProcessorGroup.getResult();
                endevorProcessorGroups = resultProcessorGroup.getProcessorGroup();

                // eliminate duplicated type, env, system and processor group
                for (int i = 0; i < endevorProcessorGroups.length; i++) {
                    // An entry is kept only if no earlier kept entry matches it on group name,
                    // type, environment, system and stage id, so the first occurrence wins and
                    // order is kept. For example, entries A, B, C where C matches A on those five
                    // fields give A, B; other fields are not compared.
                    boolean found = false;
                    for (ProcessorGroup s : filteredEndevorProcessorGroups) {
                        if (endevorProcessorGroups[i].getProcGrpName()
                                .equals(s.getProcGrpName())
                                && endevorProcessorGroups[i].getTypeName()
                                        .equals(s.getTypeName())
                                && endevorProcessorGroups[i].getEnvName()
                                        .equals(s.getEnvName())
                                && endevorProcessorGroups[i].getSysName()
                                        .equals(s.getSysName())
                                && endevorProcessorGroups[i].getStgId()
                                        .equals(s.getStgId())) {

                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // Unique Processor Group
                        filteredEndevorProcessorGroups
                                .add(endevorProcessorGroups[i]);
                    }
                }

                // Only APIMSGS, C1MSGS1 and C1MSGSA are read from the attachments; null entries
                // and other DD names are skipped, and a repeated name replaces the earlier text.
                Attachments[] attachments = result.getAttachments();

                if (attachments != null) {
                    for (int i = 0; i < attachments.length; i++) {
                        if (attachments[i] != null) {

                            DataHandler dataHandler = attachments[i].getDD();
                            String dDName = attachments[i].getDDName();

                            if (dDName.equals("APIMSGS")) {
                                if (writeToTemp)
                                    this.writeToTemp(dDName, dataHandler);
                                apimsgs =
                                        IOUtils.readAttachmentToString(dataHandler);

                            } else if (dDName.equals("C1MSGS1")) {
                                if (writeToTemp)
                                    this.writeToTemp(dDName, dataHandler);
                                c1msgs1 =
                                        IOUtils.readAttachmentToString(dataHandler);
                            } else if (dDName.equals("C1MSGSA")) {
                                if (writeToTemp)
                                    this.writeToTemp(dDName, dataHandler);
                                c1msgsa =
                                        IOUtils.readAttachmentToString(dataHandler);
                            }
                        }
                    }
                }

                // Merge messages coming from different sources...
                WSUtils.determineResult(result, apimsgs, c1msgs1,
                        c1msgsa);
                // The caller's ResultsPkg receives this call's return and reason codes after
                // WSUtils has processed the result.
                retInfo.setHighReturnCode(result.getReturnCode(),
                        result.getReasonCode());

                // 0 is logged as info, 4 and 8 as warnings, and any other code as an error. A
                // return code that is not a whole number makes parseInt throw, and the catch below
                // logs it.
                switch (Integer.parseInt(result.getReturnCode())) {
                case 0:
                    UIPlugin.logInfo("["
                            + connection.getConnectionName()
                            + "]"
                            + " - "
                            + "List Processor Groups"
                            + " action was successful: RC = "
                            + result.getReturnCode() + ";  \n\n"
                            + result.getMessage());
                    break;
                case 4:
                case 8:
                    UIPlugin.logWarning("[" + connection.getConnectionName()
                            + "] - " + "List Processor Groups"
                            + " action: RC = " + result.getReturnCode()
                            + ";  \n\n" + result.getMessage());

                    break;
                default:
                    UIPlugin.logError("[" + connection.getConnectionName()
                            + "]" + " - " + "List Processor Groups"
                            + " action: RC = " + result.getReturnCode()
                            + ";  \n\n" + result.getMessage());
                }

            }

            catch (Exception e) {
                // Errors are logged, not thrown; the method still returns the filtered list as it
                // stood when the failure occurred.
                e.printStackTrace();
                errMsg = WSUtils.determineExceptionMessage(e, repo);
                UIPlugin.logError(errMsg, e);
            }
        } catch (Exception e) {
            UIPlugin.logError(e);
        }

        // The target array is sized to the list, so toArray fills it directly and returns it.
        return filteredEndevorProcessorGroups
                .toArray(new ProcessorGroup[filteredEndevorProcessorGroups
                        .size()]);

    }

    /**
     * Writes one attachment to a CSV under C:\Temp named from the DD name, _ELESUM and a timestamp
     * with colons turned into underscores, since Windows file names cannot hold colons. An
     * IOException is logged, not thrown.
     */
    public final void writeToTemp(String dDName, DataHandler dataHandler) {
        java.util.Date date = new java.util.Date();
        java.sql.Timestamp ts = new java.sql.Timestamp(date.getTime());
        String stamp = ts.toString();
        stamp = stamp.replace(":", "_");
        String fileName =
                "C:\\Temp\\" + dDName + "_ELESUM" + stamp + ".CSV";

        java.io.File file = new java.io.File(fileName);
        try (FileOutputStream fileOutputStream =
                new FileOutputStream(file)) {

            dataHandler.writeTo(fileOutputStream);
            fileOutputStream.flush();
        }

        catch (java.io.IOException e) {
            UIPlugin.logError("Temporary location is not existing",
                    e);
        }

    }

    /**
     * These handler callbacks do nothing; results reach callers only through the return value of
     * getEndevorProcessorGroup.
     */
    @Override
    public void setXMLStream(String xmlStream) {

    }

    @Override
    public void setTableData(Vector<String> colNames,
            Vector<String> tableData, boolean reverse) {

    }

    @Override
    public void threadComplete() {

    }

    @Override
    public void setMessage(String message) {

    }

}
