/*
 * Lists catalog pages that match the stored text query, with sorting turned off and no submenu.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;

public class SearchState extends CatalogState {
	private String query;

	public SearchState() {
		sortable = false;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
		// setQuery must be called before entry, because the query is sent exactly as stored.
		mClient.search(query, page, perPage, callback);
	}

	@Override
    protected void getMenuAdapter(ApiCallback<ArrayAdapter> callback)
    {
        // A null adapter is reported at once, so no submenu is built for search results.
        callback.onSuccess(null);
    }

	@Override
	public String getPath() {
		// The path is a fixed label followed by the raw query.
		return "Поиск: " + query;
	}

}
