/*
 * Plays live TV channels and archived programs full screen in a VideoView, with remote keys for
 * channel steps, typed channel numbers, seeking, pause and mute. Streams are opened only by
 * LoadUrl: with pre_url empty it asks the server for the live address of cid, and otherwise it
 * plays pre_url as given. RefreshChannelList loads the channel list that GetSchedule turns into an
 * HTML guide in the WebView, plus archive entries whose names are shown while seeking. Page script
 * calls back through JavaScriptInterface to fetch schedules, switch channels or open an archive
 * program, whose rewritten address reaches LoadUrl through LoadMediaUrl. Delayed work shares one
 * main Handler and the debounce flags isRunning and isRunningCh.
 */
package com.zennevan.actavatv.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zennevan.actavatv.app.lib.CategoryList;
import com.zennevan.actavatv.app.lib.ChannelsCategories;
import com.zennevan.actavatv.app.lib.Defines;
import com.zennevan.actavatv.app.lib.ServiceHandler;
import com.zennevan.actavatv.app.lib.sPultChList;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends ActionBarActivity {
    /**
     * Playback position in milliseconds, taken on the first press of a VOD seek burst. The pending
     * play_vod step counts from it, not from the position at the moment it runs.
     */
    private int CurPos;
    /**
     * Archive program bounds set by openArchiveProgram, in seconds of the address's offset
     * parameter. The offset counts backwards in time, since a forward seek lowers it, so StartArch
     * is the larger value and EndArch equals StartArch minus DurationArch, the program length.
     */
    public int DurationArch;
    public int EndArch;
    public int StartArch;
    public VideoView video;
    /**
     * Address last returned by a live-address request; openArchiveProgram rewrites its offset
     * parameter to reach an archived program.
     */
    public String LiveUrl;
    public String access_token;
    public String cid;
    public String category_id;
    public String bitrate;
    /**
     * Address to play as is. While it is empty, LoadUrl asks the server for the live address of
     * cid instead. Channel changes empty it, archive seeks fill it, and seekVideo reads its offset
     * parameter.
     */
    public String pre_url = "";
    public String channel_list_json = "";
    boolean first_archive_open = true;
    /**
     * True while the guide page is up. Back then only hides the page, and the channel up and down
     * keys are ignored.
     */
    boolean archive_is_open = false;
    /**
     * Set once an address has been loaded through LoadMediaUrl, and cleared when a live channel is
     * picked in the guide. Together with an empty pre_url it decides whether Enter opens the
     * guide.
     */
    boolean channel_media = false;
    /**
     * Channel array of the last channel-list reply from RefreshChannelList. It stays null until
     * that reply arrives and parses, and it feeds both the guide rows and the lookup in
     * openChannelJS.
     */
    private JSONArray channel_list_json_array = null;
    private JSONArray arch_list_json_array = null;
    /**
     * Programs of the last schedule fetched by getScheduleJS, each keyed by its position in that
     * reply; openArchiveProgram finds the chosen program here.
     */
    private List<ScheduleItemv4> ScheduleItemsv4 = new ArrayList<ScheduleItemv4>();
    /**
     * Archive channel entries built by RefreshChannelList; seekVideo takes the channel name shown
     * during a seek from here.
     */
    private List<Schedulable> ChannelsSchedulable = new ArrayList<Schedulable>();
    WebView mWebView;
    public int current_prog_i = 0;
    public Handler handler;
    public Handler hdl;
    public String title_Arch;
    public String current_tm;
    /**
     * Debounce flags for work posted on handler. isRunning stays true from the first press of a
     * seek burst until the seek task's onPostExecute. isRunningCh stays true from a channel key
     * until LoadUrl finishes or RunGotoChannel runs.
     */
    private Boolean isRunning = false;
    private Boolean isRunningCh = false;
    /**
     * Presses in the current seek burst, starting at 1. Each press counts 10 seconds in archive
     * mode or 60 seconds in VOD mode, and the count returns to 1 once the seek has been applied.
     */
    private int cntSeekVideoClick = 1;
    Runnable nextChannelRun;
    private int VodPosition = 0;
    Runnable current_pos;
    /**
     * The moment treated as now when schedule rows are marked and archive offsets are computed;
     * getScheduleJS sets it to the server time of the chosen zone or to the device clock.
     */
    private Date today_now = new Date();
    public int cur_sec_pos = 0;
    /**
     * Seconds ticked by current_pos since the last archive program was opened. seekVideo adds it
     * to StartArch and EndArch because a fixed point in the past lies one more second behind live
     * for every second that passes.
     */
    public int cur_sec_pos_infinity = 0;
    public int cur_sec_pos_per = 0;
    /**
     * Archive mode flag. While it is true, setProgressBar may show the progress strip and
     * setInfoChannel shows the program line. openArchiveProgram, VOD seeks and the change-program
     * message set it, and nothing here sets it back to false.
     */
    public Boolean running_Arch = false;
    public Boolean running_ETVNET_Arch = false;
    public View top_loading;
    public TextView top_loading_text;
    public String IdItemArch;
    /**
     * Digits typed so far for a direct channel number, and the number of digit presses counted by
     * GotoChannel.
     */
    private String Big_Channel = "";
    private int cnt_Big_Ch = 0;
    /**
     * True after the mute key has muted the five audio streams; a second mute key press or volume
     * up clears it.
     */
    private Boolean MUTE = false;
    public boolean isRunningEtvnet = false;
    private String login;
    private String psw;
    /**
     * Shared lists. cl holds categories and PultNum channel numbers, both read from their
     * singletons in onCreate; PultList and TzList are fetched by GetSchedule; pCH is the channel
     * entry last looked up by a key handler.
     */
    private List<CategoryList.CatList> cl;
    private List<ChannelsCategories.PultChList> PultList;
    private List<sPultChList.PultChList> PultNum;
    private List<ChannelsCategories.getTimeZonesList> TzList;
    private sPultChList.PultChList pCH;

    /**
     * Any touch that no view consumes starts GetSchedule to open the guide. One gesture delivers
     * several events, such as down and up, and each one starts its own task.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        new GetSchedule().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return super.onTouchEvent(event);
    }

    /**
     * Order matters here. cid and pre_url come from the intent before RefreshChannelList and
     * LoadUrl read them. handler and the loading views must exist before LoadUrl starts, because
     * its onPreExecute runs at once on this thread and uses both.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cl = CategoryList.getInstance().getList();
        PultNum = sPultChList.getInstance().getPChList();
        getSupportActionBar().hide();
        // The action bar is hidden and the window made full screen before the layout is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        Intent intent = getIntent();
        cid = intent.getStringExtra("cid");
        category_id = intent.getStringExtra("category_id");
        bitrate = intent.getStringExtra("bitrate");
        pre_url = intent.getStringExtra("pre_url");


        Log.i("VideoActivity", "onCreate pre_url:"+pre_url);
        Log.i("VideoActivity", "onCreate cid:"+cid);
        new RefreshChannelList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        access_token = Defines.getAccessToken(VideoActivity.this);

        video = (VideoView) findViewById(R.id.videoView);
        // No media controller is attached, so no on-screen controls appear; play, pause and seek
        // come only from the key handlers.
        video.setMediaController(null);
        video.requestFocus();
        top_loading = findViewById(R.id.top_info_loading);
        top_loading_text = (TextView) findViewById(R.id.loading_text);

        handler = new Handler();
        new LoadUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // One-second ticker that counts cur_sec_pos_infinity up and posts itself again, so a
        // single run keeps it going until handler.removeCallbacks stops it. openArchiveProgram
        // restarts it from zero, and the pause key stops and restarts it.
        current_pos = new Runnable() {
            @Override
            public void run() {
                cur_sec_pos_infinity++;
                Log.i("VideoActivity", "cur_sec_pos_infinity:"+cur_sec_pos_infinity);
                handler.postDelayed(current_pos, 1000);
            }
        };
        // With no starting address the ticker is cancelled and only a log line is posted for ten
        // minutes later. A starting address instead creates the second handler hdl and sets
        // running_ETVNET_Arch, which LoadUrl only logs.
        if (pre_url.equals("")){
            handler.removeCallbacks(current_pos);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("VideoActivity", "RefreshChannelList  Commented!!!");
                }
            }, 10 * 60 * 1000);
        } else {
            Log.i("VideoActivity", "ETVNET Runnable HERE");
            hdl = new Handler();
            running_ETVNET_Arch = true;
        }

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ticker is stopped so it cannot post itself again after the activity is gone.
        handler.removeCallbacks(current_pos);
        // Calling onKeyDown with a null event works here because the mute branch reads only
        // keyCode.
        if (MUTE) {
            // The streams muted here are unmuted on leaving, as the mute key does.
            onKeyDown(Defines.KEY_MUTE, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("VideoActivity", "onResume");
    }

    /**
     * Opens the guide just as Enter does, by starting GetSchedule.
     */
    public void openChannelDialog() {
        Log.i("VideoActivity","openChannelDialog");
        //Start Schedule adding to WebView

        new GetSchedule().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps remote and keyboard keys to player actions. It returns true for every key, so the
     * system never runs its own handling; Back reaches onBackPressed only through backPress.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("VideoActivity", "onKeyDown : " + Integer.toString(keyCode));
        // Menu or the green key shows the info bar for the playing channel, found by its server id
        // in cid; passing -1 keeps the progress strip hidden.
        if (keyCode == Defines.KEY_MENU || keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
            Log.i("VideoActivity", "KEY_MENU");
            pCH = sPultChList.getInstance().getObjEtvnetByID(Integer.parseInt(cid));
            if (pCH != null) {
                setProgressBar(-1, 0, 0, pCH.getName(), "");
            }
        } else if (keyCode == Defines.KEY_MUTE || keyCode == KeyEvent.KEYCODE_MUTE) {
            // Mute toggles five audio streams together. Muting also shows MUTE in the center
            // number box for three seconds, while unmuting shows nothing.
            if (MUTE) {
                MUTE = false;
                final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamMute(AudioManager.STREAM_ALARM, false);
                audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
                audio.setStreamMute(AudioManager.STREAM_RING, false);
                audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            } else {
                MUTE = true;
                final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamMute(AudioManager.STREAM_ALARM, true);
                audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
                audio.setStreamMute(AudioManager.STREAM_RING, true);
                audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                final View ch_number_Layout = findViewById(R.id.black_layout_center_ChannelNumber);
                TextView ch_number = (TextView) findViewById(R.id.channel_number);
                ch_number.setText("MUTE");
                ch_number_Layout.setVisibility(View.VISIBLE);
                close_channelNumber = new Runnable() {
                    @Override
                    public void run() {
                        ch_number_Layout.setVisibility(View.INVISIBLE);
                    }
                };
                handler.postDelayed(close_channelNumber, 3000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // With the guide open, Back only hides it; otherwise the activity closes.
            if (archive_is_open) {
                mWebView.setVisibility(View.INVISIBLE);
                archive_is_open = false;
            } else {
                backPress();
            }

        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            backPress();
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // Home and unknown keys store last_cid as 0 and bring up the home screen instead of
            // closing this activity.
            Defines.setSettingsParam("last_cid", "0", this);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            // Down steps to the previous channel position with nextChannel(1) and up to the next
            // with nextChannel(0); while the guide is open both keys are ignored here.
            if (!archive_is_open) {
    			nextChannel(1);
            } 
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            if (!archive_is_open) {
    			nextChannel(0);
            } 
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			// Right or fast forward seeks ahead with seekVideo(0), left or rewind goes back with
			// seekVideo(1). A pre_url that is not a valid URI only prints its stack trace.
			try {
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
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up first unmutes the streams muted by the mute key, so raising the volume is
            // heard at once; volume down leaves mute as it is. Both change only the music stream
            // and show the system volume panel.
            if (MUTE) {
                MUTE = false;
                final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamMute(AudioManager.STREAM_ALARM, false);
                audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
                audio.setStreamMute(AudioManager.STREAM_RING, false);
                audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            }
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, audio.ADJUST_RAISE, audio.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, audio.ADJUST_LOWER, audio.FLAG_SHOW_UI);
        } else if (keyCode == Defines.KEY_PAUSE) {
            // Pause works only while a fixed address plays; on live channels, where pre_url is
            // empty, the key does nothing. Pausing stops the ticker and leaves PAUSE on screen
            // until resume, which restarts the ticker and shows PLAY for three seconds.
            if (!pre_url.equals("")) {
                if (is_pause) {
                    video.start();
                    is_pause = false;
                    handler.postDelayed(current_pos, 1000);
                    final View ch_number_Layout = findViewById(R.id.black_layout_center_ChannelNumber);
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
                    video.pause();
                    is_pause = true;
                    final View ch_number_Layout = findViewById(R.id.black_layout_center_ChannelNumber);
                    TextView ch_number = (TextView) findViewById(R.id.channel_number);
                    ch_number.setText("PAUSE");
                    ch_number_Layout.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(current_pos);
                }
            }
        } else if (Defines.isEnterKey(keyCode)) {
            // Enter opens the guide on live channels and after an address has passed through
            // LoadMediaUrl, but not while the address handed in at start is still playing
            // untouched.
            if (channel_media || pre_url.equals("")) {
                new GetSchedule().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
			// Digit keys add to a direct channel number.
			Log.i("VideoActivity", "KEY CODE:" + keyCode);
			GotoChannel(keyCode);
		}
        return true;
    }

    /**
     * is_pause tracks the pause key. play_link and play_vod hold the pending archive and VOD seeks
     * so later presses can cancel and repost them, and newUrlArch is the archive address play_link
     * will load.
     */
    boolean is_pause;
    Runnable play_link;
    Runnable play_vod;
    private String newUrlArch = null;

	/**
	 * Collects typed digits into Big_Channel and shows them in the center box. Three seconds after
	 * the last digit the box closes and RunGotoChannel switches to that number.
	 */
	public void GotoChannel(int btn) {
		switch (btn) {
            // Key codes become the digits they stand for; onKeyDown sends only the codes for 0 to
            // 9 here.
            case KeyEvent.KEYCODE_0:
                btn = 0;
                break;
            case KeyEvent.KEYCODE_1:
                btn = 1;
                break;
            case KeyEvent.KEYCODE_2:
                btn = 2;
                break;
            case KeyEvent.KEYCODE_3:
                btn = 3;
                break;
            case KeyEvent.KEYCODE_4:
                btn = 4;
                break;
            case KeyEvent.KEYCODE_5:
                btn = 5;
                break;
            case KeyEvent.KEYCODE_6:
                btn = 6;
                break;
            case KeyEvent.KEYCODE_7:
                btn = 7;
                break;
            case KeyEvent.KEYCODE_8:
                btn = 8;
                break;
            case KeyEvent.KEYCODE_9:
                btn = 9;
                break;
        }
		// On the fourth press the new digit is dropped and the count goes back to 0, so typing 1,
		// 2, 3, 4 leaves 123 on screen.
		cnt_Big_Ch++;
		final View ch_number_Layout = findViewById(R.id.black_layout_center_ChannelNumber);
		TextView ch_number = (TextView) findViewById(R.id.channel_number);
		if (Big_Channel != "") {
			Big_Channel = Big_Channel + Integer.toString(btn);
			if (cnt_Big_Ch > 3){
				Big_Channel = Big_Channel.substring(0, Big_Channel.length() - 1);
				cnt_Big_Ch = 0;
			}
        } else {
			Big_Channel = Integer.toString(btn);
		}
        ch_number.setText(Big_Channel);
        if (Big_Channel != "") {
            ch_number_Layout.setVisibility(View.VISIBLE);
        } else {
            ch_number_Layout.setVisibility(View.INVISIBLE);
        }
        // The first digit posts a fresh hider that also switches channel. When isRunningCh is
        // already set, by earlier digits or a pending channel step, each digit only cancels and
        // reposts whatever runnable close_channelNumber holds, so its three seconds start again.
        if (!isRunningCh) {
            handler.removeCallbacks(close_channelNumber);
            isRunningCh = true;
            close_channelNumber = new Runnable() {
                @Override
                public void run() {
                    ch_number_Layout.setVisibility(View.INVISIBLE);
                    if (Big_Channel != "") {
                        RunGotoChannel(Big_Channel);
                    }
                }
            };
            handler.postDelayed(close_channelNumber, 3000);
        } else {
            handler.removeCallbacks(close_channelNumber);
            handler.postDelayed(close_channelNumber, 3000);
        }
    }

    /**
     * Switches to a typed channel number. The number is looked up as a position with getObj, cid
     * becomes that channel's server id, and LoadUrl starts at once with pre_url cleared so it asks
     * for the live address. With no channel at that number only the digit state is reset.
     */
    public void RunGotoChannel(String ch) {
		pre_url = "";
		isRunningCh = false;

        Big_Channel = "";
        cnt_Big_Ch = 0;
        pCH = sPultChList.getInstance().getObj(Integer.parseInt(ch));
        if (pCH != null) {
                cid = String.valueOf(pCH.getEtvnetid());
                first_archive_open = true;
                setInfoChannel(true, pCH.getName(), "");
                new LoadUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Steps one channel position from the channel whose server id is cid: p 0 goes to position ID
     * plus 1, any other p to ID minus 1. Name and cid change at once, but the stream loads two
     * seconds after the first press of a run; later presses move cid without reposting, so the
     * load uses the last one. From position 5, three quick presses up show 6, 7 and 8 and load 8.
     * At either end of the list nothing changes.
     */
    public void nextChannel(int p){
    	Log.i("VideoActivity","nextChannels cid:"+cid);
            String name = "";
            pCH = sPultChList.getInstance().getObjEtvnetByID(Integer.parseInt(cid));
            if(pCH!=null) {
                if (p == 0) {
                    int ID = pCH.getId();
                    Log.i("VideoActivity", "next Ch Forward ID:" + ID);
                    pCH = sPultChList.getInstance().getObjID(ID + 1);
                    if (pCH != null) {
                        name = pCH.getName();
                        cid = Integer.toString(pCH.getEtvnetid());
                        first_archive_open = true;
                        setProgressBar(-1, 0, 0, name, "");
                        pre_url = "";
                        if (!isRunningCh) {
                            handler.removeCallbacks(nextChannelRun);
                            isRunningCh = true;
                            Log.i("VideoActivity", "nextChannel Forward is Runnable");
                            nextChannelRun = new Runnable() {
                                @Override
                                public void run() {
                                    new LoadUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            };
                            handler.postDelayed(nextChannelRun, 2000);
                        }
                    }
                } else {
                    int ID = pCH.getId();
                    Log.i("VideoActivity", "next Ch  Backward ID:" + ID);
                    pCH = sPultChList.getInstance().getObjID(ID - 1);
                    if (pCH != null) {
                        name = pCH.getName();
                        cid = Integer.toString(pCH.getEtvnetid());
                        first_archive_open = true;
                        setProgressBar(-1, 0, 0, name, "");
                        pre_url = "";

                        if (!isRunningCh) {
                            handler.removeCallbacks(nextChannelRun);
                            isRunningCh = true;
                            Log.i("VideoActivity", "nextChannel Backward is Runnable");
                            nextChannelRun = new Runnable() {
                                @Override
                                public void run() {
                                    new LoadUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            };
                            handler.postDelayed(nextChannelRun, 2000);
                        }
                    }
                }
            }
    }

	/**
	 * Converts dp to pixels with the horizontal physical density xdpi rather than the logical
	 * density; at an xdpi of 320, 430 dp gives 860 pixels.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	    return px;
	}

    /**
     * Shows the bottom info bar. p is a percent for the progress strip or -1 to hide it, s is the
     * seek step in seconds, and fb 0 marks a forward step with plus, any other value a backward
     * one with minus. The strip appears only in archive mode. Names go on to setInfoChannel, which
     * also hides the bar after four seconds.
     */
    public void setProgressBar(int p, int s, int fb, String Chname, String programId) {

		DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
		View bottom_info = findViewById(R.id.bottom_info);
		bottom_info.setVisibility(View.VISIBLE);

		RelativeLayout bottom_info_progress = (RelativeLayout) findViewById(R.id.bottom_info_progress);
		LinearLayout bottom_info_progress_layout = (LinearLayout) findViewById(R.id.bottom_info_progress_layout);
        TextView progress_percent_text = (TextView) findViewById(R.id.progress_percent_text);
        TextView forward_sec = (TextView) findViewById(R.id.forward_sec);
        if (running_Arch) {
            if (p != -1) {
            Log.i("VideoActivity", "WHEN SHOW ALL");
            bottom_info_progress.setVisibility(View.VISIBLE);
            bottom_info_progress_layout.setVisibility(View.VISIBLE);

                // The filled part is p percent of a 430 dp track; at p 25 and an xdpi of 160 it is
                // 430 * 25 / 100 = 107 pixels wide.
                bottom_info_progress_layout.setMinimumWidth((dpToPx(430) * p) / 100);
			progress_percent_text.setText(Integer.toString(p)+"%");
            progress_percent_text.setVisibility(View.VISIBLE);
                forward_sec.setVisibility(View.VISIBLE);

                if (fb == 0) {
                    // Steps up to 50 seconds print as seconds; longer ones print as minutes and
                    // the remaining seconds, so a 130-second step reads 2 minutes 10 seconds.
                    if (s <= 50) {
                        forward_sec.setText("+" + Integer.toString(s) + " сек");
                    } else {
                        int minutes = (s % 3600) / 60;
                        int seconds = s - (minutes * 60);
                        forward_sec.setText("+ " + Integer.toString(minutes) + "мин :" + Integer.toString(seconds) + " сек");
                    }
                } else {
                    if (s <= 50) {
                        forward_sec.setText("-" + Integer.toString(s) + " сек");
                    } else {
                        int minutes = (s % 3600) / 60;
                        int seconds = s - (minutes * 60);
                        forward_sec.setText("- " + Integer.toString(minutes) + "мин :" + Integer.toString(seconds) + " сек");
                    }
                }
            } else {
                Log.i("VideoActivity", "WHEN SHOW INVISIBLE");
                bottom_info_progress.setVisibility(View.INVISIBLE);
                bottom_info_progress_layout.setVisibility(View.INVISIBLE);
                progress_percent_text.setVisibility(View.INVISIBLE);
                forward_sec.setVisibility(View.INVISIBLE);
            }
		} else {
            Log.i("VideoActivity", "WHEN SHOW INVISIBLE");
            bottom_info_progress.setVisibility(View.INVISIBLE);
            bottom_info_progress_layout.setVisibility(View.INVISIBLE);
            progress_percent_text.setVisibility(View.INVISIBLE);
            forward_sec.setVisibility(View.INVISIBLE);
        }
		setInfoChannel(true, Chname, programId);
	}

	int timeToCloseInfo;
	int start_video_time;
	/**
	 * Fills the channel and program names; the program line shows only in archive mode. With
	 * auto_close, any pending hide is cancelled and a new one posted, so the bar hides four
	 * seconds after the latest call.
	 */
	public void setInfoChannel(Boolean auto_close, String channel_name, String prog_name) {
        timeToCloseInfo = (int) (System.currentTimeMillis() / 1000);
        start_video_time = (int) (System.currentTimeMillis() / 1000);
        TextView name_of_channel = (TextView) findViewById(R.id.name_of_channel);
        TextView epg_progname = (TextView) findViewById(R.id.epg_progname);
        name_of_channel.setText(channel_name);
        name_of_channel.setTextSize(30.f);
        epg_progname.setText(prog_name);
        if (running_Arch) {
            epg_progname.setVisibility(View.VISIBLE);
        } else {
            epg_progname.setVisibility(View.INVISIBLE);
        }
        if (auto_close) {
            handler.removeCallbacks(info_channel);
            info_channel = new Runnable() {
                @Override
                public void run() {
                    hideBottom();
                }
            };
            handler.postDelayed(info_channel, 4000);
        }
    }

    /**
     * Seeks one step in direction i, 0 forward and 1 back, and does nothing on live channels where
     * pre_url is empty. If pre_url carries an offset parameter, an address with a changed offset
     * is built and loaded; otherwise the VideoView itself is moved with seekTo. In both modes the
     * work runs two seconds after the last press of a burst, and each press adds one more step.
     */
    public void seekVideo(int i) throws URISyntaxException {
        // The bounds follow live time: after 100 ticks a StartArch of 6000 is used as 6100.
        int startArch = StartArch + cur_sec_pos_infinity;
        int endArch = EndArch + cur_sec_pos_infinity;
        if (!pre_url.equals("")) {
            Log.i("VideoActivity", "seekVideo pre_url:"+pre_url);
            // The offset is read from the query; if it occurs more than once, the last value wins.
            List<NameValuePair> params = URLEncodedUtils.parse(new URI(pre_url), "UTF-8");
            String offsetLive = null;
            for (NameValuePair param : params) {
                if (param.getName().equals("offset")) {
                    offsetLive = param.getValue();
                }
            }
            if (offsetLive != null) {
                // A press within a running burst counts itself before the step is computed.
                int presses = isRunning ? cntSeekVideoClick + 1 : cntSeekVideoClick;
                int newoffsetsec = 0;
				int super_cur_pos = 0;
				// Forward lowers the offset. With offset 5000 and the first press the target is
				// 4990. A target less than 20 seconds above EndArch is replaced by EndArch plus
				// 30, so playback lands 30 seconds before the program ends.
				if (i == 0) {
                    int offset = Integer.parseInt(offsetLive);
                    newoffsetsec = offset - (presses * 10);
					if ((newoffsetsec - 20) < endArch) {
						Log.i("VideoActivity", "End File");
						newUrlArch = pre_url.replaceAll("offset=[0-9]*", "offset="+Integer.toString(endArch + 30));
						super_cur_pos = endArch + 30; //+30 seconds to End File
					} else {
						newUrlArch = pre_url.replaceAll("offset=[0-9]*", "offset="+Integer.toString(newoffsetsec));
						super_cur_pos = newoffsetsec;
					}
				} else {
                    // Backward raises the offset; a target more than 20 seconds above StartArch is
                    // replaced by StartArch, the program's first second.
                    int offset = Integer.parseInt(offsetLive);
					newoffsetsec = offset + (presses * 10);
					if ((newoffsetsec - 20) > startArch){
						Log.i("VideoActivity", "Start File");
						newUrlArch = pre_url.replaceAll("offset=[0-9]*", "offset="+Integer.toString(startArch));
						super_cur_pos = startArch;
					} else {
						newUrlArch = pre_url.replaceAll("offset=[0-9]*", "offset="+Integer.toString(newoffsetsec));
						super_cur_pos = newoffsetsec;
					}
				}
                // Percent of the program already behind the target: with StartArch 6000, a target
                // of 4990 and a 3600-second program, (6000 - 4990) * 100 / 3600 gives 28.
                int procBar = ((startArch - super_cur_pos) * 100 / DurationArch);
				// Because openArchiveProgram leaves EndArch no greater than StartArch, every
				// target passes this test. The first press posts play_link two seconds ahead; each
				// later press cancels it, posts it again and counts one more press, so the reload
				// comes two seconds after the last press and uses the last address built.
				if (((newoffsetsec - 20) <= startArch) || ((newoffsetsec - 20) >= endArch)) {
					if (!isRunning) {
						handler.removeCallbacks(play_link);
						isRunning = true;
						play_link = new Runnable() {
							@Override
							public void run() {
                                pre_url = newUrlArch;
                                new LoadMediaUrl().setUrlArch(pre_url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						};
						handler.postDelayed(play_link, 2000);
					} else {
						handler.removeCallbacks(play_link);
						handler.postDelayed(play_link, 2000);
						cntSeekVideoClick++;
					}
				}
                // The name shown beside the strip comes from the archive entry whose id equals
                // cid; it stays empty if none matches.
                String ChName = "";
                for (Schedulable ch : ChannelsSchedulable) {
                    if (ch.getId() == Integer.parseInt(cid)) {
                        ChName = ch.getName();
                        break;
                    }
                }
                // Percents from 0 to 98 draw the strip with the step total in seconds, counted
                // after this press. Anything else shows the change-program message with no strip,
                // such as the clamp near the program end, which gives 99 for a one-hour program.
                if (procBar >= 0 && procBar < 99) {
                    setProgressBar(procBar, cntSeekVideoClick * 10, i, ChName, title_Arch);
                } else {
                    running_Arch = true;
                    setProgressBar(-1, 0, 0, getString(R.string.change_program_archive), "");
                }
            } else {
                // Without an offset the address is handled as a file: VOD steps are 60 seconds,
                // and the position is captured once per burst, on its first press.
                if (i == 0) {
                    running_Arch = true;
                    if (!isRunning) {
                        isRunning = true;
                        handler.removeCallbacks(play_vod);
                        CurPos = video.getCurrentPosition();
                        play_vod = new Runnable() {
                            @Override
                            public void run() {
                                isRunning = true;
                                Log.i("VideoActivity", "ETVNET CurPos for VIDEO: " + CurPos);
                                // The forward target is the captured position plus 60 seconds per
                                // press, so 120000 ms and three presses give 300000 ms; a target
                                // at or past the duration becomes 30 seconds before the end.
                                offsetseekvod = (CurPos + (60000 * cntSeekVideoClick));
                                Log.i("VideoActivity", "offsetseekvod:" + offsetseekvod);
                                if (offsetseekvod < video.getDuration()) {
                                    Log.i("VideoActivity", "Start seekVideoVOD!!!!!");
                                    new seekVideoVOD(true, offsetseekvod).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new seekVideoVOD(true, video.getDuration() - 30000).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        };
                        handler.postDelayed(play_vod, 2 * 1000);
                    } else {
                        handler.removeCallbacks(play_vod);
                        handler.postDelayed(play_vod, 2 * 1000);
                        cntSeekVideoClick++;
                    }

                    // The strip shows the target as a percent of the duration: 120000 ms, one
                    // press and a one-hour file give (180000 * 100) / 3600000 = 5, and the
                    // 60-second step prints as 1 minute 0 seconds.
                    cur_sec_pos_per = ((CurPos + (60000 * cntSeekVideoClick)) * 100) / (video.getDuration());
                    if (cur_sec_pos_per < 99 && cur_sec_pos_per >= 0) {
                        setProgressBar(cur_sec_pos_per, cntSeekVideoClick * 60, i, "", "");
                    }
                } else {
                    running_Arch = true;
                    if (!isRunning) {
                        isRunning = true;
                        handler.removeCallbacks(play_vod);
                        CurPos = video.getCurrentPosition();
                        play_vod = new Runnable() {
                            @Override
                            public void run() {
                                isRunning = true;
                                // The backward target is the captured position minus 60 seconds
                                // per press, and positions under one minute go straight to 0. From
                                // 300000 ms, two presses give 180000 ms.
                                if (CurPos >= 60000) {
                                    Log.i("VideoActivity", "CurPos:" + CurPos);
                                    offsetseekvod = (CurPos - (60000 * cntSeekVideoClick));
                                } else {
                                    offsetseekvod = 0;
                                }
                                new seekVideoVOD(false, offsetseekvod).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        };
                        handler.postDelayed(play_vod, 2 * 1000);
                    } else {
                        handler.removeCallbacks(play_vod);
                        handler.postDelayed(play_vod, 2 * 1000);
                        cntSeekVideoClick++;
                    }

                    cur_sec_pos_per = ((CurPos - (60000 * cntSeekVideoClick)) * 100) / (video.getDuration());
                    if (cur_sec_pos_per < 99 && cur_sec_pos_per >= 0) {
                        setProgressBar(cur_sec_pos_per, cntSeekVideoClick * 60, i, "", "");
                    }
                }
            }
		}
    }

    /**
     * Target position in milliseconds computed by the pending VOD step.
     */
    public int offsetseekvod = 0;
	
    /**
     * Hands an archive address to LoadUrl. doInBackground copies it into pre_url, and
     * onPostExecute, back on the main thread, ends the seek burst and starts LoadUrl, which plays
     * pre_url as given because it is not empty.
     */
    private class LoadMediaUrl extends AsyncTask<Void, Void, Void> {
        String url;
        String media_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public LoadMediaUrl setMediaId(String media_id) {
            this.media_id = media_id;
            return this;
        }
        /**
         * Sets the address to load and returns the task so the call chains straight into
         * executeOnExecutor.
         */
        public LoadMediaUrl setUrlArch(String url_arch){
            this.url = url_arch;
            return this;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            pre_url = this.url;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An address loaded this way lets Enter open the guide, and clearing isRunning and the
            // press count lets the next key press start a new seek burst.
            channel_media = true;
            isRunning = false;
            cntSeekVideoClick = 1;
            new LoadUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * One program row of the last schedule: id is its position in the schedule reply, the times
     * are H:M text of start and finish, and the flags mark a program already recorded or on air
     * now.
     */
    private class ScheduleItemv4 {
        final int id;
        final String start_time;
        final String finish_time;
        final String name;
        final String chId;
        Boolean current_show = false;
        Boolean recorded = false;

        ScheduleItemv4(int id, String start_time, String finish_time, String name, String chId, Boolean current_show, Boolean recorded) {
            this.id = id;
            this.start_time = start_time;
            this.finish_time = finish_time;
            this.name = name;
            this.chId = chId;
            this.current_show = current_show;
            this.recorded = recorded;
        }

        public Boolean IsRecorded() {
            return recorded;
        }

        public Boolean IsShow_now() {
            return current_show;
        }

        public String getChId() {
            return chId;
        }

        public int getId() {
            return id;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getFinish_time() {
            return finish_time;
        }
    }

    /**
     * Applies a VOD seek. doInBackground does nothing, so the task only serves to run the seek in
     * onPostExecute on the main thread; direction true means forward.
     */
    private class seekVideoVOD extends AsyncTask<Void, Void, Void> {
        private boolean direct;
        private int curpos;
        public seekVideoVOD(boolean direction, int CurPos){
            direct = direction;
            curpos = CurPos;
            Log.i("VideoActivity","seekVideoVod curpos:"+curpos);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The burst ends here: isRunning is cleared now and the press count later, so the next
            // press captures a new position.
            isRunning = false;
            Log.i("VideoActivity","Direction:"+direct);
            Log.i("VideoActivity", "getCurrentPosition():"+video.getCurrentPosition());
            // Forward seeks only while the player is short of the end. Backward seeks to the
            // target if playback is past it and otherwise to the start.
            if (direct) {
                if (video.getCurrentPosition() < video.getDuration()) {
                    Log.i("VideoActivity", "go to:"+curpos);
                    video.seekTo(curpos);
                }
            } else {
                if (video.getCurrentPosition() > curpos) {
                    video.seekTo(curpos);
                } else {
                    Log.i("VideoActivity","CurrentPosition GOTO 0");
                    video.seekTo(0);
                }
            }
            Log.i("VideoActivity","on seekVideoVOD PostExecute cnt:"+cntSeekVideoClick);
            Log.i("VideoActivity", "getCurrentPosition():"+video.getCurrentPosition());
            cntSeekVideoClick = 1;
        }

    }




    /**
     * Builds and shows the guide page. The background step fetches the channel-number list and the
     * zone list with the saved login; onPostExecute writes the categories, the channels and an
     * empty EPG column as HTML and loads it into the WebView.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetSchedule extends AsyncTask<Void, Void, Void> {
        ProgressDialog pDialog;
        int lv = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(VideoActivity.this);
            // Set progress dialog message
            pDialog.setMessage(getResources().getString(R.string.loading));
            pDialog.setCancelable(false);
            // The old page stays hidden until the new one is loaded.
            mWebView.setVisibility(View.GONE);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            login = Defines.loadSettingsParam("login", "", VideoActivity.this);
            psw = Defines.loadSettingsParam("password", "", VideoActivity.this);
            ChannelsCategories ChCat=new ChannelsCategories();
            try{
                PultList =ChCat.getPultChannels(login, psw);
                // Without a number list the task ends early and TzList keeps its previous value,
                // which is null before the first successful fetch. An IOException only prints and
                // the zone list is still fetched.
                if (PultList == null){
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            ChannelsCategories tz=new ChannelsCategories();
            try{
                TzList = tz.getTimeZone(login, psw);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            String channelList = "<div class=\"dayname\">Каналы</div><div class='items channels'>";
            String categoryList = "";
            String pr = "";
            // One row per category, its id used for the element id, both data attributes and a
            // drawable named group_ plus the id; every value is HTML-escaped.
            for (int i = 0; i < cl.size(); i++) {
                pr = "<div class='item' id='item-" + htmlText(String.valueOf(cl.get(i).getId())) + "' data-id='" + htmlText(String.valueOf(cl.get(i).getId())) + "' data-i='" + htmlText(String.valueOf(cl.get(i).getId())) + "'><div><img class=\"groupImg\" src=\"file:///android_res/drawable/" + "group_" + htmlText(String.valueOf(cl.get(i).getId())) + ".png\"/>" + htmlText(cl.get(i).getName()) + "</div></div>\n";

                categoryList = categoryList + pr;


            }
            String categories = "<div class=\"dayname\">Категории</div><div class='items groups'> " + categoryList + "</div>";

            // i outlives the loop: it ends as the number of rows written, or the index of a row
            // that failed to parse, and the page receives it as count_channels.
            int i = 0;
            int numberCh=0;
            // count_groups is fixed at 2 and passed to the page script.
            int count_groups = 2;
            try {
                JSONObject channel;
                Log.i("VideoActivity", "channel_list_json_array loaded:"+(channel_list_json_array != null));
                Log.i("VideoActivity", "GetSchedule cid:"+cid);
                // Until the channel list has loaded, or when its load failed, the guide lists no channels.
                for (i = 0; channel_list_json_array != null && i < channel_list_json_array.length(); i++) {
                    channel = channel_list_json_array.getJSONObject(i);
                    numberCh = 0;
                    // Each channel shows its local number from PultList, matched on server id, or
                    // 0 when PultList is missing or has no match.
                    if(PultList != null) {
                        for(ChannelsCategories.PultChList pch: PultList)
                        {
                            if (pch.getEtvnetid() == channel.getInt("id"))
                            {
                                numberCh = pch.getLocalid();
                                break;
                            }
                        }
                    }
                    String active = "";
                    // The playing channel, matched on cid, is marked active in both its row and
                    // its number.
                    if (cid.equals(channel.getString("id"))) {
                        active = "active";
                    }
                    pr = "<div class='item " + active + "' id='item-" + i + "'  data-name='" + htmlText(channel.getString("name")) + "' data-id='" + htmlText(channel.getString("id")) + "' data-i='" + i + "' data-group='" + htmlText(category_id) + "'>" + "<div class='number " + active + "'>" + numberCh + "</div>" + "<img src='" + htmlText(channel.getString("icon")) + "' class='logo'>" + "<div>" + htmlText(channel.getString("name")) + "</div></div>\n";
                    channelList = channelList + pr;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            categories = categories + "</div>";
            channelList = channelList + "</div>";
            Random r = new Random();
            // A random number from 1 to 50 goes into the script query, so the script address
            // varies between loads.
            int rrnd = r.nextInt(50) + 1;
            String epgList = "<div class='items epg'><div class='loader'><img src='ajax-loader.gif'> Загрузка...</div></div>";
            // cid goes in as a bare number only when it is all digits and as a quoted JSON string
            // otherwise. sid and epg_url are quoted with JSONObject.quote, so quotes inside them
            // cannot end the script literal. epg_url keeps the {cid} and {date} placeholders and
            // carries the access token.
            String data = "<!DOCTYPE html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><link rel=\"stylesheet\" type=\"text/css\" href=\"archive/style.css\" />" +
                    "<script type='text/javascript' src='jquery-2.1.3.min.js'></script><script type='text/javascript' src='jquery.scrollTo.min.js'></script><script type='text/javascript' src='https://api.streaming-provider.example/static/js/script.js?ver=" + rrnd + "'></script>" +
                    " <script>var last_channel_selected = " + (cid.matches("\\d+") ? cid : JSONObject.quote(cid)) + ";" +
                    "var count_channels = " + i + "; var count_groups = " + count_groups + "; var sid = " + JSONObject.quote(String.valueOf(category_id)) + "; var epg_url = " + JSONObject.quote(Defines.NEW_ETV_BASE_URL + "/live/schedule/{cid}.json?access_token=" + access_token + "&date={date}") + ";</script></head><body> " +
                    "<table style=\"height: 640px;\" width=\"100%\"><tr><td width=\"50%\" style=\"color: #fff; vertical-align: top\" class='block1'>" + categories + "</td><td width=\"50%\" style=\"color: #fff; vertical-align: top\" class='block2'>" + channelList + "</td><td width=\"50%\" style=\"color: #fff; vertical-align: top\" class='right block3'>" + epgList + "</td></tr><tr>" +
                    "<td COLSPAN=2 style=\"height: 110px; \" class='down'><div class='channel_number'></div> <div class='channel_name'></div> <div class='epg'><div class='epg_name'></div> <div class='epg_time'> <span class='epg_time_start'></span> - <span class='epg_time_end'></span> <div class='epg_percent'></div> <div class='progressbar'><div class='progress'></div></div></div>   </div></td></tr></table></body>";
            // Script must be on for the page, and the interface named jsinterface gives it the
            // JavaScriptInterface methods. The base address lets relative names such as
            // archive/style.css resolve inside the app assets.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setUserAgentString("MatvilTV (Android App; Javascript 3.0.9)");
            mWebView.addJavascriptInterface(new JavaScriptInterface(), "jsinterface");
            mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
            // From here the guide counts as open for Back and the channel keys.
            archive_is_open = true;
        }
    }

    /**
     * Closes through onBackPressed, the same path as the system Back key.
     */
    public void backPress(){
        onBackPressed();
    }

    /**
     * HTML-escapes text for the page. String.valueOf turns null into the text null first, so a
     * missing value shows as that word instead of throwing.
     */
    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }


    /**
     * Loads the channel list and the archive list in the background. It also sets the process-wide
     * default time zone to the saved timeshift zone, which changes how every later Date here is
     * formatted and parsed, schedule times included.
     */
    @SuppressLint("StaticFieldLeak")
    private class RefreshChannelList extends AsyncTask<Void, Void, Void> {
        String jsonStr;
        String ArchjsonStr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            current_tm = Defines.loadSettingsParam("timeshift", "Europe/Moscow", VideoActivity.this);
            TimeZone.setDefault(TimeZone.getTimeZone(current_tm));
            String url = Defines.ETV_CHANNEL_FLIST;
            String url_archive = Defines.ETV_CHANNEL_FNEWLIST;
            ServiceHandler sh = new ServiceHandler();
            ServiceHandler sh_arch = new ServiceHandler();
            jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, false, VideoActivity.this);
            ArchjsonStr = sh_arch.makeServiceCall(url_archive, ServiceHandler.GET, false, VideoActivity.this);

            // Both replies are needed. The channel array feeds the guide page, and the archive
            // array is reduced to Schedulable entries.
            if (jsonStr != null && !jsonStr.equals("show_login_box")) {
                if (ArchjsonStr != null) {
                    try {
                        JSONObject j = new JSONObject(jsonStr);
                        JSONObject Aj = new JSONObject(ArchjsonStr);
                        channel_list_json_array = j.getJSONArray("data");
                        arch_list_json_array = Aj.getJSONArray("data");

                        // The archive entries are rebuilt from scratch on each readable reply.
                        // Missing offset fields default to 0, and a parse error partway keeps the
                        // entries built before it.
                        ChannelsSchedulable.clear();
                        for (int i = 0; i < arch_list_json_array.length(); i++){
                            int offset_before = 0,offset_after = 0;
                            if (arch_list_json_array.getJSONObject(i).has("allowed_schedule_offset_before")){
                                offset_before = arch_list_json_array.getJSONObject(i).getInt("allowed_schedule_offset_before");
                            }
                            if (arch_list_json_array.getJSONObject(i).has("allowed_schedule_offset_after")){
                                offset_after = arch_list_json_array.getJSONObject(i).getInt("allowed_schedule_offset_after");
                            }

                            Schedulable schedulable = new Schedulable(arch_list_json_array.getJSONObject(i).getInt("id"),
                                    arch_list_json_array.getJSONObject(i).getString("name"),
                                    arch_list_json_array.getJSONObject(i).getBoolean("schedule"),offset_before,offset_after);
                            ChannelsSchedulable.add(schedulable);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing is retried; failures are only logged, and the guide then lists no channels.
            if (jsonStr == null) {
                Log.i("VideoActivity", "onPostExecute jsonStr == null:");
            }
            if (ArchjsonStr == null) {
                Log.i("VideoActivity", "onPostExecute ArchjsonStr == null:");
            }
        }
    }

    /**
     * Archive channel entry: server id, name, whether it has a schedule, and the offsets allowed
     * before and after, 0 when the reply gave none.
     */
    private class Schedulable {
        final int id;
        final String name;
        final Boolean schedule;
        int allowed_schedule_offset_before = 0;
        int allowed_schedule_offset_after = 0;

        Schedulable(int id, String name, Boolean schedule,int allowed_schedule_offset_before,int allowed_schedule_offset_after) {
            this.id = id;
            this.name = name;
            this.schedule = schedule;
            this.allowed_schedule_offset_before = allowed_schedule_offset_before;
            this.allowed_schedule_offset_after = allowed_schedule_offset_after;
        }

        public int getId() {
            return id;
        }
        public String getName() {return name; }
        public Boolean isSchedule() { return schedule; }
        public int getAllowed_schedule_offset_before() { return allowed_schedule_offset_before; }
        public int getAllowed_schedule_offset_after() { return allowed_schedule_offset_after; }
    }

    /**
     * Methods the guide page calls through jsinterface. Android runs them on a WebView bridge
     * thread, not the main one, so network calls are made in place and view changes go through
     * runOnUiThread.
     */
    final  private class JavaScriptInterface {

        @JavascriptInterface
        public void clearScheduleList(){
            ScheduleItemsv4.clear();
        }

        /**
         * Starts an archived program picked in the guide; id is the row's position in the last
         * schedule and current_date the day of that schedule. If the program is on another
         * channel, cid switches and that channel's live address is fetched first, and on any
         * failure LiveUrl keeps its old value. Start and finish then set DurationArch, StartArch
         * and EndArch, and LiveUrl with its offset rewritten goes to LoadMediaUrl.
         */
        @JavascriptInterface
        public void openArchiveProgram(String id, String chId,String current_date) throws ParseException, java.net.URISyntaxException {
            IdItemArch = id;
            running_Arch = true;
            String reqProgram="";
            int diffsec = 0;
            // A new live address is needed because the archive offset is applied to LiveUrl, which
            // still belongs to the previous channel.
            if (!cid.equals(chId)) {
                cid = chId;
                ServiceHandler sh = new ServiceHandler();
                String err = "";
                String GetUrl;
                GetUrl = Defines.ETV_GET_LIVE_URL;
                GetUrl = GetUrl.replace("{channel_id}", chId);
                String current_tm = Defines.loadSettingsParam("timeshift", "Europe/Moscow", VideoActivity.this);
                String quality = Defines.loadSettingsParam("live_quality", "high",VideoActivity.this);
                List<NameValuePair> arg = new ArrayList<>();
                arg.add(new BasicNameValuePair("quality", quality));
                arg.add(new BasicNameValuePair("tz", current_tm));
                String jsonStr = sh.makeServiceCall(GetUrl, ServiceHandler.GET, arg, true, VideoActivity.this);
                String url = "";
                if (jsonStr != null) {
                    if (jsonStr.equals("show_login_box")) {
                    } else {
                        try {
                            if (jsonStr.length() > 0) {
                                JSONObject jsonObj = new JSONObject(jsonStr);
                                if (!jsonObj.isNull("error")) {
                                    err = jsonObj.getString("error");
                                } else if (!jsonObj.isNull("status_code") && jsonObj.getString("status_code").equals("401")) {
                                    err = jsonObj.getJSONObject("data").getString("msg");
                                } else {
                                    if (jsonObj.has("data")) {
                                        JSONObject data = jsonObj.getJSONObject("data");
                                        if (data.has("url")) {
                                            url = data.getString("url");
                                            LiveUrl = url;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // offsetLive is the live address's own offset; if it occurs more than once, the last
            // value wins.
            List<NameValuePair> params = URLEncodedUtils.parse(new URI(LiveUrl), "UTF-8");
            String offsetLive = null;
            for (NameValuePair param : params) {
                    if (param.getName().equals("offset")) {
                        offsetLive = param.getValue();
                    }
            }

            String StartTime = "",FinishTime = "",title = "";
            // Start, finish and title come from the stored row with the matching id; with no match
            // they stay empty and parse throws ParseException.
            for (ScheduleItemv4 scItem : ScheduleItemsv4){
                if(scItem.getId() == Integer.parseInt(id)){
                    StartTime = scItem.getStart_time();
                    FinishTime = scItem.getFinish_time();
                    title = scItem.name;
                    break;
                }
            }
            reqProgram = current_date+" "+StartTime;
            String reqprog_finish = current_date+" "+FinishTime;
            title_Arch = title;
            SimpleDateFormat datefm = new SimpleDateFormat("yyyy-MM-dd H:m");
            Date dStart = datefm.parse(reqProgram);
            Date dFinish = datefm.parse(reqprog_finish);
            if (dFinish.before(dStart)) {
                // A program that runs past midnight finishes on the next day.
                dFinish = new Date(dFinish.getTime() + 24 * 3600 * 1000);
            }
            // Length in seconds: a program from 23:30 to 0:30 first reads as ending before it
            // starts, moves to the next day, and gives 3600.
            DurationArch = (int) ((dFinish.getTime() / 1000) - (dStart.getTime() / 1000));

            // The ticker restarts from zero; the direct run counts one second at once and posts
            // the next tick, so cur_sec_pos_infinity is 1 right after.
            handler.removeCallbacks(current_pos);
            cur_sec_pos = 0;
            cur_sec_pos_infinity = 0;
            current_pos.run();

                SimpleDateFormat reqdf = new SimpleDateFormat("yyyy-MM-dd H:m");
                Date reqDate = reqdf.parse(reqProgram);

                if (today_now.compareTo(reqDate) > 0) {
                    diffsec = (((int) today_now.getTime() - (int) reqDate.getTime()) / 1000);
                } else if (today_now.compareTo(reqDate) == 0) {
                    diffsec = 0;
                } else if (today_now.compareTo(reqDate) < 0) {
                    diffsec = 0;
                }
                // diffsec is how many seconds before today_now the program started. With a live
                // offset of 0, a start 90 minutes earlier and a one-hour program, StartArch is
                // 5400 and EndArch 1800.
                diffsec = (((int) today_now.getTime() - (int) reqDate.getTime()) / 1000);
                EndArch = (Integer.parseInt(offsetLive)+diffsec)-DurationArch;
                StartArch = Integer.parseInt(offsetLive)+diffsec;
                  Log.i("VideoActivity", "openArchiveProgram Start offset:" +Integer.toString(Integer.parseInt(offsetLive)+diffsec));
                  Log.i("VideoActivity", "openArchiveProgram EndArch:" +(EndArch));

            // The address plays from the program start; this local shadows the field of the same
            // name.
            final String newUrlArch = LiveUrl.replaceAll("offset=[0-9]*", "offset="+Integer.toString(Integer.parseInt(offsetLive)+diffsec));
            // Views may be changed only on the main thread, so hiding the guide and starting the
            // load happen there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.setVisibility(View.INVISIBLE);
                    archive_is_open = false;
                    new LoadMediaUrl().setUrlArch(newUrlArch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            });

        }

        /**
         * Switches to a live channel picked in the guide. On the main thread the guide closes and
         * pre_url is cleared so LoadUrl fetches the live address. The row whose id matches gives
         * cid, bitrate from its first file entry, and the current show's title for the info bar.
         * If no row matches, the guide just closes.
         */
        @JavascriptInterface
        public void openChannelJS(final String channel_id) {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    mWebView.setVisibility(View.INVISIBLE);
                    archive_is_open = false;
                    pre_url = "";
                    channel_media = false;
                if (channel_list_json_array != null) {
                    for (int ii = 0; ii < channel_list_json_array.length(); ii++) {
                        // A row that fails to parse is skipped and the search goes on.
                        try {
                            JSONObject clj = channel_list_json_array.getJSONObject(ii);
                            if (clj.getString("id").equals(channel_id)) {
                                cid = clj.getString("id");
                                bitrate = clj.getJSONArray("files").getJSONObject(0).getString("bitrate");
                                String name = clj.getString("name");
                                String current_show = "";
                                if (!clj.isNull("current_show")) {
                                    current_show = clj.getJSONObject("current_show").getString("title");
                                }
                                setInfoChannel(true, name, current_show);
                                new LoadUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        	});
		}

        /**
         * Fetches one channel's schedule for a date and returns it to the page as a JSON array of
         * start, finish, title, recorded and current_show, or null when the request fails or has
         * no data array. It also refills ScheduleItemsv4 with the same rows.
         */
        @JavascriptInterface
        public String getScheduleJS(String chId, String date) throws ParseException {
            ScheduleItemsv4.clear();

            JSONArray SchJsonArr = new JSONArray();

            String GetUrl = Defines.ETV_SCHEDULE_BY_CID;
            GetUrl = GetUrl.replace("{cid}", chId);
            List<NameValuePair> arg = new ArrayList<>();
            arg.add(new BasicNameValuePair("date", date));
            ServiceHandler sh = new ServiceHandler();
            String jsonStr = sh.makeServiceCall(GetUrl, ServiceHandler.GET, arg, true, VideoActivity.this);
            JSONArray data = null;
                // today_now becomes the server time for the selected zone when that zone is listed
                // in TzList, and the device clock otherwise. TzList is filled by GetSchedule, unless
                // the remote number list could not be had.
                today_now = new Date();
                if (TzList != null)
                for(ChannelsCategories.getTimeZonesList tz: TzList)
                {
                    if (tz.getTz().equals(current_tm)) {
                        // The server time is cut to its date plus hours and minutes, dropping
                        // seconds, so it parses with the same pattern as the schedule.
                        String[] Stime = tz.getTimeByZone().split("T");
                        String Hminutes = Stime[0] + " " + Stime[1].split(":")[0] +":"+ Stime[1].split(":")[1];
                        SimpleDateFormat todafm = new SimpleDateFormat("yyyy-MM-dd H:m");
                        today_now = todafm.parse(Hminutes);
                        break;
                    } else {
                        today_now = new Date();
                    }
                }
            SimpleDateFormat reqdf;
            if (jsonStr!=null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    data = jsonObj.getJSONArray("data");
                    Boolean recorded = false,current_show = false;
                    for (int i = 0; i < data.length(); i++) {
                        String start_time = data.getJSONObject(i).getString("start_time");
                        String finish_time = data.getJSONObject(i).getString("finish_time");
                        // Only hours and minutes of each time are kept; the day comes from the
                        // date argument for both start and finish.
                        String[] Stime = start_time.split("T");
                        String right_start_time = Stime[1].split(":")[0] +":"+ Stime[1].split(":")[1];
                        String[] Stime1 = finish_time.split("T");
                        String right_finish_time = Stime1[1].split(":")[0] +":"+ Stime1[1].split(":")[1];
                        String title = data.getJSONObject(i).getString("title");
                        reqdf = new SimpleDateFormat("yyyy-MM-dd H:m");
                        Date reqDate = reqdf.parse(date + " " + right_start_time);
                        Date reqFinishDate = reqdf.parse(date + " " + right_finish_time);

                        // Started and not yet finished means on air and not recorded; started and
                        // finished means recorded; not yet started means neither. With now at
                        // 20:30, a 20:00 to 21:00 program is on air and one from 18:00 to 19:00 is
                        // recorded.
                        if (today_now.getTime() / 1000 > reqDate.getTime() / 1000) {
                            recorded = true;
                            if (today_now.getTime()/1000 < reqFinishDate.getTime()/1000){
                                recorded = false;
                                current_show = true;
                            }
                        } else if (today_now.compareTo(reqDate) == 0) {
                            recorded = true;
                          current_show = true;
                        } else if (today_now.compareTo(reqDate) > 0) {
                            if ( ((today_now.getTime() / 1000) - (reqDate.getTime() / 1000)) > 3600){
                                recorded = true;
                                current_show = false;
                            } else {
                                recorded = false;
                                current_show = false;
                            }
                        } else {
                            recorded = false;
                            current_show = false;
                        }
                        // Each row goes both to the page and to ScheduleItemsv4 with its index as
                        // id, the key openArchiveProgram later looks up.
                        JSONObject SingleObj = new JSONObject();
                        SingleObj.put("start_time", right_start_time);
                        SingleObj.put("finish_time", right_finish_time);
                        SingleObj.put("title", title);
                        SingleObj.put("recorded", recorded);
                        SingleObj.put("current_show", current_show);
                        SchJsonArr.put(SingleObj);

                        ScheduleItemsv4.add(new ScheduleItemv4(i,right_start_time,right_finish_time,title,chId,current_show,recorded));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After a parse error partway, the rows read so far are still returned as long as
                // the data array itself was found.
                if (data!=null) {
                    return SchJsonArr.toString();
                } else {
                    return null;
                }
            }
            return null;
        }

        /**
         * Formats the current time in the saved zone as yyyy-MM-dd H:m, with no leading zeros on
         * hour or minute, so 9:05 comes out as 9:5. Like RefreshChannelList, it changes the
         * default zone for the whole process.
         */
        @JavascriptInterface
        public String getDateJS(){
            TimeZone.setDefault(TimeZone.getTimeZone(current_tm));
            Date dtz = new Date();
            SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd H:m");
            String dateJS = datef.format(dtz);
            return dateJS;
        }

        /**
         * Lists one category's channels for the page as JSON with name, icon and catid. id holds
         * the local number and etvnetid the server id when PultList has a matching entry; if
         * several match, the last one's values stay, and without a match both keys are left out.
         * IOException and JSONException pass to the caller.
         */
        @JavascriptInterface
        public String getChannelsByCat(String CatId) throws IOException, JSONException{
            JSONArray chByCat = new JSONArray();
            ChannelsCategories chs = new ChannelsCategories();
            List<ChannelsCategories.ChannelList> channels = chs.getChannels(Integer.parseInt(CatId));
            if(channels != null) {
                for(ChannelsCategories.ChannelList ch: channels)
                {
                    JSONObject SingleObj = new JSONObject();
                    if(PultList != null) {
                        for(ChannelsCategories.PultChList pch: PultList)
                        {
                            if (ch.getId() == pch.getEtvnetid())
                            {
                                SingleObj.put("id", pch.getLocalid());
                                SingleObj.put("etvnetid", pch.getEtvnetid());
                            }
                        }
                    }
                    SingleObj.put("name", ch.getName());
                    SingleObj.put("icon", ch.getIcon());
                    SingleObj.put("catid", ch.getCatId());
                    chByCat.put(SingleObj);
                }
            } else {
                Log.i("VideoActivity", "Not data from Ch By cat");
            }
            return chByCat.toString();
        }
    }

    /**
     * Hides the info bar and the progress container; setInfoChannel posts this four seconds after
     * it fills the bar.
     */
    public void hideBottom() {
        View bottom_info = findViewById(R.id.bottom_info);
        bottom_info.setVisibility(View.INVISIBLE);
        View bottom_info_progress = findViewById(R.id.bottom_info_progress);
        bottom_info_progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the connecting line; LoadUrl hides it only once a stream has started.
     */
    public void showTopLine() {
        top_loading_text.setText(getString(R.string.connect));
        top_loading.setVisibility(View.VISIBLE);
    }





    /**
     * Pending hides for the info bar and the center number box. close_channelNumber is shared by
     * mute, resume and digit entry, and each of them replaces it.
     */
    Runnable info_channel;
    Runnable close_channelNumber;

    /**
     * Opens a stream. With pre_url empty it requests the live address of cid, passing the saved
     * quality and zone; otherwise it plays pre_url as given. error_load becomes 1 for an error
     * reply or an empty, unreadable or missing reply, and 2 for a 401 status with a message.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadUrl extends AsyncTask<Void, Void, Void> {
        String url;
        String jsonStr;
        int error_load = 0;
        String error_msg = "";

        @Override
        protected void onPreExecute() {
        	Log.i("VideoActivity","onPreExecute LoadUrl:"+pre_url);
            super.onPreExecute();
            // A live load stops the archive ticker, while a fixed address leaves it running.
            if (pre_url.equals("")) {
                handler.removeCallbacks(current_pos);
            }
            showTopLine();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
                // jsonStr stays null only when the request itself returned null, which
                // onPostExecute treats as no connection.
                if (pre_url.equals("")) {
                    ServiceHandler sh = new ServiceHandler();
                    String err = "";
                    String GetUrl;
                    GetUrl = Defines.ETV_GET_LIVE_URL;
                    GetUrl = GetUrl.replace("{channel_id}", cid);
                    String current_tm = Defines.loadSettingsParam("timeshift", "Europe/Moscow", VideoActivity.this);
                    String quality = Defines.loadSettingsParam("live_quality", "high",VideoActivity.this);
                    List<NameValuePair> arg = new ArrayList<>();
                    arg.add(new BasicNameValuePair("quality", quality));
                    arg.add(new BasicNameValuePair("tz", current_tm));
                    jsonStr = sh.makeServiceCall(GetUrl, ServiceHandler.GET, arg, true, VideoActivity.this);
                    Log.i("VideoActivity", "Loadurl doinBackground jsonStr:" + jsonStr);
                    if (jsonStr != null) {
                        Log.i("VideoActivity", "doInBackground jsonStr in fine:" + jsonStr);
                        try {
                            if (jsonStr.length() > 0) {
                                JSONObject jsonObj = new JSONObject(jsonStr);
                                if (!jsonObj.isNull("error")) {
                                    error_load = 1;
                                    err = jsonObj.getString("error");
                                    error_msg = err;
                                } else if (!jsonObj.isNull("status_code") && jsonObj.getString("status_code").equals("401")) {
                                    error_load = 2;
                                    err = jsonObj.getJSONObject("data").getString("msg");
                                    error_msg = err;
                                } else {
                                    if (jsonObj.has("data")) {
                                        JSONObject data = jsonObj.getJSONObject("data");
                                        if (data.has("url")) {
                                            url = data.getString("url");
                                            LiveUrl = url;
                                        }
                                    }
                                }
                            } else {
                                error_load = 1;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            error_load = 1;
                        }
                    } else {
                        error_load = 1;
                    }

                } else {
                    url = pre_url;
                    // An empty reply marks success for onPostExecute, which then plays url.
                    jsonStr = "";
                }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.i("VideoActivity","onPostExecute error_load = "+error_load );
            // Clearing isRunningCh lets the next channel key post a new delayed load.
            isRunningCh = false;
            if (jsonStr != null) {
                // Error 1 is only logged, so the loading line stays up; error 2 shows the server
                // message and empties the saved access token.
                if (error_load == 1) {
                    Log.i("VideoActivity","error_load=1");
                } else if (error_load == 2) {
                    Toast.makeText(VideoActivity.this, error_msg, Toast.LENGTH_LONG).show();
                    Defines.setAccessToken(VideoActivity.this, "");
                    Defines.getAccessToken(VideoActivity.this);
                } else {
                    if (jsonStr.equals("show_login_box")) {
                        Defines.setAccessToken(VideoActivity.this, "");
                        Defines.getAccessToken(VideoActivity.this);
                    } else {
                        try {
                            // If the reply had no url, url stays null and Uri.parse throws
                            // NullPointerException: nothing plays and, as after an error answer,
                            // the loading line stays.
                            Uri uri = Uri.parse(url);
                            video.setVideoURI(uri);
                            video.requestFocus();
                            Log.i("VideoActivity","============Start Video Archive============");
                            Log.i("VideoActivity","onPostExecute video is START! uri:"+uri);
                            video.start();
                            
                            if(running_ETVNET_Arch){
                            	Log.i("VideoActivity","in Start Video and check Stop Start");
                            }
                        } catch (NullPointerException e) {
                            return;
                        }
                        top_loading.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // A null reply shows the no-internet message and closes the activity.
                Toast.makeText(VideoActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                backPress();
            }
        }
    }
}
