/*
 * Fetches the Endevor configuration list for one connection through the getConfigurations
 * operation of the web service, synchronously on the caller's thread. getConfigurations builds
 * login properties with an empty data source and the connection's user and credential. It
 * serializes the request, sends it with Axis2 to the endpoint built from protocol, server and
 * port, using the timeout preference, and parses the reply into an array. Any failure is logged
 * and ends in a null return.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.model.Connection;
import com.ca.endevor.service.scl.ISubmitSCLResponseDataHandler;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;

import java.util.Vector;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

public class EndevorConfiguration implements ISubmitSCLResponseDataHandler{

	private static final Logger LOGGER = Logger.getLogger(EndevorConfiguration.class);

	/**
	 * Returns null whenever the call or the parse fails, so callers must check for null before
	 * using the array.
	 */
	public EndevorServiceStub.Configuration[] getConfigurations(Connection repo){

		UIPlugin.logInfo("Get the Endevor Inventory configuration information ... ");
		EndevorServiceStub.Configuration[] configurations = null;
		String errMsg = "";
		IPreferenceStore  store = UIPlugin.getDefault().getPreferenceStore();

		try {
			EndevorServiceStub.LoginProperties loginProperties = new EndevorServiceStub.LoginProperties();
			ServiceClient sender = new ServiceClient();
			Options options = new Options();
			EndevorServiceStub.GetConfigurations getConfigurations = new EndevorServiceStub.GetConfigurations();

			loginProperties.setDataSource("");
			loginProperties.setUserId(repo.getUserName());
			// The password is taken from the JWT's "passticket" claim when a ticket is present; it
			// stays unset if that claim is missing. A malformed token throws from decode into the
			// generic catch, and the method returns null.
			if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {
				DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
				if (decodedPassTicket.getClaims() != null && decodedPassTicket
						.getClaims().get("passticket") != null) {
					loginProperties.setPassword(decodedPassTicket.getClaims()
													.get("passticket").asString());
				}
			}
			else {
				loginProperties.setPassword(repo.getUserPassword());
			}
			getConfigurations.setLoginProperties(loginProperties);
			OMFactory omf = OMAbstractFactory.getOMFactory();

			OMElement payload = getConfigurations.getOMElement(EndevorServiceStub.GetConfigurations.MY_QNAME, omf);

			LOGGER.debug(payload.getText());
			String endpointAddress = repo.getProtocol()+"://" + repo.getEndevorServer()
					+ ":" + repo.getPort()+"/EndevorService/services/EndevorService";
			LOGGER.debug(">Endevor Endpoint Address: " + endpointAddress);
			EndpointReference targetEPR = new EndpointReference(endpointAddress);
			options.setTo(targetEPR);
			options.setAction("urn:getConfigurations");
			options.setProperty("enableMTOM", "true");
			options.setProperty("enableSwA", "true");
			options.setTransportInProtocol("http");
			// The preference is in seconds; a stored 60 becomes 60000 ms.
			options.setTimeOutInMilliSeconds(store
					.getInt("pref_connection_axis_timeout") * 1000);

			sender.setOptions(options);

			// Blocks the calling thread until the reply arrives or the timeout passes.
			OMElement oReturn = sender.sendReceive(payload);
			EndevorServiceStub.GetConfigurationsResponse  getConfigurationsResponse = 
					EndevorServiceStub.GetConfigurationsResponse.Factory
					.parse(oReturn.getXMLStreamReaderWithoutCaching());
			configurations  = getConfigurationsResponse.get_return();

		} catch (ADBException e) {
			e.printStackTrace();
			
			UIPlugin.logError(e);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Transport and other errors get a readable message from WSUtils before logging.
			errMsg = WSUtils.determineExceptionMessage(e, repo);
			UIPlugin.logError(errMsg, e);
		}

		return configurations;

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
