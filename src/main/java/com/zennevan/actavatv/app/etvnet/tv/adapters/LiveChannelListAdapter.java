/*
 * Binds live channels to rows that show a network-loaded thumbnail, the channel name, and the
 * title and time frame of the show now on air. Thumbnails go through the Volley ImageLoader handed
 * to the constructor.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennevan.actavatv.app.R;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveShow;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class LiveChannelListAdapter extends CustomAdapter<LiveChannel> {
    /**
     * Shared loader passed to every NetworkImageView, so each row's thumbnail uses the caller's
     * cache and request queue.
     */
    private final ImageLoader mImageLoader;

    public LiveChannelListAdapter(Context context, List<LiveChannel> objects, ImageLoader imageLoader) {
        super(context, R.layout.livechannellistitem, objects);
        mImageLoader = imageLoader;
    }

    @Override
    protected void populateView(View rowView, LiveChannel item) {
        NetworkImageView imageView = (NetworkImageView) rowView.findViewById(R.id.thumb);
        imageView.setImageUrl(item.getThumb(), mImageLoader);

        TextView textView = (TextView) rowView.findViewById(R.id.name);
        textView.setText(item.getName());
        textView = (TextView) rowView.findViewById(R.id.currentShow);

        // Defaults for a channel whose getCurrentShow() returns null: a fixed placeholder title
        // and an empty time, so both views are still overwritten.
        String showText = "Программа отсутствует";
        String showTime = "";
        LiveShow show = item.getCurrentShow();
        if (show != null) {
            showText = show.title;
            showTime = show.getTimeFrame();
        }

        textView.setText(showText);
        textView = (TextView) rowView.findViewById(R.id.time);
        textView.setText(showTime);
    }
}
