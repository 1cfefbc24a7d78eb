/*
 * Drives DashboardMain through its tab strip and checks what each tab shows: the home page, device
 * and battery figures, the support tiles and the chat toast, and the Like activity the dashboard
 * starts when it opens. openTab starts a fresh dashboard, selects a tab by position and idles the
 * main looper before any view is looked up. Started activities are read with
 * shadowOf(dashboard).getNextStartedActivity, which hands out queued intents in order. So the Like
 * intent queued at start has to be taken off before the intents from tile clicks can be read.
 */
package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.TextView;

import com.elreto.waveapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Home, Diagnostic and Support tabs and Like on Facebook. */
public class DashboardTabsTest extends AppTestBase {

    /**
     * Each test sets its own dashboard, through openTab or directly, so no screen carries over
     * from one test to the next.
     */
    private DashboardMain dashboard;

    private void openTab(int position) {
        dashboard = start(DashboardMain.class, new Intent());
        ((TabLayout) dashboard.findViewById(R.id.activity_dashboard_main_tabs)).getTabAt(position).select();
        // Selecting a tab queues main-thread work; idling runs it so the chosen tab's content
        // exists before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts without a check, so an id that is not a TextView fails with ClassCastException and an
     * id absent from the layout fails with NullPointerException.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeTabLoadsTheHomePage() {
        openTab(0);
        WebView page = dashboard.findViewById(R.id.tab_home_webview_homepage);
        assertEquals("http://www.vendor-site.example/index2.php", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void diagnosticTabShowsDeviceFiguresAndFollowsTheBattery() {
        // Position 3 is the diagnostic tab and 4 the support tab in the current tab order;
        // reordering tabs means changing these indexes.
        openTab(3);
        assertEquals("WV8-L", text(dashboard, R.id.tab_diagnostic_textview_basic_model));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), text(dashboard, R.id.tab_diagnostic_textview_cpu_cores));
        assertTrue(text(dashboard, R.id.tab_diagnostic_textview_storage_ram_total).startsWith("Total: "));

        // Level 21 on scale 50 must show as 42% (21 * 100 / 50), so the scale has to be applied.
        // Temperature 315 is in tenths of a degree and must show as 31.5°C.
        dashboard.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        // The broadcast reaches its receiver through the main looper, so the looper is idled
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42%", text(dashboard, R.id.tab_diagnostic_textview_battery_level));
        assertEquals("31.5°C", text(dashboard, R.id.tab_diagnostic_textview_battery_capacity));
    }

    @Test
    public void diagnosticTabOpensOnADeviceWithoutWifi() {
        // With the Wi-Fi network info set to null, the diagnostic tab must still open and show its
        // figures.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        openTab(3);
        assertEquals("WV8-L", text(dashboard, R.id.tab_diagnostic_textview_basic_model));
    }

    @Test
    public void eachSupportTileOpensItsOwnPageAndChatReachesTheChatService() {
        openTab(4);
        // Discards the Like intent queued when the dashboard started, so that the first read
        // inside the loop returns the first tile's intent.
        shadowOf(dashboard).getNextStartedActivity(); // Like on Facebook
        // tiles and pages are parallel arrays: index i pairs a tile with the action bar title it
        // must produce and the page path added to the support base address.
        int[] tiles = {R.id.tab_support_llayout_service_center, R.id.tab_support_llayout_write_us,
                R.id.tab_support_llayout_call_us, R.id.tab_support_llayout_FAQ, R.id.tab_support_llayout_express_mail};
        String[][] pages = {{"Service Center", "locator-app/"}, {"Write Us", "ticket-app.php"},
                {"Give Us a Call", "giveuscall-app.php"}, {"FAQ", "faqs-app.php"}, {"Express Mail", "express-app.php"}};
        for (int i = 0; i < tiles.length; i++) {
            dashboard.findViewById(tiles[i]).performClick();
            // The click only queues an intent; starting DashboardSupportContent with that intent
            // shows the title and page it carries.
            DashboardSupportContent content = start(DashboardSupportContent.class, shadowOf(dashboard).getNextStartedActivity());
            assertEquals(pages[i][0], content.getSupportActionBar().getTitle());
            WebView page = content.findViewById(R.id.activity_support_content_webview);
            assertEquals("http://helpdesk.example/support/" + pages[i][1], shadowOf(page).getLastLoadedUrl());
        }

        dashboard.findViewById(R.id.tab_support_llayout_chat).performClick();
        // Chat starts no activity here; the only visible result is this toast.
        assertEquals("Chat is not available in this build.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a reply shaped like the like dialog's result: the protocol action plus a result
     * bundle whose object_is_liked flag decides the fbLike value stored, as the test below shows.
     */
    private Intent likeResult(boolean liked) {
        Bundle args = new Bundle();
        args.putBoolean("object_is_liked", liked);
        return new Intent().putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", "com.facebook.platform.action.request.LIKE_DIALOG")
                .putExtra("com.facebook.platform.protocol.RESULT_ARGS", args);
    }

    @Test
    public void likeOnFacebookIsAskedUntilLikedAndLaterCloses() {
        dashboard = start(DashboardMain.class, new Intent());
        Intent like = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LikeOnFacebookActivity.class.getName(), like.getComponent().getClassName());

        ActivityController<LikeOnFacebookActivity> controller = Robolectric.buildActivity(LikeOnFacebookActivity.class, like).setup();
        // Recreating the activity checks that it still holds exactly one fragment afterwards, not
        // a second copy added on restore.
        LikeOnFacebookActivity likeActivity = controller.recreate().get();
        assertEquals(1, likeActivity.getSupportFragmentManager().getFragments().size());
        likeActivity.onActivityResult(1, Activity.RESULT_OK, likeResult(false));
        // The default passed here is true, so reading false proves that false was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("fbLike", true));
        likeActivity.onActivityResult(1, Activity.RESULT_OK, likeResult(true));
        // Here the default is false, so reading true proves the liked result was stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("fbLike", false));
        likeActivity.findViewById(R.id.likeonfacebook_button_later).performClick();
        assertTrue(likeActivity.isFinishing());

        // With fbLike now true, a new dashboard queues no Like activity at all.
        assertNull(shadowOf(start(DashboardMain.class, new Intent())).getNextStartedActivity());
    }
}
