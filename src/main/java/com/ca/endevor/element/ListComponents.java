/*
 * Fetches the component list for each selected element and shows it in the component view. run
 * walks the viewer's selection, calls getComponents per element, advances progress by one, then
 * queues a UI task that selects that item and opens the view. getComponents sends a print request
 * built from the current project, parses the first returned attachment line by line into Component
 * objects, and stores the result on the element and, when a viewer was given, in ComponentModel.
 */
package com.ca.endevor.element;

import com.ca.endevor.core.utils.ReadWithScanner;
import com.ca.endevor.model.Component;
import com.ca.endevor.model.ComponentModel;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.ElementNode;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.Project;
import com.ca.endevor.service.PrintSCLActions;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * Class used as a IRunnable that performs a list of Components for an element 
 * or a list of elements.
 * 
 *
 */
public class ListComponents  implements IRunnableWithProgress {


    /**
     * Null when built with the browseType-only constructor, so getComponents then skips the
     * ComponentModel update.
     */
    private Viewer viewer = null;
    private IStructuredSelection selection = null;
    private Project endevorProject = null;
    /**
     * Resolved once by the viewer constructor; getComponents looks it up lazily otherwise, only to
     * name the connection in a warning.
     */
    private Connection conn;
	private int browseType;
	/** Whether the print request asks for the VVLL. */
	private boolean needVVLL = false;

	/**
	 * Constructor
	 * 
	 * @param viewer - The ListView showing the elements to perform the action.
	 * @param browseType - Listing or Print
	 */
	public ListComponents(Viewer viewer, int browseType){
		this.viewer = viewer;
		// The selection is captured at construction, so later selection changes do not affect run.
		selection = (IStructuredSelection) viewer.getSelection();
		this.browseType = browseType;
		endevorProject = (Project)CurrentProject.getInstance().getCurrent();
		conn = ConnectionList.getInstance().getConnection(endevorProject.getConnection());
	}
	
	/**
	 * Constructor
	 * 
	 * @param browseType - Listing or Print
	 */
	public ListComponents(int browseType){
		// Leaves viewer, selection, project and connection unset; this form is for calling
		// getComponents directly.
		this.browseType = browseType;
	}
	
	
	/**
	 * IRunnable, this process the selected elements for listing components.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException{
		// One unit of work per selected item, whatever its type.
		monitor.beginTask(com.ca.endevor.element.Messages.ListComponents_ProcessingComponentList, selection.size());

		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
			if (monitor.isCanceled()){
				return;
			}
			
			Object o = iterator.next();
			// Items that are neither ElementNode nor ElementViewElement are not processed, but
			// still advance progress and are reselected below.
			if (o instanceof ElementNode){
				
				ElementNode en = (ElementNode)o;
				ElementViewElement e = en.getElementFromNode();
				getComponents(e, monitor);

			}else if (o instanceof ElementViewElement){
				ElementViewElement e = (ElementViewElement)o;
				getComponents(e, monitor);
			}
			
			monitor.worked(1);
			final IStructuredSelection ss = new StructuredSelection(o);
	
			// asyncExec hands the selection and view opening to the UI thread without blocking
			// this worker.
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					viewer.setSelection(ss, false);
					/* display components view */
	                try {
	                	UIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ca.endevor.ComponetView");
					} catch (PartInitException e) {
						e.printStackTrace();
					}
				}
			});
		}

	}
	
	/**
	 * Returns null when the request is aborted, ends with a return code above 8, has no
	 * attachments, or fails to read; getElm_vvll must hold at least two characters.
	 */
	public List<Component> getComponents(ElementViewElement e, IProgressMonitor monitor){
		List<Component> components = null;
		Project p = (Project)CurrentProject.getInstance().getCurrent();
		ElementDescriptor ele = e.getElementDescriptor(p);
		
		ele.setNoSignout("N");
		ele.setOverride("N");
		ele.setCcid(p.getCCID());
		// The VVLL is split by position, e.g. "0102" gives version "01" and level "02".
		ele.setVer(e.getElm_vvll().substring(0, 2));
		ele.setLev(e.getElm_vvll().substring(2));

		PrintSCLActions printSCLAction = new PrintSCLActions();
		
		ResultsPkg pkg = printSCLAction.printElement(p, ele, browseType, monitor, needVVLL);
		if (pkg == null ){		//action was aborted.
			return null;
		}
		if ( pkg.getRetcode() > 8){
			return null;
		}
		
		Object[] attachments = (Object[]) pkg.getStream();
		if (attachments == null) {
			return null;
		}

		// Only the first attachment is read; if it is not an Attachments, components stays null
		// and that null is stored on the element.
		if (attachments[0] instanceof EndevorServiceStub.Attachments) {
			EndevorServiceStub.Attachments part = (EndevorServiceStub.Attachments) attachments[0];

			DataHandler dataHandler;
			try {
				dataHandler = part.getDD();

				// The attachment is buffered fully in memory so ReadWithScanner can read it as a
				// plain stream.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				dataHandler.writeTo(buffer);
				InputStream fis = new ByteArrayInputStream(buffer.toByteArray());
					
				ReadWithScanner rws = new ReadWithScanner(fis);
				rws.processLineByLine();
				components = rws.getComponents();
				if (components.isEmpty()) {
					if (conn == null) {
						conn = ConnectionList.getInstance().getConnection(p.getConnection());
					}
					// Falls back to the project's connection string when no Connection object is
					// found.
					String connectionName = conn != null ? conn.getConnectionName() : p.getConnection();
					UIPlugin.logWarning("[" + connectionName + "] - No Input and Output Components available for the Element");
				}
				/* only update the Component View when a viewer was given */
				if (viewer != null)
					ComponentModel.INSTANCE.setComponents(components, e);
			} catch (IOException ex) {
				UIPlugin.logError(ex);
				return null;
			}
		}
		e.setComponents(components);
		return components;
	}

}
