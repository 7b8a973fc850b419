package com.ca.endevor.ui.wizards;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.service.EndevorConfigurationThread;
import com.ca.endevor.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * First page of the new connection wizard: the connection's name, the web service's protocol,
 * host and port, and the user id and password. Next stores them into the connection and reads the
 * server's configurations for the next page.
 */
public class EndevorConnectionPage extends WizardPage
{
  private Text nameText;
  private Combo protocolCombo;
  private Text hostText;
  private Text portText;
  private Text userText;
  private Text passwordText;

  public EndevorConnectionPage()
  {
    super("connectionPage");
    setTitle("Connection");
    setDescription("Please specify the connection name, the web service address and your credentials");
  }

  public void createControl(Composite parent)
  {
    Composite container = new Composite(parent, SWT.NONE);
    setControl(container);
    container.setLayout(new GridLayout(2, false));
    nameText = addText(container, "Connection name", SWT.NONE);
    new Label(container, SWT.NONE).setText("Protocol");
    protocolCombo = new Combo(container, SWT.READ_ONLY);
    protocolCombo.setItems(new String[] { "http", "https" }); //$NON-NLS-1$ //$NON-NLS-2$
    protocolCombo.select(0);
    hostText = addText(container, "Host", SWT.NONE);
    portText = addText(container, "Port", SWT.NONE);
    userText = addText(container, "User id", SWT.NONE);
    passwordText = addText(container, "Password", SWT.PASSWORD);
    setPageComplete(false);
  }

  private Text addText(Composite container, String label, int style)
  {
    new Label(container, SWT.NONE).setText(label);
    Text text = new Text(container, SWT.BORDER | style);
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e)
      {
        validate();
      }
    });
    return text;
  }

  private void validate()
  {
    String name = nameText.getText().trim();
    String error = null;
    if (name.isEmpty())
    {
      error = "Enter the connection name";
    }
    else if (ConnectionList.getInstance().contains(name, null))
    {
      error = "A connection named " + name + " already exists";
    }
    else if (hostText.getText().trim().isEmpty())
    {
      error = "Enter the host";
    }
    else if (!portText.getText().trim().matches("\\d+")) //$NON-NLS-1$
    {
      error = "Enter the port number";
    }
    setErrorMessage(error);
    setPageComplete(error == null);
  }

  /**
   * Next is enabled by a complete page alone; the configurations are read only when it is pressed.
   */
  @Override
  public boolean canFlipToNextPage()
  {
    return isPageComplete();
  }

  /**
   * Stores the page's values into the connection and, the first time, reads the server's
   * configurations.
   * 
   * @return the configuration page, or null when the configurations could not be read
   */
  @Override
  public IWizardPage getNextPage()
  {
    NewRepositoryWizard wizard = (NewRepositoryWizard) getWizard();
    Connection conn = wizard.getConn();
    String protocol = protocolCombo.getText();
    String host = hostText.getText().trim();
    String port = portText.getText().trim();
    conn.setConnectionName(nameText.getText().trim());
    conn.setProtocol(protocol);
    conn.setEndevorServer(host);
    conn.setPort(port);
    conn.setServiceURL(protocol + "://" + host + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
    conn.setUserName(userText.getText().trim());
    conn.setUserPassword(passwordText.getText());

    // The configuration page lists them when it is built, which happens once.
    if (wizard.getConfigurations() == null)
    {
      final EndevorConfigurationThread reader = new EndevorConfigurationThread();
      reader.setRepo(conn);
      try
      {
        getContainer().run(true, false, new IRunnableWithProgress() {
          public void run(IProgressMonitor monitor) throws InterruptedException
          {
            monitor.beginTask("Reading the configurations", IProgressMonitor.UNKNOWN);
            reader.start();
            reader.join();
          }
        });
      }
      catch (InvocationTargetException | InterruptedException e)
      {
        UIPlugin.logError(e);
      }
      if (reader.isFailure() || reader.getConfigurations() == null)
      {
        setErrorMessage("The configurations could not be read. " + reader.getErrMsg());
        return null;
      }
      wizard.setConfigurations(reader.getConfigurations());
    }
    return super.getNextPage();
  }
}
