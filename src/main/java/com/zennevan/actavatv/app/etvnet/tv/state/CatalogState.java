/*
 * Shared paged media-grid screen: subclasses supply getContent for one page of media and
 * getMenuAdapter for the side menu, and this class wires both into the activity. onEnter sets up
 * the sort button, pushes the breadcrumb, loads the current page and requests the menu; onExit
 * pops the breadcrumb. Paging and sorting keep page and the sort fields in this object and reload
 * through _getContent, which fills the grid and enables the page buttons from each response.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.EtvnetandroidActivity;
import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.EtvRestClient;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.adapters.MediaListAdapter;
import com.google.inject.Inject;

import roboguice.util.Ln;

public abstract class CatalogState extends AbstractState {

    @Inject
    protected EtvRestClient mClient;
    @Inject
    protected Context context;
    /**
     * Breadcrumb label returned by getPath unless a subclass overrides it.
     */
    private String path = "";

    protected abstract void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback);

    protected abstract void getMenuAdapter(ApiCallback<ArrayAdapter> callback);

    @Override
    public void onEnter(boolean isReturnedFromChild) {
        Ln.i("Entered state %s, %s", this.getClass().getSimpleName(), isReturnedFromChild);

        // The cast needs the injected context to be an EtvnetandroidActivity; any other context
        // throws ClassCastException here.
        final EtvnetandroidActivity activity = (EtvnetandroidActivity) context;

        if (!sortable) {
            activity.getSortButton().setVisibility(View.GONE);
        } else {
            // Sortable states reset to on_air descending with no letter on every enter, including
            // a return from a child; page is not reset here.
            sortField = "on_air";
            sortDir = "desc";
            letter = "";
            activity.getSortButton().setVisibility(View.VISIBLE);
        }

        // A returning state's label is already on the breadcrumb, so it is pushed only on first
        // entry, matching the pop in onExit.
        if (!isReturnedFromChild) {
            activity.getBreadCrumb().push(getPath());
        }

        _getContent(page, perPage);

        getMenuAdapter(new ApiCallback<ArrayAdapter>() {

            @Override
            public void onSuccess(ArrayAdapter adapter) {
                activity.showMenu();
                activity.getMenuListView().setAdapter(adapter);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }
        });
    }

    @Override
    public void onExit() {
        Ln.i("Exited state %s", this.getClass().getSimpleName());
        final EtvnetandroidActivity activity = (EtvnetandroidActivity) context;
        activity.getBreadCrumb().pop();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    private void _getContent(int page, int perPage) {
        final EtvnetandroidActivity activity = (EtvnetandroidActivity) context;
        getContent(page, perPage, new ApiCallback<ItemPage<Media>>() {
            @Override
            public void onSuccess(ItemPage<Media> response) {
                activity.showVod();
                MediaListAdapter vodListAdapter = new MediaListAdapter(activity,
                        response.getItems(), activity.getImageLoader());
                activity.getMediaGridView().setAdapter(vodListAdapter);
                activity.setPaginationInfo(response.getPage(), response.getPages());
                activity.getNextPageBtn().setEnabled(response.hasNext());
                activity.getPrevPageBtn().setEnabled(response.hasPrev());
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    @Override
    public void nextPage() {
        // No bound is applied to page here; _getContent enables the next and previous buttons from
        // hasNext and hasPrev of each response.
        page++;
        _getContent(page, perPage);
    }

    @Override
    public void prevPage() {
        page--;
        _getContent(page, perPage);
    }

    /**
     * page starts at 1 and keeps its value across onEnter calls; perPage stays 20.
     */
    private int page = 1, perPage = 20;

    protected boolean sortable = true;
    protected String sortField = "on_air";
    protected String sortDir = "desc";
    protected String letter = "";

    @Override
    public void sort(String field, String dir, String letter) {
        sortField = field;
        sortDir = dir;
        this.letter = letter;
        // A new order restarts at the first page: sorting while on page 3 requests page 1.
        page = 1;
        _getContent(page, perPage);
    }
}
