/*
 * Runs the keyboard's settings screen and keeps its preference widgets in step with a preset file
 * for each chosen configuration and with a check of where the communication unit can be reached.
 * The activity always opens the Settings fragment with no header list. That fragment loads the XML
 * preferences and refreshes summaries and enabled states in LoadAllPresets. On every
 * shared-preference change it either loads the selected preset (when ConfigArray changes) or
 * writes the current values back as "key=value;" pairs. The unit location is probed directly when
 * it holds a dot, or else resolved through the BonjourZeroconf listener, and the
 * CheckComUnitLocation task writes the outcome into the location summary. The static Working flag
 * is shared so that loading and saving, which set widgets and so raise change events again, do not
 * re-enter each other or LoadAllPresets.
 */
package com.example.android.softkeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.android.inputmethodcommon.InputMethodSettingsFragment;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

public class ImePreferences extends PreferenceActivity
{
	/**
	 * Log tag used by the debug messages of CheckComUnitLocation.
	 */
	static String TAG = "MBDC";

	/**
	 * True only while loadPresetsFromFile or savePresetsToFile runs; load, save and LoadAllPresets
	 * all return at once while it is set, so the change events that their own widget writes raise
	 * are ignored.
	 */
	public static boolean Working = false;

	@Override
    public Intent getIntent()
    {
        // The launching intent is copied and given the fragment extras, so PreferenceActivity
        // shows the Settings fragment directly instead of a header list.
        final Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT, Settings.class.getName());
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        return modIntent;
    }
	
	public static boolean IsWebAddress(String thisLocation)
	{
		// IP adres indicatie is een punt. IP adres = "x.x.x.x"

        return thisLocation.contains(".");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
        // With readAgain false, the XML defaults are written only the first time, so values the
        // user has already set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.ime_preferences, false);

		this.setTitle(R.string.settings_name);

        // Preset loading and saving need API 23 (M), matching their @RequiresApi marks; below it
        // both return early and LoadAllPresets disables the preset selector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            MultConfEnabled = true;
        }
        else
        {
            MultConfEnabled = false;
        }
    }
	
	/**
	 * Shared with the fragment; onCreate overwrites this starting value each time the activity is
	 * created.
	 */
	static boolean MultConfEnabled = true;

	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		return true;
	}
	
	/**
	 * Preference fragment that loads, saves and displays every setting and listens for changes
	 * while resumed.
	 */
	public static class Settings extends InputMethodSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;
        /**
         * Default shared preferences of the activity, used to store the discovered address under
         * "ipValue".
         */
        private SharedPreferences mPreferences;
        /**
         * Current discovery instance; any previous one is stopped before it is replaced, and it is
         * also stopped on every preference change.
         */
        private BonjourZeroconf mBonjourZeroconf;

		@Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addPreferencesFromResource(R.xml.ime_preferences);
            // Must come after addPreferencesFromResource, because LoadAllPresets finds every
            // preference by key and casts it, and a missing key would fail on first use.
            LoadAllPresets();
		}

        // === GetSettingValue ===
        public String GetSettingValue(String PrefToFind, String PrefType )
        {
            // Builds one preset pair "key=value;", e.g. a List "Poort0" set to "1" gives
            // "Poort0=1;", a checked box gives "key=true;", and an unknown type leaves the value
            // empty, as in "key=;".
            String OutVar = "";

            // Each branch casts the found preference to its type, so the key must exist and be of
            // the given type.
            if (PrefType.equals("Check"))
            {
                CheckBoxPreference CbPreference = (CheckBoxPreference) findPreference(PrefToFind);
                if (CbPreference.isChecked() == true)
                {
                    OutVar = "true";
                }
                else
                {
                    OutVar = "false";
                }
            }

            if (PrefType.equals("Text"))
            {
                EditTextPreference TextItem = (EditTextPreference) findPreference(PrefToFind);
                OutVar = TextItem.getText();
            }

            if (PrefType.equals("List"))
            {
                ListPreference ListItem = (ListPreference) findPreference(PrefToFind);
                OutVar = ListItem.getValue();
            }

            if (PrefType.equals("Switch"))
            {
                SwitchPreference Switch = (SwitchPreference) findPreference(PrefToFind);
                if (Switch.isChecked() == true)
                {
                    OutVar = "true";
                }
                else
                {
                    OutVar = "false";
                }
            }

            // === check text auto value ===
            if (PrefType.equals("Text"))
            {
                // These three keycode fields store "0" instead of an empty value, e.g. an empty
                // preferenceKeyNr is saved as "preferenceKeyNr=0;".
                if ((PrefToFind.equals("pref_keycode_customShift")) || (PrefToFind.equals("pref_keycode_custom")) || (PrefToFind.equals("preferenceKeyNr")))
                {
                    if (OutVar.equals(""))
                    {
                        OutVar = "0";
                    }
                }
            }

            // The trailing ";" is the separator that loadPresetsFromFile splits on, so a saved
            // value cannot hold a ";" of its own.
            return PrefToFind + "=" + OutVar + ";";
        }

        // === SetSumText ===
        public void SetSumText(String PrefToFind, String PrefType, String SetValue )
        {
            // An empty SetValue only refreshes the display: Text and List summaries show the
            // trimmed current value, and Check and Switch are set to their own state. A non-empty
            // SetValue is written into the widget.
            if (SetValue.equals(""))
            {
                if (PrefType.equals("Check"))
                {
                    CheckBoxPreference Checkbox = (CheckBoxPreference) findPreference(PrefToFind);
                    Checkbox.setChecked(Checkbox.isChecked());
                }

                if (PrefType.equals("Text"))
                {
                    EditTextPreference TextItem = (EditTextPreference) findPreference(PrefToFind);
                    // The summary shows the trimmed text, e.g. " COM1 " is displayed as "COM1"
                    // while the stored text keeps its spaces.
                    TextItem.setSummary(TextItem.getText().trim());
                }

                if (PrefType.equals("List"))
                {
                    ListPreference ListItem = (ListPreference) findPreference(PrefToFind);
                    ListItem.setSummary(ListItem.getValue().trim());
                }

                if (PrefType.equals("Switch"))
                {
                    SwitchPreference Switch = (SwitchPreference) findPreference(PrefToFind);
                    Switch.setChecked(Switch.isChecked());
                }
            }
            else
            {
                if (PrefType.equals("Check"))
                {
                    CheckBoxPreference Checkbox = (CheckBoxPreference) findPreference(PrefToFind);
                    // Only the exact string "true" checks the box; "True" or any other value
                    // unchecks it.
                    if (SetValue.equals("true"))
                    {
                        Checkbox.setChecked(true);
                    }
                    else
                    {
                        Checkbox.setChecked(false);
                    }
                }

                if (PrefType.equals("Text"))
                {
                    EditTextPreference TextItem = (EditTextPreference) findPreference(PrefToFind);
                    // Setting the value persists it and raises onSharedPreferenceChanged, which is
                    // why loading runs under the Working flag.
                    TextItem.setText(SetValue);
                }

                if (PrefType.equals("List"))
                {
                    ListPreference ListItem = (ListPreference) findPreference(PrefToFind);
                    ListItem.setValue(SetValue);
                }

                if (PrefType.equals("Switch"))
                {
                    SwitchPreference Switch = (SwitchPreference) findPreference(PrefToFind);
                    if (SetValue.equals("true"))
                    {
                        Switch.setChecked(true);
                    }
                    else
                    {
                        Switch.setChecked(false);
                    }
                }
            }
        }

        /**
         * Applies one preset segment to one key: if the segment holds "key=", removing that text
         * leaves the value, e.g. segment "Poort0=2" with key "Poort0" sets the list to "2".
         */
        public void SetValFromLIne(String PrefLine, String PrefToFind, String PrefType )
        {

            if (PrefLine.contains(PrefToFind + "="))
            {
                String ValueFound = PrefLine.replace(PrefToFind + "=", "");
                if (ValueFound.equals("") && PrefType.equals("Text"))
                {
                    // A saved empty text is put back too: SetSumText keeps the current text for ""
                    ((EditTextPreference) findPreference(PrefToFind)).setText("");
                }
                // For a non-empty value this writes it; for an empty List value it only refreshes
                // the summary.
                SetSumText(PrefToFind, PrefType, ValueFound);
            }
        }

        // === loadPresetsFromFile ===
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void loadPresetsFromFile()
        {
            // Skips a call made while another load or save is running, and on devices below M.
            if (Working == true) return;
            if (MultConfEnabled == false) return;

            Working = true;

            // The selected ConfigArray value names the preset that FileTEst reads.
            ListPreference ListItem = (ListPreference) findPreference("ConfigArray");
            String ConfigSel = ListItem.getValue();

            FileTEst presetFile = new FileTEst(getContext());

            String Input = presetFile.readFromFile(ConfigSel);

            // Segments look like "TimeOutInt=3"; every segment is tested against every known key
            // below, so the order of pairs in the file does not matter. Empty input splits into a
            // single "" that matches no key, so nothing changes.
            String[] separated = Input.split(";");
            for (int i = 0; i < separated.length; i++)
            {
                SetValFromLIne(separated[i], "TestPreference", "Text");
                SetValFromLIne(separated[i], getString(R.string.pref_comunit_Locatie), "Text");
                SetValFromLIne(separated[i], getString(R.string.pref_check_dual_out), "Check");
                SetValFromLIne(separated[i], getString(R.string.pref_check_dual_tab), "Check");
                SetValFromLIne(separated[i], getString(R.string.pref_check_dual_enter), "Check");
                SetValFromLIne(separated[i], getString(R.string.pref_tab_na_com_0), "Switch");
                SetValFromLIne(separated[i], getString(R.string.pref_enter_na_com_0), "Switch");
                SetValFromLIne(separated[i], getString(R.string.pref_keycode_custom), "Text");
                SetValFromLIne(separated[i], "pref_keycode_customShift", "Text");
                SetValFromLIne(separated[i], "Poort0", "List");
                SetValFromLIne(separated[i], "Poort1", "List");
                SetValFromLIne(separated[i], "preferenceProgName", "Text");
                SetValFromLIne(separated[i], "preferenceKeyNr", "Text");
                SetValFromLIne(separated[i], getString(R.string.cbkeyinput), "Check");
                SetValFromLIne(separated[i], "TimeOutInt", "List");
                SetValFromLIne(separated[i], "StartStringInt", "List");
                SetValFromLIne(separated[i], "PowerControlInt", "List");
                SetValFromLIne(separated[i], "PowerUhfInt", "List");
                SetValFromLIne(separated[i], "EndStringInt", "List");
                SetValFromLIne(separated[i], "TabEnterStr", "List");
                SetValFromLIne(separated[i], "PlaySoundStr", "List");
                SetValFromLIne(separated[i], "preferencePrefix", "Text");
                SetValFromLIne(separated[i], "preferenceSuffix", "Text");

                SetValFromLIne(separated[i], "KeyboardsArray", "List");
                SetValFromLIne(separated[i], "CbOnOff1", "Check");
                SetValFromLIne(separated[i], "CbOnOff4", "Check");

                SetValFromLIne(separated[i], "1_preferenceProgNameSpp", "Text");
                SetValFromLIne(separated[i], "1_preferenceKeyNrSpp", "Text");
                SetValFromLIne(separated[i], "1_preferenceUrlSpp", "Text");
                SetValFromLIne(separated[i], "1_TabEnterStr", "List");
                SetValFromLIne(separated[i], "1_preferencePrefix", "Text");
                SetValFromLIne(separated[i], "1_preferenceSuffix", "Text");
                SetValFromLIne(separated[i], "1_PlaySoundStr", "List");

                SetValFromLIne(separated[i], "2_preferenceProgNameSpp", "Text");
                SetValFromLIne(separated[i], "2_preferenceKeyNrSpp", "Text");
                SetValFromLIne(separated[i], "2_preferenceUrlSpp", "Text");
                SetValFromLIne(separated[i], "2_TabEnterStr", "List");
                SetValFromLIne(separated[i], "2_preferencePrefix", "Text");
                SetValFromLIne(separated[i], "2_preferenceSuffix", "Text");
                SetValFromLIne(separated[i], "2_PlaySoundStr", "List");

                SetValFromLIne(separated[i], "3_preferenceProgNameSpp", "Text");
                SetValFromLIne(separated[i], "3_preferenceKeyNrSpp", "Text");
                SetValFromLIne(separated[i], "3_preferenceUrlSpp", "Text");
                SetValFromLIne(separated[i], "3_TabEnterStr", "List");
                SetValFromLIne(separated[i], "3_preferencePrefix", "Text");
                SetValFromLIne(separated[i], "3_preferenceSuffix", "Text");
                SetValFromLIne(separated[i], "3_PlaySoundStr", "List");
            }

            // Cleared so that later change events are handled again.
            Working = false;
        }

        // === savePresetsToFile ===
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void savePresetsToFile()
        {
            if (Working == true) return;
            if (MultConfEnabled == false) return;

            Working = true;

            // Pairs are appended in a fixed order, e.g. "TestPreference=abc;Poort0=1;...", and
            // written as one string.
            String Outlines = "";

            Outlines = Outlines + GetSettingValue("TestPreference", "Text");
            Outlines = Outlines + GetSettingValue(getString(R.string.pref_comunit_Locatie), "Text");
            Outlines = Outlines + GetSettingValue(getString(R.string.pref_check_dual_out), "Check");
            Outlines = Outlines + GetSettingValue(getString(R.string.pref_check_dual_tab), "Check");
            Outlines = Outlines + GetSettingValue(getString(R.string.pref_check_dual_enter), "Check");
            Outlines = Outlines + GetSettingValue(getString(R.string.pref_tab_na_com_0), "Switch");
            Outlines = Outlines + GetSettingValue(getString(R.string.pref_enter_na_com_0), "Switch");
            Outlines = Outlines + GetSettingValue(getString(R.string.pref_keycode_custom), "Text");
            Outlines = Outlines + GetSettingValue("pref_keycode_customShift", "Text");
            Outlines = Outlines + GetSettingValue("Poort0", "List");
            Outlines = Outlines + GetSettingValue("Poort1", "List");
            Outlines = Outlines + GetSettingValue("preferenceProgName", "Text");
            Outlines = Outlines + GetSettingValue("preferenceKeyNr", "Text");
            Outlines = Outlines + GetSettingValue(getString(R.string.cbkeyinput), "Check");
            Outlines = Outlines + GetSettingValue("TimeOutInt", "List");
            Outlines = Outlines + GetSettingValue("StartStringInt", "List");
            Outlines = Outlines + GetSettingValue("PowerControlInt", "List");
            Outlines = Outlines + GetSettingValue("PowerUhfInt", "List");
            Outlines = Outlines + GetSettingValue("EndStringInt", "List");
            Outlines = Outlines + GetSettingValue("TabEnterStr", "List");
            Outlines = Outlines + GetSettingValue("PlaySoundStr", "List");
            Outlines = Outlines + GetSettingValue("preferencePrefix", "Text");
            Outlines = Outlines + GetSettingValue("preferenceSuffix", "Text");
            Outlines = Outlines + GetSettingValue("KeyboardsArray", "List");
            Outlines = Outlines + GetSettingValue("CbOnOff1", "Check");
            Outlines = Outlines + GetSettingValue("CbOnOff4", "Check");

            // The preset is written under the currently selected ConfigArray value, the same name
            // that loadPresetsFromFile reads.
            ListPreference ListItem = (ListPreference) findPreference("ConfigArray");
            String ConfigSel = ListItem.getValue();

            // A failed write is only logged; Working is still cleared after it.
            try
            {
                FileTEst presetFile = new FileTEst(getContext());
                presetFile.writeToFile(Outlines, ConfigSel);
            }
            catch (Exception e)
            {
                Log.e("Fail 2", e.toString());
                e.printStackTrace();
            }

            Working = false;
        }

        // === Load All Presets === == LoadAllPresets =
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void LoadAllPresets()
        {
            // Returns while a load or save runs, so the refresh is not repeated for each widget
            // written during it.
            if (Working == true) return;

            SetSumText("ConfigArray", "List", "");
            SetSumText("TestPreference", "Text", "");

            // An empty unit location falls back to the default string from resources before it is
            // shown and checked.
            EditTextPreference comunitLocation = (EditTextPreference) findPreference(getString(R.string.pref_comunit_Locatie));
            String currentLocation = comunitLocation.getText();
            if (currentLocation.equals(""))
            {
                currentLocation = getString(R.string.pref_comunit_Locatie_defaultvalue);
                comunitLocation.setSummary(currentLocation);
            }
            // Temporary text; onPostExecute of CheckComUnitLocation replaces it with the result.
            comunitLocation.setSummary("Searching... " + currentLocation);

            // Starts an asynchronous check, and the rest of the refresh goes on without waiting
            // for it.
            DiscoverAndCheck(currentLocation);

            SetSumText(getString(R.string.pref_check_dual_out), "Check", "");
            SetSumText(getString(R.string.pref_check_dual_tab), "Check", "");
            SetSumText(getString(R.string.pref_check_dual_enter), "Check", "");
            SetSumText(getString(R.string.pref_keycode_custom), "Text", "");
            SetSumText("pref_keycode_customShift", "Text", "");

            SetSumText("Poort0", "List", "");
            SetSumText("Poort1", "List", "");

            SetSumText("preferenceProgName", "Text", "");
            SetSumText("preferenceKeyNr", "Text", "");
            SetSumText("cbkeyinput", "Check", "");

            SetSumText("TimeOutInt", "List", "");
            SetSumText("EndStringInt", "List", "");
            SetSumText("StartStringInt", "List", "");
            SetSumText("PowerControlInt", "List", "");
            SetSumText("PowerUhfInt", "List", "");

            SetSumText("TabEnterStr", "List", "");
            SetSumText("PlaySoundStr", "List", "");

            SetSumText("KeyboardsArray", "List", "");
            SetSumText("preferencePrefix", "Text", "");
            SetSumText("preferenceSuffix", "Text", "");
            SetSumText("CbOnOff1", "Check", "");
            SetSumText("CbOnOff4", "Check", "");

            SetSumText("1_preferenceProgNameSpp", "Text", "");
            SetSumText("1_preferenceKeyNrSpp", "Text", "");
            SetSumText("1_preferenceUrlSpp", "Text", "");
            SetSumText("1_TabEnterStr", "List", "");
            SetSumText("1_preferencePrefix", "Text", "");
            SetSumText("1_preferenceSuffix", "Text", "");
            SetSumText("1_PlaySoundStr", "List", "");

            SetSumText("2_preferenceProgNameSpp", "Text", "");
            SetSumText("2_preferenceKeyNrSpp", "Text", "");
            SetSumText("2_preferenceUrlSpp", "Text", "");
            SetSumText("2_TabEnterStr", "List", "");
            SetSumText("2_preferencePrefix", "Text", "");
            SetSumText("2_preferenceSuffix", "Text", "");
            SetSumText("2_PlaySoundStr", "List", "");

            SetSumText("3_preferenceProgNameSpp", "Text", "");
            SetSumText("3_preferenceKeyNrSpp", "Text", "");
            SetSumText("3_preferenceUrlSpp", "Text", "");
            SetSumText("3_TabEnterStr", "List", "");
            SetSumText("3_preferencePrefix", "Text", "");
            SetSumText("3_preferenceSuffix", "Text", "");
            SetSumText("3_PlaySoundStr", "List", "");

            // === set diable/enable ===
            CheckBoxPreference ccbkeyinput;
            ccbkeyinput = (CheckBoxPreference) findPreference("cbkeyinput");
            CheckBoxPreference CbOnOff4 = (CheckBoxPreference) findPreference("CbOnOff4");
            CheckBoxPreference CbOnOff1 = (CheckBoxPreference) findPreference("CbOnOff1");

            Boolean Benabled;

            // ScanSend
            Benabled = true;
            // The ScanSend group is editable only when both cbkeyinput and CbOnOff4 are checked.
            if ((ccbkeyinput.isChecked() == false) || (CbOnOff4.isChecked() == false)) Benabled = false;

            findPreference("TimeOutInt").setEnabled(Benabled);
            findPreference("preferenceSuffix").setEnabled(Benabled);
            findPreference("preferencePrefix").setEnabled(Benabled);
            findPreference("PlaySoundStr").setEnabled(Benabled);
            findPreference("TabEnterStr").setEnabled(Benabled);
            findPreference("StartStringInt").setEnabled(Benabled);
            findPreference("PowerControlInt").setEnabled(Benabled);
            findPreference("PowerUhfInt").setEnabled(Benabled);
            findPreference("EndStringInt").setEnabled(Benabled);
            findPreference("PowerControlInt").setEnabled(Benabled);
            findPreference("PowerUhfInt").setEnabled(Benabled);

            Benabled = true;
            // This group follows CbOnOff4 alone, so cbkeyinput stays editable while CbOnOff4 is on
            // and can switch the group above.
            if (CbOnOff4.isChecked() == false) Benabled = false;

            findPreference("preferenceProgName").setEnabled(Benabled);
            findPreference("preferenceKeyNr").setEnabled(Benabled);
            findPreference("cbkeyinput").setEnabled(Benabled);

            // Keyb. Output
            Benabled = true;
            // The keyboard output settings are editable only while CbOnOff1 is checked.
            if (CbOnOff1.isChecked() == false) Benabled = false;

            findPreference(getString(R.string.pref_comunit_Locatie)).setEnabled(Benabled);

            findPreference(getString(R.string.pref_check_dual_out)).setEnabled(Benabled);
            findPreference(getString(R.string.pref_check_dual_tab)).setEnabled(Benabled);
            findPreference(getString(R.string.pref_check_dual_enter)).setEnabled(Benabled);
            findPreference(getString(R.string.pref_tab_na_com_0)).setEnabled(Benabled);
            findPreference(getString(R.string.pref_enter_na_com_0)).setEnabled(Benabled);
            findPreference(getString(R.string.pref_keycode_custom)).setEnabled(Benabled);
            findPreference("pref_keycode_customShift").setEnabled(Benabled);

            findPreference("Poort0").setEnabled(Benabled);
            findPreference("Poort1").setEnabled(Benabled);

            findPreference(getString(R.string.pref_keycode_custom)).setEnabled(Benabled);

            // The preset selector and test field are usable only on API 23 and up, where presets
            // can be loaded and saved.
            findPreference("ConfigArray").setEnabled(MultConfEnabled);
            findPreference("TestPreference").setEnabled(MultConfEnabled);

        }

        /**
         * A dotted location gets one probe with a single parameter; any other location is resolved
         * by discovery first.
         */
        public void DiscoverAndCheck(String location)
        {
            if (IsWebAddress(location))
            {
                CheckComUnitLocation mCheckComUnitLocation = new CheckComUnitLocation();
                mCheckComUnitLocation.execute(location);
            }
            else
            {
                StartDiscovery(getActivity(), location);
            }
        }

        /**
         * Stopping the old instance first keeps at most one discovery from this fragment running
         * at a time.
         */
        public void StartDiscovery(Context context, String currentLocation)
        {
            if (mBonjourZeroconf != null)
            {
                mBonjourZeroconf.StopBonjourZeroconf();
            }
            mBonjourZeroconf = new BonjourZeroconf(context, currentLocation);
            mBonjourZeroconf.setCustomObjectListener(new BonjourZeroconf.MyCustomObjectListener() {
                @Override
                public void onIpNotFound(String message)
                {
                    // With an empty address the task skips both probes, so the summary shows just
                    // " (address not found)"; the message is passed but not used on that path.
                    CheckComUnitLocation mCheckComUnitLocation = new CheckComUnitLocation();
                    mCheckComUnitLocation.execute("", message);
                }

                @Override
                public void onIpFound(String ip, String serviceName)
                {
                    // The found address is probed, and the service name becomes part of the
                    // summary if the probe succeeds.
                    CheckComUnitLocation mCheckComUnitLocation = new CheckComUnitLocation();
                    mCheckComUnitLocation.execute(ip, serviceName);

                    // The address is also kept under "ipValue" in the default shared preferences.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("ipValue", ip);
                    editor.apply();
                    editor.commit();
                }
            });
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key)
        {
            // Choosing another configuration loads that preset, while any other changed key saves
            // all values into the selected preset.
            if (key.equals("ConfigArray"))
            {
                loadPresetsFromFile();
            }
            else
            {
                savePresetsToFile();
            }

            // Discovery is stopped on every change; the LoadAllPresets call at the end starts a
            // new check of the current location.
            if (mBonjourZeroconf != null)
            {
                mBonjourZeroconf.StopBonjourZeroconf();
            }
            if (key.equals(getString(R.string.pref_comunit_Locatie)))
            {
                // A blank or whitespace-only location is replaced by the default, e.g. "  "
                // becomes the default from resources.
                String newLocation = sharedPref.getString(key, getString(R.string.pref_comunit_Locatie_defaultvalue)).trim();
                if (newLocation.equals(""))
                {
                    newLocation = getString(R.string.pref_comunit_Locatie_defaultvalue);
                }
                Preference comunitLocation = findPreference(getString(R.string.pref_comunit_Locatie));
                comunitLocation.setSummary("Searching for new... " + newLocation);
                DiscoverAndCheck(newLocation);
            }

            if (key.equals(getString(R.string.pref_keycode_custom)))
            {
                // An empty custom keycode is shown as the default value from resources; otherwise
                // the trimmed entry is shown.
                String newCustomKeycode = sharedPref.getString(key, getString(R.string.pref_keycode_custom_defaultvalue)).trim();
                Preference customKeycodePref = findPreference(getString(R.string.pref_keycode_custom));
                if (newCustomKeycode.equals(""))
                {
                    customKeycodePref.setSummary(getString(R.string.pref_keycode_custom_defaultvalue));
                }
                else
                {
                    customKeycodePref.setSummary(newCustomKeycode.trim());
                }
            }

            // Refreshes every summary and enabled state after the change, unless a load or save is
            // still running.
            LoadAllPresets();
        }

		@Override
		public void onResume()
		{
            super.onResume();
            // The listener is active only between onResume and onPause, so changes made while the
            // screen is hidden are not handled here.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

		@Override
		public void onPause()
		{
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

		/**
		 * Checks a unit address off the UI thread; params[0] is the address and an optional
		 * params[1] is a label, and the result is the text for the location summary.
		 */
		private class CheckComUnitLocation extends AsyncTask<String, Void, String>
		{
			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected String doInBackground(String... params)
			{
				boolean found = false;
				// Keeps the text "empty" only if reading params[0] fails.
				String locatieUrl = "empty";
				try
				{
					locatieUrl = params[0].trim();
					// An empty address would be this device
					found = !locatieUrl.equals("") && InetAddress.getByName(locatieUrl).isReachable(5000);
					// If the reachability test within 5000 ms fails, an HTTP HEAD request is sent
					// to the address plus Definitions.MBDC_READER_PORT0 with 2000 ms connect and
					// read timeouts. Only a 200 response counts, e.g. a 404 still means not found.
					if (!found && !locatieUrl.equals(""))
					{
						String url = "http://" + locatieUrl + Definitions.MBDC_READER_PORT0;
						URLConnection connection = new URL(url).openConnection();
						if (connection instanceof HttpURLConnection)
						{
							HttpURLConnection httpConnection = (HttpURLConnection) connection;
							httpConnection.setRequestMethod("HEAD");
							httpConnection.setConnectTimeout(2000);
							httpConnection.setReadTimeout(2000);

							int responseCode = httpConnection.getResponseCode();
							found = (responseCode == HttpURLConnection.HTTP_OK);
						}
					}
				}
				catch (Exception ex)
				{
					// Any error in either probe counts as not found.
					Log.d(TAG, "ERROR... " + ex.getMessage());
					found = false; 
				}
				
				if (found)
				{
					String message;
					if (params.length > 1)
					{
						message = locatieUrl + " (" + params[1].trim() + ")";
					}
					else
					{
						message = locatieUrl + " (address found)";
					}
					Log.d(TAG, message);
					return message;
				}
				else
				{
					String message = locatieUrl + " (address not found)";
					Log.d(TAG, message);
					return message;
				}
			}
			
			
			@Override
			protected void onProgressUpdate(Void... values)
			{
			}

			@Override
			protected void onPostExecute(String result)
			{
				// Runs on the UI thread after the probe. The catch covers the case where the
				// fragment has been detached before the task ends, when the resource lookup would
				// throw.
				try
                {
				    Preference comunitLocation = findPreference(getString(R.string.pref_comunit_Locatie));
                    comunitLocation.setSummary(result);
                }
                catch (Exception Ex)
                {

                }
			}
		}
		
	}
}
