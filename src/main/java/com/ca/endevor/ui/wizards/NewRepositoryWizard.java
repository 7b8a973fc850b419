package com.ca.endevor.ui.wizards;

import com.ca.endevor.model.Connection;
import com.ca.endevor.service.stub.EndevorServiceStub;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard defining a new connection: its name, web service address and credentials
 * ({@link EndevorConnectionPage}), then one of the server's configurations
 * ({@link EndevorInventorySelectionPage}) and the package filter ({@link EndevorInventoryFilterPage}).
 * Finish adds the connection to the connection list.
 */
public class NewRepositoryWizard extends Wizard
{
  private final Connection conn = new Connection();
  private EndevorServiceStub.Configuration[] configurations;
  private EndevorConnectionPage connectionPage;
  private EndevorInventorySelectionPage selectionPage;
  private EndevorInventoryFilterPage filterPage;

  public NewRepositoryWizard()
  {
    setWindowTitle("New Connection");
    setNeedsProgressMonitor(true);
  }

  @Override
  public void addPages()
  {
    connectionPage = new EndevorConnectionPage();
    addPage(connectionPage);
    selectionPage = new EndevorInventorySelectionPage();
    addPage(selectionPage);
    filterPage = new EndevorInventoryFilterPage();
    addPage(filterPage);
  }

  /**
   * Only the first page is built here. The other two read the connection and its configurations,
   * which the first page fills, so they are built when they are first shown.
   */
  @Override
  public void createPageControls(Composite pageContainer)
  {
    connectionPage.createControl(pageContainer);
  }

  @Override
  public boolean canFinish()
  {
    IWizardPage page = getContainer().getCurrentPage();
    if (page == selectionPage)
    {
      return selectionPage.canFinish();
    }
    if (page == filterPage)
    {
      // The filter page is reached with any configuration; only an available one finishes.
      for (EndevorServiceStub.Configuration configuration : configurations)
      {
        if (configuration.getName().equals(conn.getConfiguration()))
        {
          return !"unavailable".equals(configuration.getStatus()); //$NON-NLS-1$
        }
      }
    }
    return false;
  }

  @Override
  public boolean performFinish()
  {
    if (getContainer().getCurrentPage() == filterPage)
    {
      return filterPage.finish();
    }
    return selectionPage.finish();
  }

  /**
   * @return the connection being defined
   */
  public Connection getConn()
  {
    return conn;
  }

  /**
   * @return the server's configurations, null until they are read
   */
  public EndevorServiceStub.Configuration[] getConfigurations()
  {
    return configurations;
  }

  void setConfigurations(EndevorServiceStub.Configuration[] configurations)
  {
    this.configurations = configurations;
  }

  /**
   * @return true: the inventory of the new connection is read at once
   */
  public boolean isRefresh()
  {
    return true;
  }
}
