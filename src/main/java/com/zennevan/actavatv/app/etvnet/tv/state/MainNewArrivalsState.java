/*
 * Rated-content state for new arrivals: the constructor sets item type NewArrivals and getContent
 * forwards its page and page size to getLastArrivals, without sort settings.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;

public class MainNewArrivalsState extends RatedContentState {

    public MainNewArrivalsState() {
        setItemType(MenuItem.ItemType.NewArrivals);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getLastArrivals(page, perPage, callback);
    }
}
