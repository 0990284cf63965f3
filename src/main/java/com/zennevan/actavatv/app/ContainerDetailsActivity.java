/*
 * Shows the details of a media container, or of one item inside one, with the container's children
 * in a paged grid and support for continuous play. parseIntent reads the parent id, media type and
 * continuous-play flag, and setContent either lists the container's children or loads the item and
 * its parent to work out which page and cell hold it. getChildren fetches one page sorted by
 * series_num descending, rebinds the grid and pager controls, then runs a callback, which is how
 * each asynchronous step is chained. Continuous play moves one cell toward position 0, and then
 * onto earlier pages, each time the player or a nested details screen returns RESULT_OK. page,
 * currentMediaPage and currentMediaPosition are the shared state linking these steps.
 */
package com.zennevan.actavatv.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.adapters.MediaChildrenAdapter;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ContainerDetailsActivity extends MediaDetailsActivity {

    @InjectView(R.id.childrenListView)
    GridView childrenView;

    @InjectView(R.id.prevPageBtn)
    Button prevPageBtn;

    @InjectView(R.id.childPaginator)
    TextView childPaginator;

    @InjectView(R.id.nextPageBtn)
    Button nextPageBtn;

    /**
     * page is 1-based and sent to the API; perPage is the page size.
     */
    int page = 1, perPage = 20;
    /**
     * isContinuousPlay changes with the buttons; parentContinuousPlay keeps the intent's value and
     * decides at load time whether play starts by itself.
     */
    boolean isContinuousPlay = false;
    private Media.MediaType mType;
    boolean parentContinuousPlay = false;
    /**
     * Page and grid position of the item last chosen or played, the point continuous play advances
     * from.
     */
    int currentMediaPosition, currentMediaPage;
    private Long parentId;

    /**
     * Maps a rating to its star drawable id; a missing key reads back as 0.
     */
    private SparseIntArray resCache = new SparseIntArray();

    @Override
    protected int getLayoutId() {
        return R.layout.containerdetails;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();

        Bundle b = getIntent().getExtras();
        // getLong yields 0 when the extra is absent, which getChildren treats like no parent.
        parentId = b.getLong("mediaParent");
        isContinuousPlay = parentContinuousPlay = b.getBoolean("continuousPlay", false);
        mType = (Media.MediaType)b.get("mediaType");
    }

    @Override
    protected void setContent() {
        Ln.i("MediaType: %s", mType);
        // Any type other than Container, including a null type, takes the single-item branch.
        if (mType == Media.MediaType.Container) {
            super.setContent();
            if (!parentContinuousPlay) {
                getChildren();
            } else {
                mClient.getMediaById(mediaId, new ApiCallback<Media>() {
                    @Override
                    public void onSuccess(Media result) {

                        // Picks the last page by rounding up: 45 children at 20 per page gives 2
                        // and a remainder of 5, so page 3; 40 gives exactly 2.
                        page = (int)Math.floor(result.childrenCount / perPage);
                        if (result.childrenCount % perPage != 0)
                            page++;
                        Ln.i("Page: %d", page);
                        getChildren(new Runnable() {
                            @Override
                            public void run() {
                                // -1 selects the last cell of that last page, the lowest series
                                // number in the descending order.
                                launchVideoAtPosition(-1);
                            }
                        });
                    }
                });

            }
         } else {
            mClient.getMediaById(mediaId, new ApiCallback<Media>() {
                @Override
                public void onSuccess(Media result) {
                    displayContent(result);
                    // The parent is loaded to find where this item sits among its siblings.
                    mClient.getMediaById(parentId, new ApiCallback<Media>() {
                        @Override
                        public void onSuccess(Media result) {

                            int seriesNum = currentMedia.seriesNum;
                            int childrenCount = result.childrenCount;
                            // With series numbers running 1 to childrenCount in descending order,
                            // 45 children and seriesNum 30 give (45 - 30) / 20 = 0, so page 1 and
                            // position 15.
                            page = (int)Math.floor((childrenCount - seriesNum) / perPage) + 1;

                            Ln.i("Page: %d", page);
                            currentMediaPage = page;
                            currentMediaPosition = (childrenCount - seriesNum) % perPage;

                            getChildren(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs only after the grid has been rebound to the page
                                    // holding the item.
                                    childrenView.setSelection(currentMediaPosition);
                                }
                            });
                        }
                    });

                }
            });
        }
    }

    @Override
    protected void setButtonHandlers() {
        super.setButtonHandlers();
        watchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays once: with the flag off, onActivityResult does not advance.
                isContinuousPlay = false;
                launchVideo(false, false);
            }
        });

        nextPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page moves before fetching; the buttons are re-enabled from the result's
                // hasNext and hasPrev.
                page++;
                getChildren();
            }
        });

        prevPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page--;
                getChildren();
            }
        });

        childrenView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Media selectedMedia = (Media)adapterView.getItemAtPosition(i);

                // Remembered so continuous play resumes from the clicked child.
                currentMediaPage = page;
                currentMediaPosition = i;

                if (selectedMedia.getType() == Media.MediaType.MediaObject) {
                    displayContent(selectedMedia);
                } else {
                    // A child container opens its own details screen without continuous play.
                    Intent detailsIntent = new Intent(ContainerDetailsActivity.this, ContainerDetailsActivity.class);
                    detailsIntent.putExtra("mediaId", selectedMedia.id);
                    detailsIntent.putExtra("mediaParent", selectedMedia.parent);
                    detailsIntent.putExtra("mediaType", selectedMedia.type);
                    startActivity(detailsIntent);
                }
            }
        });

        continuousPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isContinuousPlay = true;
                launchVideo(false, false);
            }
        });
    }

    @Override
    protected void onInBookmarks(boolean isInBookmarks, Media loadedMedia) {
        super.onInBookmarks(isInBookmarks, loadedMedia);

        // Right navigation only needs fixing when a container is displayed
        if (loadedMedia.type != Media.MediaType.Container)
            return;

        // Right from the grid and up from the description both go to whichever bookmark button now
        // applies.
        if (isInBookmarks)
        {
            childrenView.setNextFocusRightId(mediaUnbookmarkBtn.getId());
            descView.setNextFocusUpId(mediaUnbookmarkBtn.getId());
        }
        else
        {
            childrenView.setNextFocusRightId(mediaBookmarkBtn.getId());
            descView.setNextFocusUpId(mediaBookmarkBtn.getId());
        }
    }

    @Override
    protected void displayContent(Media loadedMedia) {
        super.displayContent(loadedMedia);

        if (loadedMedia.type == Media.MediaType.Container)
        {
            // The bookmark button is used when visible, otherwise the unbookmark one.
            Button activeButton = mediaBookmarkBtn;
            if (mediaBookmarkBtn.getVisibility() != View.VISIBLE)
                activeButton = mediaUnbookmarkBtn;

            childrenView.setNextFocusRightId(activeButton.getId());
            descView.setNextFocusUpId(activeButton.getId());
        }
        else
        {
            // For a single item, continuous play is offered and navigation leads to the watch
            // button.
            continuousPlayBtn.setVisibility(View.VISIBLE);

            childrenView.setNextFocusRightId(watchBtn.getId());
            descView.setNextFocusUpId(watchBtn.getId());
        }
    }

    /**
     * Fetch with a callback that does nothing.
     */
    private void getChildren() {
        getChildren(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void getChildren(final Runnable callback) {
        // A non-container with a non-zero parent lists its siblings; otherwise this media's own
        // children are listed.
        Long mId = parentId != null && parentId != 0 && mType != Media.MediaType.Container ? parentId : mediaId;
        mClient.getMediaChildren(mId, page, perPage, "series_num", "desc", new ApiCallback<ItemPage<Media>>() {
            @Override
            public void onSuccess(ItemPage<Media> result) {
                // Each page replaces the adapter; on failure only the trace prints and the
                // callback never runs, so a continuous-play step stops there.
                ArrayAdapter<Media> adapter = new MediaChildrenAdapter(ContainerDetailsActivity.this, result.getItems());
                animateSidebar();
                childrenView.setAdapter(adapter);
                // For example "2/3" on the second of three pages.
                childPaginator.setText(result.getPage() + "/" + result.getPages());
                nextPageBtn.setEnabled(result.hasNext());
                prevPageBtn.setEnabled(result.hasPrev());
                callback.run();
            }

            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void animateSidebar() {
        // View.animate exists from API 12; older devices show the grid without the one-second
        // fade-in.
        if (Build.VERSION.SDK_INT >= 12) {
            childrenView.setAlpha(0f);
            childrenView.animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .setListener(null);
        }
    }

    @Override
    protected int getStarResourceId(int rating) {
        Integer resId = resCache.get(rating);
        // SparseIntArray returns 0 for a missing key, so 0 means not cached, and a real result of
        // 0 would be looked up again every time.
        if (resId == 0)
        {
            resId = super.getStarResourceId(rating);
            resCache.put(rating, resId);
        }

        Ln.i(resId);

        return resId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PLAYER_REQUEST_CALL && resultCode == RESULT_OK)
        {
            data.getIntExtra("state", 0);
        }
        // Only a successful return from the player or a nested details screen, with continuous
        // play on, moves to the next item.
        if ((requestCode == MEDIA_DETAILS_REQUEST_CALL || requestCode == PLAYER_REQUEST_CALL) && resultCode == RESULT_OK && isContinuousPlay) {
            // Sorted descending, the next episode sits one position earlier. Before position 0
            // it is the last item of the previous page, which is loaded first.
            int newPos = currentMediaPosition - 1;
            boolean isLast = false;

            // Position 0 of page 1 holds the highest series number, so play stops there.
            if(currentMediaPosition == 0 && currentMediaPage == 1) isLast = true;

            if (!isLast && newPos < 0) {
                // For example, from position 0 on page 3, page 2 is loaded and its last cell
                // played, position 19 on a full page.
                page = currentMediaPage - 1;
                getChildren(new Runnable() {
                    @Override
                    public void run() {
                        launchVideoAtPosition(-1);
                    }
                });
            } else if (!isLast)
                launchVideoAtPosition(newPos);
        }
    }

    private void launchVideoAtPosition(int newRealPosition) {

        // -1 means the last cell of the grid as currently loaded.
        int newPos = newRealPosition != -1 ? newRealPosition : childrenView.getCount() - 1;

        childrenView.setSelection(newPos);
        Media selectedMedia = (Media)childrenView.getItemAtPosition(newPos);

        // Updated before launching so the next return continues from this cell.
        currentMediaPage = page;
        currentMediaPosition = newPos;

        if (selectedMedia.getType() == Media.MediaType.MediaObject) {
            displayContent(selectedMedia);
            launchVideo(false, false);
        } else {
            Intent detailsIntent = new Intent(ContainerDetailsActivity.this, ContainerDetailsActivity.class);
            detailsIntent.putExtra("mediaId", selectedMedia.id);
            detailsIntent.putExtra("mediaParent", selectedMedia.parent);
            detailsIntent.putExtra("mediaType", selectedMedia.type);
            detailsIntent.putExtra("continuousPlay", true);
            // The nested screen gets continuousPlay true and is started for a result, so its
            // return reaches onActivityResult here.
            startActivityForResult(detailsIntent, MEDIA_DETAILS_REQUEST_CALL);
        }
    }
}
