package com.ca.endevor.ui;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectList;
import com.ca.endevor.service.IServiceConstants;
import com.ca.endevor.service.ProcessedActionResponse;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in activator: log, resource bundle (plugin.properties), credentials and error dialogs,
 * and the workspace and workbench helpers the plug-in uses.
 */
public class UIPlugin extends AbstractUIPlugin
{

	private static UIPlugin plugin;

	private ResourceBundle resourceBundle;

	// Enablement of the remove-connection command; its handler reads it in isEnabled().
	private boolean removeConnectionEnabled;

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
		// Restores the saved connections and projects.
		ProjectList.loadState();
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		ProjectList.saveState();
		plugin = null;
		super.stop(context);
	}

	public static UIPlugin getDefault()
	{
		return plugin;
	}

	private static void log(int severity, String message, Throwable e)
	{
		getDefault().getLog().log(new Status(severity, getDefault().getBundle().getSymbolicName(), message, e));
	}

	private static String withMessages(String message, ProcessedActionResponse response)
	{
		return message + "\n" + response.getMessagesAsText(); //$NON-NLS-1$
	}

	public static void logInfo(String message)
	{
		log(IStatus.INFO, message, null);
	}

	public static void logInfo(String message, ProcessedActionResponse response)
	{
		log(IStatus.INFO, withMessages(message, response), null);
	}

	public static void logWarning(String message)
	{
		log(IStatus.WARNING, message, null);
	}

	public static void logWarning(String message, ProcessedActionResponse response)
	{
		log(IStatus.WARNING, withMessages(message, response), null);
	}

	public static void logError(String message)
	{
		log(IStatus.ERROR, message, null);
	}

	public static void logError(Throwable e)
	{
		log(IStatus.ERROR, e.toString(), e);
	}

	public static void logError(String message, Throwable e)
	{
		log(IStatus.ERROR, message, e);
	}

	public static void logError(String message, ProcessedActionResponse response)
	{
		log(IStatus.ERROR, withMessages(message, response), null);
	}

	public static void logError(String message, Exception e, ProcessedActionResponse response)
	{
		log(IStatus.ERROR, withMessages(message, response), e);
	}

	/**
	 * The text of the key in the plug-in's resource bundle; a key that is not there is returned
	 * as it is.
	 */
	public static String getResourceString(String key)
	{
		UIPlugin p = getDefault();
		try
		{
			if (p.resourceBundle == null)
			{
				p.resourceBundle = Platform.getResourceBundle(p.getBundle());
			}
			return p.resourceBundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}

	/**
	 * The key's text (or the key itself) with {0}, {1}... replaced by the arguments.
	 */
	public static String bind(String key, Object... args)
	{
		return NLS.bind(getResourceString(key), args);
	}

	/**
	 * Asks for the connection's user id and password on the UI thread, and stores them into the
	 * connection on OK.
	 * 
	 * @return Window.OK or Window.CANCEL
	 */
	public static int askForCredentials(final Connection conn)
	{
		final int[] result = new int[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				result[0] = new CredentialsDialog(Display.getDefault().getActiveShell(), conn).open();
			}
		});
		return result[0] == Window.OK ? Window.OK : Window.CANCEL;
	}

	public static IWorkbenchPage getActivePage()
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	/**
	 * The workspace project that holds the package SCL files, created and opened on first use.
	 */
	public static IProject getPackagesProject()
	{
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(Project.PACKAGES_PROJECT);
		try
		{
			if (!project.exists())
			{
				project.create(null);
			}
			if (!project.isOpen())
			{
				project.open(null);
			}
		}
		catch (CoreException e)
		{
			logError(e);
		}
		return project;
	}

	public static void openResource(IFile file)
	{
		try
		{
			IDE.openEditor(getActivePage(), file);
		}
		catch (PartInitException e)
		{
			logError(e);
		}
	}

	/**
	 * The image of a file under the plug-in's icons folder, e.g. "small/compare.png".
	 */
	public ImageDescriptor getImageDescriptor(String path)
	{
		return ResourceLocator.imageDescriptorFromBundle(getBundle().getSymbolicName(), IServiceConstants.ICON_PATH + path).orElse(null);
	}

	private static String errorText(String title, String elementName, String message)
	{
		String text = bind("UIPlugin.ErrorMessage", title, elementName); //$NON-NLS-1$
		return message == null ? text : text + "\n\n" + message; //$NON-NLS-1$
	}

	/**
	 * Shows an error for the element on the UI thread and waits until it is closed.
	 */
	public static void displayErrorMessage(final String title, final String elementName, final String message)
	{
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				MessageDialog.openError(Display.getDefault().getActiveShell(), title, errorText(title, elementName, message));
			}
		});
	}

	/**
	 * Shows an error for the element with Continue and Cancel on the UI thread.
	 * 
	 * @return 0 for Continue, 1 for Cancel (also when the dialog is closed)
	 */
	public static int displayErrorMessageWithContinue(final String title, final String elementName, final String message)
	{
		final int[] result = new int[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				result[0] = new MessageDialog(Display.getDefault().getActiveShell(), title, null,
						errorText(title, elementName, message), MessageDialog.ERROR, 0,
						getResourceString("UIPlugin.ContinueButton"), IDialogConstants.CANCEL_LABEL).open(); //$NON-NLS-1$
			}
		});
		return result[0] == 0 ? 0 : 1;
	}

	public void enableRemoveConnectionHandler()
	{
		setRemoveConnectionEnabled(true);
	}

	public void disableRemoveConnectionHandler()
	{
		setRemoveConnectionEnabled(false);
	}

	public boolean isRemoveConnectionEnabled()
	{
		return removeConnectionEnabled;
	}

	private void setRemoveConnectionEnabled(boolean enabled)
	{
		removeConnectionEnabled = enabled;
		// Menu and tool bar items ask their handlers again.
		if (PlatformUI.isWorkbenchRunning())
		{
			getWorkbench().getService(IEventBroker.class).post(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC,
					UIEvents.ALL_ELEMENT_ID);
		}
	}

	/**
	 * User id and password of a connection.
	 */
	private static class CredentialsDialog extends Dialog
	{

		private final Connection conn;
		private Text userText;
		private Text passwordText;

		CredentialsDialog(Shell parent, Connection conn)
		{
			super(parent);
			this.conn = conn;
		}

		@Override
		protected void configureShell(Shell shell)
		{
			super.configureShell(shell);
			shell.setText(bind("UIPlugin.CredentialsTitle", conn.getConnectionName())); //$NON-NLS-1$
		}

		@Override
		protected Control createDialogArea(Composite parent)
		{
			Composite area = (Composite) super.createDialogArea(parent);
			((GridLayout) area.getLayout()).numColumns = 2;
			new Label(area, SWT.NONE).setText(getResourceString("UIPlugin.UserId")); //$NON-NLS-1$
			userText = new Text(area, SWT.BORDER);
			userText.setLayoutData(new GridData(200, SWT.DEFAULT));
			if (conn.getUserName() != null)
			{
				userText.setText(conn.getUserName());
			}
			new Label(area, SWT.NONE).setText(getResourceString("UIPlugin.Password")); //$NON-NLS-1$
			passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
			passwordText.setLayoutData(new GridData(200, SWT.DEFAULT));
			if (!userText.getText().isEmpty())
			{
				passwordText.setFocus();
			}
			return area;
		}

		@Override
		protected void okPressed()
		{
			conn.setUserName(userText.getText().trim());
			conn.setUserPassword(passwordText.getText());
			super.okPressed();
		}
	}
}
