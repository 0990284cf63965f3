/*
 * Root catalog state for browsing by channel: the grid shows archive or new-arrival media, the
 * menu lists channels, and choosing one opens a ChannelGenreState for that channel nested under
 * this state. newOnly selects which catalog every request uses and is passed on to the child.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.Channel;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.adapters.ChannelListAdapter;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class ChannelListState extends CatalogState {

    /**
     * These private fields hide the inherited stateManager and context; within this class context
     * is the injected Activity.
     */
    @Inject
    private StateManager stateManager;
    @Inject
    private Activity context;

    private boolean newOnly = false;

    public void setNewOnly(boolean newOnly) {
        this.newOnly = newOnly;
    }

    @Override
    public void onReturnFromChildState() {
        Ln.i("Returned from child");
    }

    @Override
    public void doTransition(Object input, StateManager stateManager) {

        Channel channel = (Channel) input;
        Injector injector = RoboGuice.getInjector(context);
        ChannelGenreState nextState = injector.getInstance(ChannelGenreState.class);
        nextState.setNewOnly(newOnly);
        nextState.setChannel(channel);
        // Parent is always this state, so the child's menu gets a ".." entry back here whenever
        // its genre list is not empty.
        nextState.setParent(this);
        this.stateManager.enter(nextState);
        Ln.i("ArchiveRoot state transition to " + input + " " + input.getClass().toString());
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        // Genre is passed as null, so no genre is given to the client; sort settings come from
        // CatalogState.
        if (newOnly)
            mClient.getNewArrivals(null, page, perPage, sortField, sortDir, letter, callback);
        else
            mClient.getArchive(null, page, perPage, sortField, sortDir, letter, callback);
    }

    @Override
    protected void getMenuAdapter(final ApiCallback<ArrayAdapter> callback) {
        mClient.getChannelList(new ApiCallback<List<Channel>>() {
            @Override
            public void onSuccess(List<Channel> result) {
                ChannelListAdapter adapter = new ChannelListAdapter(context, result);
                callback.onSuccess(adapter);
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    @Override
    public String getPath() {
        return newOnly ? "Новинки по каналам" : "Архив по каналам";
    }
}
