/*
 * Serves as the main browsing screen: the menu radio buttons, paging buttons, filter, timezone and
 * category dialogs and grid clicks all feed a StateManager, which moves between content states
 * such as editors' choice, channels, genres, bookmarks, search and live channels. Its public
 * getters and show methods expose the views so other code can switch the screen between the VOD
 * grids and the live channel list. Media clicks open a details activity. Live channel clicks build
 * a stream request from stored preferences and play the returned path. Search and player results
 * come back through onActivityResult; a search query is held until onResume applies it after
 * stateManager.initialize().
 */
package com.zennevan.actavatv.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.File;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveCategory;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.Constants;
import com.zennevan.actavatv.app.etvnet.tv.adapters.MediaListAdapter;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.FilterFragment;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.LiveCategoriesFragment;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.SearchDialogFragment;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.TimezoneFragment;
import com.zennevan.actavatv.app.etvnet.tv.state.BookmarkState;
import com.zennevan.actavatv.app.etvnet.tv.state.ChannelGenreState;
import com.zennevan.actavatv.app.etvnet.tv.state.ChannelListState;
import com.zennevan.actavatv.app.etvnet.tv.state.LiveChannelListState;
import com.zennevan.actavatv.app.etvnet.tv.state.MainEditorsChoiceState;
import com.zennevan.actavatv.app.etvnet.tv.state.SearchState;
import com.zennevan.actavatv.app.etvnet.tv.state.StateManager;
import com.zennevan.actavatv.app.etvnet.tv.ui.BreadcrumbView;
import com.zennevan.actavatv.app.lib.Defines;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class EtvnetandroidActivity extends EtvActivity implements SearchDialogFragment.SearchDialogListener, FilterFragment.FilterListener, TimezoneFragment.TimezoneListener, LiveCategoriesFragment.LiveCategoryListener {
    public static final String LOG_TAG = "Etvnetandroidactivity";
    /**
     * Set once in onCreate from the "etvnetvod" intent extra; false when the extra or the whole
     * extras bundle is absent.
     */
    public Boolean etvnetvod;

    @InjectView(R.id.mainMenu)
    RadioGroup mainMenu;
    @InjectView(R.id.menuListView)
    GridView menuListView;
    @InjectView(R.id.mediaGridView)
    GridView mediaGridView;
    @InjectView(R.id.mainBreadcrumb)
    BreadcrumbView breadCrumb;
    @InjectView(R.id.paginationView)
    TextView paginationText;
    @InjectView(R.id.nextPageBtn)
    Button nextPageBtn;
    @InjectView(R.id.prevPageBtn)
    Button prevPageBtn;
    @InjectView(R.id.filterBtn)
    Button filterBtn;
    @InjectView(R.id.timezoneBtn)
    Button timezoneBtn;
    @InjectView(R.id.liveCategoryBtn)
    Button liveCategoryBtn;
    @InjectView(R.id.LiveBtn)
    RadioButton liveBtn;
    @InjectView(R.id.liveChannelListView)
    GridView liveChannelListView;
    @InjectView(R.id.liveHelpText)
    TextView liveHelpText;
    @InjectView(R.id.SearchBtn)
    RadioButton searchBtn;
    @InjectView(R.id.newArrivalsBtn)
    RadioButton newBtn;
    @InjectView(R.id.ChannelsBtn)
    RadioButton channelsBtn;
    @InjectView(R.id.ArchiveBtn)
    RadioButton archiveBtn;
    @InjectView(R.id.ArchiveChannelsBtn)
    RadioButton archiveChannelsBtn;
    @InjectView(R.id.mainPageBtn)
    RadioButton mainPageBtn;
    @InjectView(R.id.BookmarksBtn)
    RadioButton bookmarksBtn;
    @InjectView(R.id.settingsBtn)
    Button settingsBtn;
    WebView widget;


    private PendingIntent mAlarmSender;
    @Inject
    private StateManager stateManager;

    /**
     * Cached live categories with an "all channels" entry at index 0; stays null until the first
     * successful fetch, so later clicks reuse it without another request.
     */
    private List<LiveCategory> mLiveCategories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etvnetandroid);

        //Check saved prefs
        String access_token = Defines.getAccessToken(this);
        // Both tokens are copied into the shared prefs under oauth_* keys so code reading prefs
        // sees the same values that Defines loaded.
        String refresh_token = Defines.loadSettingsParam("refresh_token", "", this);
        Bundle extras = getIntent().getExtras();
        etvnetvod = extras != null && extras.getBoolean("etvnetvod");
        Log.i(LOG_TAG, "get extra etvnetvod:" + etvnetvod.toString());
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("oauth_access_token", access_token);
        prefEditor.putString("oauth_refresh_token", refresh_token);
        prefEditor.commit();

        Log.i(LOG_TAG, "onCreate");
        // Check EtvnetVOD
        if (!etvnetvod) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.warning));
            alertDialog.setMessage(getString(R.string.etvnetvodmessage));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onBackPressed();
                }
            });
            alertDialog.show();
        }

        widget = (WebView) findViewById(R.id.widget);

        Defines.widgetCreate(widget);

        // Focus landing on the web widget is handed straight to the main page button, so D-pad
        // navigation does not stop inside the widget.
        widget.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    RadioButton mainPageButton = (RadioButton) findViewById(R.id.mainPageBtn);
                    mainPageButton.requestFocusFromTouch();

                }
            }

        });


        // Sets the state used on first entry; the menu buttons below replace it through
        // stateManager.enter.
        stateManager.setInitialState(RoboGuice.getInjector(this).getInstance(MainEditorsChoiceState.class));

        // One listener serves every menu radio button and picks the state by view id; each branch
        // gets its state object from the RoboGuice injector and configures it before entering.
        final View.OnClickListener onMainMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.SearchBtn:
                        // The search dialog opens only when the built-in keyboard preference is
                        // off; its default is isGoogleTV, so on Google TV nothing opens unless the
                        // preference was set to false.
                        if (!prefs.getBoolean("enable_builtin_keyboard", isGoogleTV)) {
                            SearchDialogFragment dlg = new SearchDialogFragment();
                            dlg.show(getSupportFragmentManager(), "search_fragment");
                        }
                        break;
                    // The same ChannelListState class serves two buttons: here newOnly is false,
                    // while the Channels button (initChannelsState) sets it to true.
                    case R.id.ArchiveChannelsBtn:
                        ChannelListState cls = RoboGuice.getInjector(EtvnetandroidActivity.this).getInstance(ChannelListState.class);
                        cls.setNewOnly(false);
                        stateManager.enter(cls);
                        break;
                    case R.id.BookmarksBtn:

                        BookmarkState bls = RoboGuice.getInjector(EtvnetandroidActivity.this).getInstance(BookmarkState.class);
                        stateManager.enter(bls);
                        break;
                    case R.id.ArchiveBtn:
                        ChannelGenreState cgs = RoboGuice.getInjector(EtvnetandroidActivity.this).getInstance(ChannelGenreState.class);
                        stateManager.enter(cgs);
                        break;
                    case R.id.ChannelsBtn:
                        initChannelsState();
                        break;
                    case R.id.mainPageBtn:
                        initMainState();
                        Log.i(LOG_TAG, "Main State");
                        break;
                    case R.id.LiveBtn:
                        LiveChannelListState lcls = RoboGuice.getInjector(EtvnetandroidActivity.this).getInstance(LiveChannelListState.class);
                        stateManager.enter(lcls);
                        break;

                    case R.id.newArrivalsBtn:
                        initNewArrivalsState();
                        break;

                }

            }
        };

        mainPageBtn.setOnClickListener(onMainMenuClick);
        newBtn.setOnClickListener(onMainMenuClick);
        archiveBtn.setOnClickListener(onMainMenuClick);
        archiveChannelsBtn.setOnClickListener(onMainMenuClick);
        bookmarksBtn.setOnClickListener(onMainMenuClick);
        channelsBtn.setOnClickListener(onMainMenuClick);
        liveBtn.setOnClickListener(onMainMenuClick);
        searchBtn.setOnClickListener(onMainMenuClick);

        nextPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateManager.nextPage();
            }
        });
        prevPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateManager.prevPage();
            }
        });

        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                // Whatever object the menu adapter holds at that position is passed to the state
                // manager, which decides the next state from it.
                stateManager.doTransition(item, stateManager);
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterFragment f = new FilterFragment();
                f.show(getSupportFragmentManager(), "sort_filter");
            }
        });
        timezoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimezoneFragment f = new TimezoneFragment();
                f.show(getSupportFragmentManager(), "timezone");
            }
        });
        liveCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first click fetches categories and shows the dialog from the callback; the
                // list is mutated by inserting an entry with a null id, which onCategoryChange
                // later stores as 0.
                if (mLiveCategories == null) {
                    mClient.getLiveCategoryList(new ApiCallback<List<LiveCategory>>() {
                        @Override
                        public void onSuccess(List<LiveCategory> categories) {
                            categories.add(0, new LiveCategory(null, "Все каналы"));
                            mLiveCategories = categories;
                            LiveCategoriesFragment f = new LiveCategoriesFragment();
                            f.setCategories(mLiveCategories);
                            f.show(getSupportFragmentManager(), "live_categories");
                        }
                    });
                } else {
                    LiveCategoriesFragment f = new LiveCategoriesFragment();
                    f.setCategories(mLiveCategories);
                    f.show(getSupportFragmentManager(), "live_categories");
                }
            }
        });

        // mediaGridView click
        mediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // Clicks are handled only while the grid holds a MediaListAdapter; any other
                // adapter makes the click do nothing.
                if (a.getAdapter() instanceof MediaListAdapter) {
                    Media m = (Media) a.getAdapter().getItem(position);
                    Intent intent = new Intent(EtvnetandroidActivity.this, MediaDetailsActivity.class);
                    Log.i(LOG_TAG, intent.toString());
                    Ln.i(LOG_TAG, "Item parent %d, type %s" + m.parent, m.type);
                    Log.i(LOG_TAG, "Main MediaDetailsActivity");
                    // Items with a non-zero parent, or of Container type, open
                    // ContainerDetailsActivity instead of MediaDetailsActivity. For example,
                    // parent 0 with a non-container type stays on MediaDetailsActivity, while
                    // parent 42 switches to the container screen.
                    if ((m.parent != null && m.parent != 0L) || (m.type == Media.MediaType.Container)) {
                        intent = new Intent(EtvnetandroidActivity.this, ContainerDetailsActivity.class);
                        Log.i("Main", "ContainerDetailsActivity");

                    }
                    // The id, parent and type extras are sent to either target activity.
                    intent.putExtra("mediaId", m.id);
                    intent.putExtra("mediaParent", m.parent);
                    intent.putExtra("mediaType", m.type);

                    startActivity(intent);

                }
            }
        });

        liveChannelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LiveChannel liveChan = (LiveChannel) parent.getAdapter().getItem(position);
                // Returning true consumes the long press, so it does not also count as a normal
                // item click.
                return true;
            }
        });

        liveChannelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LiveChannel liveChan = (LiveChannel) parent.getAdapter().getItem(position);
                // The offset comes from the preference written by onOffsetChanged, with 0 when it
                // was never set.
                int offset = prefs.getInt("live_offset", 0);
                String liveProto = "hls";
                // Channels whose format is "zixi" use the "zixi_hls" protocol; every other format
                // uses plain "hls".
                if (liveChan.getFormat().equals("zixi")) {
                    liveProto = "zixi_hls";
                }
                // The quality preference is stored as a string and parsed here, defaulting to
                // "800"; a non-numeric stored value would make Integer.valueOf throw
                // NumberFormatException.
                int bitrate = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("preferred_live_stream_quality", "800"));
                // The channel picks one of its files based on the bitrate; that file's own format
                // and bitrate, not the preference value, go into the watch URL request.
                File preFile = liveChan.getPreferredFile(bitrate);
                Ln.i("File chosen: %s", preFile);
                mClient.getLiveWatchUrl(
                        liveChan.getId(),
                        preFile.getFormat(),
                        preFile.getBitrate(),
                        liveProto,
                        offset,
                        false,
                        new ApiCallback<String>() {
                            @Override
                            public void onSuccess(String path) {
                                // The returned path is played through launchVideo; a failure only
                                // prints the stack trace, so the user sees no playback.
                                launchVideo(path, true);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                error.printStackTrace();
                            }
                        }
                );
            }
        });
        liveChannelListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A right D-pad press is consumed while an item is selected, so focus stays in the
                // channel grid; with no selection it returns false and the key is handled
                // normally.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    GridView g = (GridView) v;

                    Object itm = g.getSelectedItem();
                    if (itm == null) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
        // Gives the main page button initial focus so D-pad users start on the menu.
        mainPageBtn.requestFocus();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Ln.i("Restored Instance state");
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Set by onActivityResult from the search activity; onResume consumes it once and resets it to
     * null so the search is not repeated on later resumes.
     */
    private String searchQuery = null;

    @Override
    protected void onResume() {
        super.onResume();
        Ln.i("Main resumed");
        // initialize() runs on every resume, including returns from the details and player
        // activities, before any pending search state is entered.
        stateManager.initialize();


        // Android delivers onActivityResult before onResume, so a query returned by the search
        // activity is already stored when this check runs.
        if (searchQuery != null) {
            SearchState ss = RoboGuice.getInjector(this).getInstance(SearchState.class);
            ss.setQuery(searchQuery);
            searchQuery = null;
            stateManager.enter(ss);
        }
    }

    /*
       Default state startup
     */

    private void initMainState() {
        stateManager.enter(RoboGuice.getInjector(this).getInstance(MainEditorsChoiceState.class));
    }

    private void initChannelsState() {
        // Differs from the Archive Channels button only by newOnly being true.
        ChannelListState cls = RoboGuice.getInjector(this).getInstance(ChannelListState.class);
        cls.setNewOnly(true);
        stateManager.enter(cls);
    }

    private void initNewArrivalsState() {
        // Same state class as the Archive button but limited to new items through
        // setNewOnly(true).
        ChannelGenreState cgs = RoboGuice.getInjector(this).getInstance(ChannelGenreState.class);
        cgs.setNewOnly(true);
        stateManager.enter(cgs);
    }
    /*
     Component getters
     */

    public GridView getMenuListView() {
        return menuListView;
    }

    public GridView getMediaGridView() {
        return mediaGridView;
    }

    public GridView getLiveChannelListView() {
        return liveChannelListView;
    }


    public BreadcrumbView getBreadCrumb() {
        return breadCrumb;
    }

    /**
     * Shows the page as "current / total", e.g. page 2 of 5 shows "2 / 5".
     */
    public void setPaginationInfo(int page, int numPages) {
        paginationText.setText(page + " / " + numPages);
    }

    public void removePaginationInfo() {
        paginationText.setText("");
    }

    public Button getNextPageBtn() {
        return nextPageBtn;
    }

    public Button getPrevPageBtn() {
        return prevPageBtn;
    }

    public Button getSortButton() {
        return filterBtn;
    }

    public Button getTimezoneBtn() {
        return timezoneBtn;
    }

    public Button getLiveCategoryBtn() {
        return liveCategoryBtn;
    }


    /**
     * On API 12 and newer the media grid fades from alpha 0 to 1 over
     * Constants.ANIMATION_DURATION; older versions just make the views visible. In both cases the
     * live list is hidden and its adapter cleared, along with the live-only controls.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void showVod() {
        getNextPageBtn().setVisibility(View.VISIBLE);
        getPrevPageBtn().setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // The menu list's alpha is reset only when it was not already visible, so a menu that
            // is already shown is not made transparent again.
            if (getMenuListView().getVisibility() != View.VISIBLE) {
                getMenuListView().setAlpha(0f);
                getMenuListView().setVisibility(View.VISIBLE);
            }
            getMediaGridView().setAlpha(0f);
            getMediaGridView().setVisibility(View.VISIBLE);
            getMediaGridView().animate().alpha(1f).setDuration(Constants.ANIMATION_DURATION).setListener(null);
        } else {
            getMediaGridView().setVisibility(View.VISIBLE);
            getMenuListView().setVisibility(View.VISIBLE);
        }
        getLiveChannelListView().setVisibility(View.GONE);
        getLiveChannelListView().setAdapter(null);
        getTimezoneBtn().setVisibility(View.GONE);
        liveCategoryBtn.setVisibility(View.GONE);
        liveHelpText.setVisibility(View.GONE);

    }

    /**
     * Mirrors showVod but animates the menu list instead of the media grid, and leaves the paging
     * buttons unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void showMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if (getMediaGridView().getVisibility() != View.VISIBLE) {
                getMediaGridView().setAlpha(0f);
                getMediaGridView().setVisibility(View.VISIBLE);
            }
            getMenuListView().setAlpha(0f);
            getMenuListView().setVisibility(View.VISIBLE);
            getMenuListView().animate().alpha(1f).setDuration(Constants.ANIMATION_DURATION).setListener(null);
        } else {
            getMenuListView().setVisibility(View.VISIBLE);
            getMediaGridView().setVisibility(View.VISIBLE);
        }
        getLiveChannelListView().setVisibility(View.GONE);
        getLiveChannelListView().setAdapter(null);
        getTimezoneBtn().setVisibility(View.GONE);
        liveCategoryBtn.setVisibility(View.GONE);
        liveHelpText.setVisibility(View.GONE);
    }

    /**
     * Hides paging, the menu and media grids and the filter button, and clears both grid adapters,
     * so VOD items are not kept while the live list is shown. Then it shows the timezone, category
     * and help views and fades in the live channel list on API 12 and newer.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void showLive() {
        getNextPageBtn().setVisibility(View.GONE);
        getPrevPageBtn().setVisibility(View.GONE);
        removePaginationInfo();

        getMenuListView().setVisibility(View.GONE);
        getMenuListView().setAdapter(null);

        getMediaGridView().setVisibility(View.GONE);
        filterBtn.setVisibility(View.GONE);
        getMediaGridView().setAdapter(null);

        getTimezoneBtn().setVisibility(View.VISIBLE);
        liveCategoryBtn.setVisibility(View.VISIBLE);
        liveHelpText.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            getLiveChannelListView().setAlpha(0f);
            getLiveChannelListView().setVisibility(View.VISIBLE);
            getLiveChannelListView().animate().alpha(1f).setDuration(Constants.ANIMATION_DURATION).setListener(null);
        } else {

            getLiveChannelListView().setVisibility(View.VISIBLE);
        }
    }

    public static int DIALOG_LIVE_CATEGORIES = 106;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Ln.i(LOG_TAG, "On activity result");
        // A successful search result only stores the query; the search state is entered later in
        // onResume.
        if (requestCode == SEARCH_REQUEST_CALL && resultCode == RESULT_OK) {
            searchQuery = data.getStringExtra("searchQuery");
        }

        // The player returns the D-pad key that closed it, and up or down switches to the
        // neighbouring live channel by selecting it and calling performItemClick, which runs the
        // click listener above and starts a new stream.
        if (requestCode == PLAYER_REQUEST_CALL && resultCode == RESULT_OK) {
            int keyCode = data.getIntExtra("keyCode", 0);

            int selPos = liveChannelListView.getSelectedItemPosition();

            // Moves are bounded by the list: with 10 channels and channel 0 selected, UP does
            // nothing; with channel 9 selected, DOWN checks 10 < 10, which is false, so nothing
            // plays.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selPos > 0) {
                selPos--;
                liveChannelListView.setSelection(selPos);
                liveChannelListView.performItemClick(liveChannelListView.getSelectedView(), selPos, liveChannelListView.getSelectedItemId());
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selPos + 1 < liveChannelListView.getCount()) {
                selPos++;
                liveChannelListView.setSelection(selPos);
                liveChannelListView.performItemClick(liveChannelListView.getSelectedView(), selPos, liveChannelListView.getSelectedItemId());
            }
        }
    }

    @Override
    public void onSearch(String query) {
        SearchState ss = RoboGuice.getInjector(this).getInstance(SearchState.class);
        ss.setQuery(query);
        stateManager.enter(ss);
    }

    @Override
    public void onFilter(String field, String order, String letter) {
        // Filter dialog choices go straight to the state manager as sort field, order and letter.
        stateManager.sort(field, order, letter);
    }

    @Override
    public void onOffsetChanged(int offset) {
        // The new offset is saved before sort is called, so the next live channel click reads it
        // from "live_offset".
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("live_offset", offset);
        ed.commit();
        // Calls sort with nulls instead of new sort values; the changed offset is passed on only
        // through the stored preference.
        stateManager.sort(null, null, null);
    }

    @Override
    public void onCategoryChange(LiveCategory cat) {
        SharedPreferences.Editor ed = prefs.edit();
        // The "all channels" entry has a null id, which is stored as 0L because SharedPreferences
        // cannot hold a null long.
        ed.putLong("live_category_id", cat.id == null ? 0L : cat.id);
        ed.putString("live_category_name", cat.name);
        ed.commit();
        stateManager.sort(null, null, null);
    }
}
