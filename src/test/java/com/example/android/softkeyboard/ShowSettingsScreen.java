package com.example.android.softkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app's launcher activity in Robolectric, as Android would, and prints the screen it shows.
 * Run with: mvn -q test -Dtest=ShowSettingsScreen (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowSettingsScreen
{
    @Test
    public void Show()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent from the manifest, so the activity starts as a user launching the
        // app would start it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume, so the settings fragment is attached and filled.
        Activity activity = Robolectric.buildActivity(ImePreferences.class, launch).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        System.out.println(activity.getTitle());
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
        {
            Preference preference = screen.getPreference(i);
            // Prints one line per top-level preference; entries inside a category are not listed.
            System.out.println(preference.getKey() + " | " + preference.getSummary() + " | " + (preference.isEnabled() ? "enabled" : "disabled"));
        }
    }
}
