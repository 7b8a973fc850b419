/*
 * Loads the wizard strings from the messages bundle into the matching static fields when the class
 * first loads.
 */
package com.ca.endevor.ui.wizards;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.ca.endevor.ui.wizards.messages"; //$NON-NLS-1$

  public static String AddElementWizard_title;

  static {
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * The private constructor leaves only the static strings to use.
   */
  private Messages() {
  }
}
