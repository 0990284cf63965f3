/*
 * Rated-content state for the featured list: the constructor sets item type Featured and
 * getContent forwards its page and page size to getFeatured, with no sort settings.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;

public class MainFeaturedState extends RatedContentState {

    public MainFeaturedState() {
        setItemType(MenuItem.ItemType.Featured);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getFeatured(page, perPage, callback);
    }
}
