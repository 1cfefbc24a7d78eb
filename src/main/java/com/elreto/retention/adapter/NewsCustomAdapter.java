/*
 * Feeds a list view with news rows: each row is inflated from inflater_news and filled with a
 * network-loaded thumbnail, a title and a date from the matching News item. The list is held
 * exactly as passed in, not copied, so changes the caller makes to it show up on the next redraw.
 */
package com.elreto.retention.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.elreto.retention.app.AppController;
import com.elreto.retention.model.News;
import com.elreto.waveapp.R;

import java.util.List;

public class NewsCustomAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<News> newsItems;

    /**
     * Taken from the app singleton when the adapter is created; getView fetches it again if that
     * returned null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public NewsCustomAdapter(Activity activity, List<News> newsItems) {
        this.activity = activity;
        this.newsItems = newsItems;
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public Object getItem(int location) {
        return newsItems.get(location);
    }

    /**
     * Lets a click handler fetch a row's link without casting the Object returned by getItem.
     */
    public String getUrl(int location) {
        return newsItems.get(location).getUrl();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow list order and change if items are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is created lazily on the first row and then reused for every later row.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row already has the layout, so only a null convertView is inflated; all three
        // views are overwritten below, so no old content remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.inflater_news, null);
        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        // The child views are looked up on every call, since no holder is cached on the row.
        NetworkImageView imgThumbnail = (NetworkImageView) convertView.findViewById(R.id.inflater_news_networkImageView_thumnnail);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.inflater_news_textview_title);
        TextView tvDate = (TextView) convertView.findViewById(R.id.inflater_news_textview_date);

        // getting news data for the row
        News news = newsItems.get(position);

        // thumbnail image
        imgThumbnail.setImageUrl(news.getThumbnailUrl(), imageLoader);

        // title
        tvTitle.setText(news.getTitle());

        // date
        tvDate.setText(news.getDate());

        return convertView;
    }
}
