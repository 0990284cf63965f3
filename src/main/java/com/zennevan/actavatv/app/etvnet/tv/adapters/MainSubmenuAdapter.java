package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.R;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;

/**
 * ArrayAdapter holding the fixed entries of the main submenu
 */
public class MainSubmenuAdapter extends ArrayAdapter<MenuItem> {
    /**
     * Array order is display order; the array is static and shared by every instance of this
     * adapter.
     */
    final private static MenuItem[] VALUES = new MenuItem[]{
            new MenuItem("Выбор редакции", MenuItem.ItemType.EditorsChoice),
            new MenuItem("Стоит посмотреть", MenuItem.ItemType.Featured),
            new MenuItem("Лучшая 100", MenuItem.ItemType.Top100),
            new MenuItem("Лучшее за 7 дней", MenuItem.ItemType.Top7),
            new MenuItem("Последние поступления", MenuItem.ItemType.NewArrivals),
            new MenuItem("Сейчас смотрят", MenuItem.ItemType.WatchedNow),
            new MenuItem("Персональные рекомендации", MenuItem.ItemType.PersonalRecs)
    };

    /**
     * Constructor that populates the list with the submenu entries
     *
     * @param context Current context
     */
    public MainSubmenuAdapter(final Context context) {
        // An array-backed ArrayAdapter wraps a fixed-size list, so add or remove calls throw
        // UnsupportedOperationException.
        super(context, R.layout.menu_list_item, R.id.list_item, VALUES);
    }
}
