/*
 * Rated-content state for the top-7 list: the constructor sets item type Top7 and getContent
 * forwards its page and page size to getTop7, with no sort settings.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;

public class MainTop7State extends RatedContentState {

    public MainTop7State() {
        setItemType(MenuItem.ItemType.Top7);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getTop7(page, perPage, callback);
    }
}
