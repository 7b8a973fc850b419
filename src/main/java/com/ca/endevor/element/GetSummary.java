package com.ca.endevor.element;

import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.ElementNode;
import com.ca.endevor.model.ElementSummaryModel;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.UIElementSummary;
import com.ca.endevor.service.GetElementSummaryActions;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Provide the ability to retrieve Element or Component Summary information.
 *
 */
public class GetSummary implements IRunnableWithProgress {
	
	private Viewer viewer = null;
	private IStructuredSelection selection = null;
	private int summaryType;
	
	/**
	 * Constructor
	 * 
	 * @param viewer
	 * @param summaryType
	 */
	public GetSummary(Viewer  viewer, IWorkbenchPage pg, int summaryType){
		this.viewer = viewer;
		// The selection is captured at construction, so later selection changes do not affect the
		// run.
		selection = (IStructuredSelection) viewer.getSelection();
		this.summaryType = summaryType;
	}
	
	/**
	 * Implementation of the IRunnable.run() method that does the actual work.
	 * 
	 * @param monitor
     *            The progress monitor that will displays the progress to the screen.
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	    String msg;
	    // 0 selects the element message and any other value selects the component message. Only 1
	    // marks the results as components.
	    if (summaryType == 0) {
	    	msg = Messages.GetSummary_ProcessingSummaryElement;
	    } else {
	    	msg = Messages.GetSummary_ProcessingSummaryComponent;
	    }
		monitor.beginTask(msg, selection.size());
		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
			if (monitor.isCanceled())
				return;
			Object o = iterator.next();
			if (o instanceof ElementNode){
				
				ElementNode en = (ElementNode)o;
				ElementViewElement e = en.getElementFromNode();
				// A failed summary stops the whole run before this item is reselected or its
				// progress counted.
				if (getSummary(e, monitor) == false) {
					return;
				}
			}else if (o instanceof ElementViewElement){
				ElementViewElement e = (ElementViewElement)o;
				if (getSummary(e, monitor) == false){
					return;
				}
			}
			
			monitor.worked(1);
			final IStructuredSelection ss = new StructuredSelection(o);

			// asyncExec queues the UI update without waiting, so the view is shown after the next
			// element has already started.
			Display.getDefault().asyncExec(new Runnable() {
	
				@Override
				public void run() {
					
					viewer.setSelection(ss, false);
					
					try {
						UIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ca.endevor.SumaryView");
					} catch (PartInitException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	
	/**
	 * Executes the API Call to the stub service.  It will be converting the UI objects in order to
	 * retrieve the summary for each element, and then the summary is stored into the SummaryModel.
	 * 
	 * @param e - the element to be used
	 * @param monitor - the progress monitor 
	 * @return true if successful, false otherwise
	 */
	private boolean  getSummary(ElementViewElement e, IProgressMonitor monitor) {
		Project p = (Project)CurrentProject.getInstance().getCurrent();
		ElementDescriptor ele = e.getElementDescriptor(p);
		ele.setCcid(p.getCCID());
		// The comment is always blank for summary requests.
		ele.setComm("");
		// Splits VVLL into version and level, e.g. "0102" becomes "01" and "02". It needs at least
		// two characters.
		ele.setVer(e.getElm_vvll().substring(0, 2));
		ele.setLev(e.getElm_vvll().substring(2));
		GetElementSummaryActions elementSummary = new GetElementSummaryActions();
		// A null result is treated as failure.
		EndevorServiceStub.ElementSummary[] summary = (EndevorServiceStub.ElementSummary[]) elementSummary.getElementsSummary(p, ele, summaryType, monitor);
		
		 if (summary != null){
			 UIElementSummary[] uisummary = new UIElementSummary[summary.length]; 
			 for (int i = 0 ; i < summary.length; i++) {
				 uisummary[i] = new UIElementSummary(summary[i], p);
				 if (summaryType == 1){
					 uisummary[i].setComponent(true);
				 }
			}
			 ElementSummaryModel.INSTANCE.setSummary(uisummary);
			 return true;
		 }
		return false;
	}
}
