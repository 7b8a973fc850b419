/*
 * Shows the generate options of one element in a titled dialog, prefilled from the caller's
 * ActionOption, and writes edited values back into that same object. setElement must come before
 * open, because createDialogArea reads the element for the title. A nonempty context package
 * switches the confirm buttons from Generate to Append and Replace. buttonPressed copies the
 * fields into the options only for those confirm buttons, then closes with the pressed button's id
 * as the return code, which open() hands to the caller.
 */
package com.ca.endevor.ui.dialogs;

import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.ElementWithOverride;
import com.ca.endevor.model.IProject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Options of a generate, edited in the given {@link ActionOption}. Return codes: OK generates (in
 * package mode: appends the statement to the package's SCL), CANCEL skips the element,
 * {@link IDialogConstants#PROCEED_ID} replaces the package's SCL (package mode) and
 * {@link IDialogConstants#STOP_ID} ends the generate of the remaining elements.
 */
public class GenerateActionOptionsDialog extends TitleAreaDialog
{
	/**
	 * Owned by the caller and changed in place; it stays untouched when the dialog ends with
	 * Cancel, Skip or Stop.
	 */
	private final ActionOption options;
	/**
	 * True when several elements are handled one after another; this adds a Stop button and
	 * relabels Cancel as Skip.
	 */
	private final boolean multipleElements;
	/** The package the statement is written to; empty outside package mode */
	private final String contextPackage;
	private ElementWithOverride element;

	private Text ccidText;
	private Text commentText;
	private Text procGroupText;
	private Button procGroupOverrideCheck;
	private Button inPlaceCheck;
	private Button overrideSignoutCheck;
	private Button noSourceCheck;

	public GenerateActionOptionsDialog(Shell parentShell, ActionOption options, boolean multipleElements, String contextPackage)
	{
		super(parentShell);
		this.options = options;
		this.multipleElements = multipleElements;
		this.contextPackage = contextPackage;
	}

	/**
	 * @param e the element to generate
	 * @param prj its project
	 */
	public void setElement(ElementWithOverride e, IProject prj)
	{
		// The project argument is not kept.
		this.element = e;
	}

	private boolean isPackageMode()
	{
		// Null and "" both mean no package mode.
		return contextPackage != null && !contextPackage.isEmpty();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Generate");
		// Without setElement the title is only "Generate ".
		setTitle("Generate " + (element == null ? "" : element.getFull_element_name())); //$NON-NLS-1$
		setMessage(isPackageMode() ? "The GENERATE statement is written to package " + contextPackage
				: "Options of the generate");
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));
		// Each addText fills one grid row with a label and its field; a null option shows as an
		// empty field.
		ccidText = addText(container, "CCID", options.getCcid());
		commentText = addText(container, "Comment", options.getComment());
		procGroupText = addText(container, "Processor group", options.getProcGroup());
		procGroupOverrideCheck = addCheck(container, "Override the processor group", options.getProcGroupOverride());
		inPlaceCheck = addCheck(container, "Generate in place", options.isGenerateInPlace());
		overrideSignoutCheck = addCheck(container, "Override signout", options.isOverrideSignoutGen());
		noSourceCheck = addCheck(container, "No source", options.isGenerateNoSource());
		return area;
	}

	private Text addText(Composite container, String label, String value)
	{
		new Label(container, SWT.NONE).setText(label);
		Text text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		return text;
	}

	private Button addCheck(Composite container, String label, boolean value)
	{
		Button check = new Button(container, SWT.CHECK);
		check.setText(label);
		check.setSelection(value);
		// Spans both columns, so each check box has a row of its own without a label.
		check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return check;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		if (isPackageMode())
		{
			createButton(parent, IDialogConstants.OK_ID, "Append", true);
			createButton(parent, IDialogConstants.PROCEED_ID, "Replace", false);
		}
		else
		{
			createButton(parent, IDialogConstants.OK_ID, "Generate", true);
		}
		// The id is CANCEL_ID whatever the label. Example: package mode with several elements
		// gives Append, Replace, Skip and Stop; one element outside package mode gives Generate
		// and Cancel.
		createButton(parent, IDialogConstants.CANCEL_ID, multipleElements ? IDialogConstants.SKIP_LABEL : IDialogConstants.CANCEL_LABEL, false);
		if (multipleElements)
		{
			createButton(parent, IDialogConstants.STOP_ID, IDialogConstants.STOP_LABEL, false);
		}
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		// Texts are trimmed before they are stored, so " ABC " is saved as "ABC".
		if (buttonId == IDialogConstants.OK_ID || buttonId == IDialogConstants.PROCEED_ID)
		{
			options.setCcid(ccidText.getText().trim());
			options.setComment(commentText.getText().trim());
			options.setProcGroup(procGroupText.getText().trim());
			options.setProcGroupOverride(procGroupOverrideCheck.getSelection());
			options.setGenerateInPlace(inPlaceCheck.getSelection());
			options.setOverrideSignoutGen(overrideSignoutCheck.getSelection());
			options.setGenerateNoSource(noSourceCheck.getSelection());
		}
		// Dialog.buttonPressed is not called, since it handles only OK and Cancel; setting the
		// code here lets PROCEED_ID and STOP_ID reach the caller.
		setReturnCode(buttonId);
		close();
	}
}
