/*
 * Rated-content state whose page of media comes from the editors' choice request, with item type
 * EditorsChoice set at construction.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.annotation.TargetApi;
import android.os.Build;

import com.zennevan.actavatv.app.EtvnetandroidActivity;
import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;

public class MainEditorsChoiceState extends RatedContentState {

    public MainEditorsChoiceState() {
        setItemType(MenuItem.ItemType.EditorsChoice);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        // On API 11 and later, menu position 0 is marked checked before each request; @TargetApi
        // keeps lint from flagging that call for older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final EtvnetandroidActivity activity = (EtvnetandroidActivity) context;
            activity.getMenuListView().setItemChecked(0, true);
        }
        mClient.getEditorsChoice(page, perPage, callback);
    }
}
