/*
 * Checks where LauncherActivity sends the user on start. A stored uID leads to DashboardMain, a
 * supported model without a user leads to AdvertisementActivity, and an unknown model leads to
 * DeviceNotSupportedActivity. The supported-model case is also run with the backend stopped and
 * with an empty Models array, and the launcher must still decide from its built-in names. Every
 * launcher is built with setup(), and its next screen is read through waitForStarted.
 */
package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.elreto.waveapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

public class LaunchTest extends AppTestBase {

    /**
     * name is a string resource id whose text is the preference file name; mode 0 is private.
     */
    private SharedPreferences prefs(int name) {
        return context().getSharedPreferences(context().getString(name), 0);
    }

    @Test
    public void supportedModelWithoutUserStoresBaseUrlsAndOpensStartScreen() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = waitForStarted(launcher);
        assertEquals(AdvertisementActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself once it has started the next screen.
        assertTrue(launcher.isFinishing());
        // The URLs can land after the next screen has started, so the test waits for url_news
        // before reading url_login.
        assertTrue(waitFor(() -> prefs(R.string.pref_url).contains("url_news")));
        assertEquals("https://accounts.example/homepage/login-app.php", prefs(R.string.pref_url).getString("url_login", null));
        assertTrue(server.requests().contains("https://www.accounts.example/base-url.php"));
        // The model set is stored under a key equal to the file's own name.
        assertTrue(prefs(R.string.pref_model).getStringSet(context().getString(R.string.pref_model), null).contains("WP1-N"));
    }

    @Test
    public void storedUserOpensDashboard() throws Exception {
        // commit writes synchronously, so the uID is already stored when the launcher reads it.
        prefs(R.string.pref_name).edit().putString("uID", "1001").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(DashboardMain.class.getName(), waitForStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void unreachableModelListStillDecidesFromBuiltInNames() throws Exception {
        // With the server stopped, the model list cannot be fetched at all.
        server.stop();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(AdvertisementActivity.class.getName(), waitForStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void modelListWithoutItsArrayStillDecidesFromBuiltInNames() throws Exception {
        // A reply that parses but holds an empty Models array is a second failure case the
        // launcher must survive.
        server.setAnswer("list.txt", "{\"Models\":[]}");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(AdvertisementActivity.class.getName(), waitForStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void unknownModelIsNotSupportedAndCloseFinishes() throws Exception {
        // A model found in neither the served list nor the built-in names.
        ShadowBuild.setModel("Pixel 9");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = waitForStarted(launcher);
        assertEquals(DeviceNotSupportedActivity.class.getName(), next.getComponent().getClassName());

        DeviceNotSupportedActivity notSupported = start(DeviceNotSupportedActivity.class, next);
        notSupported.findViewById(R.id.activity_device_not_supported_button_close).performClick();
        assertTrue(notSupported.isFinishing());
    }
}
