/*
 * Checks the news tab of DashboardMain. The grid fills with three items from the backend, each
 * showing a title and a date, and tapping one loads its page in the news WebView. When the backend
 * is unreachable, the reload panel replaces the news panel. A new BackendServer, with its port set
 * as the JVM's HTTP proxy port, lets the reload button fill the grid again.
 */
package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.elreto.waveapp.R;

import org.junit.Test;

import standin.BackendServer;

/** News tab: the news grid, its pages and the reload panel. */
public class NewsTest extends AppTestBase {

    @Test
    public void newsShowTitlesAndDatesAndATapOpensTheItem() throws Exception {
        DashboardMain dashboard = start(DashboardMain.class, new Intent());
        GridView grid = dashboard.findViewById(R.id.tab_news_gridview);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 3));
        // getView with no recycled view inflates the first item fresh, so its text views can be
        // read without laying out the grid.
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Wave 8 system update", ((TextView) item.findViewById(R.id.inflater_news_textview_title)).getText().toString());
        assertEquals("2026-11-20", ((TextView) item.findViewById(R.id.inflater_news_textview_date)).getText().toString());

        // Position 1 and id 1 select the second item, whose page the WebView must then load.
        grid.performItemClick(item, 1, 1);
        WebView page = dashboard.findViewById(R.id.tab_latest_news_webpage);
        assertEquals("http://helpdesk.example/support/news/cebu-center.php", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void unreachableNewsShowReloadWhichLoadsAgain() throws Exception {
        // Stopping the server before the dashboard starts makes the first news load fail.
        server.stop();
        DashboardMain dashboard = start(DashboardMain.class, new Intent());
        View reload = dashboard.findViewById(R.id.tab_news_layout_reload);
        assertTrue(waitFor(() -> reload.getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.tab_news_layout_news).getVisibility());

        // The server is built with port 0, and its actual port is read back with getPort for the
        // proxy setting.
        server = new BackendServer(0, "Philippines");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Reload must fetch again, not reuse the failed result, and must swap the panels back.
        dashboard.findViewById(R.id.tab_news_button_reload).performClick();
        GridView grid = dashboard.findViewById(R.id.tab_news_gridview);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 3));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.tab_news_layout_news).getVisibility());
    }
}
