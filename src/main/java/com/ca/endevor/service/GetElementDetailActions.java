/*
 * Builds an Endevor LIST ELEMENT SCL statement, submits it through an Axis2 web-service stub and
 * turns the returned element details into ElementViewElement lists. getMapElements and getElement
 * both lead into getElementDetails, which merges project and element coordinates into the SCL,
 * authenticates with a JWT pass ticket or the stored password, starts a non-blocking call and
 * polls it until it is done or the project's cancel flag is set. Message attachments are read into
 * strings and passed with the result to WSUtils. When a list of element names is searched, each
 * name is queried in turn and duplicates are dropped.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.ElementViewModel;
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
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.log4j.Logger;

/**
 * Lists endevor Elements with their details through the Endevor web service.
 */

public class GetElementDetailActions implements ISubmitSCLResponseDataHandler {

	private static final Logger LOGGER = Logger.getLogger(GetElementDetailActions.class);

	/**
	 * Adds nothing to SubmitSCLRequest; an instance only holds the server, credentials and SCL
	 * that are later copied into the stub's LoginProperties and SCL objects.
	 */
	class RequestDH extends SubmitSCLRequest
	{

	}

	private EndevorServiceStub.Attachments[] buildAttachments(Object map) {

		// until the attachments map is implemented, just return null
		return null;
	}

	/**
	 * Uses the per-name search when the project is a search project with an element list,
	 * otherwise one listing of the project's own coordinates. A null from either path (cancel,
	 * missing stage, a failed call, or a cancel on any name in the list) falls back to the
	 * project's existing fetchMapElementsList instead of returning an empty list.
	 */
	public final LinkedList<ElementViewElement> getMapElements(final Project prj, ResultsPkg retInfo) {
		LinkedList<ElementViewElement> elements;
		if (prj.isSearchProjectElement() && (prj.getElementList() != null)) {
			// Fetch Data for the list of elements
			elements = getMapElementsFromList(prj, retInfo);
		} else {
			elements = getElementDetails(prj, null, retInfo);
		}
		if (elements == null) {
			return prj.fetchMapElementsList();
		}
		return elements;

	}

	/**
	 * Queries each name by overwriting the project's current element, so the project is left
	 * holding the last name queried. Results are merged in order, keeping the first occurrence of
	 * each element identity.
	 */
	private LinkedList<ElementViewElement> getMapElementsFromList(final Project prj, ResultsPkg retInfo) {
		LinkedList<ElementViewElement> elemList = new LinkedList<ElementViewElement>();
		for (String element : prj.getElementList()) {
			// Set each element as the current element in the project
			prj.setElement(element);
			LinkedList<ElementViewElement> elements = getElementDetails(prj, null, retInfo);
			if (elements != null) {
				// merge elements list with current list
				for (ElementViewElement elem : elements) {
					// Duplicates are found by a linear scan of the merged list. The same name
					// found in two stages gives two entries, because the stage id is part of the
					// identity.
					if (!elementListMatchCheck(elem, elemList)) {
						elemList.add(elem);
					}
				}
			} else {
				// A cancel (whose flag the listing has cleared) or failure ends the whole search.
				return null;
			}
		}
		return elemList;
	}

	/**
	 * Two elements count as the same only when name, type, environment, system, subsystem and
	 * stage id all match by equals; the stage number and every other field are ignored.
	 */
	private boolean elementListMatchCheck(ElementViewElement elem, LinkedList<ElementViewElement> elements) {
		for (ElementViewElement elemnt : elements) {
			if (elemnt.getFull_element_name().equals(elem.getFull_element_name())
					&& elemnt.getType_name().equals(elem.getType_name())
					&& elemnt.getEnv_name().equals(elem.getEnv_name())
					&& elemnt.getSys_name().equals(elem.getSys_name())
					&& elemnt.getSbs_name().equals(elem.getSbs_name())
					&& elemnt.getStg_id().equals(elem.getStg_id())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists using the given element's coordinates, falling back to the project's where they are
	 * blank. Returns the first detail, or null when the listing was cancelled, failed before a
	 * result, or found nothing.
	 */
	public final ElementViewElement getElement(final Project prj, ElementViewElement eve, ResultsPkg retInfo) {
		LinkedList<ElementViewElement> elements = getElementDetails(prj, eve, retInfo);
		if (elements != null && elements.size() > 0) {
			return elements.getFirst();
		}
		return null;
	}

	private LinkedList<ElementViewElement> getElementDetails(final Project prj, ElementViewElement eve,
			ResultsPkg retInfo) {
		String requestSCL = "";

		RequestDH request = new RequestDH();

		boolean writeToTemp = false; // Once in while retrieve the attachments
										// to see what we're getting from
										// Endevor
		// replace FALSE with TRUE to write out attachments.
		String apimsgs = null;
		String c1msgs1 = null;
		String c1msgsa = null;

		EndevorServiceStub.ResultElementDetail resultElementDetail = null;
		EndevorServiceStub.Result result = null;

		Connection repo = ConnectionList.getInstance().getConnection(prj.getPath());

		String elementName = prj.getElement();
		String environment = prj.getEnvironment();
		String system = prj.getSystem();
		String subsystem = prj.getSubsystem();
		String type = prj.getType();
		String stage = prj.getStage();

		// Each coordinate of eve replaces the project's value only when it is non-null and
		// non-empty. Without eve, the project's values are used as they are, even when null.
		if (eve != null) {
			elementName = ((eve.getFull_element_name() == null) || eve.getFull_element_name().isEmpty()) ? prj
					.getElement() : eve.getFull_element_name();
			environment = ((eve.getEnv_name() == null) || eve.getEnv_name().isEmpty()) ? prj.getEnvironment() : eve
					.getEnv_name();
			system = ((eve.getSys_name() == null) || eve.getSys_name().isEmpty()) ? prj.getSystem() : eve.getSys_name();
			subsystem = ((eve.getSbs_name() == null) || eve.getSbs_name().isEmpty()) ? prj.getSubsystem() : eve
					.getSbs_name();
			type = ((eve.getType_name() == null) || eve.getType_name().isEmpty()) ? prj.getType() : eve.getType_name();
			stage = ((eve.getStg_id() == null) || eve.getStg_id().isEmpty()) ? prj.getStage() : eve.getStg_id();
			// A stage number is used only when neither eve nor the project supplies a stage id.
			// For example, an empty stg_id, a null project stage and stg_num "2" give "STA NUM 2".
			if ((stage == null) && (eve.getStg_num() != null) && !eve.getStg_num().isEmpty()) {
				stage = "NUM " + eve.getStg_num();
			}
			// This return happens before the try block, so the finally block does not clear the
			// cancel flag on this path.
			if (stage == null) {
				UIPlugin.logError("[" + repo.getConnectionName()
						+ "] - List of Elements failed due to missing STAGE");
				return null;
			}
		}
		// For example, element ABC, env DEV, system S1, subsystem SB, type COBOL and stage 1 give
		// "LIST ELEMENT ABC FROM ENV DEV SYS S1 SUB SB TYP COBOL STA 1 DATA ALL  OPTIONS " before
		// the options are added. A null coordinate is concatenated as the text "null".
		requestSCL = "LIST ELEMENT " + elementName + " FROM " + "ENV " + environment + " " + "SYS " + system + " "
				+ "SUB " + subsystem + " " + "TYP " + type + " " + "STA " + stage + " " + "DATA ALL " + " OPTIONS ";

		// NOSEARCH is chosen for the EndevorSearchResults project when it is not searching an
		// element list, or for any other project whose location filter flag is true; every other
		// case gets SEARCH.
		if (((prj.getName().equals("EndevorSearchResults") && !prj.isSearchProjectElement())) || new Boolean(prj.getProjctLocnFilter())
				&& !(prj.getName().equals("EndevorSearchResults"))) {
			requestSCL += " NOSEARCH";
		} else {
			requestSCL += " SEARCH";
		}
		// RETURN ALL is added only when the project's environment is not the wildcard "*". The
		// test reads the project's environment even when eve supplied a different one.
		if (!(prj.getEnvironment().equals("*"))) {
			requestSCL += " RETURN ALL";
		}

		// The period ends the SCL statement; with the example above and a non-wildcard
		// environment, the tail becomes "OPTIONS  SEARCH RETURN ALL.".
		requestSCL += ".";

		try {

			request.setScl(requestSCL);
			request.setServerName(repo.getEndevorServer());
			request.setServerPortNumber(repo.getPort());
			request.setDataSource(repo.getdataSource());

			// Use the pass ticket from the JWT when present, otherwise the
			// stored password.
			request.setUserId(repo.getUserName());
			// A non-empty pass ticket is parsed as a JWT, and the string value of its passticket
			// claim becomes the password. The stored password is used only when there is no pass
			// ticket.
			if ((repo.getPassTicket() != null) && !repo.getPassTicket().isEmpty()) {
				DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());
				if ((decodedPassTicket.getClaims() != null) && (decodedPassTicket.getClaims().get("passticket") != null)) {
					request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
				}
			} else {
				request.setPassword(repo.getUserPassword()); // non-encoded
			}

			request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");
			String errMsg = "";
			try {
				// Login properties for the request
				EndevorServiceStub.LoginProperties loginProperties = new EndevorServiceStub.LoginProperties();
				loginProperties.setDataSource(request.getDataSource());
				loginProperties.setUserId(request.getUserId());
				loginProperties.setPassword(request.getPassword());

				// SCL statement to submit
				EndevorServiceStub.SCL scl = new EndevorServiceStub.SCL();
				scl.setStatement(request.getScl());
				scl.setAttachments(buildAttachments(request.getAttachmentsMap()));
				scl.setWsParameters("Category=\"C\"");

				EndevorServiceStub.GetElementDetail getElementDetail = new EndevorServiceStub.GetElementDetail();
				getElementDetail.setLoginProperties(loginProperties);
				getElementDetail.setScl(scl);

				// Endpoint address of the service
				String endpointAddress = repo.getProtocol() + "://" + request.getServerName() + ":"
						+ request.getServerPortNumber() + "/EndevorService/services/EndevorService";
				EndevorServiceStub stub = new EndevorServiceStub(endpointAddress);

				// Get the service Client from the stub
				ServiceClient serviceClient = stub._getServiceClient();

				// Set the timeout to 2 min
				Options options = serviceClient.getOptions();
				options.setTimeOutInMilliSeconds(120000);
				options.setProperty("enableMTOM", "true");
				options.setProperty("enableSwA", "true");
				options.setTransportInProtocol("http");
				// Send the options with appropriate values to serviceClient;
				serviceClient.setOptions(options);

				String initMsgs = "List Element action invocation; ";
				initMsgs = "[" + repo.getConnectionName() + "] - " + initMsgs + " \n\n Submitted SCL: "
						+ scl.getStatement();

				UIPlugin.logInfo(initMsgs);
				// Now start the Non-Blocking Call to the Web Service Method
				EndevorServiceStubCallback callback = new EndevorServiceStubCallback();
				// The callback collects either the result as client data or an exception, and
				// isDone is polled every 500 ms. Cancel is checked before each sleep, so it is
				// noticed within about half a second; the loop only stops waiting, and nothing
				// here stops the call itself.
				stub.startgetElementDetail(loginProperties, scl, callback);
				while (!callback.isDone()) {
					if (prj.isRetrieveJobCanceling()) {
						break;
					}
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}

				// Checked again after the loop because the flag may be set just as the call
				// completes, and a cancel takes precedence over a finished result.
				if (prj.isRetrieveJobCanceling()) {
					errMsg = "[" + repo.getConnectionName() + "] - List Element action has been cancelled!";
					UIPlugin.logInfo(errMsg);
					return null;
				}

				if (callback.getException() != null) {
					errMsg = WSUtils.determineExceptionMessage(callback.getException(), repo);
					UIPlugin.logError(errMsg);
					return null;

				}

				resultElementDetail = (EndevorServiceStub.ResultElementDetail) callback.getClientData();

				result = resultElementDetail.getResult();

				EndevorServiceStub.ElementDetail[] elementDetail = resultElementDetail.getElementDetail();
				// An empty array stands in for missing details, so the model population below
				// still runs and yields an empty list.
				if (elementDetail == null) {
					LOGGER.warn("resultElementDetail contains no detail data");
					elementDetail = new EndevorServiceStub.ElementDetail[0];
				}
				// Attachments are matched by DD name. APIMSGS, C1MSGS1 and C1MSGSA are read into
				// text for result evaluation, APIEXTR is only dumped when writeToTemp is on, and
				// any other name is ignored.
				EndevorServiceStub.Attachments[] attachments = result.getAttachments();
				if (attachments != null) {
					for (int i = 0; i < attachments.length; i++) {
						if (attachments[i] != null) {
							DataHandler dataHandler = attachments[i].getDD();
							String dDName = attachments[i].getDDName();
							if (dDName.equals("APIEXTR")) {
								if (writeToTemp) {
									writeToTemp(dDName, dataHandler);
								}
							} else if (dDName.equals("APIMSGS")) {
								if (writeToTemp) {
									writeToTemp(dDName, dataHandler);
								}
								apimsgs = readAttachmentToString(dataHandler);
							} else if (dDName.equals("C1MSGS1")) {
								if (writeToTemp) {
									writeToTemp(dDName, dataHandler);
								}
								c1msgs1 = readAttachmentToString(dataHandler);
							} else if (dDName.equals("C1MSGSA")) {
								if (writeToTemp) {
									writeToTemp(dDName, dataHandler);
								}
								c1msgsa = readAttachmentToString(dataHandler);
							}
						}

					}
				}

				LinkedList<ElementViewElement> elements = new LinkedList<ElementViewElement>();
				ElementViewModel model = new ElementViewModel();
				Object[] obj = model.populateElementViewModel(elementDetail);
				for (int i = 0; i < obj.length; i++) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("getMapElements(prj.getName=" + prj.getName() + ") ndvrElements[" + i + "]="
								+ ((ElementViewElement) obj[i]).getSignout_id() + " "
								+ ((ElementViewElement) obj[i]).getFull_element_name());
					}
					elements.add(((ElementViewElement) obj[i]));
				}

				WSUtils.determineResult(result, apimsgs, c1msgs1, c1msgsa);
				retInfo.setHighReturnCode(result.getReturnCode(), result.getReasonCode());
				// Every case returns the same element list; only the log level differs: 0 is info,
				// 4 or 8 is a warning, and anything else is an error. A non-numeric return code
				// throws NumberFormatException, which is caught below, so the method then returns
				// an empty list.
				switch (Integer.parseInt(result.getReturnCode())) {
				case 0:

					UIPlugin.logInfo("[" + repo.getConnectionName() + "] - List of Elements was successful: RC = "
							+ result.getReturnCode() + ";  \n\n" + result.getMessage());

					return elements;

				case 4:
				case 8:
					UIPlugin.logWarning("[" + repo.getConnectionName() + "] - List of Elements: RC = "
							+ result.getReturnCode() + ";  \n\n" + result.getMessage());

					return elements;

				default:
					UIPlugin.logError("[" + repo.getConnectionName() + "] - List of Elements: RC = "
							+ result.getReturnCode() + ";  \n\n" + result.getMessage());

					return elements;
				}

			}

			catch (Exception e) {
				e.printStackTrace();
				errMsg = WSUtils.determineExceptionMessage(e, repo);
				UIPlugin.logError(errMsg, e);
			}
		}

		catch (Exception e) {
			UIPlugin.logError(e);
		}

		finally {
			// Clears the cancel flag on every path through the try block, so one cancel ends only
			// the current listing. getMapElementsFromList stops on the null return, not on the
			// flag.
			prj.isRetrieveJobCanceling(false);
		}
		return new LinkedList<ElementViewElement>();

	}

	/**
	 * Names the file from the DD name and the current timestamp, with colons replaced by
	 * underscores because Windows file names cannot contain them. A failed open or write is logged
	 * and not rethrown.
	 */
	public final void writeToTemp(String dDName, DataHandler dataHandler) {
		Date date = new java.util.Date();
		Timestamp ts = new Timestamp(date.getTime());
		String stamp = ts.toString();
		stamp = stamp.replace(":", "_");

		String fileName = "C:\\Temp\\" + dDName + "_ELE" + stamp + ".CSV";
		File file = new File(fileName);
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			dataHandler.writeTo(fileOutputStream);
			fileOutputStream.flush();
		} catch (IOException e) {

			UIPlugin.logError("Temporary location is not existing", e);
		}

	}

	/**
	 * Copies the whole attachment into memory, then reads it line by line in the platform default
	 * charset, so every line, including the last, ends with "\n" whatever its original line
	 * ending. On an IOException the text gathered so far is returned, and an empty attachment
	 * gives an empty string.
	 */
	public static String readAttachmentToString(DataHandler dataHandler) {
		StringBuffer sb = new StringBuffer();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			dataHandler.writeTo(buffer);
			InputStream fis = new ByteArrayInputStream(buffer.toByteArray());
			@SuppressWarnings("resource")
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String str;
			while ((str = in.readLine()) != null) {
				sb.append(str).append("\n");
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			UIPlugin.logError("E00005: Error while processing the Attachments", e);
		}
		return sb.toString();
	}

	public void processData(Vector<String> line) {
		// not implemented
	}

	@Override
	public void setMessage(String message) {
		// not implemented
	}

	@Override
	public void setTableData(Vector<String> colNames, Vector<String> rows, boolean allowFiltering) {
		// not implemented
	}

	@Override
	public void setXMLStream(String xmlStream) {
		// not implemented
	}

	@Override
	public void threadComplete() {
		// not implemented
	}
}
