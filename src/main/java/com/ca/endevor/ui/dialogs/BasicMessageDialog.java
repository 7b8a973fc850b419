package com.ca.endevor.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A message dialog with the given buttons over the active shell. open() returns the index of the
 * button pressed.
 */
public class BasicMessageDialog extends MessageDialog
{
	public BasicMessageDialog(String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType,
			String[] dialogButtonLabels, int defaultIndex)
	{
		super(Display.getDefault().getActiveShell(), dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
				dialogButtonLabels, defaultIndex);
	}
}
