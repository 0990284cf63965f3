/*
 * Rated-content state for media being watched now: the constructor sets item type WatchedNow and
 * getContent forwards its page and page size to getWatchedNow, without sort settings.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;

public class MainWatchedNowState extends RatedContentState {

    public MainWatchedNowState() {
        setItemType(MenuItem.ItemType.WatchedNow);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getWatchedNow(page, perPage, callback);
    }
}
