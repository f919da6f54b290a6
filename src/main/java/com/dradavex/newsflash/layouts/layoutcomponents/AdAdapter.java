/*
 * Feeds AdItem rows into a list view through the newsflash_ad_row layout, showing each ad's
 * pre-decoded icon and its title.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.newsflash.R;

import java.util.List;

/**
 * The ad list's adapter: each row shows the ad's icon and title.
 */
public class AdAdapter extends ArrayAdapter<AdItem> {

    private final Activity activity;

    public AdAdapter(Activity activity, List<AdItem> items) {
        super(activity, R.layout.newsflash_ad_row, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one; otherwise it inflates a new row without
        // attaching it, because the list attaches it itself.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.newsflash_ad_row, parent, false);
        // The icon was already decoded by AdItem and is null when the ad has no icon file.
        AdItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.newsflash_ad_row_icon)).setImageBitmap(item.getIcon());
        ((TextView) row.findViewById(R.id.newsflash_ad_row_title)).setText(item.getNativeAd().getTitle());
        return row;
    }
}
