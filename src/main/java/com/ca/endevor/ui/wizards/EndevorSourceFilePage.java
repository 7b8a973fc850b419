/*
 * Collects the source of a new element and writes it straight into the add element wizard's
 * parameters. Every text field's modify listener and every radio's selection listener call update.
 * update clears the sources that are not chosen, derives an upper-case element name and sets
 * whether the page is complete. createControl calls update once at its end, so the parameters and
 * the completion state match the default local choice before anything is typed. update casts the
 * wizard to AddElementWizard, so the page only works inside that wizard.
 */
package com.ca.endevor.ui.wizards;

import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.Project;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Source page of the add element wizard for a new element: a local file, a data set member or a
 * USS file. The choice goes into the wizard's {@link AddElementParameters} (file path, or DSN and
 * member, or USS path and file), and the element is named after the file or member.
 */
public class EndevorSourceFilePage extends WizardPage
{
  /**
   * Used only by the browse dialog, which looks the workspace project up by this project's name to
   * open in its folder on disk.
   */
  private final Project project;
  private Button localRadio;
  private Button dsnRadio;
  private Button ussRadio;
  private Text fileText;
  private Text dsnText;
  private Text memberText;
  private Text ussPathText;
  private Text ussFileText;

  public EndevorSourceFilePage(Project project)
  {
    super("sourceFilePage");
    this.project = project;
    setTitle("Element Source");
    setDescription("Please select the source of the new element");
  }

  public void createControl(Composite parent)
  {
    Composite container = new Composite(parent, SWT.NONE);
    setControl(container);
    // Three columns: a label, a field, and a third cell that only the local file row fills, with
    // the Browse button; the other fields span two columns so each row ends at the same edge.
    container.setLayout(new GridLayout(3, false));

    localRadio = addRadio(container, "Local file");
    // Setting the selection in code fires no selection event, so the parameters follow this
    // default only through the update call at the end of createControl.
    localRadio.setSelection(true);
    fileText = addText(container, "File", 1);
    Button browse = new Button(container, SWT.PUSH);
    browse.setText("Browse...");
    browse.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setFilterPath(ResourcesPlugin.getWorkspace().getRoot().getProject(project.getName()).getLocation().toOSString());
        // The dialog returns null when cancelled, and the field then keeps its old text.
        String path = dialog.open();
        if (path != null)
        {
          // setText fires the field's modify listener, so update runs just as if the path had been
          // typed.
          fileText.setText(path);
        }
      }
    });
    dsnRadio = addRadio(container, "Data set member");
    dsnText = addText(container, "Data set", 2);
    memberText = addText(container, "Member", 2);
    ussRadio = addRadio(container, "USS file");
    ussPathText = addText(container, "Path", 2);
    ussFileText = addText(container, "File", 2);
    update();
  }

  private Button addRadio(Composite container, String label)
  {
    Button radio = new Button(container, SWT.RADIO);
    radio.setText(label);
    // The radio spans all three columns, so it takes a row of its own above its fields.
    radio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    radio.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        update();
      }
    });
    return radio;
  }

  private Text addText(Composite container, String label, int span)
  {
    new Label(container, SWT.NONE).setText(label);
    Text text = new Text(container, SWT.BORDER);
    // span is 1 for the file field beside Browse and 2 for the others, which have no button.
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
    text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e)
      {
        update();
      }
    });
    return text;
  }

  /**
   * Stores the chosen source into the parameters and completes the page when it is given.
   */
  private void update()
  {
    // All five source parameters are rewritten on each call, so after any call they hold only the
    // chosen source.
    AddElementParameters params = ((AddElementWizard) getWizard()).getAddElementParameters();
    boolean local = localRadio.getSelection();
    boolean dsn = dsnRadio.getSelection();
    boolean uss = ussRadio.getSelection();
    String file = fileText.getText().trim();
    // The local path is cleared to an empty string, while the data set and USS values are cleared
    // to null.
    params.setFilePath(local ? file : ""); //$NON-NLS-1$
    params.setFromDSN(dsn ? dsnText.getText().trim() : null);
    params.setFromMember(dsn ? memberText.getText().trim() : null);
    params.setFromUSSPath(uss ? ussPathText.getText().trim() : null);
    params.setFromUSSFile(uss ? ussFileText.getText().trim() : null);

    // For example, /src/paycalc.cbl gives paycalc.cbl here, then paycalc after the extension is
    // cut, then PAYCALC.
    String name = local ? new File(file).getName() : (dsn ? memberText.getText().trim() : ussFileText.getText().trim());
    // A name cuts only at a dot after its first character, so .profile is not cut (its dot is at
    // index 0) and becomes .PROFILE.
    if (name.lastIndexOf('.') > 0)
    {
      name = name.substring(0, name.lastIndexOf('.'));
    }
    params.setElementName(name.toUpperCase());
    // A local source needs a non-empty path. A data set source relies on the parameters' own
    // isFromDSN. A USS source needs isFromUSS and also a non-empty file name.
    setPageComplete(local ? !file.isEmpty() : (dsn ? params.isFromDSN() : params.isFromUSS() && !ussFileText.getText().trim().isEmpty()));
  }
}
