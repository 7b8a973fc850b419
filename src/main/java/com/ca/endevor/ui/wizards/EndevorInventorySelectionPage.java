package com.ca.endevor.ui.wizards;

import com.ca.endevor.model.ActionThrottle;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.PackageFilter;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page to perform the CA Endevor SCM Inventory specification
 * 
 */
public class EndevorInventorySelectionPage extends WizardPage
{

  private Text txtConfigurationDetails;
  private List list;
  private Connection conn;
  /**
   * updateConfigurationDetail indexes this array by the list's selection index, so the list rows
   * must stay in the array's order.
   */
  private EndevorServiceStub.Configuration[] configurations;
  private EndevorServiceStub.Configuration selectedConfiguration;
  private WizardPage currentpage;
  private NewRepositoryWizard parentwizard;
  /**
   * This is kept apart from page completeness. Any selection completes the page, but Finish is
   * allowed only for a configuration that is not unavailable.
   */
  private boolean allowFinish;


  /**
   * Create the wizard page
   */
  public EndevorInventorySelectionPage()
  {
    super("wizardPage");
    setTitle("CA Endevor SCM Configurations");
    setDescription("Please select configuration to define CA Endevor SCM Inventory");
  }

  /**
   * Create contents of the wizard page
   */
  public void createControl(Composite parent)
  {
    Composite container = new Composite(parent, SWT.NONE);
    setControl(container);
    container.setLayout(new FormLayout());

    final ListViewer listViewer = new ListViewer(container, SWT.V_SCROLL | SWT.BORDER);
    listViewer.setLabelProvider(new InventorySelectionLabelProvider());
    // fill the list with the configurations known to the parent wizard
    currentpage = this;
    parentwizard = (NewRepositoryWizard) currentpage.getWizard();
    configurations = parentwizard.getConfigurations();
    listViewer.setContentProvider(new InventorySelectionContentProvider(parentwizard));
    listViewer.setInput(configurations);
    list = listViewer.getList();
    FormData fd_list = new FormData();
    fd_list.height = 120;
    fd_list.width = 130;
    fd_list.top = new FormAttachment(0, 45);
    fd_list.left = new FormAttachment(0, 30);
    list.setLayoutData(fd_list);
    list.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // when a configuration is chosen - show its details
        int index = list.getSelectionIndex();
        // Set before updateConfigurationDetail, which clears it again for an unavailable
        // configuration. Reversing the order would enable Finish for unavailable ones.
        allowFinish = true;
        updateConfigurationDetail(index);
        // The page is marked complete even for an unavailable configuration, so Next stays
        // possible while Finish does not.
        setPageComplete(true);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });

    final Label lblCaEndevorScm = new Label(container, SWT.NONE);
    FormData fd_lblCaEndevorScm = new FormData();
    fd_lblCaEndevorScm.bottom = new FormAttachment(list, -5);
    fd_lblCaEndevorScm.left = new FormAttachment(0, 30);
    lblCaEndevorScm.setLayoutData(fd_lblCaEndevorScm);
    lblCaEndevorScm.setText("CA Endevor SCM configurations");

    txtConfigurationDetails = new Text(container, SWT.MULTI | SWT.WRAP | SWT.BORDER);
    txtConfigurationDetails.setEditable(false);
    final FormData fd_txtConfigurationDetails = new FormData();
    fd_txtConfigurationDetails.width = 200;
    fd_txtConfigurationDetails.height = 120;
    // The details box sits 45 pixels right of the list label, and its top edge is at 45 to line up
    // with the list.
    fd_txtConfigurationDetails.left = new FormAttachment(lblCaEndevorScm, 45);
    fd_txtConfigurationDetails.right = new FormAttachment(100, -30);
    fd_txtConfigurationDetails.top = new FormAttachment(0, 45);
    txtConfigurationDetails.setLayoutData(fd_txtConfigurationDetails);

    final Label lblConfigurationDetails = new Label(container, SWT.NONE);
    FormData fd_lblConfigurationDetails = new FormData();
    fd_lblConfigurationDetails.left = new FormAttachment(lblCaEndevorScm, 45);
    fd_lblConfigurationDetails.bottom = new FormAttachment(txtConfigurationDetails, -5);
    lblConfigurationDetails.setLayoutData(fd_lblConfigurationDetails);
    lblConfigurationDetails.setText("Configuration Details");

    // Nothing is selected at start, so both Next and Finish are disabled until a row is chosen.
    allowFinish = false;
    setPageComplete(false);
  }

  /**
   * Method executed before a next page is displayed.
   * 
   * @return true, if it is OK to flip to the next page
   */
  public boolean canFlipToNextPage()
  {
    // Next is enabled only after a selection, which keeps selectedConfiguration non-null in
    // getNextPage.
    return isPageComplete();
  }

  /**
   * Method to get the next page. Stores the selected configuration in the
   * connection before the next page is shown.
   * 
   * @return the next page in the wizard.
   */
  @Override
  public IWizardPage getNextPage()
  {
    parentwizard = (NewRepositoryWizard) getWizard();
    conn = parentwizard.getConn();
    // The data source gets the trimmed name, while the configuration keeps the name exactly as the
    // server returned it.
    conn.setdataSource(selectedConfiguration.getName().trim());
    conn.setConfiguration(selectedConfiguration.getName());
    conn.setConfDetails(selectedConfiguration.getDescription());
    return super.getNextPage();
  }

  private void updateConfigurationDetail(int index)
  {
    selectedConfiguration = configurations[index];
    txtConfigurationDetails.setText(selectedConfiguration.getDescription());
    // Only the exact lowercase status "unavailable" blocks Finish. Any other value counts as
    // usable.
    if (selectedConfiguration.getStatus().equals("unavailable"))
    {
      setMessage(null);
      setMessage("Configuration is not Available: " + selectedConfiguration.getMessage(), IMessageProvider.ERROR);
      allowFinish = false;
      return;
    }
    // An available choice clears any error left by an earlier unavailable one.
    setMessage(null);
  }

  /**
   * Tells whether the wizard may be finished on this page.
   * 
   * @return true when OK to finish
   */
  public boolean canFinish()
  {
    // Finish needs both a selection and a configuration that is not unavailable.
    if (allowFinish && isPageComplete())
    {
      return true;
    }
    return false;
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
    // get the active connection object
    conn = parentwizard.getConn();
    // store the selected configuration in the connection
    conn.setdataSource(selectedConfiguration.getName().trim());
    conn.setConfiguration(selectedConfiguration.getName());
    conn.setConfDetails(selectedConfiguration.getDescription());
    // Finishing here skips the filter page, so the connection gets an empty PackageFilter and is
    // marked as not filtered.
    conn.setPackageFilter(new PackageFilter());
    conn.setFilteringOptionsSet(false);
    
    // null or empty check for credentials
    int returnCode = 0;
    if (conn.getUserName() == null || conn.getUserName().isEmpty() || conn.getUserPassword() == null
        || conn.getUserPassword().isEmpty())    
      returnCode = UIPlugin.askForCredentials(conn);
    
    // As on the filter page, the throttle entry depends on the credential prompt result, but the
    // connection is always added.
    if (returnCode == 0)
    {
      ActionThrottle.getInstance().addRepo(ActionThrottle.getInstance().buildKey(conn));
    }
    
    // add connection to connection list
    ConnectionList.getInstance().addConnection(conn, parentwizard.isRefresh());

    return true;
  }

  /**
   * Gets the previous {@link IWizardPage}.
   * 
   * @return the previous wizard page
   */
  @Override
  public IWizardPage getPreviousPage()
  {
    // Going back clears allowFinish. When the user returns, Finish stays disabled until a
    // configuration is selected again, even though the page is still complete.
    allowFinish = false;
    return super.getPreviousPage();
  }

}
