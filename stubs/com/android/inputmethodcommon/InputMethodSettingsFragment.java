// Stand-in for the Android sample library's InputMethodSettingsFragment (not served by any registry):
// only the base class that ImePreferences.Settings extends, a plain PreferenceFragment.
package com.android.inputmethodcommon;

import android.preference.PreferenceFragment;

/**
 * Empty here; the library class also adds input-method subtype settings.
 */
public abstract class InputMethodSettingsFragment extends PreferenceFragment
{
}
