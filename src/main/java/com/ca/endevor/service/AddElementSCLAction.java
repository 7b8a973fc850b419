/*
 * Builds an SCL ADD ELEMENT statement for one element, sends it to a remote SOAP service through
 * Axis2, and turns the reply into a ResultsPkg. saveElement is the entry point: it resolves the
 * element and project from TempFileManager, fills an ElementDescriptor from either the cached
 * element view or caller parameters plus plugin preferences, wraps the workspace file as an MTOM
 * attachment when one is given, and then calls addElement. addElement writes the statement text
 * into the shared requestSCL field, picks credentials from the connection, sends the request, and
 * reads the returned DD attachments and codes into the package.
 */
package com.ca.endevor.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.element.ElementDescriptor;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.Project;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.service.stub.EndevorServiceStub.Attachments;
import com.ca.endevor.service.stub.EndevorServiceStub.LoginProperties;
import com.ca.endevor.service.stub.EndevorServiceStub.Result;
import com.ca.endevor.service.stub.EndevorServiceStub.SCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCL;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCLResponse;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

/**********************************************************************
 *
 * Submits Add Element SCL requests to the Endevor web service
 *
 **********************************************************************/
public class AddElementSCLAction implements com.ca.endevor.service.scl.ISubmitSCLResponseDataHandler
{


	private static final Logger LOGGER = Logger.getLogger(AddElementSCLAction.class);


	/**
	 * Carries the statement, server, port, data source and credentials between statement building
	 * and the SOAP request built from them; it adds nothing to its parent.
	 */
	class RequestDH extends com.ca.endevor.service.scl.SubmitSCLRequest
	{}


	/**
	 * Rebuilt from scratch at the start of each addElement call, so it only ever holds the latest
	 * statement.
	 */
	private String			requestSCL				= null;
    /**
     * The same DD name goes both on the upload attachment and in the ATTACHMENT clause, so the
     * server can match the statement to the attached file.
     */
    private String uploadDD="UPLOADDD";
    private String contentType = "Text";
    /**
     * Read when the instance is created, so the plugin's default instance must already exist.
     */
    private IPreferenceStore		store				= UIPlugin.getDefault().getPreferenceStore();

	/**
	 * Constructor for AddElementSCLAction.
	 */	 
	public AddElementSCLAction()
	{}


	/**
	 * This method is used to save the element to the Endevor mainframe database
	 */
	public final ResultsPkg  saveElement(IFile file,AddElementParameters elemParms,Project project)
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("saveElement(String) - start");
		}

		
		// The cached element supplies the name, type and processor group only when elemParms is
		// null.
		ElementViewElement element = TempFileManager.getInstance().getElement(1, file); 
		
		// Callers must pass a project or a file; with neither, the descriptor setup below has no
		// project to read from.
		if (project==null && file!=null) {
			project = (Project) TempFileManager.getInstance().getProject(
					1,file);
 		}
		ResultsPkg pkg=null;
		ElementDescriptor desc = new ElementDescriptor();

		if (elemParms==null) {
			desc.setEle(element.getFull_element_name());
			desc.setTyp(element.getType_name());
			desc.setPgroup(element.getProc_grp_name());
		} else {
			desc.setEle(elemParms.getElementName());
			desc.setTyp(elemParms.getType());
			desc.setPgroup(elemParms.getProcessGroupId());
		}
		// Version, level and new version stay empty, and update is always "Y", so addElement
		// always appends UPD.
		desc.setVer("");
		desc.setLev("");
		desc.setEnv(project.getEnvironment());
		desc.setStg(project.getStage());
		desc.setSub(project.getSubsystem());
		desc.setSys(project.getSystem());
		desc.setCcid(project.getCCID());
		desc.setComm(project.getDescription());
		desc.setNewver("");
		desc.setDel("N");
		desc.setUpd("Y");
		if (elemParms==null) {
			// The preference means "generate afterwards", so it is inverted: true gives byp "N"
			// (no BYPASS clause), false gives "Y".
			desc.setByp(store.getBoolean(
					"pref_ao_add_generate_afterwards") ? "N" : "Y");
			desc.setOverride(store.getBoolean(
					"pref_ao_add_override_signout") ? "Y" : "N");
		} else {
			desc.setByp(elemParms.isGenerateAfterAdd() ? "N" : "Y");
			desc.setOverride(elemParms.isOverrideSignout() ? "Y" : "N");
			// An override CCID replaces both the project's CCID and its description as the
			// comment.
			if (elemParms.isOverrideCCID()) {
				desc.setCcid(elemParms.getOverrideCCID());
				desc.setComm(elemParms.getOverrideComment());
			}
			
		}
		// With a file, its content travels as an attachment and only its name goes into the
		// statement; without one, the source comes from elemParms as a dataset or USS path.
		if (file != null) {
			File location = file.getLocation().toFile();
			String path=location.getAbsolutePath();
			DataHandler dataHandler = new DataHandler(new FileDataSource(path));   

			EndevorServiceStub.Attachments attachment= new  EndevorServiceStub.Attachments();
			attachment.setDDName(uploadDD);
			attachment.setContentType(contentType);  
			attachment.setDD(dataHandler); 	
		
			pkg=addElement(project,desc,location.getName(),attachment,null);		
		} else {
			pkg=addElement(project,desc,null,null,elemParms);
		}		
		return pkg;
	}


	 private ResultsPkg addElement(final Project project,ElementDescriptor desc,String nameLFS,EndevorServiceStub.Attachments attachment,AddElementParameters elemParms) {
		    
		RequestDH request = new RequestDH();
		ResultsPkg pkg=null;
		Connection repo = ConnectionList.getInstance()
				.getConnection(project.getPath());


		boolean writeToTemp=false;
		String	apimsgs		= "";		
		String	c1msgs1		= "";	
		String	c1msgsa		= "";
		
		// Result attachments under this DD name hold the output listing that is handed to the
		// package.
		final String			sclAttachmentDD		= "OUTPUT";


				this.requestSCL = 
						"ADD ELEMENT '"
			   			+ desc.getEle() + "' FROM";
				if (attachment != null) {
					// For element PROG1, project "proj", workspace root /ws and file prog1.cbl
					// this appends: ATTACHMENT UPLOADDD PATH "/ws/proj/" LFSFILE "prog1.cbl".
					this.requestSCL+=" ATTACHMENT "+ uploadDD   
								 +" PATH "
								 + "\""
								 + ResourcesPlugin.getWorkspace().getRoot()
									.getLocation()
									+ "/" + project.getName().trim() + "/" + "\""
	                			+" LFSFILE "
								 + "\""
								 + nameLFS
								 + "\" ";

				} else if (elemParms!=null) {
					String nameDSN=elemParms.getFromDSN(); 
					// A dataset source wins over USS; if neither flag is set, no source clause
					// follows FROM.
					if (elemParms.isFromDSN()) {
						String nameMember=elemParms.getFromMember(); 
						this.requestSCL+=" DSN "+ nameDSN;
						// The member clause is optional and is left out for a null or empty member
						// name.
						if (nameMember!=null && !nameMember.isEmpty()) {
							this.requestSCL+=" MEM "+ nameMember;
						}
					} else if (elemParms.isFromUSS()) {
						String ussPath=elemParms.getFromUSSPath(); 
						String ussFile=elemParms.getFromUSSFile(); 
						this.requestSCL+=" PATH "+ "\""+ussPath+"\""
								+" USSFILE "+ "\""+ussFile+"\"";
					}

				}
				
				// The target location is always appended, and OPT opens the option list that
				// follows.
				this.requestSCL= this.requestSCL						
			   			+ " TO ENV '"
			   			+ desc.getEnv() + "'"
			   			+ " SYS '"
			   			+ desc.getSys() + "'"
			   			+ " SUB '"
			   			+ desc.getSub() + "'"
			   			+ " TYP '"
			   			+ desc.getTyp() + "'"
			   			+ " OPT"; 

				// A value holding an apostrophe is wrapped in double quotes instead, so CCID
				// O'NEIL becomes CCI "O'NEIL"; a null CCID becomes CCI ''.
				if (desc.getCcid() !=null && desc.getCcid().contains("'")) {
					this.requestSCL= this.requestSCL				   
				   			+ " CCI " + "\"" +desc.getCcid() +"\"";
				} else {
					this.requestSCL= this.requestSCL				   
				   			+ " CCI '" +Objects.toString(desc.getCcid(), "") +"'";
				}
				
				if (desc.getComm() != null && desc.getComm().contains("'")) {
					this.requestSCL= this.requestSCL				   
							+ " COM "+ "\"" +desc.getComm() +"\"";
					} else {
						this.requestSCL= this.requestSCL				   
				   			+ " COM '"+ Objects.toString(desc.getComm(), "") +"'";
				}
		  

				
	
				// getUpd, getByp and getOverride are always set by saveElement, so these equals
				// calls see non-null values.
				if (desc.getUpd().equals("Y")) {
					this.requestSCL= this.requestSCL	+ " UPD";		
				}	  
				
				if (desc.getByp().equals("Y")) {
					this.requestSCL= this.requestSCL + " BYPASS GENERATE PROCESSOR";
				}
				if (desc.getOverride().equals("Y")) {
					this.requestSCL= this.requestSCL + " OVERRIDE SIGNOUT";
				}
				// The processor group clause is left out when the group is null or empty.
				if (desc.getPgroup() != null && !desc.getPgroup().isEmpty()) {
					this.requestSCL= this.requestSCL + " PRO GRO EQ '" + desc.getPgroup()+"'";
				}
				
				// The trailing " ." ends the SCL statement.
				this.requestSCL=this.requestSCL+" .";		
				LOGGER.debug("Request SCL :" + this.requestSCL);
				System.out.println("Add SCL :" + this.requestSCL);

				try {
					request.setScl(this.requestSCL);
					request.setServerName(repo.getEndevorServer());
					request.setServerPortNumber(repo.getPort());
					request.setDataSource(repo.getdataSource());
					request.setUserId(repo.getUserName());
					// A pass-ticket token is parsed as a JWT, and its "passticket" claim becomes
					// the password; if that claim is missing, no password is set at all.
					if (repo.getPassTicket() != null && !repo.getPassTicket().isEmpty()) {
						DecodedJWT decodedPassTicket = JWT.decode(repo.getPassTicket());					
						if(decodedPassTicket.getClaims()!=null && decodedPassTicket.getClaims().get("passticket")!=null) {
							request.setPassword(decodedPassTicket.getClaims().get("passticket").asString());
						}
					} else {
						request.setPassword(repo.getUserPassword());  
					}
					
					request.setWsParameters("Lang=\"En\" CharacterSet=\"ISO-8859-1\"");
					
					String		errMsg	= "";
					SubmitSCLResponse _submitSCLResponse = null;
					try
					{
						// The SOAP login fields are copied from the request built above.
						LoginProperties loginProperties = new LoginProperties();
						loginProperties.setDataSource(request.getDataSource());
				        loginProperties.setUserId(request.getUserId());
				        loginProperties.setPassword(request.getPassword());

				        SubmitSCL  req = new SubmitSCL();
						req.setLoginProperties(loginProperties);

				        SCL scl=new SCL();
				        scl.setStatement(request.getScl());
				        scl.addAttachments(attachment);	
				        // Category "L" marks a request that carries an uploaded file, and "E" one
				        // whose source is named in the statement.
				        if (attachment==null) {
				        	scl.setWsParameters("Category=\"E\"");
				        } else {
				        	scl.setWsParameters("Category=\"L\"");
				        }
				        req.setScl(scl);

						OMElement payload=req.getOMElement(SubmitSCL.MY_QNAME, OMAbstractFactory.getOMFactory());

						LOGGER.debug(payload.getText());

						IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();						
						ServiceClient sender = new ServiceClient();
						Options options = new Options();

						// The endpoint joins the connection's protocol, server and port with a
						// fixed service path.
						String endpointAddress = repo.getProtocol() + "://" + request.getServerName () + ":" + request.getServerPortNumber () + "/EndevorService/services/EndevorService";	
						LOGGER.debug(">Endevor Endpoint Address: " + endpointAddress);							

						EndpointReference targetEPR = new EndpointReference(endpointAddress);
						options.setTo(targetEPR);
						options.setAction("urn:submitSCL");
						// MTOM and SwA let attachments travel as binary MIME parts rather than
						// inline XML.
						options.setProperty("enableMTOM", "true");
						options.setProperty("enableSwA", "true");
						options.setTransportInProtocol("http");

						// The preference is in seconds, so a value of 30 becomes a 30000 ms
						// timeout.
						options.setTimeOutInMilliSeconds(store.getInt("pref_connection_axis_timeout")* 1000);

						sender.setOptions(options);

						String initMsgs = "Add Element action invocation; ";
						initMsgs = "[" + repo.getConnectionName() + "]" + " - " + initMsgs + " \n\n Submitted SCL: " + scl.getStatement();

						UIPlugin.logInfo(initMsgs);
						// Blocks until the reply arrives or the timeout expires.
						OMElement oReturn = sender.sendReceive(payload);
												
						_submitSCLResponse = SubmitSCLResponse.Factory.parse(oReturn.getXMLStreamReaderWithoutCaching());

						Result result = _submitSCLResponse.get_return();						
						Attachments[] attachments=result.getAttachments();
						pkg=new ResultsPkg();
						// Attachments are routed by DD name, and any other names are ignored. For
						// OUTPUT, the package gets the whole attachment array, not only that
						// entry.
						if (attachments!=null) {
							for (int i=0;i<attachments.length;i++) {
								if (attachments[i] !=null) {
									DataHandler dataHandler = attachments[i].getDD();
									String dDName=attachments[i].getDDName();
									if (dDName.equals(sclAttachmentDD) ) {
										if (writeToTemp) {
											writeToTemp(dDName,dataHandler);
										}
										pkg.setStream(attachments);
									} else if (dDName.equals("APIMSGS")) {
										if (writeToTemp) {
											writeToTemp(dDName,dataHandler);
										}
										apimsgs=com.ca.endevor.core.utils.IOUtils.readAttachmentToString(dataHandler);
									} else if (dDName.equals("C1MSGS1") ) {
										if (writeToTemp) {
											writeToTemp(dDName,dataHandler);
										}
										c1msgs1=com.ca.endevor.core.utils.IOUtils.readAttachmentToString(dataHandler);
									} else if (dDName.equals("C1MSGSA") ) { 
										if (writeToTemp) {
											writeToTemp(dDName,dataHandler);
										}
										c1msgsa=com.ca.endevor.core.utils.IOUtils.readAttachmentToString(dataHandler);
									}				
								}
							}
						}
 						String	message		= result.getMessage();
 						 
 						// The message is built as: service message, report, then APIMSGS, C1MSGS1
 						// and C1MSGSA text back to back, with missing parts treated as empty.
 						message=message+"; \n\n" +(result.getReport()==null?"":result.getReport())+"; \n\n"+(apimsgs==null?"":apimsgs)
		 					+(c1msgs1==null?"":c1msgs1)
		 					+(c1msgsa==null?"":c1msgsa);
 						
 						result.setMessage(message);
 						pkg.setErrorMessage(message);
 						// Non-numeric codes throw NumberFormatException, which the generic handler
 						// below logs, leaving a partly filled package.
 						pkg.setReasoncode(Integer.parseInt(result.getReasonCode()));
 						pkg.setRetcode(Integer.parseInt(result.getReturnCode()));
 						// unformatted c1msgs messages to be parsed
 						if (c1msgs1!=null && !c1msgs1.isEmpty()) {
 			 				pkg.setVvll(WSUtils.determineVVLL(c1msgs1));
 						} else if (apimsgs!=null) {
 							pkg.setVvll(WSUtils.determineVVLL(apimsgs)); // APIMSG Failure
 			 				
 						}
 						
 						
 		
						// RC 0 is logged as info, 4 and 8 as warnings, and anything else as an
						// error.
						switch(Integer.parseInt(result.getReturnCode())) 
						 {
							case 0:  UIPlugin.logInfo("[" + repo.getConnectionName() + "] - Add Element Action was successful: RC = " + result.getReturnCode() + ";  \n\n" + result.getMessage());
									 break;
							case 4:  
							case 8:  UIPlugin.logWarning("[" + repo.getConnectionName() + "] - Add Element Action: RC = " + result.getReturnCode() + ";  \n\n" + result.getMessage());
							 		 break;
							default: UIPlugin.logError("[" + repo.getConnectionName() + "] - Add Element Action: RC = " + result.getReturnCode() + ";  \n\n" + result.getMessage());			
							 		 break;
						 }
					}
					catch (ADBException adb)
					{
						adb.printStackTrace();
						UIPlugin.logError(adb);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						errMsg = WSUtils.determineExceptionMessage(ex, repo) ;
										
						UIPlugin.logError(errMsg, ex);
					}		
				}
				catch(Exception ex) {
					UIPlugin.logError(ex);	
				}
				// Null when the call fails before the reply is parsed, so callers must handle a
				// null package.
				return pkg;
	 }
	

 	public final void writeToTemp(String dDName,DataHandler dataHandler)  {  
 	
			Date date = new Date();
			java.sql.Timestamp ts = new java.sql.Timestamp(date.getTime());
 			// Colons in the timestamp are replaced, so a time of 12:30:05 appears as 12_30_05 in
 			// the file name.
 			String fileName="C:\\Temp\\"+dDName+"_ELE"+String.valueOf(ts).replace(":", "_")+".CSV";
 			File file=new File(fileName);
			try (java.io.FileOutputStream fileOutputStream = new java.io.FileOutputStream(file)) {
					dataHandler.writeTo(fileOutputStream);
				    fileOutputStream.flush();
			} catch (IOException e1) {
				// A write failure is logged and not rethrown.
				UIPlugin.logError("Temporary location is not existing", e1);			    	
			}  
 	}


	@Override
	public void setMessage(String title) {
		
	}


	@Override
	public void setXMLStream(String xml) {
		
	}


	@Override
	public void threadComplete() {
		
	}


	@Override
	public void setTableData(Vector<String> columnHeaderNames, Vector<String> resultTableRows, boolean signOutDialog) {
		
	}
}
