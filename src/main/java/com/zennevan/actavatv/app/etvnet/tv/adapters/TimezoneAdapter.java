/*
 * Fills Android's stock single-line list with one LiveOffset per entry of Constants.LIVE_OFFSETS,
 * in key order, with each key negated (8 becomes -8) and paired with its display name.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.etvnet.api.domain.LiveOffset;
import com.zennevan.actavatv.app.etvnet.tv.Constants;

public class TimezoneAdapter extends ArrayAdapter<LiveOffset> {
    public TimezoneAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        for (int i = 0 ; i < Constants.LIVE_OFFSETS.size(); i++) {
            int offset = Constants.LIVE_OFFSETS.keyAt(i);
            String name = Constants.LIVE_OFFSETS.get(offset);
            add(new LiveOffset(-offset, name));
        }
    }
}
