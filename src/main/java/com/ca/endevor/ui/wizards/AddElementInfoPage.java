package com.ca.endevor.ui.wizards;

import com.ca.endevor.element.ElementWithOverride;
import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.Project;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the add element wizard with the element's name, type and processor group and the
 * options of the add, kept in the wizard's {@link AddElementParameters}. The element goes to the
 * project's location. Name and type are entered only for a new element.
 */
public class AddElementInfoPage extends WizardPage
{
  /**
   * The signout prompt's buttons. A button's index is the prompt status AddElements reads: 0 yes
   * to all, 1 yes, 2 cancel, 3 no to all.
   */
  private static final String[] SIGNOUT_PROMPT_BUTTONS = { IDialogConstants.YES_TO_ALL_LABEL,
      IDialogConstants.YES_LABEL, IDialogConstants.CANCEL_LABEL, IDialogConstants.NO_TO_ALL_LABEL };
  private static final int PROMPT_YES = 1;
  private static final int PROMPT_CANCEL = 2;
  /** Not a button: no prompt was needed, and the element is added without override signout. */
  private static final int PROMPT_NONE = -1;

  private final Project project;
  private Text elementText;
  private Text typeText;
  private Text procGroupText;
  private Text ccidText;
  private Text commentText;
  private Button overrideSignoutCheck;
  private Button generateCheck;
  private Button truncateCheck;

  public AddElementInfoPage(Project project)
  {
    super("addElementInfoPage");
    this.project = project;
    setTitle("Add Element");
    setDescription("Please check the element and the options of the add");
  }

  private AddElementParameters getParameters()
  {
    return ((AddElementWizard) getWizard()).getAddElementParameters();
  }

  private boolean isNewElement()
  {
    return getParameters().getAddStyle() == AddElementParameters.CREATE;
  }

  public void createControl(Composite parent)
  {
    AddElementParameters params = getParameters();
    Composite container = new Composite(parent, SWT.NONE);
    setControl(container);
    container.setLayout(new GridLayout(2, false));
    addText(container, "Location", project.getEnvironment() + " / " + project.getStage() + " / " + project.getSystem() //$NON-NLS-1$ //$NON-NLS-2$
        + " / " + project.getSubsystem(), false); //$NON-NLS-1$
    elementText = addText(container, "Element", params.getElementName(), isNewElement());
    typeText = addText(container, "Type", params.getType(), isNewElement());
    procGroupText = addText(container, "Processor group", params.getProcessGroupId(), true);
    ccidText = addText(container, "CCID", project.getCCID(), true);
    commentText = addText(container, "Comment", project.getDescription(), true);
    overrideSignoutCheck = addCheck(container, "Override signout", params.isOverrideSignout());
    generateCheck = addCheck(container, "Generate after the add", params.isGenerateAfterAdd());
    truncateCheck = addCheck(container, "Truncate lines longer than the type's source length", params.getTruncateLines() == 1);
    ModifyListener validator = new ModifyListener() {
      public void modifyText(ModifyEvent event)
      {
        setPageComplete(!elementText.getText().trim().isEmpty() && !typeText.getText().trim().isEmpty());
      }
    };
    elementText.addModifyListener(validator);
    typeText.addModifyListener(validator);
    validator.modifyText(null);
  }

  private Text addText(Composite container, String label, String value, boolean editable)
  {
    new Label(container, SWT.NONE).setText(label);
    Text text = new Text(container, SWT.BORDER);
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    text.setText(value == null ? "" : value); //$NON-NLS-1$
    text.setEditable(editable);
    return text;
  }

  private Button addCheck(Composite container, String label, boolean value)
  {
    Button check = new Button(container, SWT.CHECK);
    check.setText(label);
    check.setSelection(value);
    check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    return check;
  }

  /**
   * For a new element, the source page names the element.
   */
  @Override
  public void setVisible(boolean visible)
  {
    if (visible && isNewElement() && getParameters().getElementName() != null)
    {
      elementText.setText(getParameters().getElementName());
    }
    super.setVisible(visible);
  }

  /**
   * Copies the page's values into the wizard's parameters. An element signed out to another
   * user is added only with override signout, which the user is asked for.
   */
  public void updateAddElementParameters()
  {
    AddElementParameters params = getParameters();
    params.setElementName(elementText.getText().trim());
    params.setType(typeText.getText().trim());
    params.setProcessGroupId(procGroupText.getText().trim());
    String ccid = ccidText.getText().trim();
    String comment = commentText.getText().trim();
    params.setOverrideCCID(!ccid.equals(project.getCCID()) || !comment.equals(project.getDescription()));
    params.setOverrideCCID(ccid);
    params.setOverrideComment(comment);
    params.setOverrideSignout(overrideSignoutCheck.getSelection());
    params.setGenerateAfterAdd(generateCheck.getSelection());
    params.setTruncateLines(truncateCheck.getSelection() ? 1 : 0);
    params.setPromptStatus(promptForSignout());
  }

  private int promptForSignout()
  {
    AddElementWizard wizard = (AddElementWizard) getWizard();
    ElementWithOverride e = wizard.getElemntOverride();
    String signout = (e == null) ? null : e.getSignout_id();
    String user = ConnectionList.getInstance().getConnection(project.getConnection()).getUserName();
    if (overrideSignoutCheck.getSelection() || wizard.isYestoAll())
    {
      return PROMPT_YES;
    }
    if (signout == null || signout.trim().isEmpty() || signout.trim().equalsIgnoreCase(user))
    {
      return PROMPT_NONE;
    }
    int answer = new MessageDialog(getShell(), "Signout", null, "Element " + e.getFull_element_name()
        + " is signed out to " + signout.trim() + ". Override the signout?", MessageDialog.QUESTION, 0,
        SIGNOUT_PROMPT_BUTTONS).open();
    // Closing the prompt cancels this element.
    return (answer < 0) ? PROMPT_CANCEL : answer;
  }

  /**
   * Keeps the chosen options as the defaults of the next add.
   */
  public void updatePreferenceStore()
  {
    IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
    store.setValue("pref_ao_add_generate_afterwards", generateCheck.getSelection()); //$NON-NLS-1$
    store.setValue("pref_ao_add_override_signout", overrideSignoutCheck.getSelection()); //$NON-NLS-1$
  }
}
