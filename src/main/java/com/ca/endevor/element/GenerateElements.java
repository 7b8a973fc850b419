package com.ca.endevor.element;

import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.scl.GenerateSCL;
import com.ca.endevor.service.GenerateSCLAction;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.GenerateActionOptionsDialog;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Class used as a IRunnable that performs a generate against an element, or a list of elements.
 *
 */
public class GenerateElements implements IRunnableWithProgress {

    /**
     * Set once an element is generated or written to the package. It gates the final tree refresh,
     * and in package mode it skips the options dialog and forces append for later elements.
     */
    private boolean atLeastOneProcessed = false;
    /**
     * Holds the options dialog's return code and stays OK if the dialog never opens. It is shared
     * across all elements, so one result can affect the rest of the run.
     */
    private int status = Window.OK;
    private boolean toPackage = false;
    /**
     * Assigned inside the UI-thread runnable and read afterwards on this thread. It keeps the last
     * answer given, and that answer is checked before adding local changes.
     */
    private MessageDialogWithToggle messageDialog = null;

    private List<ElementViewElement> elementList;
    private final ActionOption options;

    /**
     * Constructor. It takes a list or elements to perform the action, and a flag to indicate if the generate is
     * written to a package.
     *
     * @param elements
     *            the list of elements to perform the action.
     * @param toPackage
     */
    public GenerateElements(List<ElementViewElement> elements, boolean toPackage) {
        this.elementList = elements;
        this.toPackage = toPackage;
        // One options instance is used for every element. generateElement resets its defaults per
        // element (in package mode only before the first write, whose dialog the later elements
        // follow), and the dialog edits this same instance.
        options = new ActionOption();
    }

    /**
     * Implementation of the IRunnable.run() methods that does the actual generate of the elements.
     *
     * @param monitor
     *            The progress monitor that will displays the progress to the screen.
     */
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        Iterator<?> iterator = elementList.iterator();
        monitor.beginTask(Messages.GenerateElements_GeneratingElement, elementList.size());
        // The loop ends at the end of the list, on cancel, or once the dialog status is STOP_ID. Items
        // that are not ElementWithOverride are skipped without advancing progress.
        while (iterator.hasNext() && monitor.isCanceled() == false && status != IDialogConstants.STOP_ID) {
            Object o = iterator.next();
            if (o instanceof ElementWithOverride) {
                ElementWithOverride ewo = (ElementWithOverride) o;
                /* check if job is still running */
                Job job = EndevorPluginJobManager.getInstance().findElementJob(ewo);
                if (job != null) {
                    monitor.setTaskName(Messages.bind(Messages.GenerateElements_WaitingForJob, job.getName()));
                    try {
                        // Waits for a job already running on this element so the generate does not
                        // overlap it. An interrupt ends the run, the thread keeping its interrupt.
                        job.join();
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                monitor.setTaskName(Messages.GenerateElements_GeneratingElement);
                generateElement(ewo, monitor);
                monitor.worked(1);
            }
        }

        /* refresh the tree once the actions have all been finished */
        IProject prj = CurrentProject.getInstance().getCurrent();
        // The tree is refreshed only when at least one element was generated or written.
        if (prj != null && atLeastOneProcessed) {
            ProjectTreeViewContentProvider.refresh((Project) prj, false);
        }
    }

    /**
     * Action performed to the list of elements to be generated.
     *
     * @param e
     *            an element
     * @param monitor
     *            the progress monitor
     */
    private void generateElement(final ElementWithOverride e, final IProgressMonitor monitor) {
        final IProject prj = CurrentProject.getInstance().getCurrent();

        final boolean multipleElements = elementList.size() > 1;
        // Outside package mode the dialog gets an empty package name. In package mode the current
        // project must be a Project.
        final String contextPackage = toPackage ? ((Project) prj).getContextPackage() : "";

        final IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();

        ElementDescriptor fromDesc = e.getElementDescriptor(prj);
        fromDesc.setCcid(prj.getCCID());
        fromDesc.setComm(prj.getDescription());

        /* setting the action options to their defaults */
        if (!toPackage || !atLeastOneProcessed) {
            options.setCcid(prj.getCCID());
            options.setComment(prj.getDescription());
            boolean bFlag = store.getBoolean("pref_ao_gen_gen_in_place");
            options.setGenerateInPlace(bFlag);
            bFlag = store.getBoolean("pref_ao_gen_override_signout");
            options.setOverrideSignoutGen(bFlag);
            bFlag = store.getBoolean("pref_ao_gen_nosource");
            options.setGenerateNoSource(bFlag);
            // The processor group is cleared each time the defaults are set.
            options.setProcGroup("");
        }

        String override = e.isOverride() ? "Y" : "N";
        fromDesc.setOverride(override);

        if (!toPackage) {
            // Only local (non-package) generates check for unsaved local changes.
            Map.Entry<IFile, ListingMapperEntry> entry = TempFileManager.getInstance().getHashMapEntry(1, e, prj);
            if (entry != null && entry.getValue().getFileStatus().contains(StatusFlag.FILE_CHANGED)) {
                /* 0 prompts, 1 always adds the local changes first, 2 never adds them */
                int preferenceSelection = store.getInt("pref_ao_gen_add_changes_before");
                if (preferenceSelection == 0) {
                    // syncExec blocks this worker thread until the user answers, so messageDialog
                    // is set before it is read below.
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            messageDialog = MessageDialogWithToggle.openYesNoQuestion(Display.getDefault().getActiveShell(),
                                    Messages.GenerateElements_LocalChangesTitle, Messages.GenerateElements_LocalChangesMessage,
                                    Messages.GenerateElements_LocalChangesToggle, false, null, null);
                        }
                    });
                    // When the toggle is ticked, the answer is stored as the preference (1 for
                    // yes, 2 for no) so later elements are not prompted.
                    if (messageDialog.getToggleState()) {
                        if (messageDialog.getReturnCode() == IDialogConstants.YES_ID) {
                            store.setValue("pref_ao_gen_add_changes_before", 1);
                        }
                        if (messageDialog.getReturnCode() == IDialogConstants.NO_ID) {
                            store.setValue("pref_ao_gen_add_changes_before", 2);
                        }
                    }
                }
                if ((messageDialog != null && messageDialog.getReturnCode() == IDialogConstants.YES_ID)
                        || preferenceSelection == 1) {
                    AddElements addElements = new AddElements(null, AddElementParameters.BEFORE_GENERATE);
                    ResultsPkg pkg = addElements.addElement(e, monitor);
                    // Return codes above 8 count as failure. Cancel skips this element's generate,
                    // and continue goes on to generate it.
                    if (pkg != null && pkg.getRetcode() > 8) {
                        int errDialogStatus = UIPlugin.displayErrorMessageWithContinue(Messages.GenerateElements_Add, e.getFull_element_name(), null);
                        if (errDialogStatus == Window.CANCEL) {
                            return;
                        }
                    }
                }
            }

            /* display the dialog for more options */
            if (store.getBoolean("pref_ao_gen_always_open_ao_dialog")) {
                displayActionOptionsDialog(multipleElements, contextPackage, e, prj);
            }

            // Any non-OK dialog result skips this element. The status persists, so while the
            // dialog is not reopened the following elements are skipped too.
            if (status != Window.OK)
                return;

            monitor.setTaskName(Messages.GenerateElements_GeneratingElement);

            GenerateSCLAction generateAction = new GenerateSCLAction();
            ResultsPkg pkg = generateAction.generateElement((Project) prj, fromDesc, options);
            // A null result ends this element with no message, and the element is not counted as
            // processed.
            if (pkg == null) {
                return;
            }
            if (pkg.getRetcode() > 8) {
                // With several elements the user can cancel the remaining ones through the
                // monitor. With one element only the error is shown.
                if (elementList.size() > 1) {
                    int errDialogStatus = UIPlugin.displayErrorMessageWithContinue(Messages.GenerateElements_Generate, e.getFull_element_name(), null);
                    if (errDialogStatus == Window.CANCEL) {
                        monitor.setCanceled(true);
                    }
                } else {
                    UIPlugin.displayErrorMessage(Messages.GenerateElements_Generate, e.getFull_element_name(), null);
                }
                return;
            }
            atLeastOneProcessed = true;
        } else {
            // In package mode the dialog opens only before the first element is written. Later
            // elements reuse its options and status.
            if (!atLeastOneProcessed) {
                displayActionOptionsDialog(multipleElements, contextPackage, e, prj);
            }
            /* if the dialog was cancelled, just return */
            if (status == Window.CANCEL) {
                return;
            }
            GenerateSCL generateSCL = new GenerateSCL(fromDesc, options, true);
            // The append choice starts from the option, is forced true by OK and false by
            // PROCEED_ID, and is always true after the first write. For example, three elements with
            // PROCEED_ID write with false, true, true.
            boolean append = options.isAppend();
            if (status == Window.OK) {
                append = true;
            }
            if (status == IDialogConstants.PROCEED_ID) {
                append = false;
            }
            /* If any file processed then append */
            if (atLeastOneProcessed) {
                append = true;
            }

            Connection conn = ConnectionList.getInstance().getConnection(prj.getConnection());
            /* write the generate SCL to the package */
            try {
                conn.getPackageList().writeToPackage(contextPackage, generateSCL, append);
            } catch (IOException e1) {
                // A write failure is shown, and the element does not count as processed.
                UIPlugin.logError(e1);
                UIPlugin.displayErrorMessage(Messages.GenerateElements_Generate, e.getFull_element_name(), e1.getMessage());
                return;
            }

            atLeastOneProcessed = true;
        }
    }

    /**
     * Returns the preference store for this plug-in.
     *
     * @return the preference store for this plug-in
     */
    protected final IPreferenceStore doGetPreferenceStore() {
        return UIPlugin.getDefault().getPreferenceStore();
    }

    /**
     * Opens the generate action options dialog and keeps its return code as the status.
     */
    private void displayActionOptionsDialog(final boolean multipleElements, final String contextPackage, final ElementWithOverride e, final IProject prj) {
        // Runs on the UI thread through syncExec, so status is set before this method returns.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                GenerateActionOptionsDialog aod = new GenerateActionOptionsDialog(Display.getDefault().getActiveShell(), options, multipleElements,
                        contextPackage);
                aod.setElement(e, prj);
                status = aod.open();
            }
        });
    }
}
