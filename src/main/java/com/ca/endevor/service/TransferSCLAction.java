/*
 * Builds a TRANSFER ELEMENT SCL statement that moves an element from one location to another,
 * optionally at a given version and level, and runs it through Axis2 as a submitSCL SOAP call.
 * transferElement composes the statement into the requestSCL field, then loads it into a
 * SubmitSCLRequest holder along with the server, port, data source, user and password. It copies
 * those values back into login properties and the endpoint address before sending. The reply is
 * handled like the sign-in action: three message attachments are read and joined with the message
 * and report, and the outcome is logged by return code under the project's name. The
 * ISubmitSCLResponseDataHandler callbacks have empty bodies, and writeToTemp runs only behind a
 * local flag.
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
import com.ca.endevor.service.stub.EndevorServiceStub.Attachments;
import com.ca.endevor.service.stub.EndevorServiceStub.LoginProperties;
import com.ca.endevor.service.stub.EndevorServiceStub.Result;
import com.ca.endevor.service.stub.EndevorServiceStub.SCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCLResponse;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;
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

public class TransferSCLAction implements ISubmitSCLResponseDataHandler{
      private static final Logger LOGGER = Logger.getLogger(TransferSCLAction.class);
  	     
	  	/**
	  	 * Overwritten on each transferElement call; it keeps the statement from the latest call.
	  	 */
	  	private String requestSCL = null;
	class RequestDH extends SubmitSCLRequest {

	  }
    // No attachments are sent with the request
    private Attachments[] buildAttachments(Object attachmentMap) {
        return null;
    }

      
     public final ResultsPkg transferElement(Project prj, ElementDescriptor fromDesc, ElementDescriptor toDesc, boolean backlevel) {
    	       if (LOGGER.isDebugEnabled()) {
    	           LOGGER.debug("transferElement(Project, ElementDescriptor, ElementDescriptor) - start"); //$NON-NLS-1$
    	       }	  		   
		   RequestDH request = new RequestDH();
	        Connection repo = ConnectionList.getInstance().getConnection(prj.getPath());
		       // Results containers
		   ResultsPkg pkg = null;
		   //dont write attachement specs to temp unless parm specifies it.
		   boolean writeToTemp = false;
		   //initialise attachement strings
		   String apimsgs = null,	c1msgs1 = null, c1msgsa = null;
		   String vvll;
		   // When backlevel is true, the source version and level are inserted straight after the
		   // element name; for example, version 1 and level 5 give " VER 1 LEV 5".
		   if (backlevel) { vvll = " VER " +fromDesc.getVer()+" LEV "+fromDesc.getLev();}
		   else {vvll = "";}
		   // The TO clause takes its type from fromDesc as well. Trace: PROG1 from DEV/S1/SB/COB
		   // stage 1 to QA/S1/SB stage 2 gives "TRANSFER ELEMENT 'PROG1' FROM ENV DEV SYS S1 SUB
		   // SB TYP COB STA 1 TO ENV QA SYS S1 SUB SB TYP COB STA 2".
		   this.requestSCL = "TRANSFER ELEMENT '"+fromDesc.getEle()+"'"+vvll+
				                     " FROM ENV "+fromDesc.getEnv()+" SYS "+fromDesc.getSys()+" SUB "+fromDesc.getSub()+
				                     " TYP " +fromDesc.getTyp()+" STA "+fromDesc.getStg()+
				                     " TO ENV "+ toDesc.getEnv()+" SYS "+toDesc.getSys()+" SUB "+toDesc.getSub()+
				                     " TYP " +fromDesc.getTyp()+" STA "+toDesc.getStg();
		   String eleName = toDesc.getEle();
		   boolean validEle = false;
		   // Only null, "" and exactly one space count as blank; any other target name, such as
		   // NEWPROG, adds " ELEMENT 'NEWPROG'".
		   if (!(eleName == null || eleName.equals(" ") || eleName.equals(""))) {
			   validEle = true;
		   }
		   if (validEle) {
			   requestSCL +=" ELEMENT '" + toDesc.getEle() +"'";  
		   }
		   requestSCL += " OPT ";
		   // A CCID containing an apostrophe is wrapped in double quotes, so it does not end a
		   // single-quoted literal; otherwise single quotes are used, and null gives CCI ''.
		   if ((fromDesc.getCcid() != null) && (fromDesc.getCcid().contains("'"))) {
			   requestSCL += " CCI \""+fromDesc.getCcid()+"\"";
		   }
		   else {		   
			   requestSCL += " CCI '"+Objects.toString(fromDesc.getCcid(), "")+"'";
		   }
		   // The comment follows the same quoting rule, so "don't" becomes COM "don't" and "fix"
		   // becomes COM 'fix'.
		   if ((fromDesc.getComm() != null) && (fromDesc.getComm().contains("'"))) {
			   requestSCL += " COM \""+fromDesc.getComm()+"\"";
		   }
		   else {
			   requestSCL += " COM '"+Objects.toString(fromDesc.getComm(), "")+"'";
		   }
		   // The element is signed out to the connection's own user, upper-cased. getUserName()
		   // must be non-null because this runs outside the try blocks.
		   requestSCL += " BYP ELE DEL  SIGNOUT TO '"+repo.getUserName().toUpperCase() +"'";
		   // getOverride() must be non-null here; an exception at this point reaches the caller
		   // because no try encloses it.
		   if (fromDesc.getOverride().equals("Y")) {
			   requestSCL += " OVERRIDE SIGNOUT";
		   }
		   requestSCL +=    " BYPASS GENERATE PROCESSOR";
		   requestSCL += " .";
		   LOGGER.debug("Request SCL :" + requestSCL);
		   String errMsg = "";
		   try {
	    	      request.setScl(requestSCL);
			      request.setServerName(repo.getEndevorServer());
				  request.setServerPortNumber(repo.getPort());
		   
				  request.setDataSource(repo.getdataSource());
				  request.setUserId(repo.getUserName());

                // A non-empty pass ticket is parsed with JWT.decode, which does not verify the
                // token's signature. Its "passticket" claim becomes the password; without that
                // claim, no password is set. Without a ticket, the stored password is used.
                if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {
                    DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());

                    if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
                        request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
                    }
                } else {
                    request.setPassword(repo.getUserPassword());
                }
			      request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");

	        	try {
    	        	LoginProperties loginProperties = new LoginProperties();
	    	        loginProperties.setDataSource(request.getDataSource());
	    	        loginProperties.setUserId(request.getUserId());
	    	        loginProperties.setPassword(request.getPassword());
	    	        
	    	        SubmitSCL submitSCL = new SubmitSCL();
	    	        submitSCL.setLoginProperties(loginProperties);
	    	        SCL scl = new SCL();
	    	        scl.setStatement(request.getScl());
	    	        // buildAttachments always returns null here, so no attachments accompany the
	    	        // statement.
	    	        scl.setAttachments(buildAttachments(request.getAttachmentsMap()));
	    	          	        
	    	        scl.setWsParameters("Category=\"E\"");
	    	        submitSCL.setScl(scl);
	    	        OMElement element = submitSCL.getOMElement(SubmitSCL.MY_QNAME, OMAbstractFactory.getOMFactory());
	    	        LOGGER.debug(element.getText());
	            
	            
	    	        /*
	    	         * Now try to see whether some general Axis2 settings changed. At this time, read the timeout
	    	         */
	    	        IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
	            
	            
	                /**
	                 * Now , if all is good.  Lets call the service 
	                 */
	    	        ServiceClient sender = new ServiceClient();
	    	        Options options = new Options();
	    	        // construct the endpoint as needed.
	    	        String ep = new StringBuilder()
	    	        	.append(repo.getProtocol()).append("://").append(request.getServerName()).append(":")
	    	        	.append(request.getServerPortNumber()).append("/EndevorService/services/EndevorService")
	    	        	.toString();
	    	        LOGGER.debug(">Endevor Endpoint Address: " + ep );
	    	        EndpointReference targetEPR = new EndpointReference(ep);            
	    	        options.setTo(targetEPR);
	    	        options.setAction("urn:submitSCL");
	            
	    	        /*
	    	         * Use options to enable MTOM
	    	         */
	    	        options.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_MTOM, org.apache.axis2.Constants.VALUE_TRUE);
	    	        // Both MTOM and SOAP-with-Attachments are enabled so the reply's DD
	    	        // attachments can be received as binary parts.
	    	        options.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_SWA, org.apache.axis2.Constants.VALUE_TRUE);
	    	    
	    	        options.setTransportInProtocol(org.apache.axis2.Constants.TRANSPORT_HTTP);
	    	        /*
	    	         * Read the timeout setting which may have been set up in the preference panel.
	    	         */
	                options.setTimeOutInMilliSeconds(
	                    store.getInt("pref_connection_axis_timeout") * 1000);
	    	        sender.setOptions(options);
	    	        // log start of task
	         		String initMsgs = "Transfer Element action invocation; ";
	         		// This is logged before the call so that the submitted SCL is recorded even if
	         		// sendReceive fails.
	         		initMsgs = new StringBuilder().append("[").append(repo.getConnectionName()).append("] - ").append(initMsgs)
	         					.append(" \n\n Submitted SCL: ").append(scl.getStatement()).toString();
			 		UIPlugin.logInfo(initMsgs);
	    	        //Task to submit SCL and analyse the results 
	    	        OMElement res = sender.sendReceive(element);
	    	        SubmitSCLResponse submitSCLResponse = SubmitSCLResponse.Factory.parse(res.getXMLStreamReaderWithoutCaching());
	    	        Result result = submitSCLResponse.get_return();
	    	        Attachments[] attachments= result.getAttachments();
	    	        // Null entries are skipped, names are compared exactly, and any DD name other
	    	        // than the three below is ignored; a repeated name keeps the last one read.
	    	        if (attachments != null)
	    	        {
		    	        for (int i=0; i<attachments.length;i++) 
		    	        {
		    	            if (attachments[i] != null)
		    	            {
			    	        	DataHandler dataHandler =  attachments[i].getDD();
			    	        	String tempDDName = attachments[i].getDDName();
			    	        	if (tempDDName.equals("APIMSGS"))
			    	        	{ if (writeToTemp) {writeToTemp(tempDDName, dataHandler);}
			    	        		apimsgs = IOUtils.readAttachmentToString(dataHandler);
			    	        	}
			    	        	else if (tempDDName.equals("C1MSGS1"))
			    	        	{ if (writeToTemp) {writeToTemp(tempDDName, dataHandler);}
			    	        		c1msgs1 = IOUtils.readAttachmentToString(dataHandler);
			    	        	}
			    	        	else if (tempDDName.equals("C1MSGSA"))
			    	        	{ if (writeToTemp) {writeToTemp(tempDDName, dataHandler);}
			    	        		c1msgsa = IOUtils.readAttachmentToString(dataHandler);
			    	        	}
			   	    		}
		    	        }
	    	        }
	  
	    	        // concatanate messages together from the various streams
	    	        String message = result.getMessage();
	    	        // Null report or attachment text is appended as an empty string; for example,
	    	        // message "OK" with only c1msgs1 "B" gives "OK; \n\n; \n\nB".
	    	        message = new StringBuilder().append(message).append("; \n\n").append(result.getReport() == null ? "" : result.getReport()).append("; \n\n")
								.append(apimsgs == null ? "" : apimsgs)
								.append(c1msgs1 == null ? "" : c1msgs1)
								.append(c1msgsa == null ? "" : c1msgsa).toString();
	    	        result.setMessage(message);
	    	        pkg = new ResultsPkg();
	    	        pkg.setErrorMessage(message);
	    	        // A non-numeric or null code makes parseInt throw; pkg already exists at that
	    	        // point, so it is returned with only its message set.
	    	        pkg.setReasoncode(Integer.parseInt(result.getReasonCode()));
	    	        pkg.setRetcode(Integer.parseInt(result.getReturnCode()));
	    	        // Return code 0 is logged as a successful add to the project, 4 and 8 as
	    	        // warnings, and every other value as an error.
	    	        switch (Integer.parseInt(result.getReturnCode()))
	    	        {
	    	        case 0:
	    	        	UIPlugin.logInfo(new StringBuilder().append("[").append(repo.getConnectionName()).append("] - Add to project ").append(prj.getName())
									.append("(Element Transfer) was successful: ").append("Endevor RC = ").append(result.getReturnCode()).append(";  \n\n")
									.append(result.getMessage()).toString());
	    	        	break;
	    	        case 4:
	    	        case 8:
	    	        	UIPlugin.logWarning(new StringBuilder().append("[").append(repo.getConnectionName()).append("] - Add to project ").append(prj.getName()).append("(Element Transfer): ")
									.append("RC = ").append(result.getReturnCode()).append(";  \n\n")
									.append(result.getMessage()).toString());
	    	        	break;
	    	        default:
	    	        	UIPlugin.logError(new StringBuilder().append("[").append(repo.getConnectionName()).append("] - Add to project ").append(prj.getName()).append("(Element Transfer) : ")
									.append("RC = ").append(result.getReturnCode()).append(";  \n\n")
									.append(result.getMessage()).toString());
	    	        	break;
	    	        }
	        	}
		        catch (ADBException e) {
		                // Log error
					e.printStackTrace();
	 		        UIPlugin.logError(e); 
		        }
		        catch (Exception e) {
					e.printStackTrace();
			        //Get appropriate error for exception and log it
			        errMsg = WSUtils.determineExceptionMessage(e, repo);
			        UIPlugin.logError(errMsg, e); 
		        }
	        }
	        // Errors so log
	        catch (Exception e) {
		        UIPlugin.logError(e); 
	        }
      
			return pkg;
      }
      /*********
       * This method will write an attachment to a file in C:\Temp
       *
       * @param dDName the attachement DDName 
       * @param dataHandler the data handler
       */
      public final void writeToTemp(String dDName, DataHandler dataHandler) {
            Date date = new Date();
            Timestamp ts = new java.sql.Timestamp(date.getTime());
            // The name is C:\Temp\ followed by the DD name, "_TRA", the java.sql.Timestamp text (its
            // colons as "_") and ".CSV". A missing folder or an unwritable file is logged, not thrown.
            String fileName = new StringBuilder().append("C:\\Temp\\").append(dDName).append("_TRA").append(String.valueOf(ts).replace(":", "_")).append(".CSV").toString();
            File temp = new File(fileName);
            // An existing file with the same name is overwritten. The stream is closed by
            // try-with-resources even if writeTo throws.
            try (FileOutputStream fop = new FileOutputStream(temp)) {
                dataHandler.writeTo(fop);
                fop.flush();
              } catch (IOException e) {
                  UIPlugin.logError("Temporary location is not existing", e);
              }
      }
	/**
	 * These callbacks keep no state; transferElement builds its result from the synchronous reply.
	 */
	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows,
			boolean allowFiltering) {
		
	}
	public void processData(Vector<String> line) {
		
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
