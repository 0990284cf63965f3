/*
 * Lists the watch history page by page, with sorting turned off and no submenu.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;

public class WatchHistoryState extends CatalogState{
	
	public WatchHistoryState() {
		sortable = false;
	}
	
	
    
    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getWatchHistory(page, perPage, callback);
    }

    @Override
    protected void getMenuAdapter(ApiCallback<ArrayAdapter> callback) {
        // A null adapter is reported at once, so no submenu is built.
        callback.onSuccess(null);
    }

    @Override
    public String getPath() {
        // The path is a fixed label with no variable part.
        return "История просмотров";
    }
    
    
}
