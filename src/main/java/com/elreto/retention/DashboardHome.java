/*
 * Shows a remote web page in a WebView with JavaScript on, wide-viewport fitting, and pinch zoom
 * without on-screen controls. A plain WebViewClient keeps link navigation inside the view. A
 * JavaScriptInterface instance is exposed to page scripts under the name JSInterface.
 */
package com.elreto.retention;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elreto.waveapp.R;

public class DashboardHome extends Fragment {

	private WebView wbHomePage;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.tab_home, container, false);

		wbHomePage = (WebView) v.findViewById(R.id.tab_home_webview_homepage);
		wbHomePage.getSettings().setLoadWithOverviewMode(true);
		wbHomePage.getSettings().setUseWideViewPort(true);
		wbHomePage.getSettings().setBuiltInZoomControls(true);
		wbHomePage.getSettings().setDisplayZoomControls(false);
		wbHomePage.getSettings().setJavaScriptEnabled(true);
		wbHomePage.setWebViewClient(new WebViewClient());

		JavaScriptInterface jsInterface = new JavaScriptInterface(getActivity().getApplicationContext());
		wbHomePage.addJavascriptInterface(jsInterface, "JSInterface");
		wbHomePage.loadUrl("http://www.vendor-site.example/index2.php");

		return v;
	}

	/**
	 * Bridge object callable from page scripts; only the annotated method edit is reachable, and
	 * it only logs, ignoring its argument.
	 */
	public class JavaScriptInterface {
		Context context;

		JavaScriptInterface(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void edit(String news) {
			Log.d("myApp", "EDIT!");
		}

	}
}
