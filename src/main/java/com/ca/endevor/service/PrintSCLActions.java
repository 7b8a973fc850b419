/*
 * Builds SCL PRINT statements for either a dataset member or an element at an inventory location,
 * sends each one as a non-blocking Axis2 submitSCL call to the service endpoint of the project's
 * connection, and packs the reply into a ResultsPkg. Both print methods take the same path: they
 * resolve the Connection from the project path, fill a request holder with server, login and SCL,
 * and copy those values into stub objects. They then send the call and poll the callback until it
 * completes or the monitor is cancelled, and finally parse the response. The PRINT attachment
 * array becomes the package stream, while message attachments are read as text and appended, with
 * the report, to the result message. Return and reason codes are copied into the package and
 * logged at a level chosen by the return code.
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
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

public class PrintSCLActions implements ISubmitSCLResponseDataHandler {

	private static final Logger LOGGER = Logger.getLogger(PrintSCLActions.class);

	/**
	 * Empty subclass used as a local holder: each print call fills one with SCL, server, port,
	 * data source, user and password, then reads those values back into the stub objects.
	 */
	class RequestDH extends SubmitSCLRequest {

	}

	/**
	 * Holds the SCL text of a print call; each method overwrites it before sending, so its value
	 * reflects whichever call ran last on this instance.
	 */
	private String requestSCL = null;

	private EndevorServiceStub.Attachments[] buildAttachments(Object map) {
		// not implemented yet; no attachments are sent with the request
		return null;
	}

	/**
	 * The handler callbacks do nothing; results are delivered through the ResultsPkg returned by
	 * the print methods instead.
	 */
	public void processData(Vector<String> line) {

	}

	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows, boolean allowFiltering) {

	}

	@Override
	public void setMessage(String message) {

	}

	@Override
	public void setXMLStream(String xmlStream) {

	}

	@Override
	public void threadComplete() {

	}

	/*
	 * This method constructs the SCL Command for the Print Member function and
	 * submits it to the Endevor Web Service API. Returns the results package,
	 * or null if the action was cancelled.
	 */
	final public ResultsPkg printMember(Project prj, String dsname, String member, IProgressMonitor monitor) {
		RequestDH request = new RequestDH();
		ResultsPkg pkg = null;

		// get the connection from the connection full path
		Connection repo = ConnectionList.getInstance().getConnection(prj.getPath());

		// The loop calls writeToTemp for each recognised attachment only when this local flag is
		// true.
		boolean writeToTemp = false; // toggling true or false will determine if
										// the attachment is written to a temp
										// location for viewing
		String apimsgs = null;
		// Text of the message attachments; each stays null if its DD is absent, and a null one is
		// then appended as an empty string.
		String c1msgs1 = null;
		String c1msgsa = null;

		// DD name of the attachment holding the printed output
		String sclAttachmentDD = "PRINT";

		// When executing Print Member function, there are no Options
		requestSCL = "PRINT MEMBER '" + member + "'" + " FROM DSNAME " + dsname + " TO ATTACHMENT " + sclAttachmentDD;

		// The trailing period ends the SCL statement, e.g. member ABC in dataset X.Y gives PRINT
		// MEMBER 'ABC' FROM DSNAME X.Y TO ATTACHMENT PRINT .
		requestSCL = requestSCL + " .";

		LOGGER.debug("Request SCL :" + requestSCL);

		try {
			request.setScl(requestSCL);
			request.setServerName(repo.getEndevorServer());
			request.setServerPortNumber(repo.getPort());
			request.setDataSource(repo.getdataSource());
			request.setUserId(repo.getUserName());
			// A non-empty pass ticket is read as a JWT whose passticket claim supplies the
			// password; the stored user password is used only when there is no ticket. A malformed
			// token makes JWT.decode throw, and the outer catch logs it before null is returned.
			if (null != repo.getPassTicket() && !(repo.getPassTicket().isEmpty())) {
				DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
					if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
						request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
					}

			} else {
				request.setPassword(repo.getUserPassword());
			}
			request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");

			EndevorServiceStub.SubmitSCLResponse submitSCLResponse = null;
			try {
				// Copies the credentials from the holder into the login block of the SOAP call.
				EndevorServiceStub.LoginProperties loginProperties = new EndevorServiceStub.LoginProperties();
				loginProperties.setDataSource(request.getDataSource());
				loginProperties.setUserId(request.getUserId());
				loginProperties.setPassword(request.getPassword());

				EndevorServiceStub.SubmitSCL submitSCL = new EndevorServiceStub.SubmitSCL();
				submitSCL.setLoginProperties(loginProperties);

				EndevorServiceStub.SCL scl = new EndevorServiceStub.SCL();
				scl.setStatement(request.getScl());
				// currently always returns null, so no attachments are sent
				EndevorServiceStub.Attachments[] attachments = buildAttachments(request.getAttachmentsMap());
				scl.setAttachments(attachments);
				scl.setWsParameters("Category=\"E\"");

				submitSCL.setScl(scl);

				// Serialises the stub into an AXIOM element under the submitSCL QName; this
				// element is the payload sent below.
				OMElement payload = submitSCL.getOMElement(EndevorServiceStub.SubmitSCL.MY_QNAME,
						OMAbstractFactory.getOMFactory());
				LOGGER.debug(payload.getText());

				IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();

				ServiceClient sender = new ServiceClient();
				Options options = new Options();

				String endpointAddress = repo.getProtocol() + "://" + request.getServerName() + ":"
		                + request.getServerPortNumber() + "/EndevorService/services/EndevorService";
				LOGGER.debug(">Endevor Endpoint Address: " + endpointAddress);
				EndpointReference targetEPR = new EndpointReference(endpointAddress);
				options.setTo(targetEPR);

				options.setAction("urn:submitSCL");
				// MTOM and SOAP with Attachments are enabled so that the binary attachments in the
				// reply, such as the PRINT output, can be received.
				options.setProperty(Constants.Configuration.ENABLE_MTOM, Constants.VALUE_TRUE);
				options.setProperty(Constants.Configuration.ENABLE_SWA, Constants.VALUE_TRUE);

				options.setTransportInProtocol(Constants.TRANSPORT_HTTP);
				// The preference is in seconds, e.g. a stored 60 becomes a 60000 ms timeout.
				options.setTimeOutInMilliSeconds(store.getInt("pref_connection_axis_timeout") * 1000);

				sender.setOptions(options);

				String initMsgs = "Print Member action invocation; ";
				initMsgs = "[" + repo.getConnectionName() + "] - " + initMsgs + " \n\n Submitted SCL: "
						+ scl.getStatement();
				UIPlugin.logInfo(initMsgs);

				// Working with the AxisCallback as known as Non-Blocking style
				// begins here
				EndevorServiceAxisCallback callback = new EndevorServiceAxisCallback();
				// Returns at once; the callback records completion and the response element, which
				// the loop below waits for.
				sender.sendReceiveNonBlocking(payload, callback);
				// poll until the call completes or the monitor is cancelled,
				// sleeping between checks
				while (!callback.isComplete() && (monitor == null || !monitor.isCanceled())) {
					try {
						// Each pass sleeps 500 ms, so a cancel is noticed within about half a
						// second; an interrupt is swallowed and polling continues.
						Thread.sleep(500);
					} catch (Exception ignore) {
					}
				}
				// Checked again because the loop can end either way; with a null monitor the loop
				// runs until the callback completes and this branch is always taken.
				if (monitor == null || !monitor.isCanceled()) {
					OMElement oReturn = callback.getElement();
					submitSCLResponse = EndevorServiceStub.SubmitSCLResponse.Factory
							.parse(oReturn.getXMLStreamReaderWithoutCaching());

					EndevorServiceStub.Result result = submitSCLResponse.get_return();
					attachments = result.getAttachments();
					// Created only after the reply is parsed, so a failure before this point
					// returns null, while a later failure returns this partly filled package.
					pkg = new ResultsPkg();

					// iterate the attachment returned from a request call
					// and save their data
					if (attachments != null) {
						for (int i = 0; i < attachments.length; i++) {
							if (attachments[i] != null) {
								DataHandler dataHandler = attachments[i].getDD();
								String dDName = attachments[i].getDDName();

								// The whole attachment array, not just this entry, is handed to
								// the package as its stream; DD names other than the four listed
								// are ignored.
								if (dDName.equals("PRINT")) {
									if (writeToTemp)
										writeToTemp(dDName, dataHandler);

									pkg.setStream(attachments);
								} else if (dDName.equals("APIMSGS")) {
									if (writeToTemp)
										writeToTemp(dDName, dataHandler);

									apimsgs = IOUtils.readAttachmentToString(dataHandler);
								} else if (dDName.equals("C1MSGS1")) {
									if (writeToTemp)
										writeToTemp(dDName, dataHandler);

									c1msgs1 = IOUtils.readAttachmentToString(dataHandler);
								} else if (dDName.equals("C1MSGSA")) {
									if (writeToTemp)
										writeToTemp(dDName, dataHandler);

									c1msgsa = IOUtils.readAttachmentToString(dataHandler);
								}
							}
						}
					}

					// pull the message from the result set
					String message = result.getMessage();

					// Append the Report, APIMSGS, C1MSGS1 and C1MSGSA
					// information to the Results.Message.
					message = message + "; \n\n" + (result.getReport() == null ? "" : result.getReport()) + "; \n\n"
							+ (apimsgs == null ? "" : apimsgs) + (c1msgs1 == null ? "" : c1msgs1)
							+ (c1msgsa == null ? "" : c1msgsa);
					// reset the message attribute in the result
					result.setMessage(message);

					// The combined text is written back into the result and also stored as the
					// package's error message, whatever the return code.
					pkg.setErrorMessage(message);
					// The codes arrive as strings; a non-numeric value makes parseInt throw into
					// the catch below, leaving the package with its message but without codes.
					pkg.setReasoncode(Integer.parseInt(result.getReasonCode()));
					pkg.setRetcode(Integer.parseInt(result.getReturnCode()));

					// Return code 0 is logged as info, 4 and 8 as warnings, and anything else,
					// e.g. 12 or 16, as an error.
					switch (Integer.parseInt(result.getReturnCode())) {
					case 0:
						UIPlugin.logInfo("[" + repo.getConnectionName() + "] - "
								+ "Print Member Action was successful: RC = " + result.getReturnCode() + ";  \n\n"
								+ result.getMessage());
						break;

					case 4:
					case 8:
						UIPlugin.logWarning("[" + repo.getConnectionName() + "] - " + "Print Member Action: RC = "
								+ result.getReturnCode() + ";  \n\n" + result.getMessage());
						break;
					default:
						UIPlugin.logError("[" + repo.getConnectionName() + "] - " + "Print Member Action: RC = "
								+ result.getReturnCode() + ";  \n\n" + result.getMessage());
						break;
					}
				} else {
					String cancelMsgs = "[" + repo.getConnectionName() + "] - "
							+ "Print Member action has been cancelled!";
					UIPlugin.logInfo(cancelMsgs);
					// Cancellation yields null, which lets callers tell it apart from a call that
					// received a reply.
					return null;
				}

			} catch (ADBException e1) {
				// Both inner handlers log the exception and fall through to return pkg, which is
				// null unless the failure came after it was created.
				e1.printStackTrace();
				UIPlugin.logError(e1);
			} catch (Exception e) {
				e.printStackTrace();
				UIPlugin.logError(e);
			}
		} catch (Exception e) {
			UIPlugin.logError(e);
		}

		return pkg;
	} // end function printMember

	/**
	 * 
	 * @param prj
	 * @param desc
	 * @param type
	 *            - ELEMENT_BROWSE 1 LISTING 2 ELEMENT MASTER 3 ELEMENT HISTORY 4
	 *            ELEMENT CHANGE 5 ELEMENT SUMMARY 6 COMPONENT BROWSE 7
	 *            COMPONENT HISTORY 8 COMPONENT CHANGE 9 COMPONENT SUMMARY 10
	 * @param needVVLL
	 *            - version and level requirement
	 * @return the results package, or null if the action was cancelled
	 */
	final public ResultsPkg printElement(Project prj, ElementDescriptor desc, int type, IProgressMonitor monitor,
			boolean needVVLL) {
		RequestDH request = new RequestDH();
		ResultsPkg pkg = null;

		// get the connection from the connection full path
		Connection repo = ConnectionList.getInstance().getConnection(prj.getPath());

		boolean writeToTemp = false; // toggling true or false will determine
										// if the attachment is written to a
										// temp location for viewing
		String apimsgs = null;
		String c1msgs1 = null;
		String c1msgsa = null;

		// DD name of the attachment holding the printed output
		String sclAttachmentDD = "PRINT";
		String printType;

		// Maps the numeric type to the OPTIONS keyword, each padded with spaces; any other number
		// yields the text unknown, which is appended straight after OPTIONS with no space.
		switch (type) {
		case 1:
			printType = " ELEMENT BROWSE ";
			break;
		case 2:
			printType = " LISTING ";
			break;
		case 3:
			printType = " ELEMENT MASTER ";
			break;
		case 4:
			printType = " ELEMENT HISTORY ";
			break;
		case 5:
			printType = " ELEMENT CHANGE ";
			break;
		case 6:
			printType = " ELEMENT SUMMARY ";
			break;
		case 7:
			printType = " COMPONENT BROWSE ";
			break;
		case 8:
			printType = " COMPONENT HISTORY ";
			break;
		case 9:
			printType = " COMPONENT CHANGE ";
			break;
		case 10:
			printType = " COMPONENT SUMMARY ";
			break;
		default:
			printType = "unknown";
		}

		requestSCL = "PRINT ELEMENT '" + desc.getEle() + "'";

		// Version and level are added only when requested and the type is not 3 (ELEMENT MASTER);
		// e.g. type 3 with needVVLL true still omits them.
		if (type != 3 && needVVLL)
			requestSCL += " VERSION " + desc.getVer() + " LEVEL " + desc.getLev();

		// For type 2 this gives ... TYP t STA s TO ATTACHMENT PRINT OPTIONS LISTING  NOSEARCH,
		// where the padded keyword leaves two spaces before NOSEARCH.
		requestSCL += " FROM ENV " + desc.getEnv() + " SYS " + desc.getSys() + " SUB " + desc.getSub() + " TYP "
				+ desc.getTyp() + " STA " + desc.getStg() + " TO ATTACHMENT " + sclAttachmentDD + " OPTIONS"
				+ printType + " NOSEARCH";

		// Every other type, including unrecognised numbers, gets NOCC.
		if (type != 2) // don't add the NOCC option for Listing
			requestSCL += " NOCC";

		requestSCL = requestSCL + " .";

		LOGGER.debug("Request SCL :" + requestSCL);

		try {
			request.setScl(requestSCL);
			request.setServerName(repo.getEndevorServer());
			request.setServerPortNumber(repo.getPort());
			request.setDataSource(repo.getdataSource());
			request.setUserId(repo.getUserName());
			// Same credential choice as in printMember: the claim of a pass-ticket JWT takes
			// priority over the stored password.
			if (null != repo.getPassTicket() && !(repo.getPassTicket().isEmpty())) {
				DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
					if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
						request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
					}

			} else {
				request.setPassword(repo.getUserPassword());
			}
			request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");

			// Set only when a non-ADB exception occurs, to a message that WSUtils builds from the
			// exception and the connection.
			String errMsg = "";
			EndevorServiceStub.SubmitSCLResponse submitSCLResponse = null;

			try {
				EndevorServiceStub.LoginProperties loginProperties = new EndevorServiceStub.LoginProperties();
				loginProperties.setDataSource(request.getDataSource());
				loginProperties.setUserId(request.getUserId());
				loginProperties.setPassword(request.getPassword());

				EndevorServiceStub.SubmitSCL submitSCL = new EndevorServiceStub.SubmitSCL();
				submitSCL.setLoginProperties(loginProperties);

				EndevorServiceStub.SCL scl = new EndevorServiceStub.SCL();
				scl.setStatement(request.getScl());
				// currently always returns null, so no attachments are sent
				EndevorServiceStub.Attachments[] attachments = buildAttachments(request.getAttachmentsMap());
				scl.setAttachments(attachments);
				scl.setWsParameters("Category=\"E\"");

				submitSCL.setScl(scl);

				OMElement payload = submitSCL.getOMElement(EndevorServiceStub.SubmitSCL.MY_QNAME,
						OMAbstractFactory.getOMFactory());
				LOGGER.debug(payload.getText());

				IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();

				ServiceClient sender = new ServiceClient();
				Options options = new Options();

				String endpointAddress = repo.getProtocol() + "://" + request.getServerName() + ":"
		                + request.getServerPortNumber() + "/EndevorService/services/EndevorService";
				LOGGER.debug(">Endevor Endpoint Address: " + endpointAddress);
				EndpointReference targetEPR = new EndpointReference(endpointAddress);
				options.setTo(targetEPR);

				options.setAction("urn:submitSCL");
				options.setProperty(Constants.Configuration.ENABLE_MTOM, Constants.VALUE_TRUE);
				options.setProperty(Constants.Configuration.ENABLE_SWA, Constants.VALUE_TRUE);

				options.setTransportInProtocol(Constants.TRANSPORT_HTTP);
				options.setTimeOutInMilliSeconds(store.getInt("pref_connection_axis_timeout") * 1000);

				sender.setOptions(options);

				String initMsgs = "Print Element action invocation; ";
				initMsgs = "[" + repo.getConnectionName() + "] - " + initMsgs + " \n\n Submitted SCL: "
						+ scl.getStatement();
				UIPlugin.logInfo(initMsgs);

				// Working with the AxisCallback as known as Non-Blocking style
				// begins here
				EndevorServiceAxisCallback callback = new EndevorServiceAxisCallback();
				sender.sendReceiveNonBlocking(payload, callback);
				// poll until the call completes or the monitor is cancelled,
				// sleeping between checks
				while (!callback.isComplete() && (monitor == null || !monitor.isCanceled())) {
					try {
						Thread.sleep(500);
					} catch (Exception ignore) {
					}
				}
				if (monitor == null || !monitor.isCanceled()) {
					OMElement oReturn = callback.getElement();
					submitSCLResponse = EndevorServiceStub.SubmitSCLResponse.Factory
							.parse(oReturn.getXMLStreamReaderWithoutCaching());

					EndevorServiceStub.Result result = submitSCLResponse.get_return();
					attachments = result.getAttachments();
					pkg = new ResultsPkg();

					// iterate the attachment returned from a request call
					// and save their data
					if (attachments != null) {
						for (int i = 0; i < attachments.length; i++) {
							// Null entries are skipped with continue, which matches the nested
							// null check in printMember.
							if (attachments[i] == null) {
								continue;
							}
							DataHandler dataHandler = attachments[i].getDD();
							String dDName = attachments[i].getDDName();
							// Same DD handling as in printMember: PRINT passes the whole array on,
							// and the three message DDs are read as text.
							if (dDName.equals("PRINT")) {
								if (writeToTemp)
									writeToTemp(dDName, dataHandler);

								pkg.setStream(attachments);
							} else if (dDName.equals("APIMSGS")) {
								if (writeToTemp)
									writeToTemp(dDName, dataHandler);

								apimsgs = IOUtils.readAttachmentToString(dataHandler);
							} else if (dDName.equals("C1MSGS1")) {
								if (writeToTemp)
									writeToTemp(dDName, dataHandler);

								c1msgs1 = IOUtils.readAttachmentToString(dataHandler);
							} else if (dDName.equals("C1MSGSA")) {
								if (writeToTemp)
									writeToTemp(dDName, dataHandler);

								c1msgsa = IOUtils.readAttachmentToString(dataHandler);
							}
						}
					}

					// pull the message from the result set
					String message = result.getMessage();

					// Append the Report, APIMSGS, C1MSGS1 and C1MSGSA
					// information to the Results.Message.
					message = message + "; \n\n" + (result.getReport() == null ? "" : result.getReport()) + "; \n\n"
							+ (apimsgs == null ? "" : apimsgs) + (c1msgs1 == null ? "" : c1msgs1)
							+ (c1msgsa == null ? "" : c1msgsa);
					// reset the message attribute in the result
					result.setMessage(message);

					pkg.setErrorMessage(message);
					pkg.setReasoncode(Integer.parseInt(result.getReasonCode()));
					pkg.setRetcode(Integer.parseInt(result.getReturnCode()));

					// Same mapping as in printMember (0 info, 4 or 8 warning, otherwise error),
					// with Print Elements in the log text.
					switch (Integer.parseInt(result.getReturnCode())) {
					case 0:
						UIPlugin.logInfo("[" + repo.getConnectionName() + "] - "
								+ "Print Elements Action was successful: RC = " + result.getReturnCode() + ";  \n\n"
								+ result.getMessage());
						break;

					case 4:
					case 8:
						UIPlugin.logWarning("[" + repo.getConnectionName() + "] - " + "Print Elements Action: RC = "
								+ result.getReturnCode() + ";  \n\n" + result.getMessage());
						break;
					default:
						UIPlugin.logError("[" + repo.getConnectionName() + "] - " + "Print Elements Action: RC = "
								+ result.getReturnCode() + ";  \n\n" + result.getMessage());
						break;
					}
				} else {
					String cancelMsgs = "[" + repo.getConnectionName() + "] - "
							+ "Print Element action has been cancelled!";
					UIPlugin.logInfo(cancelMsgs);
					return null;
				}
			} catch (ADBException e1) {
				e1.printStackTrace();
				UIPlugin.logError(e1);
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike printMember, this path builds a readable message through WSUtils before
				// logging.
				errMsg = WSUtils.determineExceptionMessage(e, repo);
				UIPlugin.logError(errMsg, e);
			}
		} catch (Exception e) {
			UIPlugin.logError(e);
		}

		return pkg;
	} // end printElement function

	// === FUNCTION HELPERS ===
	final public void writeToTemp(String dDName, DataHandler dataHandler) {
		// for printing response to Temp Location

		Date date = new Date();
		// The current time separates files written at different moments; the timestamp's colons
		// are replaced with underscores because Windows file names cannot contain them.
		Timestamp ts = new Timestamp(date.getTime());

		// Files go to the fixed C:\Temp folder, named from the DD name, the text _ELE, the
		// timestamp and the .CSV extension.
		String fileName = "C:\\Temp\\" + dDName + "_ELE" + String.valueOf(ts).replace(":", "_") + ".CSV";

		File file = new File(fileName);

		// try-with-resources closes the stream even if writeTo fails; an IOException, including
		// one from a missing folder, is logged and not rethrown.
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			dataHandler.writeTo(fileOutputStream);
			fileOutputStream.flush();
		} catch (IOException e) {
			UIPlugin.logError("Temporary location is not existing", e);
		}
	}

}
