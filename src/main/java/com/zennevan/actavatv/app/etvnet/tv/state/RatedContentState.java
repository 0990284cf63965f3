/*
 * Shows one rated media category (for example top lists or new arrivals) as a paged grid, and
 * switches between sibling categories. Subclasses supply getContent, which fetches one page and
 * reports it through a callback. onEnter pushes the category label onto the breadcrumb, hides the
 * sort button and loads the current page. The success callback then installs the submenu if
 * needed, fills the grid and sets the pagination controls. nextPage and prevPage move the page
 * counter and reload. doTransition picks the state for a chosen menu item and hands it to the
 * state manager, whose onExit pops the breadcrumb label that onEnter pushed.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.zennevan.actavatv.app.EtvnetandroidActivity;
import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.EtvRestClient;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.domain.MenuItem;
import com.zennevan.actavatv.app.etvnet.tv.adapters.MainSubmenuAdapter;
import com.zennevan.actavatv.app.etvnet.tv.adapters.MediaListAdapter;
import com.google.inject.Inject;
import com.google.inject.Injector;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public abstract class RatedContentState extends AbstractState {
    @Inject
	protected Context context;
	@Inject protected EtvRestClient mClient;
	 
	protected State parent = null;
	/**
	 * The page is 1-based and kept in the instance, so entering the same state again reloads the
	 * page it was last on. perPage stays fixed at 20.
	 */
	private int page = 1;
	private int perPage = 20;
	/**
	 * This must be set before onEnter, because the breadcrumb label is looked up in
	 * MenuItem.menuNames with it.
	 */
	private MenuItem.ItemType itemType;

	public RatedContentState() {
	}

	@Override
	public State getParent() {
		return parent;
	}

	public void onExit() {
		Ln.i("Exited" + getClass().getSimpleName() + " state");
		// The cast assumes the injected context is the main activity; any other context throws
		// ClassCastException here and in the other handlers.
		EtvnetandroidActivity activity = (EtvnetandroidActivity) context;
		activity.getBreadCrumb().pop();
	}

	public void doTransition(Object item, StateManager stateManager) {
		Ln.i(getClass().getSimpleName() + "state transition to " + item + " " + item.getClass().toString());
		// The item must be a MenuItem, or the cast throws ClassCastException.
		MenuItem mItem = (MenuItem) item;
		Injector injector = RoboGuice.getInjector(context);

		// The passed manager is used only when none is held yet, so a manager set earlier takes
		// precedence.
		if (this.stateManager == null)
        {
            Log.e("state", "null");
            this.stateManager = stateManager;
        }
		
		try {
			// Each listed type gets its state from the injector and is entered through the
			// manager, which runs the exit and enter hooks. Any other type does nothing.
			switch (mItem.getType()) {
			case EditorsChoice:
				this.stateManager.enter(injector.getInstance(MainEditorsChoiceState.class));
				break;
			case Featured:
				this.stateManager.enter(injector.getInstance(MainFeaturedState.class));
				break;
			case Top100:
				this.stateManager.enter(injector.getInstance(MainTop100State.class));
				break;
			case Top7:
				this.stateManager.enter(injector.getInstance(MainTop7State.class));
				break;
			case NewArrivals:
				this.stateManager.enter(injector.getInstance(MainNewArrivalsState.class));
				break;
			case WatchedNow:
				this.stateManager.enter(injector.getInstance(MainWatchedNowState.class));
				break;
			case PersonalRecs:
				this.stateManager.enter(injector.getInstance(MainPersonalRecsState.class));
				break;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * returningFromChild is ignored, so every entry pushes a label and fetches again.
	 */
	public void onEnter(boolean returningFromChild) {
		EtvnetandroidActivity activity = (EtvnetandroidActivity) context;
		activity.getBreadCrumb().push(MenuItem.menuNames.get(getItemType()));
		activity.getSortButton().setVisibility(View.GONE);
		this._getContent(page, perPage);
	}

	private void initMenu(final EtvnetandroidActivity activity) {
		// The adapter is replaced only when the menu does not already hold a MainSubmenuAdapter,
		// so paging does not rebuild or reset the menu.
		if (!(activity.getMenuListView().getAdapter() instanceof MainSubmenuAdapter)) {
			MainSubmenuAdapter menuAdapter = new MainSubmenuAdapter(activity);
			activity.showMenu();
			activity.getMenuListView().setAdapter(menuAdapter);
		}
	}

	public MenuItem.ItemType getItemType() {
		return itemType;
	}

	public void setItemType(MenuItem.ItemType itemType) {
		this.itemType = itemType;
	}

	private void _getContent(int page, int perPage) {
        final EtvnetandroidActivity activity = (EtvnetandroidActivity) context;
        getContent(page, perPage, new ApiCallback<ItemPage<Media>>() {
            @Override
            public void onSuccess(ItemPage<Media> result) {
                initMenu(activity);
                activity.showVod();
                MediaListAdapter adapter = new MediaListAdapter(activity, result.getItems(), activity.getImageLoader());
                activity.getMediaGridView().setAdapter(adapter);
                activity.setPaginationInfo(result.getPage(), result.getPages());
                // These flags come from the page result, so the buttons follow the server's view
                // of whether neighbouring pages exist.
                activity.getNextPageBtn().setEnabled(result.hasNext());
                activity.getPrevPageBtn().setEnabled(result.hasPrev());
            }

            @Override
            public void onFailure(Throwable e) {
                // On failure the grid, pagination and page counter are left as they were.
                e.printStackTrace();
            }
        });
    }

	protected abstract void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback);

	@Override
	public void nextPage() {
		// The counter moves before the request is made. For example, page 2 becomes 3 and page 3
		// is requested.
		this.page  += 1;
		this._getContent(this.page, this.perPage);
	}

	@Override
	public void prevPage() {
		this.page -= 1;
		this._getContent(this.page, this.perPage);
	}
}
