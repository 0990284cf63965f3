/*
 * Shows channels in the plain menu row layout using ArrayAdapter's default binding, which writes
 * each Channel's toString() into the list_item text view.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.R;
import com.zennevan.actavatv.app.etvnet.api.domain.Channel;

import java.util.List;

public class ChannelListAdapter extends ArrayAdapter<Channel> {

    public ChannelListAdapter(Context context, List<Channel> objects) {
        super(context, R.layout.menu_list_item, R.id.list_item, objects);
    }
}
