/*
 * Sends one delete SCL statement, built by DeleteSCL, to the submitSCL operation of the Endevor
 * web service for the connection that matches the project path, and turns the reply into a
 * ResultsPkg. deleteElement first fills a RequestDH with server, port, data source, user and
 * credential. It copies those into stub login properties and an SCL bean, serializes them to an
 * OMElement and sends it synchronously through an Axis2 ServiceClient. Reply attachments named
 * APIMSGS, C1MSGS1 and C1MSGSA are read into strings and appended to the result message. The
 * return code picks the log level. writeToTemp can copy an attachment's content to a timestamped
 * file.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.scl.DeleteSCL;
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
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

public class DeleteSCLAction implements ISubmitSCLResponseDataHandler {

	private static final Logger LOGGER = Logger.getLogger(DeleteSCLAction.class);

	/**
	 * Adds nothing to SubmitSCLRequest; it only holds the request fields until they are copied
	 * into the stub beans below.
	 */
	class RequestDH extends SubmitSCLRequest {

	}

	private EndevorServiceStub.Attachments[] buildAttachments(Object map) {
		return null;
	}

	/**
	 * Failures are logged, not thrown. Null comes back if anything fails before the reply is
	 * parsed. Once it is parsed the package already exists, so a later failure returns it with some
	 * fields unset.
	 */
	public final ResultsPkg deleteElement(Project prj, DeleteSCL deleteSCL) {

		RequestDH request = new RequestDH();

		// If the lookup gives null, the first repo call throws inside the outer try, so the
		// failure is only logged and the method returns null.
		Connection repo = ConnectionList.getInstance().getConnection(
				prj.getPath());

		// pkg stays null until the reply is parsed; each message holder stays null when its
		// attachment is absent and then adds "" to the message.
		ResultsPkg pkg = null;
		boolean writeToTemp = false;
		String apimsgs = null;
		String c1msgs1 = null;
		String c1msgsa = null;
		try {
			request.setScl(deleteSCL.generateSCLStatement());
			request.setServerName(repo.getEndevorServer());
			request.setServerPortNumber(repo.getPort());
			request.setDataSource(repo.getdataSource());
			request.setUserId(repo.getUserName());
			// A non-empty pass ticket is decoded as a JWT and its "passticket" claim is used as
			// the password; if that claim is missing the password stays unset. A malformed token
			// throws from decode and lands in the outer catch. Without a ticket, the stored
			// password is used.
			if(repo.getPassTicket()!=null && !repo.getPassTicket().isEmpty()){
				DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
				if(decodedPassTicket.getClaims()!=null && decodedPassTicket.getClaims().get("passticket")!=null){
					request.setPassword (decodedPassTicket.getClaims().get("passticket").asString());
				}
			}else{
				request.setPassword(repo.getUserPassword());
			}
			request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");

			String errMsg = "";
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
				scl.setWsParameters("Category=\"E\"");
				submitSCL.setScl(scl);

				org.apache.axiom.om.OMFactory omf = OMAbstractFactory.getOMFactory();
				
				// The stub bean is serialized under its own qualified name, and this element is
				// both logged and sent as the request body.
				OMElement payload = submitSCL.getOMElement(EndevorServiceStub.SubmitSCL.MY_QNAME, omf);
				LOGGER.debug(payload.getText());


				IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();

				ServiceClient sender = new ServiceClient(); 
				Options options = new Options();
				String endpointAddress = repo.getProtocol()+"://" + request
						.getServerName() + ":" + request
						.getServerPortNumber() + "/EndevorService/services/" +
						"EndevorService";
				LOGGER.debug(">Endevor Endpoint Address: " + endpointAddress);
				EndpointReference targetEPR = new EndpointReference(endpointAddress);
				options.setTo(targetEPR);
				options.setAction("urn:submitSCL");
				options.setProperty("enableMTOM", "true");
				options.setProperty("enableSwA", "true");
				options.setTransportInProtocol("http");
				// The preference holds seconds; a stored 120 becomes a 120000 ms timeout.
				options.setTimeOutInMilliSeconds(store
						.getInt("pref_connection_axis_timeout") * 1000);

				sender.setOptions(options);

				String initMsgs = "Delete Element action invocation; ";
				initMsgs = "["+repo.getConnectionName()+ "] - " + initMsgs + " \n\n Submitted SCL: "+scl.getStatement();
				// Log the Operation that has been invoked
				UIPlugin.logInfo(initMsgs);
				EndevorServiceStub.SubmitSCLResponse submitSCLResponse = null;
				// Blocks until the reply arrives or the timeout passes; an AxisFault from here
				// goes to the generic catch, which asks WSUtils for a readable message.
				OMElement oReturn = sender.sendReceive(payload);
				submitSCLResponse = EndevorServiceStub.SubmitSCLResponse.Factory.parse(oReturn
						.getXMLStreamReaderWithoutCaching());
				EndevorServiceStub.Result result = submitSCLResponse.get_return();
				EndevorServiceStub.Attachments[] attachments = result.getAttachments();

				// Null entries are skipped and other DD names are ignored; if a name repeats, the
				// later attachment's text replaces the earlier one.
				if (attachments != null) 
				{
					for (int i = 0; i < attachments.length; i++) 
					{
						if (attachments[i] != null) 
						{
							DataHandler dataHandler = attachments[i].getDD();
							String dDName = attachments[i].getDDName();
							
							if (dDName.equals("APIMSGS")) 
							{
								if (writeToTemp) {
									writeToTemp(dDName, dataHandler);
								}
								apimsgs = IOUtils.readAttachmentToString(
										dataHandler);
								
							} 
							else if (dDName.equals("C1MSGS1")) 
							{
								if (writeToTemp) {
									writeToTemp(dDName, dataHandler);
								}
								c1msgs1 = IOUtils.readAttachmentToString(
										dataHandler);
							} 
							else if (dDName.equals("C1MSGSA")) 
							{
								if (writeToTemp) {
									writeToTemp(dDName, dataHandler);
								}
								c1msgsa = IOUtils.readAttachmentToString(
										dataHandler);
							}
						}
					}
				}
				String message = result.getMessage();
				// With message "M", no report and only APIMSGS "A", the result is "M; \n\n;
				// \n\nA".
				message = message
						+ "; \n\n"
						+ (result.getReport() == null ? "" : result
								.getReport()) // handle NPEs
								+ "; \n\n"
				+ (apimsgs == null ? "" : apimsgs)
				+ (c1msgs1 == null ? "" : c1msgs1)
				+ (c1msgsa == null ? "" : c1msgsa);

				// Written back so the log lines in the switch below also carry the report and
				// attachment text.
				result.setMessage(message);
				
				pkg = new ResultsPkg();
				pkg.setErrorMessage(message);
				// parseInt accepts leading zeros, so "0012" gives 12; non-numeric text throws
				// NumberFormatException into the generic catch.
				pkg.setReasoncode(Integer.parseInt(result.getReasonCode()));
				pkg.setRetcode(Integer.parseInt(result.getReturnCode()));

				// Return code 0 logs info, 4 and 8 log a warning, and 12 or any other value, for
				// example 16, logs an error.
				switch(Integer.parseInt(result.getReturnCode())){
				case 0:
					UIPlugin.logInfo("["+repo.getConnectionName()+"] - Element Delete was successful: RC = "+result.getReturnCode()+";  \n\n"+result.getMessage());
					break;
				case 4:
				case 8:
					UIPlugin.logWarning("["+repo.getConnectionName()+ "] - Element Delete: RC = "+result.getReturnCode()+";  \n\n"+result.getMessage());
					break;
				case 12:
				default:
					UIPlugin.logError("["+repo.getConnectionName()+ "] - Element Delete: RC = "+result.getReturnCode()+";  \n\n"+result.getMessage());
					break;
				}

			} catch (ADBException e) {
				e.printStackTrace();
				UIPlugin.logError(
						e);
			} catch (Exception e) {
				e.printStackTrace();
				errMsg = WSUtils.determineExceptionMessage(e, repo);
				UIPlugin.logError(errMsg, e);
			}

		} catch (Exception e) {
			UIPlugin.logError(e);
		}

		return pkg;

	}

	public final void writeToTemp(String dDName, DataHandler dataHandler) {
		Date date = new java.util.Date();
		Timestamp ts = new Timestamp(date.getTime());
		// The timestamp text has its colons turned into underscores, so a time part 10:15:30.5
		// becomes 10_15_30.5, giving a name of the form C:\Temp\APIMSGS_TRA<timestamp>.CSV.
		String fileName = "C:\\Temp\\" + dDName + "_TRA" + String.valueOf(ts).replace(":", "_") + ".CSV";
		File file = new File(fileName);
		try {
			// try-with-resources closes the stream even when writeTo fails; an existing file of
			// the same name is overwritten.
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
				dataHandler.writeTo(fileOutputStream);
				fileOutputStream.flush();
			}
		} catch (IOException e) {
			UIPlugin.logError("Temporary location is not existing"
					,e);
		}
	}

	public void processData(Vector<String> line) {

	}

	@Override
	public void setMessage(String message) {

	}

	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows,
			boolean allowFiltering) {

	}

	@Override
	public void setXMLStream(String xmlStream) {

	}

	@Override
	public void threadComplete() {

	}
}
