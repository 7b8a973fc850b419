/*
 * Runs as an Eclipse application that starts the workbench. Once startup completes, it runs the
 * JUnit classes found in the test bundle on a separate thread, then closes the workbench from the
 * display thread. createAndRunWorkbench returns only after that close, so start reads the result
 * after the display is disposed and the workspace is saved. The exit code is 0 only when every
 * test passed; a run that threw before producing a result counts as one failure.
 */
package com.ca.endevor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The test application (./eclipse.sh test): starts the workbench, runs the fragment's classes named *Test
 * (or only those named in the system property "test", comma separated) on a background thread, prints
 * the failures and "N passed, N failed", closes the workbench and exits 1 if a test failed.
 */
public class TestRunner implements IApplication {

	/**
	 * Written by the test thread and read by start after the workbench loop ends; it stays null if
	 * the run threw.
	 */
	private Result result;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective";
			}

			@Override
			public void postStartup() {
				// A separate thread keeps the display thread free, so the tests can syncExec and
				// asyncExec onto it; running JUnit on the display thread would block the UI loop
				// they need.
				new Thread(() -> {
					try {
						result = new JUnitCore().run(testClasses());
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// The close is queued on the display thread even when the run threw, so the
					// workbench loop in start always ends.
					display.asyncExec(() -> PlatformUI.getWorkbench().close());
				}, "tests").start();
			}
		});
		display.dispose();
		ResourcesPlugin.getWorkspace().save(true, null);
		// No result means JUnit itself did not complete, which is reported as a single failure.
		if (result == null) {
			System.out.println("0 passed, 1 failed");
			return Integer.valueOf(1);
		}
		for (Failure failure : result.getFailures())
			System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
		return Integer.valueOf(result.wasSuccessful() ? 0 : 1);
	}

	private Class<?>[] testClasses() throws ClassNotFoundException {
		// With no property the default empty string splits into a single empty entry, which below
		// means all classes.
		List<String> only = Arrays.asList(System.getProperty("test", "").split(","));
		List<Class<?>> classes = new ArrayList<>();
		Enumeration<URL> entries = Platform.getBundle("com.ca.endevor.tests").findEntries("/", "*Test.class", true);
		for (URL entry : entries == null ? Collections.<URL> emptyList() : Collections.list(entries)) {
			// A bundle entry path such as /com/ca/endevor/BundleTest.class becomes
			// com.ca.endevor.BundleTest.
			String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.');
			// Nested classes, whose names hold $, are skipped. A class is kept when no filter is
			// given, or when the filter names it in full or by simple name.
			if (!name.contains("$") && (only.contains("") || only.contains(name) || only.contains(name.substring(name.lastIndexOf('.') + 1))))
				classes.add(getClass().getClassLoader().loadClass(name));
		}
		// Sorted by full name, so the run order does not depend on the order in which the bundle
		// lists its entries.
		classes.sort(Comparator.comparing(Class::getName));
		System.out.println("Running " + classes.stream().map(Class::getSimpleName).collect(Collectors.joining(", ")));
		return classes.toArray(new Class<?>[0]);
	}

	@Override
	public void stop() {
	}
}
