/*
 * Catalog state for archive or new-arrival media filtered by an optional channel and an optional
 * genre. getMenuAdapter lists sub-genres, adding a ".." entry under a channel or genre parent;
 * doTransition opens a ChannelGenreState for the chosen genre or returns to the parent. channel
 * and newOnly carry over to each child, and siblingState makes a leaf state's picks replace it
 * rather than nest under it.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.Channel;
import com.zennevan.actavatv.app.etvnet.api.domain.Genre;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.adapters.GenreListAdapter;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.List;

import roboguice.RoboGuice;

public class ChannelGenreState extends CatalogState {

    private Channel channel;
    private Genre genre;
    private boolean newOnly = false;
    /**
     * Set only when this state's genre list comes back empty; until that callback runs,
     * transitions nest under this state.
     */
    private boolean siblingState = false;

    /**
     * These private injected fields hide the inherited stateManager and context of the same names,
     * so code in this class uses these.
     */
    @Inject
    private StateManager stateManager;
    @Inject
    private Context context;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }

    public boolean isNewOnly() {
        return newOnly;
    }

    public void setNewOnly(boolean newOnly) {
        this.newOnly = newOnly;
    }

    @Override
    public void doTransition(Object input, StateManager stateManager) {
        Genre genre = (Genre) input;
        // The ".." entry is built with only a name; a genre with a null id leads back to the
        // parent instead of a new state.
        if (genre.getId() == null) {
            this.stateManager.enter(getParent());
            return;
        }
        Injector injector = RoboGuice.getInjector(context);
        ChannelGenreState nextState = injector.getInstance(ChannelGenreState.class);
        nextState.setChannel(channel);
        nextState.setGenre(genre);
        nextState.setNewOnly(newOnly);

        nextState.setParent(siblingState ? getParent() : this);
        this.stateManager.enter(nextState);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        // Four endpoints chosen by channel presence and newOnly; genre may be null, and the
        // current sort field, direction and letter go with every request.
        if (channel != null) {
            if (newOnly) {
                mClient.getChannelNewArrivals(channel, genre, page, perPage, sortField, sortDir, letter, callback);
            } else {
                mClient.getChannelArchive(channel, genre, page, perPage, sortField, sortDir, letter, callback);
            }
        } else {
            if (newOnly) {
                mClient.getNewArrivals(genre, page, perPage, sortField, sortDir, letter, callback);
            } else {
                mClient.getArchive(genre, page, perPage, sortField, sortDir, letter, callback);
            }
        }
    }

    @Override
    protected void getMenuAdapter(final ApiCallback<ArrayAdapter> callback) {
        mClient.getGenreList(channel, genre, newOnly, new ApiCallback<List<Genre>>() {
            @Override
            public void onSuccess(List<Genre> result) {
                if (result.isEmpty()) {
                    // An empty list leaves the callback uncalled, so onEnter does not replace the
                    // menu, and later picks open states beside this one.
                    siblingState = true;
                    return;
                }

                if (getParent() instanceof ChannelGenreState || getParent() instanceof ChannelListState) {
                    Genre back = new Genre();
                    back.setName("..");
                    result.add(0, back);
                }

                GenreListAdapter adapter = new GenreListAdapter(context, result);
                callback.onSuccess(adapter);
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }


    @Override
    public String toString() {
        return channel + " " + genre;
    }

    @Override
    public String getPath() {
        // The final return is reached only when genre is set, whether or not channel is.
        if (channel != null && genre == null) {
            return channel.getName();
        }

        if (channel == null && genre == null) {
            return newOnly ? "Новинки по жанрам" : "Архив по жанрам";
        }

        return genre.getName();
    }
}
