package com.ca.endevor.ui.views.providers;

import com.ca.endevor.model.AbstractProcessingSupport;
import com.ca.endevor.model.IElementNode;
import com.ca.endevor.model.IEndevorNode;
import com.ca.endevor.model.IProcessIndicationElement;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Labels of the repository and project trees: the node name, a file image for element nodes and a
 * folder image for the others. A node being processed shows the current frame of the processing
 * animation instead.
 */
public class EndevorNodeLabelProvider extends LabelProvider
{
	/** The animation support whose processing nodes are animated; null for none */
	private final AbstractProcessingSupport processing;

	public EndevorNodeLabelProvider(AbstractProcessingSupport processing)
	{
		this.processing = processing;
	}

	@Override
	public String getText(Object element)
	{
		return ((IEndevorNode) element).getNodeName();
	}

	@Override
	public Image getImage(Object element)
	{
		if (processing != null && processing.isElementProcessing((IProcessIndicationElement) element))
		{
			return (Image) processing.getCurrentResource();
		}
		String key = (element instanceof IElementNode) ? ISharedImages.IMG_OBJ_FILE : ISharedImages.IMG_OBJ_FOLDER;
		return PlatformUI.getWorkbench().getSharedImages().getImage(key);
	}
}
