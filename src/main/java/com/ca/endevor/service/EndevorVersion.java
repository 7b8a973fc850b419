/*
 * Asks an Endevor web service for its version through an Axis2 SOAP call. The public
 * getEndevorVersion(Connection) builds a GetVersion payload and the endpoint options. It then
 * hands them to the private overload, which sends with a short timeout and, on an AxisFault,
 * retries once with the timeout from preferences. Faults that reach the public method are logged
 * and turned into a text kept in the message field for getMessage, and the returned version stays
 * null. The ISubmitSCLResponseDataHandler callbacks do nothing.
 */
package com.ca.endevor.service;

import com.ca.endevor.model.Connection;
import com.ca.endevor.service.scl.ISubmitSCLResponseDataHandler;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;

import java.net.ConnectException;
import java.util.Vector;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

public class EndevorVersion implements ISubmitSCLResponseDataHandler {
	private static final Logger LOGGER = Logger
			.getLogger(EndevorVersion.class);
	/**
	 * Set only by the AxisFault branches of getEndevorVersion and never reset, so after a later
	 * successful call it still holds the earlier failure text; null until the first fault.
	 */
	private String message = null;
	
	/**
	 * @param payload
	 * @param options
	 * @return version
	 * @throws AxisFault
	 * @throws Exception
	 */
	private String getEndevorVersion(OMElement payload, Options options) throws AxisFault, Exception {
		String version = null;
		ServiceClient sender = null;
		try {
			sender = new ServiceClient();
			// The first attempt always uses a fixed 1000 ms, replacing whatever timeout the caller
			// put in options.
			options.setTimeOutInMilliSeconds(1000);
			sender.setOptions(options);
		  
			OMElement oReturn = sender.sendReceive(payload);
			EndevorServiceStub.GetVersionResponse  getVersionResponse = EndevorServiceStub.GetVersionResponse .Factory.parse(oReturn.getXMLStreamReaderWithoutCaching());
			version = getVersionResponse.get_return();
		} catch (AxisFault axisFault) {
			// retry once with the configured timeout
			IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
			// The preference is in seconds, so a value of 30 becomes 30000 ms; a fault from this
			// retry is not caught here and propagates to the public caller.
			options.setTimeOutInMilliSeconds(store.getInt("pref_connection_axis_timeout")*1000);
			// sender is null only when the ServiceClient constructor itself failed; then there is
			// no retry and null is returned.
			if (sender != null) {			 
				sender.setOptions(options);
			 
				OMElement oReturn = sender.sendReceive(payload);
				EndevorServiceStub.GetVersionResponse  getVersionResponse = EndevorServiceStub.GetVersionResponse .Factory.parse(oReturn.getXMLStreamReaderWithoutCaching());
				version = getVersionResponse.get_return();
			}
				
		} finally {
			if (sender != null) {
				// Runs after a first-try success, after the retry and when the retry throws, so
				// the client is released on each path.
				sender.cleanup();
			}
		}
		return version;
	}
	
	/**
	 * @param repo
	 * @return version
	 */
	public String getEndevorVersion(Connection repo) {
		String version = null;
		OMElement payload = null;
		try {
			EndevorServiceStub.LoginProperties loginProperties =
				new EndevorServiceStub.LoginProperties();
			Options options = new Options();
			EndevorServiceStub.GetVersion GetVersion = new EndevorServiceStub.GetVersion();
			loginProperties.setDataSource("");
			loginProperties.setUserId("");
			loginProperties.setPassword("");
			// Serialises the GetVersion request, with no fields set, under its qualified name;
			// this element is the whole body sent to the service.
			payload = GetVersion.getOMElement(
					EndevorServiceStub.GetVersion.MY_QNAME,
					OMAbstractFactory.getOMFactory());
			LOGGER.debug(payload.getText());
			
			//Reference to target endpoint
			  String endpointAddress = repo.getProtocol()+"://"+ repo.getEndevorServer()  + ":" +
				  repo.getPort() + "/EndevorService/services/EndevorService";
			  
			  LOGGER.debug(new StringBuilder(">Endevor Endpoint Address: ").append(endpointAddress).toString());
			  EndpointReference targetEPR = new EndpointReference(endpointAddress);
			  options.setTo(targetEPR);
			  // The SOAP action selects the getVersion operation on the service.
			  options.setAction("urn:getVersion");

			  // Setup MTOM Options
			  options.setProperty("enableMTOM", "true");
			  options.setProperty("enableSwA", "true");
			  options.setTransportInProtocol("http");
			  // This 3000 ms is never used for a send, because the private overload resets the
			  // timeout to 1000 ms first.
			  options.setTimeOutInMilliSeconds(3000);
			  
			  version = getEndevorVersion(payload, options);				

		} catch (ADBException e) {
			e.printStackTrace();
			UIPlugin.logError(e);

		} catch (AxisFault e) {
			// Connection problems are detected from the cause: a refused connection or connect
			// timeout gets the refused text with URL and configuration, a fault whose text says
			// the operation's endpoint reference was not found is reported as an unsupported
			// service version, and any other fault gets the generic failure text.
			Object cause = e.getCause();
			if (cause instanceof ConnectException || cause instanceof ConnectTimeoutException) {
				message = "Connection was refused, please contact system Administrator";
				UIPlugin
				.logError(new StringBuilder("[").append(repo.getConnectionName())
						.append("] ").append(message).append(". \n\nURL: ").append(repo.getServiceURL())
						.append(" \nConfig: ").append(repo.getConfiguration()).toString(), e);
			} else if (e.getMessage() != null && e.getMessage().contains("The endpoint reference (EPR) for the Operation not found")) {
				  message = "Unsupported Endevor Web Service version, please contact system Administrator";
				  UIPlugin
					.logError(new StringBuilder("[").append(repo.getConnectionName())
							.append("] ").append(message).append(".").toString(), e);
			} else {
				message = "Connection has failed, please contact system Administrator.";
				UIPlugin
				.logError(new StringBuilder("[").append(repo.getConnectionName())
						.append("] ").append(message).append(". \n\nURL: ").append(repo.getServiceURL())
						.append(" \nConfig: ").append(repo.getConfiguration()).toString(), e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			UIPlugin.logError(e);
		}
		return version;
	}

	  
	public void processData(Vector<String> line) {		
		
	}

	@Override
	public void setXMLStream(String xmlStream) {
		
	}

	@Override
	public void threadComplete() {
		
	}

	/**
	 * Ignores its argument, so message changes only through getEndevorVersion.
	 */
	@Override
	public void setMessage(String message) {
		
	}
	
	public String getMessage() {
		return message;
	}

	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows, boolean allowFiltering) {
		
	}
}
