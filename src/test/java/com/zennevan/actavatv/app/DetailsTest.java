/*
 * Drives the on-demand screens through Robolectric: a movie's details page, a series page with its
 * episodes, and the on-demand player. Each test reaches its screen the way a user would. clicked()
 * picks a title in the browser and returns the intent it started, and the test builds the next
 * activity from that intent. Pages fill in asynchronously, so every check polls a condition
 * through StandIn.waitFor instead of asserting at once. Server-side effects such as bookmarks are
 * read back from StandIn.server, which the @BeforeClass call must have set up before any helper
 * runs.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.FivestarFragment;
import com.zennevan.actavatv.app.lib.Defines;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Runs once for the class. Every helper and test reads StandIn.server, so this call has to
     * come before all of them.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.server();
    }

    /** The intent that a click on the main page's item at this position makes. */
    static Intent clicked(int position) throws Exception {
        // The grid is checked for the four titles before a pick, so the position counts from 0 in
        // that list. Position 2 is the third title, which the first test opens as a movie, and
        // position 3 is the fourth, which opens as a series.
        EtvnetandroidActivity vod = VodTest.browser();
        VodTest.exactly(vod.getMediaGridView(), "Август", "Берег", "Зима", "Дом у реки");
        VodTest.pick(vod.getMediaGridView(), position);
        // getNextStartedActivity removes the intent from the shadow's queue, so a later check on
        // the same activity will not see it again.
        return shadowOf(vod).getNextStartedActivity();
    }

    /**
     * Compares the whole text with equals, so a title that only starts with the expected string
     * keeps the wait going. The view is looked up again on every poll.
     */
    static void waitForText(final Activity activity, final int id, final String text) throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.findViewById(id)).getText().toString().equals(text);
            }
        });
    }

    static void waitForVisible(final View view) throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Peeking while waiting leaves the intent queued, and the final get removes it. Consecutive
     * calls therefore return consecutive launches, such as the watch, preview and other-server
     * players started one after another.
     */
    static Intent started(final Activity activity) throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Gives the resource id that the stars background was created from. Tests compare it with
     * R.drawable.star_N_big to read the rating the page shows.
     */
    static int stars(Activity details) {
        return shadowOf(details.findViewById(R.id.stars).getBackground()).getCreatedFromResId();
    }

    @Test
    public void detailsBookmarkRateAndWatch() throws Exception {
        Intent intent = clicked(2);
        assertEquals(MediaDetailsActivity.class.getName(), intent.getComponent().getClassName());
        MediaDetailsActivity details = Robolectric.buildActivity(MediaDetailsActivity.class, intent).setup().get();
        waitForText(details, R.id.mediaDetailsTitle, "Зима");
        assertEquals("Мультфильм для всей семьи", ((TextView) details.findViewById(R.id.mediaDetailsDesc)).getText().toString());
        // Only the prefix is checked because the info line may carry more text after the date.
        assertTrue(((TextView) details.findViewById(R.id.mediaDetailsInfo)).getText().toString().startsWith("Рейтинг: 9  70 мин.  14-12-2026"));
        assertEquals(R.drawable.star_0_big, stars(details));

        View bookmark = details.findViewById(R.id.mediaBookmarkBtn);
        final View unbookmark = details.findViewById(R.id.mediaUnbookmarkBtn);
        // Not in the bookmarks: the stand-in answers 404, and only the bookmark button stays.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unbookmark.getVisibility() == View.GONE;
            }
        });
        // Each click changes the account on the server. The test checks that change through
        // bookmarksOf after adding and again after removing id 1004, so the title ends up out of
        // the bookmarks again.
        bookmark.performClick();
        waitForVisible(unbookmark);
        assertTrue(StandIn.server.bookmarksOf(StandIn.LOGIN).contains(1004L));
        unbookmark.performClick();
        waitForVisible(bookmark);
        assertFalse(StandIn.server.bookmarksOf(StandIn.LOGIN).contains(1004L));

        details.findViewById(R.id.mediaFivestarBtn).performClick();
        // Runs the pending main-thread work so that the dialog fragment is attached before it is
        // looked up by its "fivestar" tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rate = (AlertDialog) ((FivestarFragment) details.getSupportFragmentManager().findFragmentByTag("fivestar")).getDialog();
        ((RatingBar) rate.findViewById(R.id.DialogRatingBar)).setRating(5);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final MediaDetailsActivity d = details;
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stars(d) == R.drawable.star_10_big;
            }
        });

        // All three expected URLs share bitrate=800 and protocol=hls. Watch and preview differ
        // only in the path, and the other-server button changes only server=1 to server=2.
        String stream = StandIn.server.base() + "/stream/";
        details.findViewById(R.id.mediaWatchBtn).performClick();
        Intent player = started(details);
        assertEquals(VideoActivityEtvnet.class.getName(), player.getComponent().getClassName());
        // The player gets the stream address in the "pre_url" extra, not as the intent's data.
        assertEquals(stream + "watch/1004.mp4?bitrate=800&protocol=hls&server=1", player.getStringExtra("pre_url"));
        details.findViewById(R.id.mediaPreviewBtn).performClick();
        assertEquals(stream + "preview/1004.mp4?bitrate=800&protocol=hls&server=1", started(details).getStringExtra("pre_url"));
        details.findViewById(R.id.mediaOtherServerBtn).performClick();
        assertEquals(stream + "watch/1004.mp4?bitrate=800&protocol=hls&server=2", started(details).getStringExtra("pre_url"));
    }

    /**
     * The episode adapter is set once the children finish loading, so a null adapter means they
     * are still on their way.
     */
    static GridView episodes(ContainerDetailsActivity series) throws Exception {
        final GridView children = (GridView) series.findViewById(R.id.childrenListView);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return children.getAdapter() != null;
            }
        });
        return children;
    }

    @Test
    public void seriesEpisodesPageSelectionAndContinuousPlay() throws Exception {
        Intent intent = clicked(3);
        assertEquals(ContainerDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ContainerDetailsActivity series = Robolectric.buildActivity(ContainerDetailsActivity.class, intent).setup().get();
        GridView children = episodes(series);
        // Twelve episodes, and the first one has seriesNum 12, so the list runs from the newest
        // down. A paginator of "1/1" shows that all twelve fit on one page at the default page
        // size.
        assertEquals(12, children.getAdapter().getCount());
        assertEquals(12, ((Media) children.getAdapter().getItem(0)).seriesNum);
        assertEquals("1/1", ((TextView) series.findViewById(R.id.childPaginator)).getText().toString());
        waitForText(series, R.id.mediaDetailsTitle, "Дом у реки");
        assertEquals(View.GONE, series.findViewById(R.id.mediaContinuousPlayBtn).getVisibility());
        series.findViewById(R.id.mediaPreviewBtn).performClick();
        // Preview on the series page plays the container's own id, 2000, not an episode.
        assertTrue(started(series).getStringExtra("pre_url").contains("/stream/preview/2000.mp4"));
        // Because the list runs downward from 12, position 2 holds episode 10, and the title
        // changes to match.
        children.performItemClick(null, 2, 0);
        waitForText(series, R.id.mediaDetailsTitle, "Дом у реки, серия 10");

        // An episode opened on its own shows its siblings, itself selected.
        ContainerDetailsActivity episode = Robolectric.buildActivity(ContainerDetailsActivity.class, new Intent()
                .putExtra("mediaId", 2005L).putExtra("mediaParent", 2000L).putExtra("mediaType", Media.MediaType.MediaObject)).setup().get();
        // Episode 5 sits at position 12 - 5 = 7 in the downward list, which is the selection the
        // next asserts expect.
        waitForText(episode, R.id.mediaDetailsTitle, "Дом у реки, серия 5");
        children = episodes(episode);
        // Lets posted main-thread work run so that the selection is applied before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, children.getSelectedItemPosition());
        assertEquals(5, ((Media) children.getSelectedItem()).seriesNum);

        // Continuous play starts at the first episode and goes on with the next when the player ends,
        // from the first item of a page to the last of the page before (5 a page: 12-8, 7-3, 2-1).
        org.robolectric.android.controller.ActivityController<ContainerDetailsActivity> paged =
                Robolectric.buildActivity(ContainerDetailsActivity.class, new Intent(intent).putExtra("continuousPlay", true));
        // perPage is set on the activity before setup so that its first load already uses pages of
        // five. Twelve episodes then make three pages, 12-8, 7-3 and 2-1, and playback starts from
        // episode 1 on the last page.
        paged.get().perPage = 5;
        ContainerDetailsActivity play = paged.setup().get();
        Intent player = started(play);
        assertTrue(player.getStringExtra("pre_url").contains("/stream/watch/2001.mp4"));
        // Reporting RESULT_OK as if the player had ended makes the series page start the next
        // episode. Going from 2002 to 2003 crosses from the page 2-1 back to the page 7-3.
        shadowOf(play).receiveResult(player, Activity.RESULT_OK, new Intent());
        player = started(play);
        assertTrue(player.getStringExtra("pre_url").contains("/stream/watch/2002.mp4"));
        shadowOf(play).receiveResult(player, Activity.RESULT_OK, new Intent());
        assertTrue(started(play).getStringExtra("pre_url").contains("/stream/watch/2003.mp4"));
    }

    @Test
    public void vodPlayerPlaysPausesSeeksMutesAndCloses() throws Exception {
        // StandIn.home() builds the home screen first, before the player is opened.
        StandIn.home();
        String url = StandIn.server.base() + "/stream/watch/1001.mp4?bitrate=800&protocol=hls&server=1";
        // The cid and bitrate extras are empty. The test expects the video URI to equal pre_url
        // exactly.
        final VideoActivityEtvnet player = Robolectric.buildActivity(VideoActivityEtvnet.class, new Intent()
                .putExtra("cid", "").putExtra("bitrate", "").putExtra("pre_url", url)).setup().get();
        final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return video.getVideoURIString() != null;
            }
        });
        assertEquals(url, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        LiveTvTest.key(player, Defines.KEY_PAUSE);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals("PAUSE", ((TextView) player.findViewById(R.id.channel_number)).getText().toString());
        LiveTvTest.key(player, Defines.KEY_PAUSE);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Sets the video length to one hour in milliseconds. Two right presses, then two seconds
        // of looper time, are expected to land at 120000 ms, so each press is worth 60 s and the
        // seek is applied only after that wait. One left press then comes back to 60000.
        video.setDuration(3600000);
        LiveTvTest.key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        LiveTvTest.key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((VideoView) player.findViewById(R.id.videoView)).getCurrentPosition() == 120000;
            }
        });
        LiveTvTest.key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((VideoView) player.findViewById(R.id.videoView)).getCurrentPosition() == 60000;
            }
        });

        // In this player, mute acts on STREAM_MUSIC, and volume up lifts it again.
        LiveTvTest.key(player, Defines.KEY_MUTE);
        assertEquals("MUTE", ((TextView) player.findViewById(R.id.channel_number)).getText().toString());
        AudioManager audio = (AudioManager) player.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        LiveTvTest.key(player, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        LiveTvTest.key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        // Played to its end, the player reports back to the screen that opened it.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }
}
