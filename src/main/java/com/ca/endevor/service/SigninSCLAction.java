/*
 * Builds a SIGNIN ELEMENT SCL statement from an element descriptor and action options, sends it as
 * a submitSCL SOAP call through Axis2 to the server of the project's connection, and returns the
 * reply as a ResultsPkg. signinElement does everything in one synchronous pass. It composes the
 * statement into the requestSCL field, fills login properties from the connection and sends the
 * request. It then reads the APIMSGS, C1MSGS1 and C1MSGSA attachments into strings, joins them
 * with the reply's message and report, and logs at a level chosen by the return code. writeToTemp
 * can copy an attachment to disk, but only behind the caller's local flag, and the
 * ISubmitSCLResponseDataHandler callbacks have empty bodies.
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

public class SigninSCLAction implements ISubmitSCLResponseDataHandler{
      private static final Logger LOGGER = Logger.getLogger(SigninSCLAction.class);
  	     
	  	/**
	  	 * Rebuilt at the start of every signinElement call, so it holds only the statement of the
	  	 * most recent call on this instance.
	  	 */
	  	private String requestSCL = null;
	/**
	 * Empty subclass whose only use here is supplying getAttachmentsMap() to buildAttachments.
	 */
	class RequestDH extends SubmitSCLRequest {

	  }
    // No attachments are sent with the request
    private Attachments[] buildAttachments(Object attachmentMap) {
        return null;
    }

      
     public final ResultsPkg signinElement(Project prj, ElementDescriptor fromDesc, ActionOption actOpt) {
    	       if (LOGGER.isDebugEnabled()) {
    	           LOGGER.debug("signinElement(Project, ElementDescriptor, ActionOption) - start"); //$NON-NLS-1$
    	       }	  		   
		   RequestDH request = new RequestDH();
	        Connection repo = ConnectionList.getInstance().getConnection(prj.getPath());
		       // Results containers
		   ResultsPkg pkg = null;
		   //dont write attachement specs to temp unless parm specifies it.
		   boolean writeToTemp = false;
		   //initialise attachement strings
		   String apimsgs = null,	c1msgs1 = null, c1msgsa = null;
		   // Trace: element PROG1 at DEV/S1/SB/COB stage 1, override "Y", signoutTo "user2" gives
		   // "SIGNIN ELEMENT 'PROG1' FROM ENV DEV SYS S1 SUB SB TYP COB STA 1 OPT OVE SIGNO SIGNO
		   // TO USER2 ." With neither option set, the result ends "STA 1 OPT .".
		   this.requestSCL = "SIGNIN ELEMENT '"+fromDesc.getEle()+"'"+
				                     " FROM ENV "+fromDesc.getEnv()+" SYS "+fromDesc.getSys()+" SUB "+fromDesc.getSub()+
				                     " TYP " +fromDesc.getTyp()+" STA "+fromDesc.getStg();
		   requestSCL+=" OPT";
		   if ("Y".equals(fromDesc.getOverride()))
		   {
			   requestSCL+=" OVE SIGNO";
		   }
		   // getSignoutTo() must be non-null; an empty string adds no SIGNO TO clause, and any
		   // other value is upper-cased.
		   if (actOpt.getSignoutTo().length()>0)
		   {
			   requestSCL+=" SIGNO TO "+actOpt.getSignoutTo().toUpperCase();
		   }
		   requestSCL+=" .";
		   LOGGER.debug("Request SCL :" + requestSCL);
		   String errMsg = ""; 
	        try {
	        	try {
    	        	LoginProperties loginProperties = new LoginProperties();
	    	        loginProperties.setDataSource(repo.getdataSource());
	    	        loginProperties.setUserId(repo.getUserName());

                    if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {
                        DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());

                        if (decodedPassTicket.getClaims() != null && decodedPassTicket.getClaims().get("passticket") != null) {
                            loginProperties.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
                        }
                    } else {
                        loginProperties.setPassword(repo.getUserPassword());
                    }
	    	        
	    	        SubmitSCL submitSCL = new SubmitSCL();
	    	        submitSCL.setLoginProperties(loginProperties);
	    	        SCL scl = new SCL();
	    	        scl.setStatement(requestSCL);
	    	        // buildAttachments ignores the map and returns null, so the statement goes out
	    	        // with no attachments.
	    	        scl.setAttachments(buildAttachments(request.getAttachmentsMap()));
	    	          	        
	    	        scl.setWsParameters("Category=\"E\"");
	    	        submitSCL.setScl(scl);
	    	        // The request is serialised into an Axiom element under SubmitSCL.MY_QNAME so
	    	        // it can be passed to ServiceClient.sendReceive.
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
	    	        	.append(repo.getProtocol()).append("://").append(repo.getEndevorServer()).append(":")
	    	        	.append(repo.getPort()).append("/EndevorService/services/EndevorService")
	    	        	.toString();
	    	        LOGGER.debug(">Endevor Endpoint Address: " + ep );
	    	        EndpointReference targetEPR = new EndpointReference(ep);            
	    	        options.setTo(targetEPR);
	    	        // The SOAP action must match the service's submitSCL operation.
	    	        options.setAction("urn:submitSCL");
	            
	    	        /*
	    	         * Use options to enable MTOM
	    	         */
	    	        options.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_MTOM, org.apache.axis2.Constants.VALUE_TRUE);
	    	        options.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_SWA, org.apache.axis2.Constants.VALUE_TRUE);
	    	    
	    	        options.setTransportInProtocol(org.apache.axis2.Constants.TRANSPORT_HTTP);
	    	        /*
	    	         * Read the timeout setting which may have been set up in the preference panel.
	    	         */
	                options.setTimeOutInMilliSeconds(
	                    store.getInt("pref_connection_axis_timeout") * 1000);
	    	        sender.setOptions(options);
	    	        // log start of task
	         		String initMsgs = "Signin Element action invocation; ";
	         		// The invocation is logged before sendReceive, so it appears in the log even
	         		// when the call itself fails.
	         		initMsgs = new StringBuilder().append("[").append(repo.getConnectionName()).append("] - ").append(initMsgs)
	         					.append(" \n\n Submitted SCL: ").append(scl.getStatement()).toString();
			 		UIPlugin.logInfo(initMsgs);
	    	        //Task to submit SCL and analyse the results 
	    	        OMElement res = sender.sendReceive(element);
	    	        SubmitSCLResponse submitSCLResponse = SubmitSCLResponse.Factory.parse(res.getXMLStreamReaderWithoutCaching());
	    	        Result result = submitSCLResponse.get_return();
	    	        Attachments[] attachments= result.getAttachments();
	    	        // Null entries are skipped. DD names are matched exactly and case-sensitively,
	    	        // and any other name is ignored. If a name repeats, the later attachment
	    	        // replaces the earlier string.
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
	    	        // For example, message "OK", report null and apimsgs "A" give "OK; \n\n;
	    	        // \n\nA"; missing parts become empty strings.
	    	        message = new StringBuilder().append(message).append("; \n\n").append(result.getReport() == null ? "" : result.getReport()).append("; \n\n")
								.append(apimsgs == null ? "" : apimsgs)
								.append(c1msgs1 == null ? "" : c1msgs1)
								.append(c1msgsa == null ? "" : c1msgsa).toString();
	    	        // The joined text is written back into the result so that the log entries
	    	        // below include it.
	    	        result.setMessage(message); 
	    	        pkg = new ResultsPkg();
	    	        pkg.setErrorMessage(message);
	    	        pkg.setReasoncode(Integer.parseInt(result.getReasonCode()));
	    	        pkg.setRetcode(Integer.parseInt(result.getReturnCode()));
	    	        // Return code 0 is logged as info, 4 and 8 as warnings, and any other value,
	    	        // such as 12 or 16, as an error.
	    	        switch (Integer.parseInt(result.getReturnCode()))
	    	        {
	    	        case 0:
	    	        	UIPlugin.logInfo(new StringBuilder().append("[").append(repo.getConnectionName()).append("] - Element Signin was successful: ")
									.append("Endevor RC = ").append(result.getReturnCode()).append(";  \n\n")
									.append(result.getMessage()).toString());
	    	        	break;
	    	        case 4:
	    	        case 8:
	    	        	UIPlugin.logWarning(new StringBuilder().append("[").append(repo.getConnectionName()).append("] - Element Signin Action: ")
									.append("RC = ").append(result.getReturnCode()).append(";  \n\n")
									.append(result.getMessage()).toString());
	    	        	break;
	    	        default:
	    	        	UIPlugin.logError(new StringBuilder().append("[").append(repo.getConnectionName()).append("] - Element Signin Action: ")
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
            // FileOutputStream truncates an existing file with the same name. try-with-resources
            // closes the stream even when writeTo throws.
            try (FileOutputStream fop = new FileOutputStream(temp)) {
                dataHandler.writeTo(fop);
                fop.flush();
              } catch (IOException e) {
                  UIPlugin.logError("Temporary location is not existing", e);
              }
      }
	/**
	 * These interface callbacks store nothing; signinElement takes its result from the synchronous
	 * reply instead.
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
