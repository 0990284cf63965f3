/*
 * Runs the app's home screen: a top grid opens the channel list or the video archive, and a bottom
 * grid opens the app's settings or the system settings. It also checks for messages and permission
 * flags about once a minute through a self-reposting Runnable on the UI Handler. That polling is
 * stopped while another screen, a stop or a message dialog is active, and restarted afterwards.
 * When a login and password are stored, it also asks a server for a newer version code at start.
 * If there is one, it downloads the package to external storage and opens the installer only when
 * the package's signature matches the installed app.
 */
package com.zennevan.actavatv.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevan.actavatv.app.lib.CustomGridView;
import com.zennevan.actavatv.app.lib.Defines;
import com.zennevan.actavatv.app.lib.ServiceHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All nested tasks and adapters are inner classes, so they read and write this activity's fields
 * directly, including from background threads in doInBackground.
 */
public class Global extends ActionBarActivity {

    /**
     * Set in onCreate and returned by getInstance, so it always refers to the most recently
     * created instance.
     */
    private static Global instance;
    private static String LOG_TAG = "Global";
    private ProgressDialog pDialog;
    String refresh_token;
    String access_token;
    Runnable updatemsg;
    public Handler handler;
    WebView widget;
    /**
     * Epoch seconds of the last accepted openChannel call, used to ignore repeated opens within
     * about two seconds.
     */
    public int lastOpen;
    public int cur_time;
    public Runnable pos;
    /**
     * Filled once in GetChannelList.onPreExecute; openChannel dispatches on groupId -10 (channel
     * list) and -5 (video archive).
     */
    private List<Item> GlobalItems = new ArrayList<>();
    /**
     * Bottom-row items; the bottom key listener dispatches on groupId -1 (app settings) and -2
     * (system settings).
     */
    private List<Item> GlobalItemsBottom = new ArrayList<>();
    private String login;
    private String password;
    private String emptylogin;
    /**
     * True while the polling Runnable is scheduled; openChannel, onStop and a shown message dialog
     * clear it, and onResume restarts polling only when it is false.
     */
    Boolean updateRunnable = false;
    /**
     * True from UpdateMessages.onPreExecute until its onPostExecute, so the polling Runnable never
     * runs two checks at once.
     */
    Boolean updatemessages = false;
    /**
     * Both default to true until a permissions response overwrites them; etvnetvod is passed to
     * the video archive screen as an intent extra.
     */
    Boolean channellive = true;
    Boolean etvnetvod = true;

    /**
     * One grid cell: label, image resource, and a negative groupId that selects the action taken
     * when the cell is chosen.
     */
    private class Item{
        final String name;
        final int drawableId;
        final int groupId;

        Item(String name, int drawableId, int groupId)
        {
            this.name = name;
            this.drawableId = drawableId;
            this.groupId = groupId;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Global.instance=this;
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_global);

        Log.i(LOG_TAG, "BOARD:" + Defines.DEVICE_BOARD);
        Log.i(LOG_TAG, "BRAND:" + Defines.DEVICE_BRAND);
        Log.i(LOG_TAG, "HARDWARE:" + Defines.DEVICE_HARDWARE);
        Log.i(LOG_TAG, "ID:" + Defines.DEVICE_ID);
        Log.i(LOG_TAG, "MANUFACTURE:" + Defines.DEVICE_MANUFACTURER);
        Log.i(LOG_TAG, "MODEL:" + Defines.DEVICE_MODEL);
        Log.i(LOG_TAG, "NAME:" + Defines.DEVICE_NAME);
        Log.i(LOG_TAG, "PRODUCT:" + Defines.DEVICE_PRODUCT);

        // Only a cached copy; openChannel reads the token again so a value changed by the DEL key
        // or elsewhere is used.
        access_token = Defines.getAccessToken(this);
        String old_refresh_token = Defines.loadSettingsParam("refresh_token", "", this);
        Log.i(LOG_TAG, "old_refresh_token set:" + !old_refresh_token.equals(""));
        login = Defines.loadSettingsParam("login","",this);
        password = Defines.loadSettingsParam("password","",this);
        // Always started, because it builds both menus; the update and message checks below need
        // both credentials to be non-empty.
        new GetChannelList().execute();

        if (!login.equals("") && !password.equals("")) {
            Log.i(LOG_TAG, "login or pass are not empty");

            new CheckUpdates().execute();
            new UpdateMessages().execute();
        }

        widget = (WebView) findViewById(R.id.widget);
        Defines.widgetCreate(widget);
        // Keeps D-pad focus off the web widget: as soon as it gains focus, focus moves to the top
        // grid with its first cell selected.
        widget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    CustomGridView gridview = (CustomGridView) findViewById(R.id.gridview);
                    gridview.requestFocusFromTouch();
                    gridview.setSelection(0);
                }
            }
        });

        // Created on the UI thread, so the Runnable and everything it starts are posted to the
        // main looper.
        handler= new Handler();
        // Each run marks polling as active, starts a check unless one is running, and re-posts
        // itself after 60000 ms, that is every minute.
        updatemsg = new Runnable()
        {
            public void run()
            {
                Log.i(LOG_TAG,"UPDATE MESSAGES every Hour");
                updateRunnable = true;
                // Not while one is under way, such as the one started with the screen.
                if (!updatemessages) new UpdateMessages().execute();
                Log.i(LOG_TAG,"updatemessages:"+updatemessages.toString());
                handler.postDelayed(updatemsg,60000);
            }
        };
        // Runs the first tick synchronously, which sets updateRunnable, so the onResume that
        // follows onCreate does not schedule a second chain.
        updatemsg.run();
    }

    public static Global getInstance(){
        return instance;
    }

    @Override
    public boolean onKeyDown(final int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        }

        if(keyCode==KeyEvent.KEYCODE_DEL) {
            Log.i(LOG_TAG, "!!!!!!!!!!!!!!CLEAR Access Token!!!!!!!!!");
            // The new value is written to storage, so the next openChannel reads it through
            // Defines.getAccessToken.
            Defines.setAccessToken(this, "ACCESS_TOKEN_PLACEHOLDER");
            Defines.setSettingsParam("refresh_token","REFRESH_TOKEN_PLACEHOLDER", this);
        }

       return keyCode == KeyEvent.KEYCODE_F2;
    }

    /**
     * Caches a cell's label and image views on the recycled view's tag so getView does not look
     * them up again.
     */
    class ViewHolder {
        TextView name;
        ImageView picture;
    }

    /**
     * Adapter for the top grid; item ids are the drawable resource ids, and cells use the
     * gridview_item3 layout.
     */
    class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Item> items = new ArrayList<>();

        public MyAdapter(Context context, List<Item> _items) {
            inflater = LayoutInflater.from(context);
            items = _items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i)
        {
            return items.get(i);
        }
        public long getItemId(int i)
        {
            return items.get(i).drawableId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates and tags a new cell only when no recycled view is given; otherwise it
            // reuses the holder stored on the view.
            if (view == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.gridview_item3, viewGroup, false);

                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.text);
                holder.picture = (ImageView) view.findViewById(R.id.picture);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Item item = (Item) getItem(i);
            holder.picture.setImageResource(item.drawableId);
            holder.name.setText(item.name);
            // The click ignores index i: openChannel acts on the grid's currently selected
            // position instead.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(LOG_TAG, "onClick");
                    openChannel();
                }
            });
            return view;
        }
    }

    /**
     * Same as MyAdapter but with the gridview_item4 layout; clicking a bottom cell also calls
     * openChannel, which reads the top grid's selection.
     */
    class MyAdapterBottom extends BaseAdapter
    {
        private List<Item> items = new ArrayList<>();
        public MyAdapterBottom(List<Item> _items) {
            items = _items;
        }
        public int getCount() {
            return items.size();
        }

        public Object getItem(int i)
        {
            return items.get(i);
        }
        public long getItemId(int i)
        {
            return items.get(i).drawableId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.gridview_item4, viewGroup, false);

                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.text);
                holder.picture = (ImageView) view.findViewById(R.id.picture);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Item item = (Item) getItem(i);
            holder.picture.setImageResource(item.drawableId);
            holder.name.setText(item.name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChannel();
                }
            });
            return view;
        }
    }

    /**
     * Opens the screen for the top grid's selected cell. It needs a selection (position is -1 when
     * there is none), at least two whole seconds since the last accepted call, a network
     * connection and a non-empty access token. For example, with lastOpen=100, a call at 101 gives
     * a difference of 1 and is ignored, while a call at 102 proceeds. lastOpen is updated before
     * the network check, so a failed attempt also starts the interval.
     */
    public void openChannel(){
        access_token = Defines.getAccessToken(this);
        CustomGridView gridview = (CustomGridView) findViewById(R.id.gridview);
        int position = gridview.getSelectedItemPosition();
        Log.i(LOG_TAG, "position:" + position);
        cur_time = (int) (System.currentTimeMillis()/1000);
        if(position>=0 && cur_time-lastOpen>1) {
            lastOpen = cur_time;
            int id = GlobalItems.get(position).groupId;
            if(!Defines.isNetworkConnected()){
                Toast.makeText(this, R.string.toast_error_connect_internet, Toast.LENGTH_LONG).show();
            }else{
                if (!access_token.equals("")) {
                    if (id == -10) {
                        // Polling stops before leaving so it does not run behind the new screen;
                        // clearing the flag lets onResume restart it on return.
                        handler.removeCallbacks(updatemsg);
                        updateRunnable=false;
                        Log.i(LOG_TAG,"Goto ChannelList ");
                        Intent intent = new Intent(this, ChannelList.class);
                        startActivity(intent);
                    }
                    if (id == -5) {
                        handler.removeCallbacks(updatemsg);
                        updateRunnable=false;
                        Log.i(LOG_TAG,"Goto EtvnetandroidActivity ");
                        Intent intent = new Intent(this, EtvnetandroidActivity.class);
                        // Passes the archive permission from the most recent message response, or
                        // true if none arrived.
                        intent.putExtra("etvnetvod",etvnetvod);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.toast_access_denied, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy()");
        handler.removeCallbacks(updatemsg);
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume()");
        if(updateRunnable==false) {
            Log.i(LOG_TAG, "Start UPDATEMSG Runnable");
            updatemsg.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(updatemsg);
        updateRunnable = false;
        Log.i(LOG_TAG, "onStop()");
    }

    @SuppressLint("StaticFieldLeak")
    private class SendConfirmMessage extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected Void doInBackground(JSONObject... jsonObjects) {
            ServiceHandler sh = new ServiceHandler();
            String jsonret = sh.makePOSTServiceCall(Defines.MSG_URL_CONFIRM, jsonObjects[0]);
            Log.i(LOG_TAG,"RETURN from MSG_ID STATUS:"+jsonret.toString());

            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateMessages extends AsyncTask<Void, Void, Void> {
        String Message;
        Integer msg_id;
        String login;
        String password;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resetting here means a message from an earlier run is never shown twice.
            Message = "";
            updatemessages = true;
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            // Read again on every run so credentials changed in settings take effect without
            // recreating the activity; these fields hide the outer ones.
            login = Defines.loadSettingsParam("login","",Global.this);
            password = Defines.loadSettingsParam("password","",Global.this);

            // The {username} and {password} markers in the URL template are replaced with
            // URI-encoded values.
            String url = Defines.MSG_URL.replace("{username}",Uri.encode(login));
            url = url.replace("{password}",Uri.encode(password));
            // Here one non-empty credential is enough to send the request, unlike onCreate, which
            // needs both.
            if(!login.equals("") || !password.equals("")) {
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, false);

                if (jsonStr != null && !jsonStr.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Flags change only when both keys are present; a reply carrying just one
                        // leaves both as they were.
                        if (jsonObj.has("channellive") && jsonObj.has("etvnetvod")) {
                            Log.i(LOG_TAG,"got Permissions");
                            channellive = jsonObj.getBoolean("channellive");
                            etvnetvod = jsonObj.getBoolean("etvnetvod");
                            Log.i(LOG_TAG,"channellive:"+channellive);
                            Log.i(LOG_TAG,"etvnetvod:"+etvnetvod);
                        }

                        // A message counts only with its msg_id; an empty message string keeps
                        // Message empty, so no dialog appears.
                        if (jsonObj.has("message") && jsonObj.has("msg_id")){
                            msg_id = jsonObj.getInt("msg_id");
                            String mes = jsonObj.getString("message");
                            Log.i(LOG_TAG, "MSG:" + mes);
                            if (mes.length()>0)
                                Message = mes;
                            else
                                Message = "";
                        }

                    } catch (JSONException e) {
                        // A malformed reply is logged and leaves Message empty and the flags
                        // unchanged.
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before any dialog is built, so a later tick can start a new check.
            updatemessages = false;
            Log.i(LOG_TAG,"onPostExecute updatemessages = false");
            if (!Message.equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Global.this);
                alertDialogBuilder.setTitle("Сообщение:").setMessage(Message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // OK confirms the message with u, p, status "1" and the msg_id, then restarts
                    // polling; that run starts a new check at once, since updatemessages is
                    // already false.
                    public void onClick(DialogInterface dialog, int id) {
                        ServiceHandler sh = new ServiceHandler();
                        String u = Defines.loadSettingsParam("login","",Global.this);
                        String p = Defines.loadSettingsParam("password","",Global.this);
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("u",u);
                            jsonObj.put("p", p);
                            jsonObj.put("status", "1");
                            jsonObj.put("msg_id", msg_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i(LOG_TAG, "msg_id:" + msg_id);
                        new SendConfirmMessage().execute(jsonObj);
                        updatemsg.run();
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // Polling pauses while the dialog is open so another reply cannot stack a second
                // dialog; pressing OK resumes it.
                handler.removeCallbacks(updatemsg);
                updateRunnable = false;

                alertDialog.show();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetChannelList extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Global.this);
            pDialog.setMessage(getResources().getString(R.string.loading));
            pDialog.setCancelable(false);
            pDialog.show();
            GlobalItems.add(new Item("Каналы", R.drawable.all_channels1, -10));
            GlobalItems.add(new Item("Видео Архив", R.drawable.vod, -5));
            GlobalItemsBottom.add(new Item("Настройки APP", R.drawable.settings1, -1));
            GlobalItemsBottom.add(new Item("Настройки", R.drawable.settings1, -2));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is not cancelable, so this dismissal is the only way it closes after
            // loading.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            CustomGridView gridview = (CustomGridView) findViewById(R.id.gridview);
            gridview.setAdapter(new MyAdapter(Global.this,GlobalItems));
            gridview.requestFocusFromTouch();
            // Consumes every non-down event; on an Enter-type key down it opens the selected cell,
            // and it returns false so the grid still handles the key.
            gridview.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View params, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    if(Defines.isEnterKey(i)) {
                        openChannel();
                       return false;
                    }
                    return false;
                }
            });
            final CustomGridView gridview_bottom = (CustomGridView)findViewById(R.id.bottom_gridview);
            gridview_bottom.setAdapter(new MyAdapterBottom(GlobalItemsBottom));
            gridview_bottom.requestFocusFromTouch();
            // The bottom grid starts its own screens here instead of through openChannel; a click
            // on one of its cells goes to openChannel instead.
            gridview_bottom.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View params, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    // A negative selected position means no cell is selected, so Enter does
                    // nothing.
                    if(Defines.isEnterKey(i) && gridview_bottom.getSelectedItemPosition() >= 0) {
                        int position = gridview_bottom.getSelectedItemPosition();
                        int id = GlobalItemsBottom.get(position).groupId;
                        if (id == -1) {
                            Intent intent = new Intent(Global.this,SettingActivity.class);
                            startActivity(intent);
                        }
                        if (id == -2) {
                            Intent dialogIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            // The system settings screen is started with NEW_TASK so it opens in
                            // its own task rather than on this activity's stack.
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(dialogIntent);
                        }
                    }
                    return false;
                }
            });

            // The bottom grid took focus at setup, so focus and selection return to the top grid's
            // first cell last.
            gridview.requestFocus();
            gridview.setSelection(0);
        }

    }


    @SuppressLint("StaticFieldLeak")
    private class LoadUpdates extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        long total = 0;

        @Override
        protected void onPreExecute(){
            dialog = ProgressDialog.show(Global.this, "", "Загрузка обновлений...", true);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // The same path is returned even when the download fails, so onPostExecute relies on
            // the signature check to reject a missing or partial file.
            String path=Environment.getExternalStorageDirectory()+"/zennevan.apk";
            try {
                Log.i(LOG_TAG,"Download update...");
                URL url = new URL(sUrl[0]);
                Log.i(LOG_TAG, "New Update from:" + url.toString());
                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(path);

                // Reads up to 1024 bytes per pass and adds the real count each time; three full
                // reads show a total of 3072 in the title.
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    publishProgress("");
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Failures are only logged; the path is still returned for the signature check.
                Log.e(LOG_TAG, "Update download failed", e);
            }
            return path;
        }

        @Override
        protected void onProgressUpdate(String... item) {
            dialog.setTitle("Загрузка обновлений ("+Long.toString(total)+")...");
        }

        @Override
        protected void onPostExecute(String path){
            dialog.dismiss();
            // A rejected package is never handed to the installer; the dialog has already been
            // dismissed.
            if (!hasMatchingSignature(path)) {
                Log.e(LOG_TAG, "Update package signature does not match installed application");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            startActivity(intent);
            Log.i(LOG_TAG,"UPDATE DONE");
        }

    }

    /**
     * Returns true only when the archive parses, names this same package, carries at least one
     * signature, and its signature array equals the installed app's in content and order. An
     * unreadable file, a different package name or a lookup failure returns false.
     */
    private boolean hasMatchingSignature(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the login and the installed versionCode on the UI thread, then in the background picks
     * a reachable update URL, fills it in and reads version and file from the reply. onPostExecute
     * starts LoadUpdates only when the server version is higher.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckUpdates extends AsyncTask<Void, Void, Void> {
        String login;
        /**
         * Zero means unknown; a failed package lookup leaves it at zero, and onPostExecute then
         * never starts a download.
         */
        int current_version = 0;
        int server_version = 0;
        String file_name;
        String password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            login = Defines.loadSettingsParam("login","",Global.this);
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, 0);
                current_version = packageInfo.versionCode;
                Log.i(LOG_TAG, "CheckUpdates current_version:" + current_version);
            } catch (PackageManager.NameNotFoundException e) {
                e.getStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            String urlupdate = "";
            String urlupdate_one = Defines.UPDATE_URL_API;
            String urlupdate_second = Defines.UPDATE_URL;
            try {
                URL neturl = new URL(urlupdate_one);
                Boolean reachable = false;
                try {
                    // Probes the first host for up to 2000 ms; an IOException counts as
                    // unreachable, so the second URL is used.
                    reachable = InetAddress.getByName(neturl.getHost()).isReachable(2000);
                } catch (IOException e) {
                }
                if(reachable) {
                    urlupdate = urlupdate_one;
                    Log.i(LOG_TAG,"url ONE");
                }
                else {
                    Log.i(LOG_TAG,"url SECOND");
                    urlupdate = urlupdate_second;
                }
            } catch (MalformedURLException e) {
                // A malformed first URL leaves urlupdate empty and skips the request entirely.
                e.printStackTrace();
            }
            Log.i(LOG_TAG,"urlupdate:"+urlupdate);
            if(urlupdate!=""){
                // Fills the {login} and {version} markers; for example, installed version 12
                // becomes "12" in the URL.
                urlupdate = urlupdate.replace("{login}", Uri.encode(login));
                urlupdate = urlupdate.replace("{version}", Integer.toString(current_version));
                if (!Defines.DEVICE_MODEL.equals("")) {
                    // The device model is added as an extra board parameter only when it is
                    // non-empty.
                    urlupdate += "&board=" + Uri.encode(Defines.DEVICE_MODEL);
                }
                // Checked again here because onPostExecute also needs a login; without one no
                // request is made and server_version stays 0.
                if(!login.equals("")){
                    String jsonStr = sh.makeServiceCall(urlupdate, ServiceHandler.GET, false);

                    if (jsonStr != null && !jsonStr.equals("")) {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonStr);
                            // Both fields are read only when a version is present; otherwise
                            // server_version stays 0.
                            if (jsonObj.has("version")) {
                                server_version = jsonObj.getInt("version");
                                Log.i(LOG_TAG, "CheckUpdates server_version:" + server_version);
                                file_name = jsonObj.getString("file");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(!login.equals("")) {
                // With current 12 and server 13 the download starts from UPDATE_PATH plus the file
                // name; if the server reports 12 or nothing (0), only "No updates" is logged.
                if (current_version > 0 && server_version > 0 && current_version < server_version) {
                    Log.i(LOG_TAG,"Trying get update...:"+Integer.toString(server_version));
                    new LoadUpdates().execute(Defines.UPDATE_PATH+file_name);
                }
                else
                    Log.e(LOG_TAG,"No updates");
            }
        }
    }

}
