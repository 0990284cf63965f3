/*
 * Binds media items to detailed list rows: thumbnail via the shared ImageLoader, name, capitalized
 * tag, a star image chosen from the total mark, rating, duration and year, channel name and air
 * date. Star drawables are resolved by the name star_<n> and cached in a SparseIntArray keyed by
 * that number.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennevan.actavatv.app.R;
import com.zennevan.actavatv.app.etvnet.api.domain.Channel;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class MediaListAdapter extends CustomAdapter<Media> {
    private final ImageLoader mImageLoader;
    /**
     * SparseIntArray.get returns 0 for a missing key, and getStarResourceId takes 0 to mean not
     * yet resolved.
     */
    private SparseIntArray resCache = new SparseIntArray();

    public MediaListAdapter(Context context, List<Media> values, ImageLoader imageLoader) {
        super(context, R.layout.medialistitem, values);
        mImageLoader = imageLoader;
    }

    @Override
    protected void populateView(View rowView, Media item) {
        NetworkImageView imageView = (NetworkImageView) rowView.findViewById(R.id.thumb);
        // With a null thumb URL, the image view is left as it was.
        if (item.getThumb() != null) imageView.setImageUrl(item.getThumb(), mImageLoader);

        TextView textView = (TextView) rowView.findViewById(R.id.name);
        textView.setText(item.getName());
        textView = (TextView) rowView.findViewById(R.id.tag);
        // Upper-cases the first letter of each whitespace-separated word, e.g. "drama comedy"
        // becomes "Drama Comedy"; a null tag gives null.
        textView.setText(WordUtils.capitalize(item.getTag()));

        ImageView stars = (ImageView) rowView.findViewById(R.id.stars);
        stars.setImageResource(getStarResourceId(item.mark.getTotal()));
        textView = (TextView) rowView.findViewById(R.id.rating);
        textView.setText("Рейтинг: " + item.getRating());
        textView = (TextView) rowView.findViewById(R.id.info);
        // Example: duration 45 with a null year gives "45 мин.   " followed by nothing; a year
        // adds it with the "г." suffix.
        textView.setText(item.duration + " мин.   " + (item.year != null ? item.year + "г." : ""));
        Channel channel = item.channel;
        // When channel is null, the channel view is not written at all.
        if (channel != null) {
            textView = (TextView) rowView.findViewById(R.id.channel);
            textView.setText(item.channel.getName());
        }

        textView = (TextView) rowView.findViewById(R.id.on_air);
        // Pattern gives day-month-year, then hours:minutes.
        textView.setText(DateFormat.format("dd-MM-yyyy kk:mm", item.on_air));
    }

    /**
     * e.g. value 4 looks up drawable/star_4 and caches its id under 4. A name that resolves to 0
     * is stored as 0, so it is looked up again on the next call.
     */
    private int getStarResourceId(int value) {
        Integer resId = resCache.get(value);
        if (resId == 0) {
            resId = getContext().getResources().getIdentifier("drawable/star_" + value, null, getContext().getPackageName());
            resCache.put(value, resId);
        }
        return resId;
    }
}
