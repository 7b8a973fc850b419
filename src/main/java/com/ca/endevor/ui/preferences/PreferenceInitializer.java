package com.ca.endevor.ui.preferences;

import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Defaults of the plug-in's preferences.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer
{

	@Override
	public void initializeDefaultPreferences()
	{
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// seconds
		store.setDefault("pref_connection_axis_timeout", 120); //$NON-NLS-1$
		store.setDefault("pref_ao_add_generate_afterwards", false); //$NON-NLS-1$
		store.setDefault("pref_ao_add_override_signout", false); //$NON-NLS-1$
		store.setDefault("pref_ao_add_always_open_ao_dialog", true); //$NON-NLS-1$
		store.setDefault("pref_ao_gen_gen_in_place", false); //$NON-NLS-1$
		store.setDefault("pref_ao_gen_override_signout", false); //$NON-NLS-1$
		store.setDefault("pref_ao_gen_nosource", false); //$NON-NLS-1$
		// 0 asks, 1 always adds the local changes first, 2 never adds them
		store.setDefault("pref_ao_gen_add_changes_before", 0); //$NON-NLS-1$
		store.setDefault("pref_ao_gen_always_open_ao_dialog", true); //$NON-NLS-1$
	}
}
