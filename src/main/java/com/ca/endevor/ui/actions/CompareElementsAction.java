package com.ca.endevor.ui.actions;

import com.ca.endevor.element.ElementDescriptor;
import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.model.ElementViewElement;
import com.ca.endevor.model.Project;
import com.ca.endevor.service.RetrieveSCLAction;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.handlers.ElementActionHandler;
import com.ca.endevor.ui.views.ProjectTreeView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Compares the local file of a retrieved element with the element's current text on the server
 * in the compare editor, where the remote changes can be merged into the local file and saved.
 * The remote text is retrieved without signout.
 */
public class CompareElementsAction extends Action
{
	private final ProjectTreeView view;
	private final ListingMapperEntry mapperEntry;

	/**
	 * @return the open project view, or null
	 */
	public static ProjectTreeView getView()
	{
		IWorkbenchPage page = UIPlugin.getActivePage();
		return (page == null) ? null : (ProjectTreeView) page.findView(ProjectTreeView.ID);
	}

	/**
	 * @param view the project view the compare is started from, or null
	 * @param text the action text
	 * @param image the action image
	 * @param mapperEntry the mapping of the local file to its element
	 */
	public CompareElementsAction(ProjectTreeView view, String text, ImageDescriptor image, ListingMapperEntry mapperEntry)
	{
		super(text, image);
		this.view = view;
		this.mapperEntry = mapperEntry;
	}

	@Override
	public void run()
	{
		final Project project = (Project) mapperEntry.getProject();
		final ElementViewElement element = mapperEntry.getElement();
		// The local file is NAME.ext in the workspace project, as the element was retrieved.
		String fileName = element.getFull_element_name() + "." //$NON-NLS-1$
				+ project.getTypeExtension(element.getType_name(), element.getStg_num());
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(project.getName()).getFile(fileName);
		final LocalFile local = new LocalFile(file);

		CompareConfiguration configuration = new CompareConfiguration();
		configuration.setLeftEditable(true);
		configuration.setRightEditable(false);
		configuration.setLeftLabel("Local " + fileName + " (" + mapperEntry.getElementVer() + ")"); //$NON-NLS-2$ //$NON-NLS-3$
		configuration.setRightLabel("Remote " + element.getFull_element_name() + " (" + element.getElm_vvll() + ")"); //$NON-NLS-2$ //$NON-NLS-3$

		CompareEditorInput input = new CompareEditorInput(configuration) {
			@Override
			protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			{
				String text = retrieveText(project, element, monitor);
				if (text == null)
				{
					throw new InvocationTargetException(new IllegalStateException(
							"The element " + element.getFull_element_name() + " could not be retrieved")); //$NON-NLS-2$
				}
				try
				{
					return new DiffNode(local, new RemoteText(file.getName(), file.getFileExtension(), text.getBytes(file.getCharset())));
				}
				catch (CoreException | UnsupportedEncodingException e)
				{
					throw new InvocationTargetException(e);
				}
			}

			@Override
			public void saveChanges(IProgressMonitor monitor) throws CoreException
			{
				super.saveChanges(monitor);
				// The merged text is written to the local file.
				file.setContents(new ByteArrayInputStream(local.getContent()), true, true, monitor);
			}
		};
		input.setTitle(getText());
		if (view != null)
		{
			CompareUI.openCompareEditorOnPage(input, view.getSite().getPage());
		}
		else
		{
			CompareUI.openCompareEditor(input);
		}
	}

	/**
	 * Retrieves the element's current level without signing it out.
	 * 
	 * @return the element text, or null when the retrieve failed or was cancelled
	 */
	private static String retrieveText(Project project, ElementViewElement element, IProgressMonitor monitor)
	{
		ElementDescriptor desc = element.getElementDescriptor(project);
		desc.setNoSignout("Y"); //$NON-NLS-1$
		desc.setOverride("N"); //$NON-NLS-1$
		return ElementActionHandler.attachmentText(new RetrieveSCLAction().retrieveElement(project, desc, monitor, null), "OUTPUT"); //$NON-NLS-1$
	}

	/**
	 * The local side of the compare, which takes the merged text.
	 */
	private static class LocalFile extends ResourceNode implements IEditableContent
	{
		LocalFile(IFile file)
		{
			super(file);
		}

		public boolean isEditable()
		{
			return true;
		}

		public ITypedElement replace(ITypedElement dest, ITypedElement src)
		{
			return dest;
		}
	}

	/**
	 * The remote side of the compare: the retrieved text.
	 */
	private static class RemoteText implements ITypedElement, IStreamContentAccessor
	{
		private final String name;
		private final String type;
		private final byte[] content;

		RemoteText(String name, String type, byte[] content)
		{
			this.name = name;
			this.type = (type == null) ? ITypedElement.TEXT_TYPE : type;
			this.content = content;
		}

		public String getName()
		{
			return name;
		}

		public Image getImage()
		{
			return null;
		}

		public String getType()
		{
			return type;
		}

		public InputStream getContents()
		{
			return new ByteArrayInputStream(content);
		}
	}
}
