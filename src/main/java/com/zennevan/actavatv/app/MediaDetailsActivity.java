/*
 * Shows the details of one media item and lets the user play it, bookmark it and rate it. The item
 * id arrives in the launch extras, and the item is fetched through mClient before displayContent
 * fills the views. currentMedia is set only once that fetch succeeds, and the play, bookmark and
 * rating handlers all read it. Bookmark state is asked for after each display and kept as exactly
 * one visible button of the bookmark/unbookmark pair.
 */
package com.zennevan.actavatv.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.domain.File;
import com.zennevan.actavatv.app.etvnet.api.domain.Mark;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.FivestarFragment;
import com.zennevan.actavatv.app.lib.Defines;
import com.android.volley.toolbox.NetworkImageView;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class MediaDetailsActivity extends EtvActivity implements
		FivestarFragment.FivestarListener {
	private static final String LOG_TAG = "mediaDetailsActivity";
	/**
	 * Not read anywhere here; the rating dialog is opened as a fragment tagged "fivestar" instead.
	 */
	protected static final int DIALOG_FIVESTAR = 201;
	/**
	 * Holds the name of the last displayed item; set in displayContent.
	 */
	public String cur_media;
	@InjectView(R.id.mediaDetailsThumb)
	NetworkImageView thumbView;
	@InjectView(R.id.mediaDetailsTitle)
	TextView titleView;
	@InjectView(R.id.mediaDetailsDesc)
	TextView descView;
	@InjectView(R.id.mediaDetailsInfo)
	TextView infoView;
	@InjectView(R.id.stars)
	View starsView;
	@InjectView(R.id.watchStatus)
	View watchStatusView;
	@InjectView(R.id.mediaWatchBtn)
	Button watchBtn;

	@InjectView(R.id.mediaContinuousPlayBtn)
	Button continuousPlayBtn;

	@InjectView(R.id.mediaBookmarkBtn)
	Button mediaBookmarkBtn;

	@InjectView(R.id.mediaUnbookmarkBtn)
	Button mediaUnbookmarkBtn;
	@InjectView(R.id.mediaPreviewBtn)
	Button previewBtn;

	@InjectView(R.id.mediaOtherServerBtn)
	Button otherServerBtn;
	@InjectView(R.id.settingsBtn)
	Button settingsBtn;

	@InjectView(R.id.mediaFivestarBtn)
	Button mediaFivestarBtn;

	@InjectView(R.id.buttonHelp)
	TextView buttonHelp;

	/**
	 * Null until getMediaById succeeds; every handler that plays, bookmarks or votes dereferences
	 * it.
	 */
	protected Media currentMedia;

	/**
	 * Read from the "mediaId" extra; Bundle.getLong yields 0 when that key is absent.
	 */
	protected Long mediaId;

	protected int getLayoutId() {
		return R.layout.mediadetails;
	}

	WebView widget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		Log.i(LOG_TAG, "onCreate");

		// The description scrolls inside its own view, so it gets a scrollbar but no click
		// handling.
		this.descView.setMovementMethod(new ScrollingMovementMethod());
		this.descView.setClickable(false);
		this.descView.setLongClickable(false);
		this.descView.setVerticalScrollBarEnabled(true);

		this.watchBtn.requestFocus();
		// parseIntent must run before setContent, because setContent requests the media by the id
		// it stores.
		this.parseIntent();
		this.setButtonHandlers();
		this.setContent();
		widget = (WebView) findViewById(R.id.widget);
		// The web widget is set up after setContent, so it is ready while the media request is
		// still in flight.
		Defines.widgetCreate(widget);
		widget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The widget passes focus on to the rating button
					Button fivestarBtn = (Button) findViewById(R.id.mediaFivestarBtn);
					fivestarBtn.requestFocusFromTouch();

				}

			}
		});

	}

	protected void parseIntent() {
		Bundle extras = getIntent().getExtras();
		Log.i(LOG_TAG, "99 bundle: " + extras.toString());

		this.mediaId = extras.getLong("mediaId");
	}

	protected void setContent() {
		this.mClient.getMediaById(mediaId, new ApiCallback<Media>() {
			@Override
			public void onSuccess(Media result) {
				displayContent(result);
			}
		});
	}

	protected void displayContent(Media media) {
		// Containers have nothing to play directly, so both play buttons are hidden; for playable
		// items, pressing up from the description moves to the watch button.
		if (media.type == Media.MediaType.Container) {
			watchBtn.setVisibility(View.GONE);
			otherServerBtn.setVisibility(View.GONE);
		} else {
			watchBtn.setVisibility(View.VISIBLE);
			otherServerBtn.setVisibility(View.VISIBLE);
			descView.setNextFocusUpId(watchBtn.getId());
		}

		Log.e("last_media_name", media.name);
		// Saves the name as a settings parameter under "last_media_name".
		Defines.setSettingsParam("last_media_name", media.name, this);

		currentMedia = media;
		titleView.setText(media.name);
		descView.setText(media.description);
		starsView.setBackgroundResource(getStarResourceId(media.mark.getTotal()));
		StringBuilder sb = new StringBuilder();
		sb.append("Рейтинг: ");
		sb.append(media.rating);
		sb.append("  ");
		sb.append(media.duration);
		sb.append(" мин.");
		sb.append("  ");
		// On-air time is printed with a 1-24 hour clock ("kk"), e.g. "05-03-2014 21:30".
		sb.append(DateFormat.format("dd-MM-yyyy kk:mm", media.on_air));
		sb.append("  ");
		sb.append(media.channel.getName());

		// Clears any icon left from an earlier display; it is replaced only for WATCHED or
		// STARTED.
		watchStatusView.setBackgroundResource(0);
		if (currentMedia.watchStatus.equals(Media.WatchStatus.WATCHED)) {
			watchStatusView.setBackgroundResource(R.drawable.smotreli_small);

		} else if (currentMedia.watchStatus.equals(Media.WatchStatus.STARTED)) {
			watchStatusView
					.setBackgroundResource(R.drawable.nachinali_prosmotr_small);
		}
		// Joined with double spaces, e.g. rating 7.5, 90 minutes, then date and channel: "Рейтинг:
		// 7.5  90 мин.  05-03-2014 21:30  <channel>".
		infoView.setText(sb.toString());
		Ln.i(media);
		cur_media = media.getName();
		if (this.currentMedia.getThumb() != null) {
			this.thumbView.setImageUrl(this.currentMedia.getThumb(),
					mImageLoader);
		}

		// Asked only after currentMedia is assigned, because the callback passes currentMedia on.
		this.mClient.isBookmarked(this.currentMedia.getId(),
				new ApiCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
						onInBookmarks(result, currentMedia);
					}
				});

	}

	/**
	 * Keeps exactly one of the bookmark/unbookmark buttons visible, matching the server's answer.
	 */
	protected void onInBookmarks(boolean inBookmarks, Media media) {
		if (inBookmarks) {
			mediaBookmarkBtn.setVisibility(Button.GONE);
			mediaUnbookmarkBtn.setVisibility(Button.VISIBLE);
		} else {
			mediaBookmarkBtn.setVisibility(Button.VISIBLE);
			mediaUnbookmarkBtn.setVisibility(Button.GONE);
		}
	}

	protected void launchVideo(final boolean isPreview,
			final boolean isOtherServer) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// The quality setting is stored as a string, defaulting to "800"; a non-numeric value
		// makes Integer.valueOf throw.
		int bitrate = Integer.valueOf(prefs.getString(
				"preferred_archive_stream_quality", "800"));
		// The chosen file's format and bitrate are what the watch URL request asks for.
		File file = currentMedia.getPreferredFile(bitrate);
		Log.i(LOG_TAG, "launchVideo 186 file: " + file.toString());
		String protocol = "";

		// mp4 files are requested with the "hls" protocol; any other format sends an empty
		// protocol.
		if (file.getFormat().equals("mp4")) {
			protocol = "hls";
		}
		this.mClient.getWatchUrl(currentMedia.id, file.getFormat(),
				file.getBitrate(), protocol, isPreview, isOtherServer,
				new ApiCallback<String>() {
					@Override
					public void onSuccess(String url) {

						Log.i(LOG_TAG, "URL launchVideo:" + url);
						launchVideo(url);
					}

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
					}
				});
	}

	/**
	 * Builds a drawable name from the mark, e.g. 4 becomes "drawable/star_4_big"; getIdentifier
	 * returns 0 when no such drawable exists, and a background of 0 is cleared.
	 */
	protected int getStarResourceId(int value) {
		return getResources().getIdentifier("drawable/star_" + value + "_big",
				null, getPackageName());
	}

	protected void setButtonHandlers() {
		// Watch, preview and other-server all go through launchVideo, differing only in the two
		// flags.
		this.watchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchVideo(false, false);
			}
		});

		this.previewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchVideo(true, false);
			}
		});

		this.otherServerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchVideo(false, true);
			}
		});

		this.settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		this.mediaBookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mClient.addToBookmarks(currentMedia.getId(),
						new ApiCallback<Boolean>() {

							@Override
							public void onSuccess(Boolean result) {
								// The clicked button becomes GONE, so focus moves to its
								// now-visible counterpart to keep remote-control navigation
								// working.
								mediaBookmarkBtn.setVisibility(Button.GONE);
								mediaUnbookmarkBtn
										.setVisibility(Button.VISIBLE);
								mediaUnbookmarkBtn.requestFocus();
								onInBookmarks(true, currentMedia);
							}
						});
			}

		});

		this.mediaUnbookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mClient.removeFromBookmarks(currentMedia.getId(),
						new ApiCallback<Boolean>() {
							@Override
							public void onSuccess(Boolean result) {
								mediaBookmarkBtn.setVisibility(Button.VISIBLE);
								mediaUnbookmarkBtn.setVisibility(Button.GONE);
								mediaBookmarkBtn.requestFocus();
								onInBookmarks(false, currentMedia);
							}
						});
			}

		});

		this.mediaFivestarBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new FivestarFragment().show(getSupportFragmentManager(),
						"fivestar");
			}

		});

		// Shows the focused button's tag text as help and clears it on focus loss; buttons without
		// a tag show empty help.
		final View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					Button button = (Button) view;
					Object tag = button.getTag();
					String text = "";
					if (tag != null) {
						text = tag.toString();
					}
					buttonHelp.setText(text);
				} else {
					buttonHelp.setText("");
				}
			}
		};
		this.watchBtn.setOnFocusChangeListener(onFocusChange);
		// continuousPlayBtn gets help text on focus but no click handler here.
		this.continuousPlayBtn.setOnFocusChangeListener(onFocusChange);
		this.mediaBookmarkBtn.setOnFocusChangeListener(onFocusChange);
		this.mediaUnbookmarkBtn.setOnFocusChangeListener(onFocusChange);
		this.previewBtn.setOnFocusChangeListener(onFocusChange);
		this.otherServerBtn.setOnFocusChangeListener(onFocusChange);
		this.mediaFivestarBtn.setOnFocusChangeListener(onFocusChange);
	}

	@Override
	public void onFivestar(int mark) {
		// A mark of 0 or below sends no vote.
		if (mark > 0) {
			this.mClient.vote(this.currentMedia.id, mark,
					new ApiCallback<Mark>() {
						@Override
						public void onSuccess(Mark result) {
							// The server's returned mark replaces the local one, so the stars show
							// the new total rather than the user's own vote.
							currentMedia.mark = result;
							starsView
									.setBackgroundResource(getStarResourceId(result
											.getTotal()));
						}
					});

		}
	}
}
