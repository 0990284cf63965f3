/*
 * Binds child media entries to rows holding a short name and a background drawable that reflects
 * watch status. Each status's drawable id is looked up by resource name once and then kept in a
 * per-adapter map, so later rows reuse it.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennevan.actavatv.app.R;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaChildrenAdapter extends CustomAdapter<Media> {
    /**
     * Maps a watch status to its resolved drawable id; only WATCHED and STARTED ever get entries.
     */
    private Map<Media.WatchStatus, Integer> resCache = new HashMap<Media.WatchStatus, Integer>();
    public MediaChildrenAdapter(Context context, List<Media> values) {
        super(context, R.layout.mediachildrenlist, values);
    }

    @Override
    protected void populateView(View rowView, Media item) {
        View watchView = rowView.findViewById(R.id.childWatchStatus);
        watchView.setBackgroundResource(getWatchResource(item.watchStatus));
        TextView textView = (TextView) rowView.findViewById(R.id.mediaName);
        textView.setText(item.getShortName());
    }

    /**
     * Checks the cache first, then resolves by name with getIdentifier. WATCHED and STARTED map to
     * their small drawables; any other status caches nothing and returns 0, which
     * setBackgroundResource takes as clearing the background. getIdentifier also returns 0 for a
     * name with no drawable, and that 0 is cached.
     */
    private int getWatchResource(Media.WatchStatus watchStatus) {
        Integer resId = resCache.get(watchStatus);
        if (resId == null) {
            String resName = "";
            switch (watchStatus) {
                case WATCHED:
                    resName = "drawable/smotreli_small";
                    break;
                case STARTED:
                    resName = "drawable/nachinali_prosmotr_small";
                    break;
                default:
                    break;
            }
            if (resName != "") {
                resId = getContext().getResources().getIdentifier(resName, null, getContext().getPackageName());
                resCache.put(watchStatus, resId);
            }
        }
        return resId != null ? resId.intValue() : 0;
    }
}
