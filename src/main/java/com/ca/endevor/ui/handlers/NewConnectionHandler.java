/*
 * Opens the new-repository wizard over the active shell when the command runs.
 */
package com.ca.endevor.ui.handlers;

import com.ca.endevor.ui.wizards.NewRepositoryWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the wizard that defines a new connection.
 */
public class NewConnectionHandler extends AbstractHandler
{
	public Object execute(ExecutionEvent event)
	{
		// open() blocks until the wizard finishes or is cancelled, and its return code is ignored.
		new WizardDialog(HandlerUtil.getActiveShell(event), new NewRepositoryWizard()).open();
		// Eclipse reserves the handler result, which must be null.
		return null;
	}
}
