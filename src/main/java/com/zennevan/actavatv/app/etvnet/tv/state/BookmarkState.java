/*
 * Bookmarks screen on CatalogState: content is the current folder's bookmarks, the root state
 * (null folder) shows a folder menu, and choosing a folder opens another BookmarkState.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.widget.ArrayAdapter;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.BookmarkFolder;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.adapters.BookmarkFolderAdapter;
import com.google.inject.Injector;

import java.util.List;

import roboguice.RoboGuice;

public class BookmarkState extends CatalogState {

    @Override
    protected void getContent(int page, int perPage, final ApiCallback<ItemPage<Media>> callback) {
        mClient.getBookmarks(folder, page, perPage, callback);
    }

    @Override
    protected void getMenuAdapter(final ApiCallback<ArrayAdapter> callback) {
        // Inside a folder the callback is never invoked, so onEnter does not replace the menu
        // list.
        if (folder != null)
            return;

        mClient.getBookmarkFolders(new ApiCallback<List<BookmarkFolder>>() {
            @Override
            public void onSuccess(List<BookmarkFolder> result) {
                BookmarkFolder all = new BookmarkFolder();
                all.setTitle("Все");
                // The prepended entry is built with only a title; doTransition handles a selected
                // folder with a null id without opening a new state.
                result.add(0, all);
                BookmarkFolderAdapter adapter = new BookmarkFolderAdapter(context, result);
                callback.onSuccess(adapter);
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    public BookmarkState() {
        // Runs after CatalogState's field initializer sets sortable to true, so the false sticks
        // and onEnter hides the sort button.
        sortable = false;
    }

    private BookmarkFolder folder;

    @Override
    public String getPath() {
        if (folder != null)
            return folder.toString();
        return "Избранное";
    }

    public BookmarkFolder getFolder() {
        return folder;
    }

    public void setFolder(BookmarkFolder folder) {
        this.folder = folder;
    }

    @Override
    public void doTransition(Object input, StateManager stateManager) {
        BookmarkFolder folder = (BookmarkFolder) input;
        // A null id returns to the parent when inside a folder and is ignored at the root.
        if (folder.getId() == null) {
            if (getFolder() != null) {
                this.stateManager.enter(getParent());
            }
            return;
        }

        Injector injector = RoboGuice.getInjector(context);
        BookmarkState newState = injector.getInstance(BookmarkState.class);
        newState.setFolder(folder);

        // From the root the new folder state's parent is the root; from folder A, choosing B also
        // gives B the root as parent, so folders replace each other instead of nesting.
        newState.setParent(getFolder() != null ? getParent() : this);
        this.stateManager.enter(newState);
    }

}
