/*
 * Lists the summary of levels for one element, or its component summary, from an Endevor web
 * service and returns the entries as an array. getElementsSummary builds a LIST ELEMENT SCL
 * statement from the element descriptor and logs in with the project's stored connection. It then
 * starts an asynchronous getElementSummary call and polls its callback until the call finishes or
 * the progress monitor is cancelled. The reply's message attachments are read into strings, merged
 * into the result message, and logged at a level chosen by the return code.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.element.ElementDescriptor;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.Project;
import com.ca.endevor.service.scl.ISubmitSCLResponseDataHandler;
import com.ca.endevor.service.scl.SubmitSCLRequest;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.service.stub.EndevorServiceStub.Attachments;
import com.ca.endevor.service.stub.EndevorServiceStub.ElementSummary;
import com.ca.endevor.service.stub.EndevorServiceStub.GetElementSummary;
import com.ca.endevor.service.stub.EndevorServiceStub.LoginProperties;
import com.ca.endevor.service.stub.EndevorServiceStub.Result;
import com.ca.endevor.service.stub.EndevorServiceStub.ResultElementSummary;
import com.ca.endevor.service.stub.EndevorServiceStub.SCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCL;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class GetElementSummaryActions implements
		ISubmitSCLResponseDataHandler {
	/**
	 * Latest SCL statement built by getElementsSummary; it is instance state, so calls that share
	 * one instance overwrite each other's value.
	 */
	private String requestSCL = null;

	// Instances of nested classes

	class RequestDH extends SubmitSCLRequest {
	};

	/**
	 * Returns the ElementSummary array from the reply, or null when the monitor is cancelled or
	 * the call fails before a reply is read. actionType 0 asks for the element summary and 1 for
	 * the component summary.
	 */
	public Object[] getElementsSummary(Project prj,ElementDescriptor ele, int actionType, IProgressMonitor monitor) {
		boolean writeToTemp = false;

		// Variables declaration
		String apimsgs = null;
		String c1msgs1 = null;
		String c1msgsa = null;
		ResultElementSummary resultElementSummary = null;
		ElementSummary[] elementSummary = null;
		Result result = null;
		String summaryType = null;

		// The connection is found by the project's path; its credentials, server address and name
		// feed the login, endpoint and log lines below.
		Connection repo = ConnectionList.getInstance().getConnection(
				prj.getPath());

		// Set the specific type (Component or Element according to performing
		// action)
		switch (actionType) {
		// Example: element PROG1 in env DEV, system SYS1, subsystem SUB1, type COBOL, stage 1 with
		// actionType 0 yields LIST ELEMENT 'PROG1' FROM ENV DEV SYS SYS1 SUB SUB1 TYP COBOL STA 1
		// DATA  ELEMENT SUMMARY . The padding spaces around each summary kind keep the keywords
		// apart.
		case 0: // ELEMENT
			summaryType = " ELEMENT SUMMARY ";
			break;
		case 1: // COMPONENT
			summaryType = " COMPONENT SUMMARY ";
			break;
		default:
			// Any other action type sends DATA followed directly by the closing period, while the
			// log text still says Element.
			summaryType = "";
		}

		// Prepare Argument for the SCL Text file (request)
		requestSCL = "LIST ELEMENT " + "'" + ele.getEle() + "'" + " FROM ENV " + ele.getEnv()
		    + " SYS " + ele.getSys() + " SUB " + ele.getSub() + " TYP " + ele.getTyp() + " STA " + ele.getStg()
				+ " DATA " + summaryType + ".";

		// Variables declaration
		String errMsg = "";
		try {

			try {

				LoginProperties loginProperties = new LoginProperties();
				loginProperties.setDataSource(repo.getdataSource());
				loginProperties.setUserId(repo.getUserName());
				// A non-empty pass ticket takes precedence over the stored password: it is decoded
				// as a JWT and its passticket claim becomes the password. If that claim is absent,
				// no password is set.
				if (repo.getPassTicket() != null
						&& !repo.getPassTicket().isEmpty()) {
					DecodedJWT decodedPassTicket = JWT.decode(repo
							.getPassTicket());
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
				scl.setStatement(requestSCL);
				scl.setWsParameters("Category=" + "\"" + "C" + "\"");

				GetElementSummary getElementSummary = new GetElementSummary();
				getElementSummary.setLoginProperties(loginProperties);
				getElementSummary.setScl(scl);

				String endpointAddress = repo.getProtocol()+ "://"+ repo.getServerName()+":"
						+ repo.getServerPortNumber()
						+ "/EndevorService/services/EndevorService";

				EndevorServiceStub stub = new EndevorServiceStub(
						endpointAddress);

				ServiceClient serviceClient = stub._getServiceClient();
				Options options = serviceClient.getOptions();
				// 2 * 60000 ms is 120000 ms, the client timeout for the service call.
				options.setTimeOutInMilliSeconds(2 * 60000); // 2 minutes

				// MTOM and SwA let the service send the message datasets back as binary
				// attachments, which the loop below reads through DataHandler.
				options.setProperty("enableMTOM", "true");
				options.setProperty("enableSwA", "true");
				options.setTransportInProtocol("http");
				serviceClient.setOptions(options);

				String action_text = "Element";
				if (actionType == 1)
					action_text = "Component";

				String initMsgs = "List " + action_text
						+ " Summary action invocation; ";
				initMsgs = "[" + repo.getConnectionName() + "]" + " - "
						+ initMsgs + " \n\n Submitted SCL: "
						+ scl.getStatement();
				UIPlugin.logInfo(initMsgs);

                EndevorServiceStubCallback callback = new EndevorServiceStubCallback();
                // The call is started asynchronously so that the loop below can watch the monitor;
                // the callback collects the reply object.
                stub.startgetElementSummary(loginProperties, scl, callback);

                // Polls every 500 ms until the callback reports completion or the user cancels; an
                // interrupted sleep is ignored and polling goes on.
                while (!callback.isDone() && !monitor.isCanceled()) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        // not interested
                    }
                }

                if (!monitor.isCanceled()) {
                    // Only reached when the callback has finished, so getClientData holds the
                    // reply, which is cast to ResultElementSummary.
                    resultElementSummary = (ResultElementSummary) callback.getClientData();

                    result = resultElementSummary.getResult();
                    // An array whose first slot is null is treated as having no entries and is
                    // replaced by an empty array, so the loop below and callers see length 0.
                    elementSummary = resultElementSummary.getElementSummary();
                    // inspect if it is necessary to clean        	    
                    if (elementSummary.length > 0 && elementSummary[0] == null) {
                        // clear array
                        elementSummary = new ElementSummary[0];
                    }

                    // Insert and delete counts equal to Integer.MIN_VALUE are rewritten to -1, so
                    // callers see -1 in place of that value.
                    for (ElementSummary elmsum : elementSummary) {
                        // tweak for min value (not taken into account)
                        if (elmsum.getNumInsert() == java.lang.Integer.MIN_VALUE) {
                            elmsum.setNumInsert(-1);
                        }
                        if (elmsum.getNumDelete() == java.lang.Integer.MIN_VALUE) {
                            elmsum.setNumDelete(-1);
                        }
                    }

                    // Attachments carry the message datasets; a null array or null entries are
                    // skipped.
                    Attachments[] attachments = result.getAttachments();

                    if (attachments != null) {
                        for (int i = 0; i < attachments.length; i++) {
                            if (attachments[i] != null) {

                                // Only APIMSGS, C1MSGS1 and C1MSGSA are read, and other DD names
                                // are ignored. A repeated name replaces the earlier text.
                                DataHandler dataHandler = attachments[i].getDD();
                                String dDName = attachments[i].getDDName();

                                if (dDName.equals("APIMSGS")) {
                                    if (writeToTemp) {
                                        this.writeToTemp(dDName, dataHandler);
                                    }
                                    apimsgs = IOUtils
                                            .readAttachmentToString(dataHandler);

                                } else if (dDName.equals("C1MSGS1")) {
                                    if (writeToTemp) {
                                        this.writeToTemp(dDName, dataHandler);
                                    }

                                    c1msgs1 = IOUtils
                                            .readAttachmentToString(dataHandler);
                                } else if (dDName.equals("C1MSGSA")) {
                                    if (writeToTemp) {
                                        this.writeToTemp(dDName, dataHandler);
                                    }

                                    c1msgsa = IOUtils
                                            .readAttachmentToString(dataHandler);
                                }

                            }
                        }
                    }

                    // Merge messages coming from different sources...
                    String message = result.getMessage();

                    // The parts are joined as message, report, and then the three datasets back to
                    // back, with a missing report or dataset replaced by an empty string.
                    message = message
                            + "; \n\n"
                            + (result.getReport() == null ? "" : result
                                    .getReport())
                            + "; \n\n"
                            + (apimsgs == null ? "" : apimsgs)
                            + (c1msgs1 == null ? "" : c1msgs1)
                            + (c1msgsa == null ? "" : c1msgsa);

                    // Overwrite it!!
                    result.setMessage(message);

                    // 0 is logged as info, 4 and 8 as warnings, and any other code as an error. A
                    // return code that is not a whole number makes parseInt throw, the catch below
                    // logs it, and the method then returns the summaries already read.
                    switch (Integer.parseInt(result.getReturnCode())) {
                    case 0:
                        UIPlugin.logInfo("["
                                + repo.getConnectionName()
                                + "]"
                                + " - "
                                + "List of Summary of Levels"
                                + " was successful: RC = "
                                + result.getReturnCode() + ";  \n\n"
                                + result.getMessage());
                        break;
                    case 4:
                    case 8:

                        UIPlugin.logWarning("[" + repo.getConnectionName()
                                + "] - " + "List of Summary of Levels"
                                + ": RC = " + result.getReturnCode()
                                + ";  \n\n" + result.getMessage());
                        break;

                    default:
                        UIPlugin.logError("[" + repo.getConnectionName() + "]"
                                + " - " + "List of Summary of Levels"
                                + ": RC = " + result.getReturnCode() + ";  \n\n"
                                + result.getMessage());
                    }

                    return elementSummary; 
                } else {
                    String cancelMsgs = "[" + repo.getConnectionName() + "]" + " - "
                            + "List " + action_text + " Summary action has been cancelled!";
                    UIPlugin.logInfo(cancelMsgs);
                    // Null tells the caller that the action was cancelled rather than that it
                    // returned no entries.
                    return null;
                }
            }

			catch (Exception e) {
				// Failures from building the request, the service call or reading the reply land
				// here. WSUtils builds the logged text from the exception and the connection, and
				// execution then falls through to return whatever elementSummary holds.
				e.printStackTrace();
				errMsg = WSUtils
						.determineExceptionMessage(e, repo);
				UIPlugin.logError(errMsg, e);

			}
		} catch (Exception e) {
			// Catches anything thrown while the inner failure is being logged, so the method still
			// returns.
			UIPlugin.logError(e);
		}

		return elementSummary;

	}

	/**
	 * Writes one attachment to a CSV under C:\Temp, named from the DD name, the text _ELESUM and
	 * the current timestamp. Colons in the timestamp become underscores because Windows file names
	 * cannot contain them. An IOException, such as a missing folder, is logged, not thrown.
	 */
	public final void writeToTemp(String dDName, DataHandler dataHandler) {
		Date date = new Date();
		 
		java.sql.Timestamp ts = new java.sql.Timestamp(date.getTime());
        
        String stamp = ts.toString();
        stamp = stamp.replace(":","_");
 
		String fileName = "C:\\Temp\\" + dDName + "_ELESUM" + stamp + ".CSV";

		File file = new File(fileName);
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			dataHandler.writeTo(fileOutputStream);
			fileOutputStream.flush();
		} catch (IOException e) {
			UIPlugin.logError("Temporary location is not existing", e);
		}
	}

	/********* Implementation of ISubmitSCLResponseDataHandler **********/
	@Override
	public void setXMLStream(String xmlStream) {

	}

	/**
	 * These handler callbacks do nothing; results reach callers only through the return value of
	 * getElementsSummary.
	 */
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
