/*
 * Builds an Endevor LIST TYPE SCL statement from a type descriptor and action options, sends it
 * through an Axis2 web-service stub with credentials taken from the connection, and returns the
 * types in the response. Attachments named APIMSGS, C1MSGS1 and C1MSGSA are read into strings and
 * passed with the result to WSUtils.determineResult. The return and reason codes go into the
 * caller's ResultsPkg, and the outcome is logged at a level chosen by return code. Exceptions are
 * logged rather than thrown. The SCL-handler callbacks have empty bodies.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.EndevorTypeDescriptor;
import com.ca.endevor.model.Connection;
import com.ca.endevor.service.scl.ISubmitSCLResponseDataHandler;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.service.stub.EndevorServiceStub.Attachments;
import com.ca.endevor.service.stub.EndevorServiceStub.GetElementSummary;
import com.ca.endevor.service.stub.EndevorServiceStub.LoginProperties;
import com.ca.endevor.service.stub.EndevorServiceStub.Result;
import com.ca.endevor.service.stub.EndevorServiceStub.ResultType;
import com.ca.endevor.service.stub.EndevorServiceStub.SCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCL;
import com.ca.endevor.service.stub.EndevorServiceStub.Type;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;

/*
 * 
 * Lists a type via the Endevor web service.
 *
 */
public class GetTypeActions implements ISubmitSCLResponseDataHandler {

	/**
	 * Holds the statement built by the latest getEndevorType call; each call overwrites it, so
	 * calls sharing one instance share this value.
	 */
	private String requestSCL = null;
	
	/**
	 * Returns the Type array from the response, or null if the request fails before the response
	 * is read; retInfo is updated only once a response arrives.
	 */
	public Object[] getEndevorType(EndevorTypeDescriptor typeDesc,  ActionOption actOpt, Connection connection, boolean ignoreStage, ResultsPkg retInfo) {

		boolean writeToTemp = false;
		
		// attachment contents
		String apimsgs = null;
		String c1msgs1 = null;
		String c1msgsa = null;
		
		Result result = null;
		ResultType resultType = null;
		Type[] endevorType = null;

		final Connection repo = connection;

		// For example, type COBOL, environment DEV, system FIN, stage 1, search off and logical
		// path give "LIST TYPE COBOL FROM ENV DEV SYS FIN STA 1 OPTIONS  NOSEARCH  PATH LOGICAL ."
		this.requestSCL = "LIST TYPE " + typeDesc.getType() +
		" FROM ENV " + typeDesc.getEnvironment() +
		" SYS " + typeDesc.getSystem();
		// With ignoreStage set, no STA clause is added, so the stage is left unspecified.
		if (!ignoreStage) {
			this.requestSCL += " STA " + typeDesc.getStageId();
		}
		//Options
    	this.requestSCL += " OPTIONS ";
    	
	    if (!actOpt.isSearch()) // if it's not da search then we add to option list. 
	    	this.requestSCL += " NOSEARCH ";
	    
	    // The two RETURN clauses are checked independently, so both are appended when both flags
	    // are set.
	    if (actOpt.isReturnall()) // if it's return all then we add to option list. 
	    	this.requestSCL += " RETURN ALL ";
	    
	    if (actOpt.isReturnfirst()) // if it's return first then we add to option list. 
	    	this.requestSCL += " RETURN FIRST ";   	    	

		if (actOpt.isPathLogical()) {
			this.requestSCL += " PATH LOGICAL ";
		} else {
			this.requestSCL += " PATH PHYSICAL ";
		}	    
	    
		// The period ends the SCL statement.
		this.requestSCL += ".";
		
		String errMsg = "";

		// The outer catch handles anything thrown while the inner catch builds or logs its error
		// message.
		try {
			try {
				
		        LoginProperties loginProperties = new LoginProperties();
		        
		        loginProperties.setDataSource(repo.getdataSource());
		        loginProperties.setUserId(repo.getUserName());
		        
		        // If a PassTicket is present
		        if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {	  
		        	
		        	// Decode the PassTicket
		        	DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
		        	
		        	// Extract only the actual PassTicket value
		        	if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
		        		loginProperties.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
		        	}
		        	
		        } else {
					loginProperties.setPassword(repo.getUserPassword());
		        }
		        
		 		SubmitSCL submitSCL = new SubmitSCL();
		 		
		 		submitSCL.setLoginProperties(loginProperties);
		        
		        SCL scl = new SCL();
		        scl.setStatement(this.requestSCL);
		        scl.setWsParameters("Category=\"C\"");
		        
		        GetElementSummary getElementSummary = new GetElementSummary();
		        
		 		getElementSummary.setLoginProperties(loginProperties);
		        
		 		getElementSummary.setScl(scl);

		 		// Instantiate the Service Stub
				String endpointAddress = connection.getProtocol() + "://" + connection.getServerName() + ":" + connection.getServerPortNumber() + "/EndevorService/services/EndevorService";
	            EndevorServiceStub stub = new EndevorServiceStub(endpointAddress);
	            
	            // Set the Timeout
		    	ServiceClient serviceClient = stub._getServiceClient();
		    	Options options = serviceClient.getOptions();
		    	// The value 120000 ms is a two-minute timeout.
		    	options.setTimeOutInMilliSeconds(120000L);
		    	// MTOM and SwA are enabled so the response can carry the message attachments read
		    	// below.
		    	options.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_MTOM,"true");
		    	options.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_SWA,"true");   	
		    	options.setTransportInProtocol("http");
		        serviceClient.setOptions(options);
	           
	            String initMsgs = "List Type action invocation; ";
	            initMsgs = "[" + connection.getConnectionName() + "] - " + initMsgs + " \n\n Submitted SCL: " + scl.getStatement();
	            UIPlugin.logInfo(initMsgs);
	            
	            resultType = stub.getType(loginProperties, scl);
	            result = resultType.getResult();
	            endevorType = resultType.getType();
	            
	            // Attachments are matched by DD name; null entries and other names are skipped,
	            // and a repeated name keeps the last one read. A message string stays null when
	            // its attachment is absent.
	            Attachments[] attachments = result.getAttachments();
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
								c1msgsa= IOUtils.readAttachmentToString(dataHandler);							
							}
						}
		            }
		            
	            }
	            WSUtils.determineResult(result, apimsgs, c1msgs1,c1msgsa);   
				
				// The codes are recorded before the switch, so retInfo is set even when the return
				// code then fails to parse.
				retInfo.setHighReturnCode(result.getReturnCode(), result.getReasonCode());

				// A non-numeric return code throws NumberFormatException, which the inner catch
				// logs; endevorType is already set, so the types are still returned. Code 0 logs
				// info, 4 and 8 log warnings, and any other code, such as 12, logs an error.
				switch (Integer.parseInt(result.getReturnCode())) {
				case 0:
		            UIPlugin.logInfo("[" + connection.getConnectionName() + "] - " + "List Type action was successful: RC = " + result.getReturnCode() + "; " + " \n\n" + result.getMessage());						
					break;
				case 4:
				case 8:				
		            UIPlugin.logWarning("[" + connection.getConnectionName() + "] - " + "List Type action" + ": " + "RC = " + result.getReturnCode() + "; "  + " \n\n" + result.getMessage());				
					break;
				default:
		            UIPlugin.logError("[" + connection.getConnectionName() + "] - " + "List Type action" + ": " + "RC = " + result.getReturnCode() + "; "  + " \n\n" + result.getMessage());				
					break;
				}
					            
			} catch (Exception e) {
				e.printStackTrace();
				// The message comes from WSUtils.determineExceptionMessage with the connection
				// passed in.
				errMsg = WSUtils.determineExceptionMessage(e, repo);
	            UIPlugin.logError(errMsg, e);
			} 
		} catch (Exception e) {
            UIPlugin.logError(e);
		}
		// The value is null only if the exception came before the response's types were read.
		return endevorType;

	}


	/**
	 * These callbacks do nothing here; results reach the caller only through the return value and
	 * retInfo.
	 */
	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows, boolean allowFiltering) {
	}

	@Override
	public void setXMLStream(String xmlStream) {
	}

	@Override
	public void setMessage(String message) {
	}

	@Override
	public void threadComplete() {
	}

	/**
	 * Writes the raw attachment to a CSV file under C:\Temp, named from the DD name and the
	 * current timestamp. An IOException, for example from a missing directory, is logged and not
	 * thrown.
	 */
	public final void writeToTemp(String dDName, DataHandler dataHandler) {
		
		Date date = new Date();
		Timestamp ts = new Timestamp(date.getTime());
		String stamp = ts.toString();
		// Colons are replaced because Windows does not allow them in file names.
		stamp = stamp.replace(":", "_"); //$NON-NLS-1$ //$NON-NLS-2$

		String fileName = "C:\\Temp\\" + dDName + "_ELESUM" + stamp + ".CSV"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File file = new File(fileName);

		try (FileOutputStream fileOutputStream = new FileOutputStream(file);) {


			dataHandler.writeTo(fileOutputStream);
			fileOutputStream.flush();

		} catch (IOException e) {
			UIPlugin.logError("Temporary location is not existing", e);
		}
		
	}

}
