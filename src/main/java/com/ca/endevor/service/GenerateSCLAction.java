/*
 * Builds an SCL GENERATE ELEMENT statement from a project, an element descriptor and action
 * options, submits it to the Endevor web service's submitSCL operation through Axis2, and returns
 * the outcome as a ResultsPkg. generateElement first composes the statement in the requestSCL
 * field, copies the connection and credentials into a request holder, and builds the SubmitSCL
 * payload from it. It then sends the payload, parses the result, gathers three named message
 * attachments and joins them into one message, logging by return code. Exceptions are logged and
 * yield a null package; writeToTemp can dump an attachment to disk when enabled.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.element.ActionOption;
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
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

public class GenerateSCLAction implements ISubmitSCLResponseDataHandler {
	private static final Logger LOGGER = Logger.getLogger(GenerateSCLAction.class);
	/**
	 * Rebuilt from scratch at the start of each generateElement call, so it holds only the latest
	 * statement.
	 */
	private String requestSCL = null;	
	/**
	 * Holder whose inherited setters carry the SCL text, server, port, data source and credentials
	 * between the steps of generateElement.
	 */
	class RequestDH extends SubmitSCLRequest {		
	}
	
	
	private EndevorServiceStub.Attachments[] buildAttachments(Object map) {
		return null;
	}
	
	
	public final ResultsPkg generateElement(Project prj, ElementDescriptor fromDesc, ActionOption actOpt) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuilder("generateElement(Project, ElementDescriptor, ActionOption)").append(" - start").toString());
		}
		RequestDH request = new RequestDH();		
		Connection repo = ConnectionList.getInstance().getConnection(prj.getPath());
		ResultsPkg pkg = null;
			
		//when set, the attachments are also written to temporary files
		boolean writeToTemp = false;
	 	
		//all the messages from all the different streams
		String apimsgs = null;
		String c1msgs1 = null;
		String c1msgsa = null;
		
		// In place, the element is generated where the descriptor says it lives; otherwise the
		// project's location is used with the element's type, e.g. element PGM1 of type COBOL
		// gives GENERATE ELEMENT 'PGM1' FROM ENV DEV SYS FIN SUB AP TYP COBOL STA 1.
		if(actOpt.isGenerateInPlace()){
			requestSCL = "GENERATE ELEMENT '" +  fromDesc.getEle() + "' FROM ENV " +
					fromDesc.getEnv() + " SYS " + fromDesc.getSys() + " SUB " + fromDesc.getSub() + " TYP " +
					fromDesc.getTyp() + " STA " +  fromDesc.getStg();
		}else{
			requestSCL = "GENERATE ELEMENT '" +  fromDesc.getEle() + "' FROM ENV " +
					prj.getEnvironment() + " SYS " + prj.getSystem() + " SUB " + prj.getSubsystem() + " TYP " +
					fromDesc.getTyp() + " STA " +  prj.getStage();
		}
		
		// OPT is always written; every later clause is an option.
		requestSCL += " OPT";
		
		// These checks run before any try block, so a null CCID on the descriptor throws to the
		// caller. A matching descriptor CCID is always written, even when empty, while a different
		// option CCID is written only if non-empty; a value holding an apostrophe, such as AB'C,
		// is wrapped in double quotes as CCI "AB'C".
		if(fromDesc.getCcid().equals(actOpt.getCcid())){
			if(fromDesc.getCcid().contains("'")){
				requestSCL += " CCI \"" + fromDesc.getCcid() + "\"";
			}else{
				requestSCL += " CCI '" + fromDesc.getCcid() + "'";
			}
		}else{
			if(actOpt.getCcid().length() > 0){
				if(actOpt.getCcid().contains("'")){
					requestSCL += " CCI \"" + actOpt.getCcid() + "\"";
				}else{
					requestSCL += " CCI '" + actOpt.getCcid() + "'";
				}
			}
		}
		
		// Same rule as the CCID for the comment; only the option's comment is null-checked.
		if(fromDesc.getComm().equals(actOpt.getComment())){
			if(fromDesc.getComm().contains("'")){
				requestSCL += " COM \"" + fromDesc.getComm() + "\"";
			}else{
				requestSCL += " COM '" + fromDesc.getComm() + "'";
			}
		}else{
			if(actOpt.getComment() != null && actOpt.getComment().length() > 0){
				if(actOpt.getComment().contains("'")){
					requestSCL += " COM \"" + actOpt.getComment() + "\"";
				}else{
					requestSCL += " COM '" + actOpt.getComment() + "'";
				}
			}
		}
		
		
		// Signout is overridden when the descriptor's flag is exactly Y or the option asks for it.
		if(fromDesc.getOverride().equals("Y") || actOpt.isOverrideSignoutGen()){
			requestSCL += " OVE SIGNO";
		}
			
		//COPY is added unless generating in place or without source
		if(!actOpt.isGenerateInPlace() && !actOpt.isGenerateNoSource()){
			requestSCL += " COP";
		}
		
		// COP and NOSO are never both written, since COP requires no-source to be off.
		if(actOpt.isGenerateNoSource()){
			requestSCL += " NOSO";
		}
		
		// The processor group is upper-cased and written without quotes.
		if(actOpt.getProcGroupOverride() && actOpt.getProcGroup().length() > 0){
			requestSCL += " PRO GRO EQ " +  actOpt.getProcGroup().toUpperCase();
		}
		
		
		// The period ends the statement, e.g. ... STA 1 OPT CCI 'CHG1' COM 'FIX' COP .
		requestSCL += " .";
		System.out.println(new StringBuilder("Generate SCL: ").append(requestSCL).toString());
		
		
		LOGGER.debug(new StringBuilder("Request SCL :").append(requestSCL).toString());
    
		try {
			
			request.setScl(requestSCL);
			// If no connection was found for the project path, repo is null and this throws into
			// the outer catch, so null is returned.
			request.setServerName(repo.getEndevorServer());
			request.setServerPortNumber(repo.getPort());
			request.setDataSource(repo.getdataSource());
        
			request.setUserId(repo.getUserName());
        
			// Either use the pass ticket or user password depending on which is set
			if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {
				// The pass ticket is read as a JWT and its passticket claim becomes the password;
				// if the claim is absent, no password is set.
				DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
	
				if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
					request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
				}
			} else {
				request.setPassword(repo.getUserPassword());
			}
			
			  request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"" );
			  String errMsg = "";
			  ServiceClient sender = null;
			//REQUEST
			try {																		
					EndevorServiceStub.LoginProperties loginProperties =
						new EndevorServiceStub.LoginProperties();
	
					// The login values come from the request holder, so they match the connection
					// copied above.
					loginProperties.setDataSource(request.getDataSource());
					loginProperties.setUserId(request.getUserId());
					loginProperties.setPassword(request.getPassword());
	
					EndevorServiceStub.SubmitSCL submitSCL = new EndevorServiceStub.SubmitSCL();
					submitSCL.setLoginProperties(loginProperties);
	
					EndevorServiceStub.SCL scl = new EndevorServiceStub.SCL();	
					scl.setStatement(request.getScl());
					// buildAttachments returns null for any input, so the statement is sent with
					// no attachments.
					scl.setAttachments(buildAttachments(request.getAttachmentsMap()));
					scl.setWsParameters("Category=\"E\"");
					
					submitSCL.setScl(scl);
	
					OMElement payload = submitSCL.getOMElement(
							EndevorServiceStub.SubmitSCL.MY_QNAME,
									OMAbstractFactory.getOMFactory());
	
					LOGGER.debug(payload.getText());
	
					IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
	
					sender = new ServiceClient();
					Options options = new Options();
					//Reference to target endpoint
					String endpointAddress = repo.getProtocol()+"://"+ request.getServerName() + ":" +
							request.getServerPortNumber() + "/EndevorService/services/EndevorService";
	
					LOGGER.debug(new StringBuilder(">Endevor Endpoint Address: ").append(endpointAddress).toString());
					EndpointReference targetEPR = new EndpointReference(endpointAddress);
					options.setTo(targetEPR);
					options.setAction("urn:submitSCL");
	
					// Setup MTOM Options
					options.setProperty("enableMTOM", "true");
					options.setProperty("enableSwA", "true");
	
					options.setTransportInProtocol("http");
					// The preference is in seconds, e.g. 30 becomes 30000 ms; unlike the version
					// check there is no retry.
					options.setTimeOutInMilliSeconds(store.getInt("pref_connection_axis_timeout")*1000);
					sender.setOptions(options);
	
					String initMsgs = "Generate Element action invocation; ";
			
					initMsgs = new StringBuilder("[").append(repo.getConnectionName()).append("] - ").append(initMsgs)
							.append(" \n\n Submitted SCL: ").append(scl.getStatement()).toString();
					UIPlugin.logInfo(initMsgs);
	
					OMElement oReturn = sender.sendReceive(payload);
	
					//RESPONSE
					EndevorServiceStub.SubmitSCLResponse  submitSCLResponse = EndevorServiceStub.SubmitSCLResponse.Factory.parse(oReturn.getXMLStreamReaderWithoutCaching());	
					EndevorServiceStub.Result result = submitSCLResponse.get_return();			
	     
					// get the attachments from the response
					EndevorServiceStub.Attachments[] attachments = result.getAttachments();
	
					// Only APIMSGS, C1MSGS1 and C1MSGSA are kept, and a later attachment with the
					// same name replaces the earlier text; a null DD name throws and ends up in
					// the generic catch.
					if (attachments != null) {
						for (int i = 0; i < attachments.length; i++) {
							if (attachments[i] != null) {
								DataHandler dataHandler = attachments[i].getDD();
								String dDName = attachments[i].getDDName();
								if (dDName.equals("APIMSGS")) {
									if (writeToTemp) {
										writeToTemp(dDName, dataHandler);
									}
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
							}
						}
					}
	     
					// A null result message becomes the text null; with message OK, no report,
					// APIMSGS A and C1MSGS1 B the result is OK; \n\n; \n\nAB.
					String message = result.getMessage();        
					message += "; \n\n" + (result.getReport() == null ? "" : result.getReport()) +
							"; \n\n" + (apimsgs == null ? "" : apimsgs) +
							(c1msgs1 == null ? "" : c1msgs1) +
							(c1msgsa == null ? "" : c1msgsa);
					result.setMessage(message);
										
					pkg = new ResultsPkg();
					pkg.setErrorMessage(message);
					// pkg is already assigned, so if a code is not numeric the parse throws, the
					// generic catch logs it, and the caller still gets a package holding the
					// message without these codes.
					pkg.setReasoncode(Integer.parseInt(result.getReasonCode()));
					pkg.setRetcode(Integer.parseInt(result.getReturnCode()));
					
					// RC 0 is logged as information, 4 and 8 as warnings, and any other code, such
					// as 12, as an error.
					switch(Integer.parseInt(result.getReturnCode())){
						case 0 :
							UIPlugin.logInfo(new StringBuilder("[").append(repo.getConnectionName()).append("] - ")
									.append("Element Generate was successful: Endevor RC = ").append(result.getReturnCode()).append(";  \n\n")
									.append(result.getMessage()).toString());
							break;
	
						case 4 :
						case 8 :
							UIPlugin.logWarning(new StringBuilder("[").append(repo.getConnectionName()).append("] - ")
									.append("Element Generate Action: RC = ").append(result.getReturnCode()).append(";  \n\n")
									.append(result.getMessage()).toString());
							break;
	
						default :
							UIPlugin.logError(new StringBuilder("[").append(repo.getConnectionName()).append("] - ")
		                      .append("Element Generate Action: RC = ").append(result.getReturnCode()).append(";  \n\n")
		                      .append(result.getMessage()).toString());
	  
					}
					
	
			} catch (ADBException e) {
				e.printStackTrace();
				UIPlugin.logError(e);
	
			} catch (Exception e) {
				e.printStackTrace();
				// WSUtils turns the exception into text tied to this connection before logging.
				errMsg = WSUtils.determineExceptionMessage(e, repo);		
				UIPlugin.logError(errMsg, e);
			} finally {
				// The client's configuration context and transport are released on every outcome.
				if (sender != null) {
					sender.cleanup();
				}
			}        
      
		} catch (Exception e) {
			// Reached by failures while filling the request, such as a null connection or an
			// undecodable pass ticket; pkg stays null.
			UIPlugin.logError(e);
		}


		// Non-null only once the response was parsed up to creating the package.
		return pkg;
	}

	  /**
	   * Writes one attachment to a CSV file in the fixed C:\Temp folder, named from the DD name,
	   * _GEN and the current timestamp with colons replaced by underscores, since colons are not
	   * allowed in Windows file names. Any IOException, including a missing folder, is logged and
	   * not thrown.
	   */
	  public final void writeToTemp(String dDName, DataHandler dataHandler) {
			Date dates = new Date();
	    	Timestamp tsp = new Timestamp(dates.getTime());
	    	String fileName = "C:\\Temp\\" + dDName + "_GEN" + String.valueOf(tsp).replace(":", "_") + ".CSV";
	    	File checkAttachToFile = new File(fileName);
	    	
	        try (FileOutputStream fileOutputStream = new FileOutputStream(checkAttachToFile)){
	            
	        	
	        	dataHandler.writeTo(fileOutputStream);
	            fileOutputStream.flush();
	            
	        } catch (IOException ex) {

	        	UIPlugin.logError("Temporary location is not existing", ex);
	        }
	  }
	  
	/**
	 * Every ISubmitSCLResponseDataHandler callback is a no-op, because generateElement reads the
	 * response itself.
	 */
	public void processData(Vector<String> line) {		
		
	}

	@Override
	public void setXMLStream(String xmlStream) {	
		
	}

	@Override
	public void threadComplete() {
		
	}

	@Override
	public void setMessage(String message) {	
		
	}

	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows, boolean allowFiltering) {
		
	}
}
