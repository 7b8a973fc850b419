package com.ca.endevor.ui.wizards;

import com.ca.endevor.model.ActionThrottle;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.PackageFilter;
import com.ca.endevor.ui.PackageFilterDialogPage;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page to perform the package view filtering options specification
 * 
 */
public class EndevorInventoryFilterPage extends WizardPage
{

  /**
   * One dialog page object lives as long as this page. createControl builds its widgets, and
   * finish reads the filter from it.
   */
  private PackageFilterDialogPage packageFilterDialog = new PackageFilterDialogPage();
  private NewRepositoryWizard parentwizard;
  private Connection conn;
  private PackageFilter packageFilterOptions;

  /**
   * Create the wizard page
   */
  public EndevorInventoryFilterPage()
  {
    super("wizardPage");
    setTitle("CA Endevor SCM Filtering Options");
    setDescription("Please specify CA Endevor SCM repository filtering options");
  }

  /**
   * Create contents of the wizard page
   */
  public void createControl(Composite parent)
  {
    Composite container = new Composite(parent, SWT.NONE);
    setControl(container);
    container.setLayout(new FormLayout());
    
    // get parent wizard
    parentwizard = (NewRepositoryWizard) getWizard();
    // get current connection object
    conn = parentwizard.getConn();

    // creat package filter dialog object, arrange and initialize defaults
    packageFilterDialog.createControl(container);
    packageFilterDialog.initializeDefaults();
    // The connection is marked as filtered as soon as this page is built, before the user presses
    // Finish.
    conn.setFilteringOptionsSet(true);
  }


  /**
   * Called when finish button pressed
   * 
   * @return true
   */
  public final boolean finish()
  {
    // get parent wizard
    parentwizard = (NewRepositoryWizard) getWizard();
    // retrieve packages filter dialog values and set this values to connection
    // object using accessors
    setPackageFilteringOptions();
    // packageFilterOptions is filled only by setPackageFilteringOptions just above. Without that
    // call a null or stale filter would be stored.
    conn.setPackageFilter(packageFilterOptions);
    conn.setFilteringOptionsSet(true);
    // null or empty check for credentials and
    // show credentials
    int returnCode = 0;
    // The prompt appears only when the user name or password is null or empty. Otherwise
    // returnCode stays 0.
    if (conn.getUserName() == null || conn.getUserName().isEmpty() || conn.getUserPassword() == null
        || conn.getUserPassword().isEmpty())
      returnCode = UIPlugin.askForCredentials(conn);

    // The repository is registered with the throttle only when credentials were already present or
    // the prompt returned 0. The connection is added to the list in every case.
    if (returnCode == 0)
    {
      ActionThrottle.getInstance().addRepo(ActionThrottle.getInstance().buildKey(conn));
    }

    // add connection to connection list
    ConnectionList.getInstance().addConnection(conn, parentwizard.isRefresh());
    return true;
  }

  /**
   * Method executed before a next page is displayed.
   * 
   * @return true, if it is OK to flip to the next page
   */
  public final boolean canFlipToNextPage()
  {
    // This is the last page, so Next is always disabled.
    return false;
  }

  /**
   * Method to get the next page.
   * 
   * @return the next page in the wizard.
   */
  @Override
  public IWizardPage getNextPage()
  {
    return null;
  }

  /**
   * Gets the previous {@link IWizardPage}.
   * 
   * @return the previous wizard page
   */
  @Override
  public final IWizardPage getPreviousPage()
  {
    return super.getPreviousPage();
  }
  
  
  private void setPackageFilteringOptions()
  {
    packageFilterOptions = packageFilterDialog.getPackageFilter();
  }


}
