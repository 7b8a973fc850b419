/*
 * Lists the subsystems and stages held by a remote SCL web service for one connection and turns
 * them into a node tree under a repository node. getRepository runs a version check and then
 * submits two SCL LIST statements in turn over one Axis2 ServiceClient. For each request it polls
 * a non-blocking callback every 500 ms until the call completes or the connection's cancel flag is
 * raised, then splits the response attachments by DD name into CSV rows or message text. Stage
 * rows give entry flags to matching subsystem rows and are stored on the connection. The subsystem
 * rows are then grouped into system, subsystem, environment and stage nodes. The remaining public
 * callbacks have empty bodies.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.CSVParse;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.element.NSubSystem;
import com.ca.endevor.element.Stage;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EnvironmentNode;
import com.ca.endevor.model.RepositoryNode;
import com.ca.endevor.model.RepositoryStageNode;
import com.ca.endevor.model.SubSystemNode;
import com.ca.endevor.model.SystemNode;
import com.ca.endevor.service.scl.ISubmitSCLResponseDataHandler;
import com.ca.endevor.service.scl.SubmitSCLRequest;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Holds no instance state, so each getRepository call builds its own request, client, callbacks
 * and lists, and nothing carries over between calls.
 */
public class InventorySCLActions implements ISubmitSCLResponseDataHandler {
    /** The logger for this class. */
    private static final Logger LOGGER = Logger.getLogger(InventorySCLActions.class);

    /**
     * A concrete request holder with no members of its own; it keeps the server, port, data
     * source, credentials and SCL text that are copied into the stub objects.
     */
    class RequestDH extends SubmitSCLRequest {

    }

    private EndevorServiceStub.Attachments[] buildAttachments(Object map) {
        return null;
    }

    /**
     * Returns the node that was passed in, or a new one when null was passed, filled in only when
     * both listings succeed. A failed version check, a cancellation, a failed listing or an
     * exception caught below all return that node without a new tree. A return code of 1000 on
     * retInfo marks a failed version check or a failed listing.
     */
    @SuppressWarnings(value = {"unchecked","unused"})
    public final RepositoryNode getRepository(final Connection repo, RepositoryNode repositoryNode, ResultsPkg retInfo, final boolean clean) throws Exception {
        RequestDH request = new RequestDH();
        DataHandler dataHandler;
        ByteArrayOutputStream buffer;
        String dDName;
        boolean writeToTemp = false;
        // Text of the APIMSGS, C1MSGS1 and C1MSGSA attachments from the response being handled,
        // passed to WSUtils.determineResult to decide failure.
        String apimsgs = null;
        String c1msgs1 = null;
        String c1msgsa = null;
        LinkedList<NSubSystem> elements = null;
        // inventoryList gets one NSubSystem per data row of the subsystem listing, and stageList
        // gets one Stage per data row of the stage listing.
        ArrayList<NSubSystem> inventoryList = new ArrayList<NSubSystem>();
        ArrayList<Stage> stageList = new ArrayList<Stage>();
        NSubSystem[] inventory = null;
        // Array copy of stageList. An index into it becomes an environment's sequence number in
        // the tree step.
        Object stgarray[] = null;

        // Lets callers pass null and use the returned node.
        if(null == repositoryNode) {
            repositoryNode = new RepositoryNode();
        }
        try {
            // The same request object is filled again with "LIST STAGE * . " for the second
            // listing.
            request.setScl("LIST SUB * . ");
            request.setServerName(repo.getEndevorServer());
            request.setServerPortNumber(repo.getPort());
            request.setDataSource(repo.getdataSource());
            request.setUserId(repo.getUserName());
            // A non-empty pass ticket wins over the stored password. It is only decoded as a JWT,
            // not verified, and its "passticket" claim string becomes the password. If the claim
            // is absent, setPassword is not called. A malformed token throws inside the outer try,
            // so it is logged at the outer catch and the node is returned unchanged.
            if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {
                DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
                if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
                    request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
                }
            } else {
                request.setPassword(repo.getUserPassword());
            }
            request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");

            // Login values are copied here only once. The second listing reuses this submitSCL
            // object, so it sends these values rather than the ones set again on the request.
            EndevorServiceStub.LoginProperties loginProperties = new EndevorServiceStub.LoginProperties();
            loginProperties.setDataSource(request.getDataSource());
            loginProperties.setUserId(request.getUserId());
            loginProperties.setPassword(request.getPassword());
            EndevorServiceStub.SubmitSCL submitSCL = new EndevorServiceStub.SubmitSCL();
            submitSCL.setLoginProperties(loginProperties);
            EndevorServiceStub.SCL scl = new EndevorServiceStub.SCL();
            scl.setWsParameters("Category=\"C\"");
            // The preference store supplies the call timeout read a few lines below.
            IPreferenceStore store = UIPlugin.getDefault()
                    .getPreferenceStore();
            ServiceClient sender = new ServiceClient();
            Options options = new Options();
            String endpointAddress = new StringBuilder(String.valueOf(repo.getProtocol())).append("://").append(request.getServerName()).append(":")
                    .append(request.getServerPortNumber()).append("/EndevorService/services/EndevorService")
                    .toString();
            LOGGER.debug(new StringBuilder(">Endevor Endpoint Address: ").append(endpointAddress).toString());
            EndpointReference targetEPR = new EndpointReference(endpointAddress);
            options.setTo(targetEPR);
            // Enabling MTOM and SwA lets the response attachments read below arrive as MIME parts
            // with DataHandlers.
            options.setAction("urn:submitSCL");
            options.setProperty("enableMTOM", "true");
            options.setProperty("enableSwA", "true");
            options.setTransportInProtocol("http");
            // The preference is in seconds, so a value of 120 becomes 120000 ms. This limits the
            // Axis2 call itself; the polling loops below have no limit of their own.
            options.setTimeOutInMilliSeconds(store.getInt("pref_connection_axis_timeout") * 1000);
            sender.setOptions(options);
            EndevorServiceStub.Result result;
            // failure gates the stage listing and the tree steps. It is set by the result check or
            // by a caught exception.
            String errMsg = "";
            boolean failure = false;
            EndevorServiceStub.SubmitSCLResponse submitSCLResponse = null;
            // check the Endevor version before submitting any SCL
            EndevorVersion endevor_version = new EndevorVersion();
            // A null version result stops the method before any SCL is sent. The finally block
            // still clears the cancel flag.
            if (endevor_version.getEndevorVersion(repo) == null) {
                errMsg = endevor_version.getMessage();
                retInfo.setRetcode(1000);
                return repositoryNode;
            }
            try {
                scl.setStatement(request.getScl());
                scl.setAttachments(buildAttachments(request.getAttachmentsMap()));
                submitSCL.setScl(scl);
                // The ADB mapping that builds this payload can throw ADBException, which is
                // handled separately below.
                OMElement payload = submitSCL.getOMElement(EndevorServiceStub.SubmitSCL.MY_QNAME, OMAbstractFactory.getOMFactory());
                LOGGER.debug(payload.getText());

                String initMsgs = "Listing Subsystems ...";
                initMsgs = "[" + repo.getConnectionName() + "] - " + initMsgs + " \n\n Submitted SCL: "
                        + scl.getStatement();
                UIPlugin.logInfo(initMsgs);

                EndevorServiceAxisCallback callback = new EndevorServiceAxisCallback();
                // The call returns at once and the callback is filled on an Axis2 thread. The loop
                // below waits for it.
                sender.sendReceiveNonBlocking(payload, callback);

                // Cancellation is checked between 500 ms sleeps, so it is noticed within about
                // half a second. An interrupted sleep is swallowed and the loop goes on.
                while (!callback.isComplete() && !repo.isRetrieveJobCanceling()) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                    }
                }
                // A cancel returns the node as it was; no rows have been read yet.
                if (repo.isRetrieveJobCanceling()) {
                    String cancelMsgs = "[" + repo.getConnectionName() + "] - Listing Subsystems has been cancelled!";
                    UIPlugin.logInfo(cancelMsgs);
                    return repositoryNode;
                }

                // The raw response element is parsed back into the stub's response type to reach
                // its return code, message and attachments.
                OMElement oReturn = callback.getElement();
                submitSCLResponse = EndevorServiceStub.SubmitSCLResponse.Factory
                        .parse(oReturn.getXMLStreamReaderWithoutCaching());
                result = submitSCLResponse.get_return();
                // retrieve Attachments if we have any for possible processing
                EndevorServiceStub.Attachments[] attachments = result.getAttachments();
                if (attachments != null) {
                    for (int i = 0; i < attachments.length; i++) {
                        if (attachments[i] != null) {
                            dataHandler = attachments[i].getDD();
                            dDName = attachments[i].getDDName();
                            if (dDName.equals("APIEXTR")) { // List
                                // Actions Subsystems-APIEXTR

                                if (writeToTemp) { // write contents to temp
                                    writeToTemp(dDName, dataHandler);
                                }
                                // The whole attachment is buffered in memory and read with the
                                // platform default charset.
                                buffer = new ByteArrayOutputStream();
                                dataHandler.writeTo(buffer);
                                InputStream fis = new ByteArrayInputStream(buffer.toByteArray());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                                String line = null;
                                int count = 0;
                                try {
                                    // the first line is the header and is skipped
                                    while ((line = reader.readLine()) != null) {
                                        try {
                                            // With count starting at 0, only lines after the first
                                            // become rows. For example, three lines give one
                                            // header and two subsystems. A row whose parse throws
                                            // a RuntimeException is printed and skipped, and
                                            // reading goes on.
                                            if (count > 0) {
                                                Vector<String> v = CSVParse.parseLine(line);
                                                NSubSystem object = new NSubSystem(v);
                                                inventoryList.add(object);

                                            }
                                            count++;
                                        } catch (RuntimeException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } finally {
                                    try {
                                        // Closing in finally runs whether or not the read loop
                                        // ends normally.
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        UIPlugin.logError(e);
                                    }
                                }
                            } else if (dDName.equals("APIMSGS")) {
                                if (writeToTemp) { // write contents to temp
                                    writeToTemp(dDName, dataHandler);
                                }
                                // Message attachments are kept as whole strings for the result
                                // check below.
                                apimsgs = IOUtils.readAttachmentToString(dataHandler);
                            } else if (dDName.equals("C1MSGS1")) { // MSGLIST
                                // or MSGS1
                                if (writeToTemp) { // write contents to temp
                                    writeToTemp(dDName, dataHandler);
                                }
                                c1msgs1 = IOUtils.readAttachmentToString(dataHandler);
                            } else if (dDName.equals("C1MSGSA")) {
                                if (writeToTemp) { // write contents to temp
                                    writeToTemp(dDName, dataHandler);
                                }
                                c1msgsa = IOUtils.readAttachmentToString(dataHandler);
                            }
                        }
                    }
                }
                // display Results messages regarding what happened
                failure = WSUtils.determineResult(result, apimsgs, c1msgs1, c1msgsa);
                // Called once per listing with that listing's return and reason codes.
                retInfo.setHighReturnCode(result.getReturnCode(), result.getReasonCode());
                // check RC
                switch (Integer.parseInt(result.getReturnCode())) {
                // The numeric return code picks only the log level: 0 is info, 4 or 8 is a
                // warning, and anything else, such as 12, is an error. A non-numeric code throws
                // NumberFormatException, which is caught below and sets failure.
                case 0:
                    UIPlugin.logInfo(new StringBuilder("[").append(repo.getConnectionName())
                            .append("] - List of Subsystems was successful: RC = ")
                            .append(result.getReturnCode()).append(";  \n\n").append(result.getMessage())
                            .toString());
                    break;
                case 4:
                case 8:
                    UIPlugin.logWarning(new StringBuilder("[").append(repo.getConnectionName())
                            .append("] - List of Subsystems: RC = ")
                            .append(result.getReturnCode()).append(";  \n\n").append(result.getMessage())
                            .toString());
                    break;
                default:
                    UIPlugin.logError(new StringBuilder("[").append(repo.getConnectionName())
                            .append("] - List of Subsystems: RC = ")
                            .append(result.getReturnCode()).append(";  \n\n").append(result.getMessage())
                            .toString());
                    break;
                }
            } // end try
            catch (ADBException e) {
                // ADB mapping errors mark failure and set code 1000, which skips the stage listing
                // and the tree steps.
                failure = true;
                retInfo.setRetcode(1000);
                e.printStackTrace();
                UIPlugin.logError(e);
            } catch (Exception e) {
                // Transport and other errors get a readable message from
                // WSUtils.determineExceptionMessage before logging, with the same failure
                // handling.
                failure = true;
                retInfo.setRetcode(1000);
                e.printStackTrace();
                errMsg = WSUtils.determineExceptionMessage(e, repo);
                UIPlugin.logError(errMsg, e);
            }
            // second step - get the Environments, Stages
            if (!failure && !repo.isRetrieveJobCanceling()) {
                // The second step repeats the first with the same sender, submitSCL and scl
                // objects. Only the statement and the callback change.
                try {
                    request.setScl("LIST STAGE * . ");
                    request.setServerName(repo.getEndevorServer());
                    request.setServerPortNumber(repo.getPort());
                    request.setDataSource(repo.getdataSource());
                    request.setUserId(repo.getUserName());
                    if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {
                        DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
                        if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
                            request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
                        }
                    } else {
                        request.setPassword(repo.getUserPassword());
                    }
                    request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");
                    // Clears the state left by the subsystem listing, so the stage result is
                    // judged only on the stage response's own messages.
                    errMsg = "";
                    failure = false;
                    apimsgs = c1msgs1 = c1msgsa = null;

                    try {
                        scl.setStatement(request.getScl());
                        scl.setAttachments(buildAttachments(request.getAttachmentsMap()));
                        submitSCL.setScl(scl);
                        OMElement payload2 = submitSCL.getOMElement(EndevorServiceStub.SubmitSCL.MY_QNAME, OMAbstractFactory.getOMFactory());
                        LOGGER.debug(payload2.getText());

                        String initMsgs2 = "Listing Stages ...";
                        initMsgs2 = "[" + repo.getConnectionName() + "] - " + initMsgs2 + " \n\n Submitted SCL: "
                                + scl.getStatement();
                        UIPlugin.logInfo(initMsgs2);

                        // A new callback is used because each one holds only one response.
                        EndevorServiceAxisCallback callback2 = new EndevorServiceAxisCallback();
                        sender.sendReceiveNonBlocking(payload2, callback2);

                        while (!callback2.isComplete() && !repo.isRetrieveJobCanceling()) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception ex) {
                            }
                        }
                        // A cancel here returns before the tree is built, so the subsystem rows
                        // already read are dropped.
                        if (repo.isRetrieveJobCanceling()) {
                            String cancelMsgs2 = "[" + repo.getConnectionName() + "] - Listing Stages has been cancelled!";
                            UIPlugin.logInfo(cancelMsgs2);
                            return repositoryNode;
                        }
                        OMElement oReturn2 = callback2.getElement();
                        submitSCLResponse = EndevorServiceStub.SubmitSCLResponse.Factory
                                .parse(oReturn2.getXMLStreamReaderWithoutCaching());
                        result = submitSCLResponse.get_return();
                        // retrieve Attachments if we have any for processing
                        EndevorServiceStub.Attachments[] attachments = result.getAttachments();
                        if (attachments != null) {
                            for (int i = 0; i < attachments.length; i++) {
                                if (attachments[i] != null) {
                                    dataHandler = attachments[i].getDD();
                                    dDName = attachments[i].getDDName();
                                    if (dDName.equals("APIEXTR")) { // List
                                        // Actions
                                        // Stages-APIEXTR
                                        if (writeToTemp) { // write contents to temp file
                                            writeToTemp(dDName, dataHandler);
                                        }
                                        buffer = new ByteArrayOutputStream();
                                        dataHandler.writeTo(buffer);
                                        InputStream fis = new ByteArrayInputStream(buffer.toByteArray());
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                                        String line = null;
                                        int count = 0;
                                        try {
                                            // the first line is the header and is skipped
                                            while ((line = reader.readLine()) != null) {
                                                try {
                                                    if (count > 0) {
                                                        Vector<String> v = CSVParse.parseLine(line);
                                                        // Stage rows use the same header skip as subsystem
                                                        // rows. Here a parse error is also sent to the UI
                                                        // log.
                                                        Stage object = new Stage(v);
                                                        stageList.add(object);

                                                    }
                                                    count++;
                                                } catch (RuntimeException ex) {
                                                    ex.printStackTrace();
                                                    UIPlugin.logError(ex);
                                                }
                                            }
                                        } finally {
                                            try {
                                                fis.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                UIPlugin.logError(e);
                                            }
                                        }

                                    } else if (dDName.equals("APIMSGS")) {
                                        if (writeToTemp) { // write contents to temp file
                                            writeToTemp(dDName, dataHandler);
                                        }
                                        apimsgs = IOUtils.readAttachmentToString(dataHandler);
                                    } else if (dDName.equals("C1MSGS1")) { // MSGLIST
                                        // or
                                        // MSGS1
                                        if (writeToTemp) { // write contents to temp file
                                            writeToTemp(dDName, dataHandler);
                                        }
                                        c1msgs1 = IOUtils.readAttachmentToString(dataHandler);
                                    } else if (dDName.equals("C1MSGSA")) {
                                        if (writeToTemp) { // write contents to temp file
                                            writeToTemp(dDName, dataHandler);
                                        }
                                        c1msgsa = IOUtils.readAttachmentToString(dataHandler);
                                    }
                                }
                            }
                        } // end attachments processing
                        // check results
                        failure = WSUtils.determineResult(result, apimsgs, c1msgs1, c1msgsa);
                        // Records the stage listing's codes the same way as the subsystem listing
                        // did.
                        retInfo.setHighReturnCode(result.getReturnCode(), result.getReasonCode());
                        // check RC
                        switch (Integer.parseInt(result.getReturnCode())) {
                        // Uses the same log levels as for subsystems: 0 info, 4 or 8 warning,
                        // anything else error.
                        case 0:
                            UIPlugin.logInfo(new StringBuilder("[").append(repo.getConnectionName())
                                    .append("] - List of Stages was successful: RC = ")
                                    .append(result.getReturnCode()).append(";  \n\n")
                                    .append(result.getMessage()).toString());
                            break;
                        case 4:
                        case 8:
                            UIPlugin.logWarning(new StringBuilder("[").append(repo.getConnectionName())
                                    .append("] - List of Stages: RC = ")
                                    .append(result.getReturnCode()).append(";  \n\n")
                                    .append(result.getMessage()).toString());
                            break;
                        default:
                            UIPlugin.logError(new StringBuilder("[").append(repo.getConnectionName())
                                    .append("] - List of Stages: RC = ")
                                    .append(result.getReturnCode()).append(";  \n\n")
                                    .append(result.getMessage()).toString());
                            break;
                        }
                    } catch (ADBException e) {
                        failure = true;
                        // A stage-listing failure sets code 1000 and skips the tree step.
                        retInfo.setRetcode(1000);
                        e.printStackTrace();
                        UIPlugin.logError(e);
                    } catch (Exception e) {
                        failure = true;
                        // As above, the message comes from WSUtils.determineExceptionMessage.
                        retInfo.setRetcode(1000);
                        e.printStackTrace();
                        errMsg = WSUtils.determineExceptionMessage(e, repo);
                        UIPlugin.logError(errMsg, e);
                    }
                } catch (Exception e) {
                    // Catches errors while refilling the request, such as a bad pass ticket. It
                    // sets failure but leaves the return code as it was.
                    failure = true;
                    UIPlugin.logError(e);
                }

            }
            // third step - copy the entry flag of matching stages onto the subsystems
            if (!failure && !repo.isRetrieveJobCanceling()) {
                // The full stage list is stored on the connection before the subsystems are
                // changed.
                repo.storeEnvironments(stageList);

                // Keeps stageList order, which the environment sequence numbers below depend on.
                stgarray = stageList.toArray() ;

                NSubSystem ele;
                Iterator iter = inventoryList.iterator();
                NSubSystem actualSub = null;
                Stage actualStg = null;
                // Each subsystem is compared with every stage. A stage must match site id,
                // environment name, stage name and stage id, and then also the stage sequence
                // number, before its entry flag is copied. If several stages match, the last one
                // wins. A subsystem with no match keeps the flag parsed from its own row.
                while (iter.hasNext()) {
                    actualSub = (NSubSystem) iter.next();

                    Iterator iterStg=stageList.iterator();
                    while (iterStg.hasNext()) {
                        actualStg = (Stage) iterStg.next();

                        if(actualSub.getSiteId().equals(actualStg.getSiteId()) &&
                                actualSub.getEnvName().equals(actualStg.getEnvName()) &&
                                actualSub.getStgName().equals(actualStg.getStgName()) &&
                                actualSub.getStgId().equals(actualStg.getStgId())) {

                            if (actualSub.getStgSeqNum().equals(actualStg.getStgSeqNum())) {
                                actualSub.setIsEntry(actualStg.getIsEntry());
                            }
                        }
                    }
                }
            // fourth step
            // build the system / subsystem / environment / stage tree under the repository node
            inventory = new NSubSystem[inventoryList.size()];
            // Rows keep the order the service returned them. The grouping below depends on rows
            // for the same system, subsystem, environment and stage being next to each other.
            inventory = inventoryList.toArray(inventory);

            if (inventory==null) {
                if (LOGGER.isDebugEnabled()){LOGGER.debug("getAllSubsystems(Connection, RepositoryNode) inventory == null - end");}
                return null;
            }
            elements = new LinkedList<NSubSystem>();
            for (int i=0; i<inventory.length; i++) {
                elements.add(inventory[i]);
            }

            // Each save variable holds the name last seen at its level. A new node is made only
            // when the name changes, and each change resets the levels below it. For example, rows
            // SYS1/SUB1/DEV/1, SYS1/SUB1/DEV/2 and SYS1/SUB2/DEV/1 make all four levels, then only
            // stage 2, then SUB2 with a fresh DEV and stage 1 under it.
            String saveEnv = null, saveSys = null, saveSub = null, saveStg = null;
            EnvironmentNode env = null;
            SystemNode sys = null;
            SubSystemNode sub = null;
            RepositoryStageNode stg = null;

            // The repository node is named after the connection.
            repositoryNode.setNodeName(repo.getConnectionName());

            for (int i = 0; i < elements.size(); i++) {
                ele = (NSubSystem)elements.get(i);
                if (LOGGER.isDebugEnabled()) {LOGGER.debug( new StringBuilder("getAllSubsystems(Connection, RepositoryNode) ele[").append(i).append("]=").append(ele.getSysName()).append(",")
                        .append(ele.getSbsName()).append(",").append(ele.getEnvName()).append(",").append(ele.getStgId()).append(",").append(ele.getSbsName()).append(", isEntry=").append(ele.getIsEntry()).toString());}
                // Whatever node setChild returns becomes the parent for the next levels, so the
                // node that ends up in the tree is the one that gets the children.
                if (saveSys==null || !saveSys.equals(ele.getSysName())) {
                    saveSys = ele.getSysName();
                    sys = new SystemNode();
                    sys.setNodeName(saveSys);
                    sys = (SystemNode)repositoryNode.setChild(sys, true);
                    saveSub = null;
                    saveEnv = null;
                    saveStg = null;
                }
                // A subsystem change resets environment and stage, so an environment is rebuilt
                // under each subsystem even when its name repeats.
                if (saveSub==null || !saveSub.equals(ele.getSbsName())) {
                    saveSub = ele.getSbsName();
                    sub = new SubSystemNode();
                    sub.setNodeName(saveSub);
                    sub = (SubSystemNode)sys.setChild(sub, true);
                    saveEnv = null;
                    saveStg = null;
                }
                if (saveEnv==null || !saveEnv.equals(ele.getEnvName())) {
                    saveEnv = ele.getEnvName();
                    env = new EnvironmentNode();
                    env.setNodeName(saveEnv);
                    // the environment takes the position of its last stage in the stage list
                    for(int j=0; j < stgarray.length; j++) {

                        Stage current = (Stage) stgarray[j];

                        // For stages ordered DEV/1, DEV/2, QA/1, QA/2, DEV gets 1 and QA gets 3.
                        // An environment with no stage row keeps the node's default number.
                        if(current.getEnvName().equals((String) ele.getEnvName())) {
                            env.setEnvironmentSequenceNumber(j);
                        }
                    }

                    env = (EnvironmentNode)sub.setChild(env);
                    saveStg = null;
                }
                // Stages are told apart by stage id. The sequence number comes from the row, and
                // the entry flag is set only when the matching step found one or the row had one.
                if (saveStg == null || !saveStg.equals(ele.getStgId())) {
                    saveStg = ele.getStgId();
                    stg = new RepositoryStageNode();
                    stg.setSequenceNum(ele.getStgSeqNum());
                    stg.setNodeName(saveStg);
                    if(ele.getIsEntry() != null) {
                        stg.setEntry(ele.getIsEntry());
                    }
                    stg = (RepositoryStageNode)env.setChild(stg);
                }
            }
            // Called once, after the whole tree has been built.
            repositoryNode.refreshFinished();

            if (LOGGER.isDebugEnabled()){LOGGER.debug(new StringBuilder("getAllSubsystems(Connection conn=").append(repo).append(", RepositoryNode repositoryNode=").append(repositoryNode).append(") - end").toString());}
            }
            return repositoryNode;
        } catch (Exception e) { // end try
            // Catches errors outside the inner tries, such as a failed version check call or a bad
            // pass ticket in the first step. They are logged, and the node is returned as it
            // stands.
            UIPlugin.logError(e);
        } finally {
            // Runs on every exit, including the early returns, so the next retrieval starts with
            // the cancel flag off.
            repo.isRetrieveJobCanceling(false);
        }

        // Reached only after the outer catch.
        return repositoryNode;
    }

    /**
     * Writes one attachment to a file named from the DD name and the current timestamp, with
     * colons replaced by underscores. For example, APIMSGS gives C:\Temp\APIMSGS_INV followed by
     * the stamp and .CSV. A missing folder or any other IOException is logged, not thrown. A
     * second write with the same name overwrites the first.
     */
    public final void writeToTemp(String dDName, DataHandler dataHandler) {
        Date date = new Date();
        Timestamp ts = new Timestamp(date.getTime());
        String stamp = ts.toString();
        stamp = stamp.replace(":", "_");
        String fileName = new StringBuilder("C:\\Temp\\").append(dDName).append("_INV")
                .append(stamp).append(".CSV").toString();
        File file = new File(fileName);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            dataHandler.writeTo(fileOutputStream);
            fileOutputStream.flush();
        } catch (java.io.IOException e) {
            UIPlugin.logError("Temporary location is not existing", e);
        }
    }

    /**
     * These response-handler callbacks do nothing. All response data is read directly inside
     * getRepository.
     */
    public void processData(Vector<String> line) {
    }

    public void setTableData(Vector<String> header, Vector<String> labels,
            boolean refresh) {
    }

    public void setMessage(String msg) {
    }

    public void threadComplete() {
    }

    public void setXMLStream(String xmlStream) {
    }

}
