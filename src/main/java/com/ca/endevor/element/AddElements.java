package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.Project;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.actions.CompareElementsAction;
import com.ca.endevor.ui.dialogs.BasicMessageDialog;
import com.ca.endevor.ui.wizards.AddElementWizard;
import com.ca.endevor.ui.wizards.ElementWizardDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Primary class for Adding elements to Endevor.
 */
public class AddElements implements IRunnableWithProgress {

	/**
	 * Kept as a field because the anonymous UI runnables must assign dialog results, which a
	 * captured local cannot take.
	 */
	private int status = 0;

	private int addStyle = 0;

    private List<ElementViewElement> elementList;

    /** The Endevor project to which elements are being added */
    private Project endevorProject = null;

	/**
	 * Persists across elements within one run, so a Yes to All answer applies to every later
	 * element.
	 */
	private boolean yestoAll = false;

	/** Return code constant indicating mergeCode is selected. */
	private static final int MERGE = 0;

	/** Return code constant indicating cancel is selected. */
	private static final int CANCEL = 2;

	/** Return code constant indicating yes is selected. */
	private static final int YES = 1;

	/** Return code constant indicating no_to_all is selected. */
	private static final int NO_TO_ALL = 3;

	/** Return code constant indicating yes_to_all is selected. */
	private static final int YES_TO_ALL = 0;


	/**
	 * Constructor for Multiple elements
	 *
	 * @param list
	 */
	public AddElements(List<ElementViewElement> list) {
		// The project is captured once here, while the wizard and the workspace lookup read the
		// current project again at the time they run.
		endevorProject = (Project) CurrentProject.getInstance().getCurrent();
		elementList = list;
	}

	/**
	 * Constructor with an explicit add style.
	 *
	 * @param list
	 * @param addStyle
	 */
	public AddElements(List<ElementViewElement> list, int addStyle) {
		this(list);
		this.addStyle = addStyle;
	}


	/** {@inheritDoc} */
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {

		//Wait for pre-fetch process group job from ElementTransferManager
		monitor.beginTask(Messages.AddElements_PreFetchProGroup, IProgressMonitor.UNKNOWN);

		// The job name must match exactly, including the project name, or no wait takes place.
		EndevorPluginJobManager.getInstance().waitForJob("ProcGroupPrefetchJob" + endevorProject.getName(), monitor);
		if (monitor.isCanceled()) return;

		Iterator<?> iterator = elementList.iterator();
		monitor.beginTask(Messages.AddElements_AddingElements, elementList.size());
		// Reset so a Yes to All from an earlier run does not carry over.
		setYestoAll(false);

		while ((iterator.hasNext()) && (!monitor.isCanceled())) {
            Object o = iterator.next();
            if (o instanceof ElementWithOverride) {
            	ElementWithOverride ewo = (ElementWithOverride) o;
				//see if a job exists for the element
				Job job = EndevorPluginJobManager.getInstance().findElementJob(ewo);
				// An active job for the same element must finish before the add. An interrupted
				// join ends the run, the thread keeping its interrupt.
				if (job!=null) {
					monitor.setTaskName(Messages.bind(Messages.AddElements_WaitingForJob, job.getName()));
					try {
						job.join();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
				}
				 monitor.setTaskName(Messages.AddElements_AddingElements);
            	 this.addElement(ewo, monitor);
            	 monitor.worked(1);
            }
		}

		// This also runs when the loop stops on cancel, but not when cancel happened during the
		// prefetch wait.
		TempFileManager.getInstance().serializeProjectFileMap(1, endevorProject);

	}

	/**
	 * Adds a file to Endevor
	 *
	 * @param e ElementWithOverride
	 * @param monitor IProgressMonitor
	 *
	 * @return ResultsPkg
	 */
	public ResultsPkg addElement(ElementWithOverride e, IProgressMonitor monitor) {

		IPreferenceStore ps = doGetPreferenceStore();
		// Create ElementDescriptor with data from selected element.
		ElementDescriptor fromDesc = e.getElementDescriptor(endevorProject);
		final boolean multipleElements = (elementList != null && elementList.size() > 1);

		// These project defaults seed the parameters, and the wizard may change them.
		fromDesc.setCcid(endevorProject.getCCID());
		fromDesc.setComm(endevorProject.getDescription());

		//create the action parameters
		final AddElementParameters  elemParms = new AddElementParameters(fromDesc, addStyle);
		// set appropriate option selections.
		elemParms.setGenerateAfterAdd(ps.getBoolean("pref_ao_add_generate_afterwards"));
		elemParms.setOverrideSignout(ps.getBoolean("pref_ao_add_override_signout"));
		elemParms.setProcessGroupId("");

		// Reset per element. When the always-open preference is off, status stays 0 and the add
		// proceeds without any dialog.
		status = 0;
		// call the Add Element Wizard if the always-open preference is set.

		if (ps.getBoolean("pref_ao_add_always_open_ao_dialog")) {
			// call Add Elements Wizard and collect data.
			Display.getDefault().syncExec(new Runnable() {
					public void run() {
						AddElementWizard addElemWizard = new AddElementWizard((Project)CurrentProject.getInstance().getCurrent(), elemParms, e, false, yestoAll);
						ElementWizardDialog dialog = new ElementWizardDialog(Display.getDefault().getActiveShell(), addElemWizard, multipleElements);
						status = dialog.open();
						// The signout prompt result only matters when the wizard finished with 0
						// and override signout was not already chosen.
						if (status == 0 && !elemParms.isOverrideSignout()){
							status = updateStatusBasedOnPrompt(elemParms);
						}
					}
			});
		}

		// NO_TO_ALL_ID comes from No to All. Cancelling the monitor ends the loop in run, so the remaining
		// elements are skipped.
		if (status == IDialogConstants.NO_TO_ALL_ID){
			monitor.setCanceled(true);
			return null;
		}
		if (status == 0) {
			// call the Endevor server
			try {
				// determine file location
				EndevorServiceStub.Type type = endevorProject.getType(e.getType_name(), e.getStg_num(), 3);
				if (type == null) {
					return null;
				}

				String ext = endevorProject.getTypeExtension(type);
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IWorkspaceRoot root = workspace.getRoot();
				IProject eclipseProject = root.getProject(CurrentProject.getInstance().getCurrent().getName());
				// The local file name is element name plus type extension, e.g. element PAYROLL
				// with extension cbl gives PAYROLL.cbl.
				String subdir = elemParms.getElementName() + "." + ext;

				File rootDir = new File (root.getLocation().toPortableString() + eclipseProject.getFullPath());
				File dir = new File(rootDir.getAbsolutePath() + File.separator + subdir);
				if (!dir.exists()) {
					String message = Messages.bind(Messages.AddElements_ProblemsWithLocalResource, endevorProject.getName());
					UIPlugin.logError(Messages.bind(Messages.AddElements_LocalResourceNotExists, e.getFull_element_name()));
					UIPlugin.displayErrorMessage(Messages.AddElements_Add, e.getFull_element_name(), message);
					return null;
				}

                IFile fileResource = FileUtils.getFileResource(dir,eclipseProject, false);
                //check file length
                int typeSrcLen = Integer.parseInt(type.getSrcLng());
                Integer checksum = FileUtils.checkFile(fileResource, typeSrcLen, elemParms.getTruncateLines());
                //if max length exceeded then
                int maxProb = fileResource.findMaxProblemSeverity(IMarker.PROBLEM,
                												false, IResource.DEPTH_ZERO);
                // The add is refused when the file has an error marker and truncate mode is not 1,
                // or a warning marker and truncate mode is 2.
                if ((maxProb == IMarker.SEVERITY_ERROR && elemParms.getTruncateLines() != 1) ||
                		(elemParms.getTruncateLines() == 2 && maxProb == IMarker.SEVERITY_WARNING)){
                	Display.getDefault().syncExec(new Runnable()
    				{
    					public void run()
    					{
    						String title = Messages.AddElements_ExceededSourceLengthTitle;
    						String message = Messages.bind(Messages.AddElements_ExceededSourceLengthMessage, type.getTypeName());
    						MessageDialog.openError(Display.getDefault().getActiveShell(), title, message);
    					}
    				});
                    return null;
                }
                
                //look up the mapper entry of the local file
                ListingMapperEntry mapperEntry = TempFileManager.getInstance().getListingMapperEntry(fileResource);
                if (mapperEntry==null) {
                	String message = Messages.bind(Messages.AddElements_ProblemsWithLocalResource, endevorProject.getName());
                    UIPlugin.logError(Messages.bind(Messages.AddElements_MapperEntryNotExists, e.getFull_element_name()));
                    UIPlugin.displayErrorMessage(Messages.AddElements_Add, e.getFull_element_name(), message);
                    return null;
                }

                // When checkFile yields no checksum, the file's hash code is used instead.
                if (checksum==null) {
                    checksum = FileUtils.getFileHashCode(dir);               
                }              
                
                ResultsPkg rPkg = null;
                
                // For sourced entries, the remote element is refreshed first so the sync check
                // below compares against current data. A null result or a return code above 8 asks
                // the user, and answer 1 stops the add.
                if (!mapperEntry.isUnsourced()) {
	                rPkg = TempFileManager.getInstance().updateElement(fileResource, endevorProject);
	                String message = Messages.bind(Messages.AddElements_ElementNotExists, e.getFull_element_name());
	                if (rPkg == null || rPkg.getRetcode() > 8) {
	                    int st = UIPlugin.displayErrorMessageWithContinue(Messages.AddElements_List, e.getFull_element_name(), message);
	                    if (st == 1) {
	                    	return null;
	                    }
	                }
	                
	                //refresh the synchronization status
	                mapperEntry.updateIfSynchronized();
	                
	                //now check sync status again for baseline differences
	                if (mapperEntry.getFileStatus().contains(StatusFlag.NOT_SYNCHRONIZED)) {
	                	final String remoteVVLL = mapperEntry.getElement().getElm_vvll();
	                	final String localVVLL = mapperEntry.getElementVer();
	                	final String remoteUpdTime = mapperEntry.getElement().getElm_last_ll_time();
	                	final String localUpdDate = mapperEntry.getLastLevelTime();	  
							
							//display compare action dialog
							Display.getDefault().syncExec(new Runnable()
							{
								public void run()
								{
									String title = Messages.AddElements_SyncConflictTitle;
									String message = Messages.bind(Messages.AddElements_SyncConflictMessage,
								                new Object[] { remoteVVLL, remoteUpdTime,
															localVVLL, localUpdDate });
									BasicMessageDialog dialog = new BasicMessageDialog(title, null, message,
																		MessageDialog.WARNING, new String[]
																		{UIPlugin.getResourceString("AddElements.MergeButton"),
																		UIPlugin.getResourceString("AddElements.ContinueButton"),
																		UIPlugin.getResourceString("AddElements.CancelButton")},0);
									// Button order gives 0 Merge, 1 Continue, 2 Cancel, matching
									// MERGE, YES and CANCEL.
									status = dialog.open();
								}
							});
						// Merge opens the compare view instead of adding, leaving the user to
						// reconcile before adding again.
						if (status == MERGE) {
							Display.getDefault().syncExec(new Runnable()
							{
								public void run()
								{
			                		 CompareElementsAction compareElementsAction = new CompareElementsAction(CompareElementsAction.getView(), UIPlugin.getResourceString("ProjectView.Compare"),
			                				 UIPlugin.getDefault().getImageDescriptor("small/compare.png"),
			                				 mapperEntry);
				            		 compareElementsAction.run();
								}
							});
			                return null;
						}
					}
					if (status == CANCEL) {
		            	//Refresh elements when canceling
		            	endevorProject.refreshElementsInProjectView();
		                return null;
		            }
                }  

                // For an unsourced entry, status is still 0 (MERGE) here, so it is added only when
                // not flagged NOT_SYNCHRONIZED.
                if (!mapperEntry.getFileStatus().contains(StatusFlag.NOT_SYNCHRONIZED) || status!=MERGE ) {
               //process with Add
	            // Need to handle a List of ElementViewElement
	            if (elementList != null) {
	                // With an element list, run reports per-element progress, so no monitor is
	                // handed down.
	                rPkg = TempFileManager.getInstance().addToEndevor(endevorProject, fileResource, checksum, elemParms, null);
                }
	            else {
	                rPkg = TempFileManager.getInstance().addToEndevor(endevorProject, fileResource, checksum, elemParms, monitor);
	            }

                // Touching marks the workspace file as changed so resource listeners react to the
                // add.
                fileResource.touch(null);
                return rPkg;
                }
                else {
	               return null;
                }
			} catch (IOException e1) {
				UIPlugin.logError(e1);
			} catch (CoreException e1) {
				UIPlugin.logError(e1);
			}
		}
		return null;
	}

	/**
	 * Update appropriate flags based on dialog prompt status
	 * 
	 */
	protected int updateStatusBasedOnPrompt(AddElementParameters elemParms) {
		// Called only after the wizard returned 0, so status is still 0 here, and returning 0 lets
		// the add proceed. YES_TO_ALL shares the value 0 with MERGE.
		int pStatus = elemParms.getPromptStatus();
		// Case: CANCEL: return 2
		if (pStatus == CANCEL) {
			status = CANCEL;
		}
		// Case: NO_TO_ALL: return NO_TO_ALL_ID
		else if (pStatus == NO_TO_ALL) {
			// NO_TO_ALL_ID makes addElement cancel the monitor and stop the whole run.
			status = IDialogConstants.NO_TO_ALL_ID;
		}
		else if (pStatus != YES && !yestoAll) {
			// Case: YES_TO_ALL - Set pass status of Yes to All.
			if (pStatus == YES_TO_ALL) {
				// Once set, later elements take the final branch and get override signout without
				// this check.
				setYestoAll(true);
				elemParms.setOverrideSignout(true);
			}
		}
		// Case: YES, or Yes to All already chosen - Set pass status of Yes
		else {
			elemParms.setOverrideSignout(true);
		}
		return status;
	}

	/**
	 * Helper Method to centralized extraction of the preference store.
	 *
	 * @return IPreferenceStore
	 */
	protected final IPreferenceStore doGetPreferenceStore() {
		return UIPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * @param yestoAll the yestoAll to set
	 */
	private void setYestoAll(boolean yestoAll) {
		this.yestoAll = yestoAll;
	}


}
