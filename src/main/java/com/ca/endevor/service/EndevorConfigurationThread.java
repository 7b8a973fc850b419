/*
 * Runs the getConfigurations request on its own thread and keeps the outcome in fields that the
 * starter reads once the thread has ended. The caller sets repo through setRepo before start().
 * run calls getEndevorConfigurations, which resets the outcome fields and sends a request with
 * empty data source, user and password. It then stores the parsed array, or sets failure and
 * builds errMsg, with its own wording for an unknown host. The fields are not volatile, so reading
 * them after join() is what makes the thread's writes visible.
 */
package com.ca.endevor.service;

import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.model.Connection;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;

import java.util.Vector;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

public class EndevorConfigurationThread extends Thread {
	private static final Logger LOGGER = Logger.getLogger(EndevorConfigurationThread.class);

	/**
	 * Null until a call succeeds, and reset to null at the start of each call.
	 */
	private EndevorServiceStub.Configuration[] configurations;

	/**
	 * Must be set before the request runs; a null value fails at the endpoint build and ends in
	 * the last catch with failure set.
	 */
	private Connection repo;

	/**
	 * False until one of the catch blocks sets it; read it before using the configurations.
	 */
	private boolean failure;
	public boolean isFailure(){
		return failure;
	}
	public String getErrMsg(){
		return errMsg;
	}

	/**
	 * Null before any call and "" after a successful one.
	 */
	private String errMsg = null;

	public void setConfigurations(EndevorServiceStub.Configuration[] configurations){
		this.configurations = configurations;
	}
	public EndevorServiceStub.Configuration[] getConfigurations(){
		return this.configurations;
	}
	public void setRepo(Connection repo){
		this.repo = repo;
	}
	@Override
	public final void run() {
		LOGGER.debug("starting SubmitSCLThread");
		try {
			LOGGER.debug(">Call requestDatahandler");
			getEndevorConfigurations();
		} catch (Exception e) {
			UIPlugin.logError(e);
		}
	}

	public void getEndevorConfigurations(){
		UIPlugin.logInfo("Get the Endevor Inventory configuration information ... ");
		// The method is public and can be called again directly, so the outcome fields are cleared
		// to stop an earlier result or error from leaking into this one.
		configurations = null;
		errMsg = "";
		failure = false;

		IPreferenceStore  store = UIPlugin.getDefault().getPreferenceStore();

		try {
			EndevorServiceStub.LoginProperties loginProperties = new EndevorServiceStub.LoginProperties();
			ServiceClient sender = new ServiceClient();
			Options options = new Options();
			EndevorServiceStub.GetConfigurations getConfigurations = new EndevorServiceStub.GetConfigurations();

			// Login fields are sent as empty strings rather than left unset.
			loginProperties.setDataSource("");
			loginProperties.setUserId("");
			loginProperties.setPassword("");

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
			// A stored 30 seconds becomes 30000 ms.
			options.setTimeOutInMilliSeconds(store
					.getInt("pref_connection_axis_timeout") * 1000);

			sender.setOptions(options);

			OMElement oReturn = sender.sendReceive(payload);
			EndevorServiceStub.GetConfigurationsResponse  getConfigurationsResponse = 
					EndevorServiceStub.GetConfigurationsResponse.Factory
					.parse(oReturn.getXMLStreamReaderWithoutCaching());
			configurations  = getConfigurationsResponse.get_return();

		} catch (ADBException e) {
			e.printStackTrace();
			failure = true;
			errMsg = e.getLocalizedMessage();
			UIPlugin.logError(e);
		}catch(AxisFault e){
			failure = true;
			e.printStackTrace();
			if(e.getCause()!=null){
				if(e.getCause().toString().contains("UnknownHostException")){
					errMsg = "Unknown Host: "+e.getMessage()+". Please validate Endevor Web Service URL. ";
				}else{
					errMsg = e.getLocalizedMessage();
				}
			}else{
				errMsg = e.getMessage();
			}
			errMsg += " ";
			UIPlugin.logError(e);
		}
		catch (Exception e) {
			failure = true;
			errMsg = e.getLocalizedMessage();
			e.printStackTrace();
			// The WSUtils text replaces the localized message set just above.
			errMsg = WSUtils.determineExceptionMessage(e, repo);
			UIPlugin.logError(errMsg, e);
		}

	}

	public void processData(Vector<String> line) {
	}
	public void setMessage(String message) {
	}
	public void setTableData(Vector<String> colNames, Vector<String> rows,
			boolean allowFiltering) {
	}
	public void setXMLStream(String xmlStream) {
	}
	public void threadComplete() {
	}

}
