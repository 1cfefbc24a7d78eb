/*
 * Shows one help page inside a WebView. The integer extra "supportValue" indexes two parallel
 * arrays, one for the page address and one for the toolbar title. onCreate sets up the toolbar
 * with an up arrow, configures the WebView and loads the page, and the inner client shows the
 * progress bar while a page loads and hides it when loading ends. The progress-dialog helpers post
 * their work to the UI thread, so any thread can call them, and both share the single progress
 * field.
 */
package com.elreto.retention;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elreto.waveapp.R;

public class DashboardSupportContent extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Parallel to title: index n in both arrays describes the same entry, so the two arrays must
     * keep the same order and length.
     */
    private String[] url = new String[]{
            "http://helpdesk.example/support/locator-app/",
            "http://helpdesk.example/support/ticket-app.php",
            "http://helpdesk.example/support/giveuscall-app.php",
            "http://helpdesk.example/support/faqs-app.php",
            "http://helpdesk.example/support/express-app.php"
    };

    private int[] title = new int[]{
            R.string.dashboard_support_service_center,
            R.string.dashboard_support_email_title,
            R.string.dashboard_support_give_call_title,
            R.string.dashboard_support_faq_title,
            R.string.dashboard_support_express_mail_title
    };
    private WebView wvSupport;
    private ProgressBar pbLoading;
    private Bundle extras;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_content);
        toolbar = (Toolbar) findViewById(R.id.activity_support_content_toolbar);
        setSupportActionBar(toolbar);

        extras = getIntent().getExtras();

        // An absent key gives 0, the first entry, and a value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException at title[pos] below.
        int pos = extras.getInt("supportValue");

        getSupportActionBar().setTitle(getResources().getString(title[pos]));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pbLoading = (ProgressBar) findViewById(R.id.activity_support_content_progress);

        wvSupport = (WebView) findViewById(R.id.activity_support_content_webview);
        wvSupport.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with the wide viewport zooms the page out so its full width fits
        // the screen.
        wvSupport.getSettings().setLoadWithOverviewMode(true);
        wvSupport.getSettings().setUseWideViewPort(true);
        wvSupport.getSettings().setBuiltInZoomControls(false);
        wvSupport.setWebViewClient(new HelloWebViewClient());
        wvSupport.loadUrl(url[pos]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns to
        // the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showProgressDialog(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is built only when none is showing, so repeated calls never stack
                // dialogs, and the field then holds the newest one.
                if (progress == null || !progress.isShowing()) {

                    progress = ProgressDialog.show(DashboardSupportContent.this, "", msg);
                    progress.setCancelable(true);
                }
            }
        });
    }

    public void hideProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // progress is still null until showProgressDialog has run once, and the catch
                // swallows that case along with any failure from dismiss.
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Throwable ignored) {
                    // There is nothing we can or need to do
                }
            }
        });
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Called at the start of every page load, including links followed inside the view.
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pbLoading.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load the link itself rather than handing it to
            // another app.
            return false;
        }
    }
}
