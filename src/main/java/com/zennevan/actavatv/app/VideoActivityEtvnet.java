/*
 * Turns remote-control keys into player and sound actions, using the video view, handler and
 * playback fields of VideoActivity. onKeyDown is the single dispatch point: Back, Stop, mute,
 * volume, seek, pause and, for live streams, Up and Down each go to one branch, and every key is
 * reported as handled. The mute state lives in a static field, so it is shared by every instance
 * of this screen in the process and carries over from one opened video to the next.
 */
package com.zennevan.actavatv.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zennevan.actavatv.app.lib.Defines;

import java.net.URISyntaxException;

public class VideoActivityEtvnet extends VideoActivity {
    private static final String LOG_TAG="VideoActivityEtvnet";
    /**
     * Toggled by the mute key and cleared by volume up; it only tracks this class's own mute
     * calls.
     */
    private static boolean MUTE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A video played to its end closes the player and tells the screen that opened it.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }


    /**
     * Always returns true, so the system applies no default handling, not even its own volume
     * change; volume is adjusted here instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(LOG_TAG, "onKeyDown:" + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(LOG_TAG, "archive is open: " + Boolean.toString(archive_is_open));
            onBackPressed(); }
        else if (keyCode == Defines.KEY_MUTE) {
            Log.i(LOG_TAG, "MUTE");
            // Muting covers five audio streams, and "MUTE" is shown in the channel number overlay
            // for 3 seconds.
            if (!MUTE) {
                MUTE = true;
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                audio.setStreamMute(AudioManager.STREAM_ALARM, true);
                audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
                audio.setStreamMute(AudioManager.STREAM_RING, true);
                audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);

                View ch_number_Layout = findViewById(R.id.black_layout_center_ChannelNumber);
                TextView ch_number = (TextView) findViewById(R.id.channel_number);
                ch_number.setText("MUTE");
                ch_number_Layout.setVisibility(View.VISIBLE);
                // Replaces the shared close_channelNumber runnable with one that hides this
                // overlay.
                close_channelNumber = new Runnable() {
                    @Override
                    public void run() {
                        ch_number_Layout.setVisibility(View.INVISIBLE);
                    }
                };
                handler.postDelayed(close_channelNumber, 3000);
            }
            else {
                // Unmuting shows no overlay.
                MUTE = false;
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                audio.setStreamMute(AudioManager.STREAM_ALARM, false);
                audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
                audio.setStreamMute(AudioManager.STREAM_RING, false);
                audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            backPress();

        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up first unmutes, so the raised level can be heard.
            if (MUTE) {
                MUTE = false;
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                audio.setStreamMute(AudioManager.STREAM_ALARM, false);
                audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
                audio.setStreamMute(AudioManager.STREAM_RING, false);
                audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Only the music stream is changed; FLAG_SHOW_UI shows the system volume panel.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }

        // A live channel closes on Up or Down and hands the key back, which switches the channel.
        else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && getIntent().getBooleanExtra("live", false)) {
            setResult(RESULT_OK, new Intent().putExtra("keyCode", keyCode));
            finish();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {

            try {
                // Right and fast forward pass 0, left and rewind pass 1, to
                // VideoActivity.seekVideo; a URISyntaxException is only logged.
                seekVideo(0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            try {
                 seekVideo(1);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        else if (keyCode == Defines.KEY_PAUSE && !pre_url.equals("")) {
            if (is_pause) {
                video.start();
                is_pause = false;
                View ch_number_Layout = findViewById(R.id.black_layout_center_ChannelNumber);
                TextView ch_number = (TextView) findViewById(R.id.channel_number);
                ch_number.setText("PLAY");
                ch_number_Layout.setVisibility(View.VISIBLE);
                close_channelNumber = new Runnable() {
                    @Override
                    public void run() {
                        ch_number_Layout.setVisibility(View.INVISIBLE);
                    }
                };
                handler.postDelayed(close_channelNumber, 3000);

            } else {
                // The "PAUSE" overlay gets no timed hide and stays up until resume replaces it
                // with "PLAY", which hides after 3 seconds.
                video.pause();
                is_pause = true;
                View ch_number_Layout = findViewById(R.id.black_layout_center_ChannelNumber);
                TextView ch_number = (TextView) findViewById(R.id.channel_number);
                ch_number.setText("PAUSE");
                ch_number_Layout.setVisibility(View.VISIBLE);
                // Removes any pending current_pos runnable from the handler while paused.
                handler.removeCallbacks(current_pos);
            }
        }
        return true;
    }

    @Override
    public void seekVideo(int i) throws URISyntaxException {
        super.seekVideo(i);
    }
}
