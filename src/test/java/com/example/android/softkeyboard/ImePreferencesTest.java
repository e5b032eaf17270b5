/*
 * Robolectric tests for the ImePreferences settings screen. Before each test, Launch builds the
 * activity and takes its settings fragment, and the helpers read preferences from it. The tests
 * drive the screen by setting preference values. They then check enabled states, saved preset
 * files and summaries. Network service discovery is faked through the NsdManager shadow: tests
 * fire the found, resolved and failed callbacks themselves on the listeners the screen registered.
 * Summary idles the main looper first, so any work the screen posted has run before a summary is
 * read.
 */
package com.example.android.softkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImePreferencesTest
{
    /**
     * Keys disabled when either cbkeyinput or CbOnOff4 is unchecked.
     */
    static final String[] SCANNER = {"TimeOutInt", "preferencePrefix", "preferenceSuffix", "PlaySoundStr", "TabEnterStr", "StartStringInt", "PowerControlInt", "PowerUhfInt", "EndStringInt"};
    /**
     * Keys disabled only by CbOnOff4; cbkeyinput is among them, so unchecking it never greys
     * itself out.
     */
    static final String[] SCANNER_MAIN = {"preferenceProgName", "preferenceKeyNr", "cbkeyinput"};
    /**
     * Keys disabled only by CbOnOff1.
     */
    static final String[] KEYBOARD_OUTPUT = {"pref_comunit_Locatie", "pref_check_dual_out", "pref_check_dual_tab", "pref_check_dual_enter", "pref_tab_na_com_0", "pref_enter_na_com_0", "pref_keycode_custom", "pref_keycode_customShift", "Poort0", "Poort1"};

    ImePreferences activity;
    PreferenceFragment settings;

    @Before
    public void Launch()
    {
        // Makes any AsyncTask the screen starts run synchronously on the calling thread, so a
        // lookup such as the address check has finished when the test continues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(ImePreferences.class);
        // The settings fragment is taken as the first one; OpensSettingsWithDefaultsAsSummaries
        // checks it is an ImePreferences.Settings.
        settings = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    Preference Pref(String key)
    {
        return settings.findPreference(key);
    }

    String Summary(String key)
    {
        // Runs tasks posted to the main looper so the summary reflects the latest change before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a null summary into "null" instead of failing with an exception.
        return String.valueOf(Pref(key).getSummary());
    }

    void AssertEnabled(boolean enabled, String... keys)
    {
        for (String key : keys)
        {
            // The key is the failure message, so a failed check names the preference.
            assertEquals(key, enabled, Pref(key).isEnabled());
        }
    }

    ShadowNsdManager Nsd()
    {
        return shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
    }

    NsdServiceInfo Service(String name)
    {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_workstation._tcp.");
        return info;
    }

    NsdManager.DiscoveryListener LastDiscovery()
    {
        List<NsdManager.DiscoveryListener> listeners = Nsd().getDiscoveryListeners("_workstation._tcp.");
        // Each change of location can register a new discovery, so the newest one is the last in
        // the list.
        return listeners.get(listeners.size() - 1);
    }

    @Test
    public void OpensSettingsWithDefaultsAsSummaries()
    {
        assertEquals("Keyboard settings", activity.getTitle().toString());
        assertTrue(settings instanceof ImePreferences.Settings);
        assertTrue(activity.onIsHidingHeaders());
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(activity).getString("TimeOutInt", null));
        assertEquals("5", Summary("TimeOutInt"));
        assertEquals("Preset1", Summary("ConfigArray"));
        assertEquals("0", Summary("pref_keycode_customShift"));
        // An empty location searches under the default name MBDC as soon as the screen opens.
        assertEquals("Searching... MBDC", Summary("pref_comunit_Locatie"));
        AssertEnabled(true, SCANNER);
        AssertEnabled(true, SCANNER_MAIN);
        AssertEnabled(true, KEYBOARD_OUTPUT);
        AssertEnabled(true, "ConfigArray", "TestPreference");
    }

    @Test
    public void SwitchesEnableAndDisableSettings()
    {
        ((CheckBoxPreference) Pref("cbkeyinput")).setChecked(false);
        AssertEnabled(false, SCANNER);
        AssertEnabled(true, SCANNER_MAIN);

        ((CheckBoxPreference) Pref("cbkeyinput")).setChecked(true);
        ((CheckBoxPreference) Pref("CbOnOff4")).setChecked(false);
        // CbOnOff4 disables SCANNER even with cbkeyinput checked.
        AssertEnabled(false, SCANNER);
        AssertEnabled(false, SCANNER_MAIN);
        AssertEnabled(true, KEYBOARD_OUTPUT);

        ((CheckBoxPreference) Pref("CbOnOff4")).setChecked(true);
        ((CheckBoxPreference) Pref("CbOnOff1")).setChecked(false);
        AssertEnabled(false, KEYBOARD_OUTPUT);
        AssertEnabled(true, SCANNER);
        AssertEnabled(true, SCANNER_MAIN);

        ((CheckBoxPreference) Pref("CbOnOff1")).setChecked(true);
        AssertEnabled(true, KEYBOARD_OUTPUT);
    }

    @Test
    public void PresetsNeedAndroid6()
    {
        // API 22 is one level below Android 6. Launch runs again so the activity is rebuilt under
        // that version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        Launch();
        AssertEnabled(false, "ConfigArray", "TestPreference");
    }

    @Test
    public void PresetsAreSavedAndLoaded() throws Exception
    {
        ((EditTextPreference) Pref("preferencePrefix")).setText("A");
        ((ListPreference) Pref("TimeOutInt")).setValue("10");
        ((CheckBoxPreference) Pref("pref_check_dual_out")).setChecked(true);
        ((SwitchPreference) Pref("pref_tab_na_com_0")).setChecked(true);

        // A preset never saved leaves the screen as it is
        ((ListPreference) Pref("ConfigArray")).setValue("Preset2");
        // Choosing Preset2 saved the current screen to Preset1. Because Preset2 has no file yet,
        // nothing is loaded.
        assertEquals("A", Summary("preferencePrefix"));
        assertEquals("10", Summary("TimeOutInt"));

        ((EditTextPreference) Pref("preferencePrefix")).setText("");
        ((CheckBoxPreference) Pref("pref_check_dual_out")).setChecked(false);

        ((ListPreference) Pref("ConfigArray")).setValue("Preset1");
        // Going back saved the edited screen ("" prefix, dual out off) to Preset2 and loaded
        // Preset1's saved "A", 10 and both checks.
        assertEquals("A", Summary("preferencePrefix"));
        assertEquals("10", ((ListPreference) Pref("TimeOutInt")).getValue());
        assertTrue(((CheckBoxPreference) Pref("pref_check_dual_out")).isChecked());
        assertTrue(((SwitchPreference) Pref("pref_tab_na_com_0")).isChecked());

        // The preset file is named after the preset and lies in the app's files directory, one
        // key=value; entry per setting.
        String preset2 = new String(Files.readAllBytes(new File(activity.getFilesDir(), "Preset2").toPath()));
        assertTrue(preset2, preset2.contains("preferencePrefix=;"));
        assertTrue(preset2, preset2.contains("pref_check_dual_out=false;"));
        assertTrue(preset2, preset2.contains("TimeOutInt=10;"));

        // A saved empty text is loaded too
        ((ListPreference) Pref("ConfigArray")).setValue("Preset2");
        // The empty prefix is restored from the file, not skipped.
        assertEquals("", ((EditTextPreference) Pref("preferencePrefix")).getText());
    }

    @Test
    public void AddressIsChecked()
    {
        ((EditTextPreference) Pref("pref_comunit_Locatie")).setText("127.0.0.1");
        assertEquals("127.0.0.1 (address found)", Summary("pref_comunit_Locatie"));

        ((EditTextPreference) Pref("pref_comunit_Locatie")).setText("nohost.invalid");
        assertEquals("nohost.invalid (address not found)", Summary("pref_comunit_Locatie"));
    }

    @Test
    public void ComUnitIsFoundByName() throws Exception
    {
        // An empty location searches for the default name
        ((EditTextPreference) Pref("pref_comunit_Locatie")).setText("");
        NsdServiceInfo service = Service("MBDC-01");
        // MBDC-01 matches the default name, so the screen starts resolving it.
        LastDiscovery().onServiceFound(service);
        // A second unit found while the first is resolving
        LastDiscovery().onServiceFound(Service("MBDC-02"));
        NsdServiceInfo resolved = Service("MBDC-01");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        // get(0) is the resolve listener that the screen registered for the first service.
        Nsd().getResolveListeners(service).get(0).onServiceResolved(resolved);

        assertEquals("127.0.0.1 (MBDC-01)", Summary("pref_comunit_Locatie"));
        // The resolved address is also stored under ipValue for use outside this screen.
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(activity).getString("ipValue", null));
    }

    @Test
    public void OtherServicesArePassedBy()
    {
        NsdServiceInfo service = Service("Printer");
        LastDiscovery().onServiceFound(service);
        // The shadow gives null when no resolve was started, so a service whose name does not
        // match is ignored.
        assertNull(Nsd().getResolveListeners(service));
    }

    @Test
    public void FailedResolveIsNotFound()
    {
        NsdServiceInfo service = Service("MBDC-01");
        LastDiscovery().onServiceFound(service);
        Nsd().getResolveListeners(service).get(0).onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
        // With the default empty location, the text before the failure note is empty.
        assertEquals(" (address not found)", Summary("pref_comunit_Locatie"));
    }

    @Test
    public void FailedDiscoveryIsNotFound()
    {
        NsdManager.DiscoveryListener discovery = LastDiscovery();
        // Android drops a discovery that fails to start
        ((NsdManager) activity.getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(discovery);
        // The failure callback alone must set the not-found summary.
        discovery.onStartDiscoveryFailed("_workstation._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(" (address not found)", Summary("pref_comunit_Locatie"));
        // Lets the 15-second stop that the discovery scheduled run with its listener already gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    @Test
    public void ChangeStopsThePreviousDiscovery()
    {
        NsdManager.DiscoveryListener first = LastDiscovery();
        ((EditTextPreference) Pref("pref_comunit_Locatie")).setText("MBDC2");
        // A single listener means the change stopped the first discovery before starting the new
        // one.
        assertEquals(1, Nsd().getDiscoveryListeners("_workstation._tcp.").size());
        assertTrue(LastDiscovery() != first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The replacing discovery's own 15-second limit ends it too.
        assertNull(Nsd().getDiscoveryListeners("_workstation._tcp."));
    }

    @Test
    public void DiscoveryStopsAfter15Seconds()
    {
        // At 14 s discovery is still running. The extra second reaches the 15 s limit, and finding
        // no unit reads as not found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNotNull(Nsd().getDiscoveryListeners("_workstation._tcp."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Nsd().getDiscoveryListeners("_workstation._tcp."));
        assertEquals(" (address not found)", Summary("pref_comunit_Locatie"));
    }

    @Test
    public void CustomKeycodeIsShown()
    {
        ((EditTextPreference) Pref("pref_keycode_custom")).setText("115");
        // The keycode entered is shown as the summary.
        assertEquals("115", Summary("pref_keycode_custom"));
    }
}
