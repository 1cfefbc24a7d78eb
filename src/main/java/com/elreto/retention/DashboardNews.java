/*
 * Shows a news grid fed by a JSON array fetched through the app's Volley request queue, plus a
 * WebView that first loads a fixed latest-news page and then loads whichever item the user taps.
 * loadNews replaces newsList from the response and notifies the adapter. On failure it swaps the
 * news layout for a reload layout, whose button swaps back and fetches again. The feed address
 * comes from preferences, with the built-in address as the default.
 */
package com.elreto.retention;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.elreto.retention.adapter.NewsCustomAdapter;
import com.elreto.retention.app.AppController;
import com.elreto.retention.model.News;
import com.elreto.waveapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardNews extends Fragment {

	private static final String TAG = "DashboardNews";
	private GridView gridView;
	private NewsCustomAdapter adapter;
	Context mContext;
	private ProgressDialog pDialog;

	private static final String url = "http://www.vendor-site.example/support/get-news.php";
	/**
	 * Passed to the adapter at creation; loadNews refills this same list object and then notifies
	 * the adapter.
	 */
	private List<News> newsList = new ArrayList<News>();

	private LinearLayout llNews, llReload;
	private Button btnReload;

	private String urlFromBase;
	public WebView wbHomePage;

	DashboardNews mInstance;

	/**
	 * Stores a reference to itself and logs it; getInstance returns that reference.
	 */
	public DashboardNews(){
		mInstance = this;
		Log.e("INSTANCE", mInstance + "");
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_news, container, false);

		llReload = (LinearLayout) v.findViewById(R.id.tab_news_layout_reload);
		llNews = (LinearLayout) v.findViewById(R.id.tab_news_layout_news);

		btnReload = (Button) v.findViewById(R.id.tab_news_button_reload);
		btnReload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {

				// Acts only while the news layout is not shown, which is the state after a failed
				// load, so taps during a normal display start no request.
				if (llNews.isShown() != true) {

					llNews.setVisibility(View.VISIBLE);
					llReload.setVisibility(View.INVISIBLE);
					loadNews();
				}
			}
		});


		wbHomePage = (WebView) v.findViewById(R.id.tab_latest_news_webpage);
		wbHomePage.getSettings().setLoadWithOverviewMode(true);
		wbHomePage.getSettings().setUseWideViewPort(true);
		wbHomePage.getSettings().setBuiltInZoomControls(true);
		wbHomePage.getSettings().setDisplayZoomControls(false);
		wbHomePage.getSettings().setJavaScriptEnabled(true);
		wbHomePage.setWebViewClient(new WebViewClient());
		wbHomePage.loadUrl("http://vendor-site.example/support/latest-news.php");

		// Uses the url_news preference if present, otherwise the built-in feed address; it is read
		// before the first loadNews, which depends on it.
		urlFromBase = getActivity().getSharedPreferences(getString(R.string.pref_url), Context.MODE_PRIVATE)
				.getString("url_news", url);
		adapter = new NewsCustomAdapter(getActivity(), newsList);
		gridView = (GridView) v.findViewById(R.id.tab_news_gridview);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Loads the address the adapter gives for the tapped position into the WebView.
				wbHomePage.loadUrl(adapter.getUrl(position));
			}
		});
		loadNews();

		return v;
	}

	private void loadNews() {
		JsonArrayRequest req = new JsonArrayRequest(urlFromBase, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Clearing first makes each response replace the list rather than extend it; each
				// element's title, date, thumbnail and url become a News, with optString giving
				// empty text for missing keys.
				newsList.clear();
				for (int i = 0; i < response.length(); i++) {
					JSONObject obj = response.optJSONObject(i);
					newsList.add(new News(obj.optString("title"), obj.optString("date"),
							obj.optString("thumbnail"), obj.optString("url")));
				}
				adapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, String.valueOf(error.getMessage()));
				// On any error, hides the grid area and shows the reload prompt.
				llNews.setVisibility(View.INVISIBLE);
				llReload.setVisibility(View.VISIBLE);
			}
		});
		AppController.getInstance().addToRequestQueue(req);
	}

	public DashboardNews getInstance(){
		return mInstance;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
