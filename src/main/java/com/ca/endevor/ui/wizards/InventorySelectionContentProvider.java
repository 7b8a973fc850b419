package com.ca.endevor.ui.wizards;

import com.ca.endevor.service.stub.EndevorServiceStub;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Rows of the configuration list: the configurations in the order the server gave them, which the
 * selection page relies on to index them.
 */
public class InventorySelectionContentProvider implements IStructuredContentProvider
{
  public InventorySelectionContentProvider(NewRepositoryWizard wizard)
  {
  }

  public Object[] getElements(Object inputElement)
  {
    return (inputElement == null) ? new Object[0] : (EndevorServiceStub.Configuration[]) inputElement;
  }
}
