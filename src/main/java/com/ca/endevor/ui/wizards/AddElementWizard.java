package com.ca.endevor.ui.wizards;

import com.ca.endevor.element.ElementWithOverride;
import com.ca.endevor.model.AddElementParameters;
import com.ca.endevor.model.Project;

import org.eclipse.jface.wizard.Wizard;

/**
 * Add element wizard is file selection wizard
 */
public class AddElementWizard extends Wizard
{
  private AddElementInfoPage addElementPage;
  private EndevorSourceFilePage locateLocalFilePage;
  private AddElementParameters elementParams;
  private Project project = null;
  private boolean isFromRSE = false;
  private boolean yestoAll;
  private ElementWithOverride elemntOverride;
  /**
   * @param prj
   *          - {@link Project} object
   * @param elemParms
   *          - {@link AddElementParameters} object
   */
  public AddElementWizard(Project prj, AddElementParameters elemParms, boolean isFromRSE)
  {
    setWindowTitle(Messages.AddElementWizard_title);
    project = prj;
    this.isFromRSE = isFromRSE;
    // if local element parameters not provided then creat new add element
    // parameters object and set default add style
    // otherwise add element parameters are taken preset
    if (elemParms == null)
    {
      elementParams = new AddElementParameters(prj);
      // Style 1 makes addPages put the source file page in front of the info page.
      elementParams.setAddStyle(AddElementParameters.CREATE);
    }
    else
    {
      elementParams = elemParms;
    }
  }
  
  /**
   * Only this constructor sets yestoAll and the override. The other constructor leaves them false
   * and null.
   */
  public AddElementWizard(Project prj, AddElementParameters elemParms, ElementWithOverride e, boolean isFromRSE, boolean yestoAll)
  {
    this(prj, elemParms, isFromRSE);
    this.yestoAll = yestoAll;
    elemntOverride = e;
  }

  public final void addPages()
  {
    // Only add style 1 gets the file selection page. Other styles show just the info page, and
    // locateLocalFilePage stays null.
    if (elementParams.getAddStyle() == AddElementParameters.CREATE)  
    {
      locateLocalFilePage = new EndevorSourceFilePage(project);
      addPage(locateLocalFilePage);
    }
    // in any case Add Element window is being shown
    addElementPage = new AddElementInfoPage(project);
    addPage(addElementPage);
  }
  
  public final boolean performFinish()
  {
    // Page values are copied into the parameters before the preferences are saved. The result is
    // always true, so finishing always closes the wizard.
    addElementPage.updateAddElementParameters();
    addElementPage.updatePreferenceStore();
    return true;
  }  
  
  @Override
  public boolean canFinish() {
    // Finish stays disabled while the file selection page is showing, so the user has to reach the
    // info page first.
    if (getContainer().getCurrentPage() == locateLocalFilePage)
    {
        return false;
    }
    return super.canFinish();
}
  
  public final AddElementParameters getAddElementParameters()
  {
    return elementParams;
  }
  
  public final Project getProject()
  {
    return this.project;
  }

  public final boolean isFromRSE()
  {
    return this.isFromRSE;
  }

public final boolean isYestoAll() {
	return yestoAll;
}

public final ElementWithOverride getElemntOverride() {
	return elemntOverride;
}
  
}
