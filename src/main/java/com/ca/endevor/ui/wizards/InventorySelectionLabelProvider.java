package com.ca.endevor.ui.wizards;

import com.ca.endevor.service.stub.EndevorServiceStub;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Text of a configuration row: its name. The page shows the description apart.
 */
public class InventorySelectionLabelProvider extends LabelProvider
{
  @Override
  public String getText(Object element)
  {
    return ((EndevorServiceStub.Configuration) element).getName();
  }
}
