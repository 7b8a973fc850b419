/*
 * Builds a list-element SCL statement from a project's inventory location and sends it as a SOAP
 * submitSCL request through an Axis2 ServiceClient to the address of the project's connection. It
 * then parses the CSV rows of the returned APIEXTR attachment into ElementId objects. The texts of
 * the APIMSGS, C1MSGS1 and C1MSGSA attachments are appended to the result message, and the return
 * code picks the log level. getMapElements keeps its list in the elements field and returns it,
 * and writeToTemp can copy an attachment to a timestamped file. The response-handler callbacks do
 * nothing.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.CSVParse;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.element.ElementId;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.Project;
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

public class ListComponetsSCLActions implements ISubmitSCLResponseDataHandler {

	/** Software Configuration Logger  */
	private static final Logger LOGGER = Logger.getLogger(ListComponetsSCLActions.class);

	/**
	 * Holds the statement built by the latest getMapElements call; each call replaces it.
	 */
	private String requestSCL = null;
	/**
	 * The list from the latest call; it stays null until a response has been parsed far enough to
	 * build the list.
	 */
	private LinkedList<ElementId> elements = null;

	/**
	 * Attributes of all sub-request common sections (attachment, interface etc.)
	 */
	class RequestDH extends SubmitSCLRequest {
	}

	/**
	 * Returns null, so the submitted SCL carries no attachments.
	 */
	private EndevorServiceStub.Attachments[] buildAttachments(Object map) {
		return null;
	}

	/**
	 * Lists the elements at the project's inventory location.
	 *
	 * @param prj project whose connection and location are used
	 * @return the elements parsed from the APIEXTR attachment, or null when the listing failed
	 */
	public final LinkedList<ElementId> getMapElements(Project prj) {
		RequestDH request = new RequestDH();
		// No list of an earlier call stands for this one.
		elements = null;

		// When true, each handled attachment is also copied to a file through writeToTemp before
		// it is read.
		boolean writeToTemp = false;
		String apimsgs = null;
		String c1msgs1 = null;
		String c1msgsa = null;
		// If this lookup yields null, the first repo call below throws a NullPointerException, the
		// outer catch logs it, and the method returns null.
		Connection repo = ConnectionList.getInstance().getConnection(prj.getPath());

		ArrayList<ElementId> elementList = new ArrayList<ElementId>();
		ElementId[] ndvrElements = null;

		UIPlugin.logInfo("List Element action invocation");

		// For example, element PGM*, environment DEV, system S1, subsystem SB, type COBOL and
		// stage 1 give "LIS ELE PGM* FROM ENV DEV SYS S1 SUB SB TYP COBOL STA 1 OPT PAT LOG SEA
		// RET ALL .".
		requestSCL = new StringBuilder()
				.append("LIS ELE ").append(prj.getElement())
				.append(" FROM ENV ").append(prj.getEnvironment()).append(" SYS ").append(prj.getSystem()).append(" SUB ").append(prj.getSubsystem())
				.append(" TYP ").append(prj.getType()).append(" STA ").append(prj.getStage())
				.append(" OPT PAT LOG SEA RET ALL .").toString();
		try {
			request.setScl(requestSCL);
			request.setServerName(repo.getEndevorServer());
			request.setServerPortNumber(repo.getPort());
			request.setDataSource(repo.getdataSource());
			request.setUserId(repo.getUserName());
			// set either password or passticket
			if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {
				DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
				if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
					request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
				}
			} else {
				request.setPassword(repo.getUserPassword());
				// leave this out of logs
			}
			// Only the data source, user, password and statement are copied into the stub objects
			// below; these parameters stay on the request object.
			request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");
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
				scl.setAttachments(buildAttachments(request.getAttachmentsMap()));
				scl.setWsParameters("Category=\"C\"");
				submitSCL.setScl(scl);

				// The request is serialized to an OMElement because it is sent through the raw
				// ServiceClient.sendReceive rather than a generated stub operation.
				OMElement payload = submitSCL.getOMElement(
						EndevorServiceStub.SubmitSCL.MY_QNAME,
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
				options.setProperty("enableMTOM", "true");
				options.setProperty("enableSwA", "true");
				options.setTransportInProtocol("http");

				// The preference holds seconds and Axis2 expects milliseconds, so 30 becomes
				// 30000.
				options.setTimeOutInMilliSeconds(store.getInt("pref_connection_axis_timeout") * 1000);
				sender.setOptions(options);
				OMElement oReturn = sender.sendReceive(payload);
				// decode SOAP response;
				submitSCLResponse =
						EndevorServiceStub.SubmitSCLResponse.Factory.parse(oReturn.getXMLStreamReaderWithoutCaching());
				EndevorServiceStub.Result result = submitSCLResponse.get_return();

				EndevorServiceStub.Attachments[] attachments = result.getAttachments();
				// attachments (datasets)
				if (attachments != null) {
					int len = attachments.length;

					for (int i = 0; i < len; i++) {
						if ((attachments[i] == null)) {
							// nothing to process
							continue;
						}
						DataHandler dataHandler = attachments[i].getDD();
						String dDName = attachments[i].getDDName();
						// handled datasets: APIEXTR, APIMSGS, C1MSGS1, C1MSGSA
						if (dDName.equals("APIEXTR")) {
							if (writeToTemp) {
								writeToTemp(dDName, dataHandler);
							}

							// The whole attachment is buffered in memory before it is read line by
							// line.
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							dataHandler.writeTo(buffer); //write DataHandler to OutputStream
							InputStream fis = new ByteArrayInputStream(buffer.toByteArray());

							// InputStreamReader uses the platform default charset to decode the
							// CSV bytes.
							BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

							String line = null;
							int count = 0;
							ElementId object = null;
							try {

								while ((line = reader.readLine()) != null) {

									try {
										// the first line is the CSV header; parse the following ones
										if (count > 0) {
											Vector<String> v = CSVParse.parseLine(line);
											object = new ElementId(v);
											elementList.add(object);
										}
										count++;
									} catch (RuntimeException e) {
										// parseLine error handling
										UIPlugin.logError("CSV Parsing error: record line:" + count + ". Reason message: ", e);
										e.printStackTrace();
									}
								}
							} finally {
								try {
									// Closing the byte-array stream releases the source of the
									// reader; nothing is held open beyond memory.
									fis.close();
								} catch (IOException e) {
									e.printStackTrace();
									UIPlugin.logError(e);
								}
							}

						} else if (dDName.equals("APIMSGS")) {
							if (writeToTemp) {
								writeToTemp(dDName, dataHandler);
							}

							// The message texts are kept so that they can be appended to the
							// result message after the loop.
							apimsgs = IOUtils.readAttachmentToString(dataHandler);

						} else if (dDName.equals("C1MSGS1")) {
							if (writeToTemp) {
								writeToTemp(dDName, dataHandler);
							}

							c1msgs1 = IOUtils.readAttachmentToString(dataHandler);

						} else if (dDName.equals("C1MSGSA")) {
							if (writeToTemp) {
								writeToTemp(dDName, dataHandler);
							}

							c1msgsa = IOUtils.readAttachmentToString(dataHandler);
						}
					} // end of attachments processing
				}
				// The list is copied through an array into a new LinkedList, keeping the order of
				// the response rows.
				ndvrElements = new ElementId[elementList.size()];
				ndvrElements = elementList.toArray(ndvrElements);

				elements = new LinkedList<>();
				for (int i = 0; i < ndvrElements.length; i++) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("getMapElements(prj.getName=" + prj.getName() + ") ndvrElements[" + i + "]=" + ndvrElements[i].getSignoutId() +
								" " + ndvrElements[i].getElement());
					}
					elements.add(ndvrElements[i]);
				}

				String message = result.getMessage();
				// For example, message "RC0", APIMSGS "A" and the other two absent give "RC0;
				// \n\nA". A null message becomes the text "null" through string concatenation.
				message = message + "; \n\n" + (apimsgs == null ? "" : apimsgs) + (c1msgs1 == null ? "" : c1msgs1) + (c1msgsa == null ? "" : c1msgsa);
				result.setMessage(message);

				// A non-numeric return code throws NumberFormatException into the catch below, but
				// elements has already been filled and is still returned.
				switch (Integer.parseInt(result.getReturnCode())) {
				case 0:
					UIPlugin.logInfo("List of Elements" + " was successful: RC = "
							+ result.getReturnCode() + "\n" + result.getMessage());

					break;
				// Return codes 4 and 8 are only warnings; the list is returned the same way as for
				// 0.
				case 4:
					UIPlugin.logWarning(result.getMessage());
					break;
				case 8:
					UIPlugin.logWarning(result.getMessage());
					break;
				default:
					// all other return codes are logged as errors
					UIPlugin.logError(result.getMessage());
				}
			} catch (ADBException e) {
				e.printStackTrace();
				UIPlugin.logError(e);
			} catch (Exception e) {
				e.printStackTrace();
				// WSUtils derives a readable message from the exception and the connection
				// settings.
				errMsg = WSUtils.determineExceptionMessage(e, repo);
				UIPlugin.logError(errMsg, e);
			}
		} catch (Exception e) {
			UIPlugin.logError(e);
		}//General Exception 
		// The value is null when a failure happened before the list was built; otherwise it holds
		// the parsed elements, possibly none.
		return elements;
	}

	/**
	 * Copies one attachment to a file named after the DD name and the current time.
	 * Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff", and its colons are replaced with
	 * underscores so that the result is usable in a Windows file name. A write failure is logged
	 * and not rethrown.
	 */
	public final void writeToTemp(String dDName, DataHandler dataHandler) {
		// Write to temp for debug
		Date date = new Date();
		Timestamp ts = new Timestamp(date.getTime());
		// use current timestamp postfix
		String stamp = ts.toString();
		stamp = stamp.replace(":", "_"); 
		String fileName = "C:\\Temp\\" + dDName + "_ELE" + stamp + ".CSV";
		File file = new File(fileName);
		try (FileOutputStream fileOutputStream = new FileOutputStream(file);) {
			dataHandler.writeTo(fileOutputStream);
			fileOutputStream.flush();
		} catch (IOException e1) {
			UIPlugin.logError("Temporary location is not existing", e1);
		}
	}

	/**
	 * The response-handler callbacks below are empty, because getMapElements handles the response
	 * itself.
	 */
	@Override
	public void setMessage(String message) {
		//no data processing yet
	}

	public void processData(Vector<String> line) {
		//no data processing yet
	}

	@Override
	public void setXMLStream(String xmlStream) {
		//no data processing yet
	}

	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows, boolean allowFiltering) {
		//no data processing yet
	}

	@Override
	public void threadComplete() {
		//no data processing yet
	}
}
