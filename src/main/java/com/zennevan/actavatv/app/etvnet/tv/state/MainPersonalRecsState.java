/*
 * Rated-content state for personal recommendations: the constructor sets item type PersonalRecs
 * and getContent forwards its page and page size to getPersonalRecs, without sort settings.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;

public class MainPersonalRecsState extends RatedContentState {

    public MainPersonalRecsState() {
        setItemType(MenuItem.ItemType.PersonalRecs);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getPersonalRecs(page, perPage, callback);
    }
}
