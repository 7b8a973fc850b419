/*
 * Checks inside the running workbench that the plug-in has started and that its bundle is active
 * with a positive default timeout. It also checks that each of five views opens without an error
 * part.
 */
package com.ca.endevor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class BundleTest {

	@Test
	public void pluginStartsWithPreferenceDefaultsAndEachViewOpens() {
		assertNotNull(UIPlugin.getDefault());
		// The bundle must be started, not just resolved, to equal Bundle.ACTIVE.
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.ca.endevor").getState());
		assertTrue(UIPlugin.getDefault().getPreferenceStore().getDefaultInt("pref_connection_axis_timeout") > 0);
		// Views can only be shown on the display thread, so the whole loop runs there and the test
		// waits for it.
		Display.getDefault().syncExec(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			for (String id : new String[] { "com.ca.endevor.repositoryView", "com.ca.endevor.projectView",
					"com.ca.endevor.packageView", "com.ca.endevor.SumaryView", "com.ca.endevor.ComponetView" }) {
				try {
					IViewPart part = page.showView(id);
					assertNotNull(id, part);
					// A view that fails to build can come back as an error part rather than an
					// exception, which this class name check catches.
					assertFalse(id, part.getClass().getName().contains("ErrorViewPart"));
					// Closed again: an open package view answers each package job with a modal dialog.
					page.hideView(part);
				} catch (PartInitException e) {
					// Rethrown as an assertion failure that names the view, since the lambda
					// cannot throw the checked exception.
					throw new AssertionError(id, e);
				}
			}
		});
	}
}
