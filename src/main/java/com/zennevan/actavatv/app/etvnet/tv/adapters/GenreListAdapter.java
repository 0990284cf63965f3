/*
 * Binds genres to the counted menu row layout, writing the genre name into the title view and its
 * count, formatted with thousands separators, into the count view.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennevan.actavatv.app.R;
import com.zennevan.actavatv.app.etvnet.api.domain.Genre;
import com.zennevan.actavatv.app.etvnet.tv.util.StringUtils;

import java.util.List;

public class GenreListAdapter extends CustomAdapter<Genre> {

    public GenreListAdapter(Context context, List<Genre> objects) {
        super(context, R.layout.menu_list_item_count, objects);
    }

    @Override
    protected void populateView(View rowView, final Genre item) {
        TextView textView = (TextView) rowView.findViewById(R.id.title);
        textView.setText(item.getName());
        String txt = "";
        // getCount() is boxed and may be null, which leaves the count label empty; otherwise
        // intValue() converts it to int before formatting.
        if (item.getCount() != null) txt = StringUtils.formatThousands(item.getCount().intValue());
        textView = (TextView) rowView.findViewById(R.id.titleCount);
        textView.setText(txt);
    }
}
