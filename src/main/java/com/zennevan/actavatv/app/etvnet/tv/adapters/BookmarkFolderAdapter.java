/*
 * Binds bookmark folders to rows of the counted menu layout: each row shows the folder title and,
 * for folders that have an id, the item count formatted by StringUtils.formatThousands.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennevan.actavatv.app.R;
import com.zennevan.actavatv.app.etvnet.api.domain.BookmarkFolder;
import com.zennevan.actavatv.app.etvnet.tv.util.StringUtils;

import java.util.List;

public class BookmarkFolderAdapter extends CustomAdapter<BookmarkFolder> {
    public BookmarkFolderAdapter(Context context, List<BookmarkFolder> objects) {
        super(context, R.layout.menu_list_item_count, objects);
    }

    @Override
    protected void populateView(View rowView, BookmarkFolder item) {
        TextView textView = (TextView) rowView.findViewById(R.id.title);
        textView.setText(item.getTitle());
        textView = (TextView) rowView.findViewById(R.id.titleCount);
        String countTxt = "";
        // A folder with a null id gets an empty count label instead of a number; setText runs
        // either way, so the count view never keeps earlier text.
        if (item.getId() != null) countTxt = StringUtils.formatThousands(item.getItemsCount());
        textView.setText(countTxt);
    }
}
