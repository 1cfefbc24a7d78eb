/*
 * Tests the Wi-Fi change receiver and HomeScreenChecker's launch schedule. The receiver test
 * broadcasts network-state changes and checks whether HomeScreenChecker is started, which depends
 * on isRegistered. The schedule tests fake usage stats showing "android" in the foreground and run
 * the service once. They then check whether it opened LauncherActivity and how schedCounter
 * changed. They also rewrite schedDateTime to simulate earlier launches.
 */
package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.elreto.retention.utils.HomeScreenChecker;
import com.elreto.waveapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** NetworkChangeReceiver and HomeScreenChecker's schedule. */
public class BackgroundJobsTest extends AppTestBase {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private SharedPreferences userPrefs() {
        return context().getSharedPreferences(context().getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    private Intent wifiBroadcast(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                0, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    private Intent nextService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context()).getNextStartedService();
    }

    @Test
    public void connectedWifiStartsTheCheckerOnlyForUnregisteredUsers() {
        context().sendBroadcast(wifiBroadcast(NetworkInfo.State.CONNECTED));
        assertEquals(HomeScreenChecker.class.getName(), nextService().getComponent().getClassName());

        // A broadcast with no network info must not start the service.
        context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertNull(nextService());

        // Once the user is registered, even a connected Wi-Fi broadcast starts nothing.
        userPrefs().edit().putBoolean("isRegistered", true).commit();
        context().sendBroadcast(wifiBroadcast(NetworkInfo.State.CONNECTED));
        assertNull(nextService());
    }

    // Puts local time in mid-afternoon, so that "hours ago" stays on the same calendar day
    private void afternoon() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset that puts local time at 15:00. At 20 UTC this gives -5 (GMT-5). At 0
        // UTC it gives 15, which wraps to -9, so local time is 15:00 of the previous day. The
        // wraps keep the offset within -12..+14.
        int offset = 15 - utcHour;
        if (offset > 14) offset -= 24;
        if (offset < -12) offset += 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    private String hoursAgo(int hours) {
        // 7 hours before 15:00 is 08:00, still the same calendar day.
        return new SimpleDateFormat("dd/M/yyyy kk:mm").format(System.currentTimeMillis() - hours * 3600_000L);
    }

    // Runs the service with the home screen ("android") in the foreground; true if it opened the launcher
    private boolean homeVisitLaunches() {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadow = shadowOf(usm);
        // A recent use and a foreground event 1 s ago make the home screen the current app when
        // the service checks.
        shadow.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("android").setFirstTimeStamp(now - 60_000).setLastTimeStamp(now - 1000)
                .setLastTimeUsed(now - 1000).build());
        shadow.addEvent("android", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Creates the service and runs one start command.
        Robolectric.buildService(HomeScreenChecker.class).create().startCommand(0, 1);
        Intent started = shadowOf(context()).getNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(LauncherActivity.class.getName());
    }

    @Test
    public void homeVisitsLaunchAtMostTwiceADaySixHoursApart() {
        afternoon();
        assertEquals(true, homeVisitLaunches());
        // After the first launch of the day the counter is 1.
        assertEquals(1, userPrefs().getInt("schedCounter", 0));

        userPrefs().edit().putString("schedDateTime", hoursAgo(5)).commit();
        // A launch 5 hours ago is under the 6-hour gap, so nothing opens.
        assertEquals(false, homeVisitLaunches());

        userPrefs().edit().putString("schedDateTime", hoursAgo(7)).commit();
        assertEquals(true, homeVisitLaunches());
        // 7 hours later a second launch is allowed and the counter reaches 2.
        assertEquals(2, userPrefs().getInt("schedCounter", 0));

        userPrefs().edit().putString("schedDateTime", hoursAgo(7)).commit();
        // Even with 7 hours' gap, a third launch on the same day is refused.
        assertEquals(false, homeVisitLaunches());
    }

    @Test
    public void registeredUserIsNeverSentToTheLauncher() {
        userPrefs().edit().putBoolean("isRegistered", true).commit();
        assertEquals(false, homeVisitLaunches());
    }
}
