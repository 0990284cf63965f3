/*
 * Rated-content state for the top-100 list: the constructor sets item type Top100 and getContent
 * forwards its page and page size to getTop100, with no sort settings.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;

public class MainTop100State extends RatedContentState {

    public MainTop100State() {
        setItemType(MenuItem.ItemType.Top100);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getTop100(page, perPage, callback);

    }
}
