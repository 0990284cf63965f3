/*
 * Live-TV channel list screen built on AbstractState rather than CatalogState, so it has no paging
 * and fills a separate live list view. onEnter pushes the breadcrumb, loads the default shared
 * preferences and calls setupUi, which reads the stored time offset and live category, labels the
 * timezone and category buttons, and fetches channels with favorites first. Choosing a channel
 * opens another LiveChannelListState, and sort just reloads from the preferences.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennevan.actavatv.app.EtvnetandroidActivity;
import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.EtvRestClient;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveCategory;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.zennevan.actavatv.app.etvnet.tv.Constants;
import com.zennevan.actavatv.app.etvnet.tv.adapters.LiveChannelListAdapter;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class LiveChannelListState extends AbstractState {

    @Inject
    protected EtvRestClient mClient;
    @Inject
    protected Context context;
    /**
     * Set in onEnter and cleared in onExit; setupUi, and so sort, needs it set, so they work only
     * between those two calls.
     */
    private SharedPreferences prefs;
    private LiveCategory category;
    private int offset;
    private LiveChannel channel;

    public LiveChannelListState() {
        super();
    }

    /**
     * Takes the channel directly; doTransition instead gets an instance from the injector and then
     * calls setChannel.
     */
    public LiveChannelListState(LiveChannel channel) {
        this.channel = channel;
    }

    @Override
    public void nextPage() {

    }

    @Override
    public void prevPage() {

    }

    @Override
    public void onEnter(boolean isReturnedFromChild) {
        Ln.i("Entered state %s, %s", this.getClass().getSimpleName(), isReturnedFromChild);

        final EtvnetandroidActivity activity = (EtvnetandroidActivity) context;

        if (!isReturnedFromChild) {
            activity.getBreadCrumb().push(getPath());
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

        setupUi();
    }

    private void setupUi() {
        final EtvnetandroidActivity activity = (EtvnetandroidActivity) context;
        offset = prefs.getInt("live_offset", 0);

        String defName = "Все каналы";
        String catName = prefs.getString("live_category_name", defName);
        // A stored id of 0, also the default when nothing is saved, becomes a null category id
        // paired with the stored or default name.
        Long catId = prefs.getLong("live_category_id", 0);
        category = new LiveCategory(catId != 0 ? catId : null, catName);

        // The label is looked up by the negated offset, with an empty string when no entry
        // matches.
        String timezoneName = Constants.LIVE_OFFSETS.get(-offset, "");
        activity.getTimezoneBtn().setText(timezoneName);
        activity.getLiveCategoryBtn().setText(category.name);

        mClient.getLiveChannelList(offset, category.id, new ApiCallback<List<LiveChannel>>() {
            @Override
            public void onSuccess(List<LiveChannel> result) {

                // Favorites move ahead of non-favorites; Collections.sort is stable, so the
                // server's order is kept within each group.
                Collections.sort(result, new Comparator<LiveChannel>() {
                    @Override
                    public int compare(LiveChannel lhs, LiveChannel rhs) {
                        if (lhs.isFavorite() && !rhs.isFavorite())
                            return -1;
                        if (!lhs.isFavorite() && rhs.isFavorite())
                            return 1;
                        return 0;
                    }
                });

                activity.showLive();
                final LiveChannelListAdapter mediaListAdapter = new LiveChannelListAdapter(context,
                        result, activity.getImageLoader());
                activity.getLiveChannelListView().setAdapter(mediaListAdapter);
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    @Override
    public void onExit() {
        Ln.i("Exited state %s", this.getClass().getSimpleName());
        prefs = null;
        final EtvnetandroidActivity activity = (EtvnetandroidActivity) context;
        activity.getBreadCrumb().pop();
    }

    public String getPath() {
        return channel == null ? "Прямой эфир" : channel.getName();
    }


    @Override
    public void doTransition(Object input, StateManager stateManager) {

        LiveChannel channel = (LiveChannel) input;
        Injector injector = RoboGuice.getInjector(context);
        LiveChannelListState nextState = injector.getInstance(LiveChannelListState.class);
        nextState.setChannel(channel);
        if (this.channel != null) {
            // From a channel state the new one becomes a sibling under the same parent; from the
            // root it nests under this, so depth stays at one channel.
            nextState.setParent(this.getParent());
        } else {
            nextState.setParent(this);
        }
        this.stateManager.enter(nextState);
        Ln.i("ArchiveRoot state transition to " + input + " " + input.getClass().toString());
    }

    public LiveChannel getChannel() {
        return channel;
    }

    public void setChannel(LiveChannel channel) {
        this.channel = channel;
    }

    @Override
    public void sort(String field, String dir, String letter) {
        setupUi();
    }
}
