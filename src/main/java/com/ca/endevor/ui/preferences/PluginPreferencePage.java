package com.ca.endevor.ui.preferences;

import com.ca.endevor.ui.UIPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The page where the user sets the server timeout and the add and generate action options.
 */
public class PluginPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{

	public PluginPreferencePage()
	{
		super(GRID);
	}

	@Override
	public void init(IWorkbench workbench)
	{
		setPreferenceStore(UIPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors()
	{
		addField(new IntegerFieldEditor("pref_connection_axis_timeout", text("Timeout"), getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		addBoolean("pref_ao_add_generate_afterwards", "AddGenerateAfterwards"); //$NON-NLS-1$ //$NON-NLS-2$
		addBoolean("pref_ao_add_override_signout", "AddOverrideSignout"); //$NON-NLS-1$ //$NON-NLS-2$
		addBoolean("pref_ao_add_always_open_ao_dialog", "AddAlwaysOpenDialog"); //$NON-NLS-1$ //$NON-NLS-2$
		addBoolean("pref_ao_gen_gen_in_place", "GenInPlace"); //$NON-NLS-1$ //$NON-NLS-2$
		addBoolean("pref_ao_gen_override_signout", "GenOverrideSignout"); //$NON-NLS-1$ //$NON-NLS-2$
		addBoolean("pref_ao_gen_nosource", "GenNoSource"); //$NON-NLS-1$ //$NON-NLS-2$
		addBoolean("pref_ao_gen_always_open_ao_dialog", "GenAlwaysOpenDialog"); //$NON-NLS-1$ //$NON-NLS-2$
		addField(new RadioGroupFieldEditor("pref_ao_gen_add_changes_before", text("GenAddChangesBefore"), 3, //$NON-NLS-1$ //$NON-NLS-2$
				new String[][] { { text("Prompt"), "0" }, { text("Always"), "1" }, { text("Never"), "2" } }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				getFieldEditorParent(), true));
	}

	private void addBoolean(String name, String label)
	{
		addField(new BooleanFieldEditor(name, text(label), getFieldEditorParent()));
	}

	private static String text(String key)
	{
		return UIPlugin.getResourceString("PreferencePage." + key); //$NON-NLS-1$
	}
}
