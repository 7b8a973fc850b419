/*
 * Builds an Endevor RETRIEVE ELEMENT SCL statement from a project, an element descriptor and
 * optional retrieve parameters, sends it to the connection's EndevorService endpoint through an
 * Axis2 ServiceClient, and packages the reply as a ResultsPkg. retrieveElement does the work in
 * order: it resolves the connection and type, assembles the SCL into the requestSCL field, copies
 * credentials into login properties, sends without blocking and polls a callback, then sorts the
 * returned attachments by DD name. The OUTPUT attachment becomes the package stream, and the
 * message DDs are appended to the result message, which is also stored as the package's error
 * text. writeToTemp saves one attachment to a file, and the handler interface methods have empty
 * bodies.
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
import com.ca.endevor.model.RetrieveElementParameters;
import com.ca.endevor.service.scl.ISubmitSCLResponseDataHandler;
import com.ca.endevor.service.scl.SubmitSCLRequest;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.service.stub.EndevorServiceStub.Attachments;
import com.ca.endevor.service.stub.EndevorServiceStub.LoginProperties;
import com.ca.endevor.service.stub.EndevorServiceStub.Result;
import com.ca.endevor.service.stub.EndevorServiceStub.SCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCLResponse;
import com.ca.endevor.service.stub.EndevorServiceStub.Type;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Produce SCL based on parameters from an action, execute the SCL.
 *
 */

public class RetrieveSCLAction implements ISubmitSCLResponseDataHandler {
    private static final Logger LOGGER = Logger.getLogger(RetrieveSCLAction.class);
    /**
     * Holds the SCL text built by the latest retrieveElement call; each call rebuilds it from
     * scratch before sending.
     */
    private String requestSCL = null;

    /**
     * Adds nothing to SubmitSCLRequest; it only carries the SCL and the connection settings until
     * they are copied into LoginProperties and SCL.
     */
    class RequestDH extends SubmitSCLRequest {

    }

    private Attachments[] buildAttachments(Object map) {
        return null;
    }

    public void processData(Vector<String> line) {}

    /**
     * Assemble the SCL based on input from the {@link ElementDescriptor} to
     * produce the required SCL and execute it using the EndevorServiceStub
     * bindings.
     * @param prj selected project
     * @param desc the {@link ElementDescriptor} describing the element to retrieve
     * @return the {@link ResultsPkg} with the element content at
     * {@link ResultsPkg#getStream()} and any errors associated with the request
     * from Endevor at {@link ResultsPkg#getErrorMessage()}
     */
    public final ResultsPkg retrieveElement(Project prj, ElementDescriptor desc, IProgressMonitor monitor, RetrieveElementParameters elemParms) {
    	RequestDH request = new RequestDH();
    	EndevorServiceStub.LoginProperties loginProperties;
    	ResultsPkg pkg = null;
    	
    	// The connection is looked up by the project's path, so the project must belong to a
    	// registered connection.
    	Connection repo  = ConnectionList.getInstance().getConnection(prj.getPath());	
    	
    	// defaulted variables
		boolean writeToTemp = false ;
    	String apimsgs = "";
    	String c1msgs1 = "";
    	String c1msgsa = "";
    	String sclAttachmentDD = "OUTPUT"; 
    	// The extension falls back to the descriptor's type name when the repository has no
    	// matching Type.
    	String extension = desc.getTyp();
    	
    	// Get Type 
    	Type type = repo.getType(desc.getTyp(),desc.getEnv() ,desc.getStg(),desc.getSys());

    	// For example, a type named COBOL with file extension cbl gives "cbl"; with an empty
    	// extension it gives "COBOL".
    	if (type != null) {
    		extension = type.getTypeName();
    		if (type.getFileExt() != null && !type.getFileExt().isEmpty())
    			extension= type.getFileExt();
    	}

    	String vvll = "";
    	// A version is added only when one is present, e.g. version 01 and level 02 give " VER 01
    	// LEV 02"; the level is then used as is.
    	if (desc.getVer() != null && !desc.getVer().isEmpty()) {
    		vvll = " VER "+desc.getVer()+" LEV "+desc.getLev();
    	}
		
    	// For element PGM1, environment DEV, system SYS1, subsystem SUB1, type COBOL and stage 1
    	// this gives RETRIEVE ELEMENT 'PGM1' FROM ENV 'DEV' SYS 'SYS1' SUB 'SUB1' TYP 'COBOL' STA
    	// 1.
    	requestSCL = "RETRIEVE ELEMENT '"+desc.getEle()+"'"+vvll+" FROM"+
    			" ENV '"+desc.getEnv()+"'"+
    			" SYS '"+desc.getSys()+"'"+
    			" SUB '"+desc.getSub()+"'"+
    			" TYP '"+desc.getTyp()+"'"+
    			" STA "+desc.getStg();
    		
    	// By default, attach OUTPUT to the service.
    	// If an output DSN or path is given, retrieve there instead of attaching OUTPUT.
    	if(elemParms != null)
		{
    		// The DSN and path targets are checked separately, so both TO clauses are appended
    		// when both are set; if parameters are given but both are empty, no TO clause is
    		// added.
    		if(elemParms.getDsn() != null && !elemParms.getDsn().isEmpty() )
		    	requestSCL = requestSCL + " TO DSN "+ elemParms.getDsn();
    		if(elemParms.getUssPath() != null && !elemParms.getUssPath().isEmpty() )
		    	requestSCL = requestSCL + " TO PATH '"+ elemParms.getUssPath() +"' HFSFILE '"+ desc.getEle() +"'";
		}
		else
		requestSCL = requestSCL + " TO ATTACHMENT "+sclAttachmentDD+" PATH "+ "\""+
					ResourcesPlugin.getWorkspace().getRoot().getLocation() +"/"+
					prj.getName().trim() +"/"+"\""+ " LFSFILE \""+ 
					desc.getEle() +"."+ extension+"\" ";
			
       // Options for comment, consolidated change id, override signout, and no signout
       requestSCL = requestSCL + " OPTIONS";
       // A value that contains an apostrophe is wrapped in double quotes instead, e.g. a CCID of
       // O'NEIL becomes CCI "O'NEIL", so the quote does not end the literal.
       if (desc.getCcid() != null && desc.getCcid().contains("'")) 
   		   requestSCL = requestSCL + " CCI \""+desc.getCcid()+"\"";
   	   else 
   		   requestSCL = requestSCL + " CCI '"+desc.getCcid()+"'";
       
       if (desc.getComm() != null && desc.getComm().contains("'")) 
    	   requestSCL = requestSCL + " COM \""+desc.getComm()+"\"";
       else 
    	   requestSCL = requestSCL + " COM '"+desc.getComm()+"'";
    	
       requestSCL = requestSCL + " NOSEARCH";
       
       // Only the exact string "Y" turns on these clauses; any other value leaves them out.
       if(desc.getOverride().equals("Y"))
    	   requestSCL = requestSCL + " OVERRIDE SIGNOUT";
       
       if(desc.getNoSignout().equals("Y"))
    	   requestSCL = requestSCL + " NO SIGNOUT";
       
       if(elemParms != null && elemParms.isReplaceMember())
    	   requestSCL = requestSCL + " REPLACE MEMBER";
       
       // Finish the SCL with a period
       requestSCL = requestSCL + " .";
		
		LOGGER.debug("Request SCL :"+requestSCL);

		
		try{
			 // Initial SOAP message composition 
			request.setScl(requestSCL);

		   
			// Endevor server information
			request.setServerName(repo.getEndevorServer());
			request.setServerPortNumber(repo.getPort());
			request.setDataSource(repo.getdataSource());
			request.setUserId(repo.getUserName());
			// If PassTicket exists, use the pass ticket, otherwise, use the password
			if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty() ) {
				// JWT.decode parses the token without checking its signature; the passticket claim
				// becomes the password, and if that claim is missing no password is set.
				DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
				if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
					request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
				}
			} else {
				request.setPassword(repo.getUserPassword()); 
			}
			request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");    

		    String errMsg = "";
		    SubmitSCLResponse submitSCLResponse = null;

		    try {
		    	/* login properties   */
		    	loginProperties = new LoginProperties();
		    	loginProperties.setDataSource(request.getDataSource());
		    	loginProperties.setUserId(request.getUserId()); 
		    	loginProperties.setPassword(request.getPassword());

		    	// submit scl
		    	SubmitSCL submitSCL = new SubmitSCL();
		    	submitSCL.setLoginProperties(loginProperties);
		    	SCL scl = new SCL();
		    	scl.setStatement(request.getScl());
		    	scl.setAttachments( buildAttachments(request.getAttachmentsMap()));
		    	// Category L goes with an attachment retrieve; when a DSN or path target is given,
		    	// the second call replaces it with Category E.
		    	scl.setWsParameters("Category=\"L\"");
		    	
		    	if(elemParms != null && ((elemParms.getUssPath() != null && !elemParms.getUssPath().isEmpty()) || (elemParms.getDsn() != null && !elemParms.getDsn().isEmpty()))  )
		    		scl.setWsParameters("Category=\"E\"");
		    	
		    	submitSCL.setScl(scl);
		    	// Serialize the request 
		    	OMElement payload = submitSCL.getOMElement(SubmitSCL.MY_QNAME,
		    			OMAbstractFactory.getOMFactory()); 
		    	LOGGER.debug(payload.getText());
		    	
		    
		    	// set options to enable connectivity to server
		    	IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();

		    	ServiceClient sender = new ServiceClient();
		    	Options options = new Options();
		    	String endpointAddress = repo.getProtocol()+"://" +
		    			request.getServerName() +":"+request.getServerPortNumber()+"/EndevorService/services/EndevorService";

		    	LOGGER.debug(">Endevor Endpoint Address: " + endpointAddress);
		    	EndpointReference targetEPR = new EndpointReference(
		    			endpointAddress);
		    	options.setTo(targetEPR);
		    	
		    	options.setAction("urn:" + "submitSCL");
		    	options.setProperty("enableMTOM","true");
		    	options.setProperty("enableSwA","true");
		    	
		    	options.setTransportInProtocol("http");
		    	// The preference is read in seconds and Axis2 expects milliseconds, so a value of
		    	// 60 becomes 60000.
		    	options.setTimeOutInMilliSeconds(store.getInt("pref_connection_axis_timeout") * 1000);
		    	sender.setOptions(options);
		    	
		    	String initMsgs = "Retrieve Element action invocation; ";
		    	
		    	initMsgs = "["+repo.getConnectionName()+"] - "+initMsgs + " \n\n Submitted SCL: "+scl.getStatement();

		    	UIPlugin.logInfo(initMsgs);

		    	// Important: wait for web services response using AxisCallback    	    
		    	EndevorServiceAxisCallback callback = new EndevorServiceAxisCallback();
		    	
		    	// The reply arrives on the callback; the loop checks every 500 ms until it
		    	// completes, and with a null monitor it waits until completion with no cancel
		    	// check.
		    	sender.sendReceiveNonBlocking(payload, callback);
		    	while (!callback.isComplete() && (monitor == null || !monitor.isCanceled()) ) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						UIPlugin.logError(e);
					}
				}
		    	// Cancelling returns null with no package, and only an info line is logged.
		    	if (monitor != null && monitor.isCanceled()){
		    		String cancelMsgs = "["+repo.getConnectionName()+"] - Retrieve Element "+desc.getEle()+" action has been cancelled!";
		    		UIPlugin.logInfo(cancelMsgs);
	    			return null;
		    	}
		    	
		    	// Retry once when the call failed with a NullPointerException
					if (callback.getException() != null && callback.getException() instanceof NullPointerException)
					{
						sender = new ServiceClient();
				    	sender.setOptions(options);
				    	callback = new EndevorServiceAxisCallback();
						sender.sendReceiveNonBlocking(payload, callback);
						while (!callback.isComplete() && (monitor == null || !monitor.isCanceled())){
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								UIPlugin.logError(e);
							}
						}
					
					}
				
		    	// no exception, we can use the result
		    	if (callback.getException() == null) {
		    		// Unpackage the response
		    		OMElement oReturn = callback.getElement();  
		    		// The reply body is parsed into the generated response type; a parse failure
		    		// is caught by the ADBException or generic handler below.
		    		submitSCLResponse = SubmitSCLResponse.Factory.parse(
		    				oReturn.getXMLStreamReaderWithoutCaching());
		    		
		    		Result result = submitSCLResponse.get_return();
		    		
		    		// Read the attachment contents
		    		Attachments[] attachments = result.getAttachments();
		    		
		    		pkg = new ResultsPkg();
		    		
		    		if(attachments != null)
		    		{
		    			for (int i=0;i < attachments.length;i++)
		    			{
		    				if (attachments[i] != null)
		    				{
		    					DataHandler dataHandler = attachments[i].getDD();
		    					String dDName = attachments[i].getDDName();
		    					// When the OUTPUT DD is found, the whole attachments array is set
		    					// as the stream, not just that one entry, so callers must pick
		    					// OUTPUT out themselves.
		    					if (dDName.equals(sclAttachmentDD))
		    					{
		    						if (writeToTemp)
		    							writeToTemp(dDName, dataHandler);
		    						pkg.setStream(attachments);
		    					} else if (dDName.equals("APIMSGS"))
		    					{
		    						if (writeToTemp)
		    							writeToTemp(dDName, dataHandler);
		    						apimsgs = IOUtils.readAttachmentToString(dataHandler);
		    					} else if(dDName.equals("C1MSGS1"))
		    					{
		    						if (writeToTemp)
		    							writeToTemp(dDName, dataHandler);
		    						c1msgs1 = IOUtils.readAttachmentToString(dataHandler);
		    					} else if (dDName.equals("C1MSGSA"))
		    					{
		    						if (writeToTemp)
		    							writeToTemp(dDName, dataHandler);
		    						c1msgsa = IOUtils.readAttachmentToString(dataHandler);
		    					}
		    						
		    				}
		    			}
		    		}
		    		
		    		// If no OUTPUT attachment came back, add an empty attachment
		    		if(pkg.getStream() == null && pkg.getRetcode() == 0)
		    		{
		    			EndevorServiceStub.Attachments empty = new EndevorServiceStub.Attachments();
		    			pkg.setStream(new EndevorServiceStub.Attachments[]{empty});
		    		}
		    		
		    		String message = result.getMessage();
					// The message, report and DD texts are joined; e.g. message "RC 0", no report
					// and empty DDs give "RC 0; \n\n; \n\n"; the three DD texts follow each other
					// with no separator.
					message = message + "; \n\n" + (result.getReport() == null ? "" : result.getReport()) + "; \n\n" + (apimsgs == null ? "" : apimsgs) + (c1msgs1 == null ? "" : c1msgs1) + (c1msgsa == null ? "" : c1msgsa);
					result.setMessage(message);
		    		
		    		pkg.setErrorMessage(message);
		    		// A return or reason code that is not numeric throws NumberFormatException,
		    		// caught below, and the method then falls through to return the partly filled
		    		// package.
		    		pkg.setReasoncode(Integer.parseInt(result.getReasonCode()));
		    		pkg.setRetcode(Integer.parseInt(result.getReturnCode()));
		    	    
					// Return code 0 is logged as info, 4 and 8 as warnings, and any other code,
					// e.g. 12, as an error.
					switch (Integer.parseInt(result.getReturnCode())) {
					case 0:
						UIPlugin.logInfo("["+repo.getConnectionName()+"] - Retrieve Elements Action was successful: RC = " +
								result.getReturnCode()+";  \n\n"+result.getMessage() );
						break;
					case 4: 
						UIPlugin.logWarning("["+repo.getConnectionName()+"] - Retrieve Elements Action: RC = " +
								result.getReturnCode()+";  \n\n"+result.getMessage() );
						break;
					case 8: 
						UIPlugin.logWarning("["+repo.getConnectionName()+"] - Retrieve Elements Action: RC = " +
								result.getReturnCode()+";  \n\n"+result.getMessage() );
						break;
					default:
						UIPlugin.logError("["+repo.getConnectionName()+"] - Retrieve Elements Action: RC = " +
								result.getReturnCode()+";  \n\n"+result.getMessage() );
						break;
					}
		    		return pkg;
		    	} else {
		    		// On a transport failure the connection-aware message from WSUtils is logged
		    		// if it is non-empty, otherwise the raw exception text, and null is returned.
		    		errMsg = WSUtils.determineExceptionMessage(callback.getException(), repo);
		    		
		    		if (errMsg != null && !errMsg.isEmpty()) 
		    			UIPlugin.logError(errMsg);
		    		else
		    			UIPlugin.logError(callback.getException().toString());
		    		
		    		return null;
		    	}
		    } catch (ADBException e) {
		    	e.printStackTrace();
		    	UIPlugin.logError(e);
		    
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	errMsg = WSUtils.determineExceptionMessage(e, repo);
		    	UIPlugin.logError( errMsg, e);

		    }

			
		   }catch (Exception e) {
			   UIPlugin.logError(e );
		   }
				
		// Reached only after a caught exception, since both success and failure inside the inner
		// try return directly.
		return pkg;
	}

	
	/**
	 * Writes one attachment to a file whose name joins the DD name, an _ELE marker and the current
	 * timestamp, with a .CSV suffix.
	 */
	public final void writeToTemp(String dDName, DataHandler dataHandler) {
		java.util.Date date= new java.util.Date();
    	java.sql.Timestamp ts = new java.sql.Timestamp(date.getTime());
    	
		// Colons in the timestamp text are replaced with underscores because Windows file names
		// cannot hold them, e.g. 10:15:30.5 becomes 10_15_30.5.
		String fileName = "C:\\Temp\\"+dDName+"_ELE"+String.valueOf(ts).replace(":", "_")+".CSV";
		File file = new File(fileName);
		// try-with-resources closes the stream even when writeTo fails; an IOException is logged
		// rather than thrown to the caller.
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)){

			dataHandler.writeTo(fileOutputStream); 
			fileOutputStream.flush();
		}catch (IOException e) {
			UIPlugin.logError("Temporary location is not existing",e);
		}	
	}
	
    

	
	/**
	 * retrieveElement reads the reply directly from its callback, so these handler methods have
	 * empty bodies.
	 */
	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows, boolean allowFiltering) {
		
	}

	@Override
	public void threadComplete() {
		
	}

	@Override
	public void setMessage(String message) {
		
	}

	@Override
	public void setXMLStream(String xmlStream) {
		
	}
}
