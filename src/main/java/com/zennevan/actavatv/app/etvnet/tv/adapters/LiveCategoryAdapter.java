/*
 * Lists live categories in Android's stock single-line layout, where ArrayAdapter shows each
 * LiveCategory's toString() in the built-in text view.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.etvnet.api.domain.LiveCategory;

import java.util.List;

public class LiveCategoryAdapter extends ArrayAdapter<LiveCategory> {
    public LiveCategoryAdapter(Context context, List<LiveCategory> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
