package com.ca.endevor.ui.wizards;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog of the add element wizard. When several elements are added one after the other, it has
 * a No to All button, which returns {@link IDialogConstants#NO_TO_ALL_ID} and stops the add of the
 * remaining elements; Cancel skips only this one.
 */
public class ElementWizardDialog extends WizardDialog
{
  private final boolean multipleElements;

  public ElementWizardDialog(Shell parentShell, AddElementWizard wizard, boolean multipleElements)
  {
    super(parentShell, wizard);
    this.multipleElements = multipleElements;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    super.createButtonsForButtonBar(parent);
    if (multipleElements)
    {
      createButton(parent, IDialogConstants.NO_TO_ALL_ID, IDialogConstants.NO_TO_ALL_LABEL, false);
    }
  }

  @Override
  protected void buttonPressed(int buttonId)
  {
    if (buttonId == IDialogConstants.NO_TO_ALL_ID)
    {
      setReturnCode(buttonId);
      close();
      return;
    }
    super.buttonPressed(buttonId);
  }
}
