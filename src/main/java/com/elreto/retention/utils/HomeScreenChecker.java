/*
 * A one-shot service that decides whether the home screen is in front and, if so, may open
 * LauncherActivity under a schedule kept in shared preferences. onStartCommand finds the home
 * app's package and gets the foreground package. It uses usage stats on releases above Lollipop
 * MR1 and the first running process on older ones, and calls checkSchedule only when the two
 * match. checkSchedule reads schedDateTime, schedCounter and isRegistered, and each launch
 * rewrites the first two. The service stops itself after every start.
 */
package com.elreto.retention.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.elreto.retention.LauncherActivity;
import com.elreto.waveapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class HomeScreenChecker extends Service {
    private static String TAG = "HomeScreenChecker";

    public HomeScreenChecker() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");
        String homeName = "";
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(i, 0);

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // homeName keeps the package of the last home activity in the list. With a single launcher
        // installed, that is simply the launcher's package.
        for (int j = 0; j < apps.size(); j++) {
            ResolveInfo ri = apps.get(j);
            homeName = ri.activityInfo.packageName;


        }
        //android Marshmallow and above
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String pkgOnForeground = printForegroundTask();
            Log.d(TAG, "pkgOnForeground : " + pkgOnForeground);

            if (pkgOnForeground != null) {
                // The system package "android" and any package whose name contains quicksearchbox
                // are also treated as the home screen.
                if (pkgOnForeground.equals(homeName) || pkgOnForeground.equals("android")
                        || pkgOnForeground.contains("quicksearchbox")) {
                    checkSchedule();
                }
            }
        }
        //android Lollipop and below
        else {
            // On these releases the first entry of getRunningAppProcesses is taken as the
            // foreground process and compared with homeName by process name.
            ActivityManager.RunningAppProcessInfo currentInfo = am.getRunningAppProcesses().get(0);
            String current = currentInfo.processName;

            if (current.equals(homeName)) {
                checkSchedule();
            }
        }

        // The check is done, so the service stops. Not sticky, so the system does not restart it
        // after killing it. NetworkChangeReceiver starts it again.
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    /**
     * Picks the package with the latest last-used time from daily usage stats over the past
     * 1,000,000 ms, about 16.7 minutes. It returns the string "NULL" when no stats come back, as
     * happens without usage-access permission.
     */
    private String printForegroundTask() {
        String currentApp = "NULL";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                // The map is keyed by last-used time, so its last key is the most recent app. Two
                // apps with the same timestamp keep only the one put last.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();
                }
                // One Event object is reused, so after the loop it holds the final event of the
                // last 100 seconds. With no events it stays empty and its package name does not
                // match.
                UsageEvents uEvents = usm.queryEvents(time - 100 * 1000, time);
                UsageEvents.Event e = new UsageEvents.Event();
                while (uEvents.hasNextEvent()) {
                    uEvents.getNextEvent(e);
                }
                // A match on a MOVE_TO_FOREGROUND event returns early. Every other case falls
                // through and returns the same currentApp.
                if (currentApp.equals(e.getPackageName())) {
                    if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        return currentApp;
                    }
                }
            }
        } else {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // This uses the same first-process rule as the older branch in onStartCommand.
            currentApp = am.getRunningAppProcesses().get(0).processName;
            Log.d(TAG, "Lollipop and below : " + currentApp);
        }
        return currentApp;
    }


    /**
     * For a user who is not registered, opens LauncherActivity at most twice per calendar day. The
     * first launch comes on the first matching check of a new day, and the second once at least
     * six hours have passed since that launch. The default schedDateTime is a fixed past value, so
     * the very first check counts as a new day.
     */
    private void checkSchedule() {

        Log.d(HomeScreenChecker.class.getSimpleName(), "checkSchedule");
        Calendar cal = Calendar.getInstance();
        // format keeps the minutes and is used to compare instants. simpleDate reads only the day
        // part, because parse ignores the trailing time text, so both stamps become midnight of
        // their day.
        SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy kk:mm");
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/M/yyyy");

        String strDate = format.format(cal.getTime());
        String pref = getString(R.string.pref_name);
        SharedPreferences sp = getSharedPreferences(pref, Context.MODE_PRIVATE);
        String schedDate = sp.getString("schedDateTime", "01/1/1970 01:00");
        int schedCounter = sp.getInt("schedCounter", 0);
        SharedPreferences.Editor editor = sp.edit();
        boolean isRegistered = sp.getBoolean("isRegistered", false);

        //not already registered required
        if (!isRegistered) {
            try {
                Date currentDate = format.parse(strDate);
                Date schedDates = format.parse(schedDate);

                // Nothing happens unless now is strictly after the stored launch time.
                if (currentDate.compareTo(schedDates) > 0) {
                    Date currentDay = simpleDate.parse(strDate);
                    Date prevSchedDay = simpleDate.parse(schedDate);

                    //check and update schedDateTime,
                    if (currentDay.compareTo(prevSchedDay) > 0) {
                        //set the counter
                        editor.putInt("schedCounter", 1);
                        editor.putString("schedDateTime", strDate);
                        // apply writes asynchronously: the new values are visible in this process
                        // at once and reach disk later.
                        editor.apply();
                        Log.d(HomeScreenChecker.class.getSimpleName(), "Launcher intent, Date Curr > Prev");
                        Intent intent = new Intent().setClass(this, LauncherActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } else if (currentDay.compareTo(prevSchedDay) == 0 && schedCounter < 2) {
                        //check difference time if >= 6 hrs and counter not reach 2 times, trigger launcher activity
                        long diff = currentDate.getTime() - schedDates.getTime();
                        // Worked example: a last launch at 08:15 and now at 14:30 give 22,500,000
                        // ms, which divides to 6 hours and triggers a launch. 14:10 gives 5 hours
                        // and does not.
                        int diffInhrs = (int) diff / (1000 * 60 * 60);
                        if (diffInhrs >= 6) {
                            // A counter of 2 blocks this branch for the rest of the day. The first
                            // check of the next day resets it to 1.
                            editor.putInt("schedCounter", 2);
                            editor.putString("schedDateTime", strDate);
                            editor.apply();
                            Log.d(HomeScreenChecker.class.getSimpleName(), "Launcher intent, Time Curr > Prev");
                            Intent intent = new Intent().setClass(this, LauncherActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            } catch (ParseException e) {
                // A stored value that fails to parse only logs the trace. No launch happens and no
                // preference is rewritten.
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so binding returns no interface.
        return null;
    }
}
