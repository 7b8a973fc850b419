package com.ca.endevor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class BundleTest {

	@Test
	public void bundleResolvedInRunningWorkbench() {
		assertTrue(PlatformUI.isWorkbenchRunning());
		Bundle bundle = Platform.getBundle("com.ca.endevor");
		assertNotNull(bundle);
		assertTrue("state " + bundle.getState(), (bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) != 0);
	}
}
