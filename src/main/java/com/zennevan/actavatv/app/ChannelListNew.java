/*
 * Shows the channels of one category as a grid of icons and names and opens the selected one in
 * the video player. onCreate reads the category id from the launching intent and, when the network
 * is up, starts a background task that fetches the channel list JSON, keeps only entries marked
 * allowed, and fills the shared GlobalItems list. On the UI thread the task then binds the grid to
 * an adapter over that list and installs a key listener whose enter key calls openChannel.
 * openChannel forwards the selected channel's id and bitrate, the raw JSON and the category to
 * VideoActivity. A login-required reply, an empty list or no reply at all ends the screen with a
 * toast.
 */
package com.zennevan.actavatv.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevan.actavatv.app.lib.Defines;
import com.zennevan.actavatv.app.lib.ImageLoader;
import com.zennevan.actavatv.app.lib.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListNew  extends ActionBarActivity {
    private static final String LOG_TAG = "ChannelListNew";
    private ProgressDialog pDialog;
    /**
     * Kept so onDestroy can cancel the fetch if the screen goes away first.
     */
    private AsyncTask<Void, Void, Void> loading;
    /**
     * Filled on the background thread by doInBackground and read on the UI thread afterwards; the
     * index of an item here is the grid position used by openChannel.
     */
    private List<Item> GlobalItems = new ArrayList<Item>();
    private JSONArray groups = null;
    private JSONObject j = null;
    String category_id;
    /**
     * jsonStr is the raw server reply: null means no reply, and the exact text "show_login_box"
     * means login is needed.
     */
    String jsonStr, access_token;
    /**
     * Both are whole seconds since the epoch, used to debounce openChannel.
     */
    int lastOpen, cur_time;

    @Override
        protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        category_id = getIntent().getStringExtra("cid");
        access_token = Defines.getAccessToken(this);
        setContentView(R.layout.activity_channel_list_new);
        WebView widget = (WebView) findViewById(R.id.widget);
        Defines.widgetCreate(widget);
        // Whenever the web widget gains focus, focus is moved on to the grid with its first cell
        // selected.
        widget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange (View v, boolean hasFocus) {
                if (hasFocus == true) {
                    GridView gridView = (GridView) findViewById(R.id.gridview);
                    gridView.requestFocusFromTouch();
                    gridView.setSelection(0);
                }
            }
        });
        // Without a network no task starts, so loading stays null and the grid stays empty.
        if(Defines.isNetworkConnected()) {
            loading = new GetChannelList().execute();
        } else {
            Toast.makeText(this, R.string.toast_error_connect_internet, Toast.LENGTH_LONG).show();
        }

    }

    public void openChannel() {
        GridView gridView = (GridView) findViewById(R.id.gridview);
        Intent intentNew;
        // AdapterView reports -1 when no cell is selected, which the check below rejects.
        Integer selected = gridView.getSelectedItemPosition();
        cur_time = (int)(System.currentTimeMillis() / 1000);

        // The gap must exceed one second, so with an open at 100 a press at 101 is ignored (1 > 1
        // is false) and one at 102 goes through; lastOpen starts at 0, so the first press always
        // passes this test.
        if (selected >= 0 && cur_time - lastOpen > 1) {
            intentNew=new Intent(ChannelListNew.this,VideoActivity.class);
            intentNew.putExtra("cid",Integer.toString(GlobalItems.get(selected).id) );
            intentNew.putExtra("bitrate",GlobalItems.get(selected).bitrate);
            intentNew.putExtra("pre_url", "");
            // The whole channel list is passed on with the category it came from.
            intentNew.putExtra("channel_list_json", jsonStr);
            intentNew.putExtra("category_id", category_id);
            if (Defines.isNetworkConnected() ) {
                startActivity(intentNew);
            } else {
                Toast.makeText(this, R.string.toast_error_connect_internet, Toast.LENGTH_LONG).show();
            }
            // Set even when the network check failed, so a retry right after the toast is also
            // held back.
            lastOpen = cur_time;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Menu is swallowed: returning true stops any further handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        // Back runs onBackPressed on key down; every key but menu is then reported as not handled.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // A list still loading is dropped with the screen, and its dialog closed.
        if (loading != null) loading.cancel(false);
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * One channel in the grid; since only entries with allowed equal to 1 are stored, allowed is
     * always 1 here.
     */
    private class Item {
        final String name;
        final int id;
        final String icon;
        final String bitrate;
        final int allowed;
        Item(String name, int id, String icon, String bitrate, int allowed) {
            this.name = name;
            this.id = id;
            this.icon = icon;
            this.bitrate = bitrate;
            this.allowed = allowed;
        }
    }



    /**
     * Caches a cell's two views in the cell's tag so a recycled cell skips the lookups.
     */
    class ViewHolder {
        TextView name;
        ImageView picture;
    }

    private class MyAdapter extends BaseAdapter {
        private Context context;

        private List<Item> items = new ArrayList<Item>();

        public MyAdapter(Context _context, List<Item> _items) {
            context = _context;
            // The adapter keeps the caller's list itself, so it reads GlobalItems directly.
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
            // The channel id doubles as the row id.
            return items.get(i).id;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {

	        // A new ImageLoader is made for every cell bound.
	        ImageLoader imageLoader = new ImageLoader(context);
            ViewHolder holder = null;

            // A fresh cell is inflated and gets a holder; a recycled one reuses the holder stored
            // in its tag.
            if (view == null ) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.gridview_item, viewGroup, false);

                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.text);
                holder.picture = (ImageView) view.findViewById(R.id.picture);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }


            final Item item = (Item) getItem(i);

            imageLoader.DisplayImage(item.icon, holder.picture);
            holder.name.setText(item.name);
            // A tap only writes a log line; channels open through the grid's key listener set in
            // onPostExecute.
            view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Log.e("TEST","TEST");
                    }
                });

            return view;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetChannelList extends AsyncTask<Void, Void, Void> {
        Boolean Success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created on the UI thread and not cancelable by the user; it is dismissed in
            // onPostExecute or onDestroy.
            pDialog = new ProgressDialog(ChannelListNew.this);

            pDialog.setMessage(getResources().getString(R.string.loading));
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Boolean IgnoreCache = false;
            String url = Defines.ETV_CHANNEL_LIST;

            // The category id from the intent fills the {category_id} slot of the URL template.
            url = url.replace("{category_id}",ChannelListNew.this.category_id);
            ServiceHandler sh = new ServiceHandler();
            // Stored in the activity field so onPostExecute and openChannel can both see it.
            jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, IgnoreCache, ChannelListNew.this);
            Integer allowed = 0;
            String bitrate = "";

            // A missing reply or the login marker skips parsing and is handled in onPostExecute.
            if (jsonStr != null && !jsonStr.equals("show_login_box")) {
                try {
                    j = new JSONObject(jsonStr);
                    if (j.has("data")) {
                        groups = j.getJSONArray("data");
                        // An empty data array leaves GlobalItems empty, which onPostExecute turns
                        // into the "No channel list" toast.
                        if (groups.length() > 0 ) {
                            for (int i = 0; i < groups.length(); i++) {
                                JSONObject jo = groups.getJSONObject(i);
                                // An entry without "files" is skipped even if allowed; only its
                                // first file supplies the bitrate.
                                if (jo.has("files")) {
                                    JSONArray files = jo.getJSONArray("files");
                                    JSONObject file = files.getJSONObject(0);
                                    // An entry missing either key gets "" and 0, not the previous
                                    // entry's value.
                                    bitrate = "";
                                    allowed = 0;
                                    if (file.has("bitrate")) bitrate = file.getString("bitrate");
                                    if (jo.has("allowed")) allowed = jo.getInt("allowed");
                                    // A missing "allowed" counts as 0, so entries with allowed 1,
                                    // 0 and absent yield one item.
                                    if (allowed == 1) {
                                        // name, id and icon are required; a missing one throws
                                        // JSONException, which stops the loop but keeps the items
                                        // already added.
                                        Item newItem = new Item(jo.getString("name"), jo.getInt("id"), jo.getString("icon"), bitrate, allowed);
                                        ChannelListNew.this.GlobalItems.add(newItem);
                                    }
                                }
                            }
                        } else {
                            // No data for that category go back!!!
                            return null;
                        }
                    } else {
                        Log.e(LOG_TAG, "No data category Go Back!!!");
                        // Without a "data" key the activity is finished and the list stays empty.
                        finish();
                    }

                } catch (JSONException e) {
                    // A parse error only logs the trace; items parsed so far remain in the list.
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog

            if (jsonStr != null){
                // The dialog is dismissed before any outcome is shown.
                if (pDialog.isShowing()) pDialog.dismiss();

                if (jsonStr.equals("show_login_box")) {
                    Log.i(LOG_TAG, "GetChannelList() show_login_box Go back" );
                    Toast.makeText(ChannelListNew.this, "Show Login Form Goto settings and check Login and passwd", Toast.LENGTH_LONG).show();
                    onBackPressed();
                } else {
                    // Empty here means no allowed entries or parsing that failed before adding
                    // any.
                    if ( ChannelListNew.this.GlobalItems.size() > 0 ) {
                        GridView gridView = (GridView) findViewById(R.id.gridview);
                        MyAdapter mAdapter = new MyAdapter(ChannelListNew.this, ChannelListNew.this.GlobalItems);
                        gridView.setAdapter(mAdapter);
                        // Focus and selection start on the first cell so a remote can navigate
                        // from there.
                        gridView.requestFocusFromTouch();
                        gridView.setSelection(0);

                        /**
                         * Key event for the selected Gridview item
                         * */
                        gridView.setOnKeyListener(new GridView.OnKeyListener() {

                            @Override
                            public boolean onKey(View view, int keyCode, KeyEvent event) {
                                // Key-up and other non-down actions are consumed; key-down returns
                                // false so the grid still moves its selection, and openChannel
                                // reads the selection before that move.
                                if(event.getAction() != KeyEvent.ACTION_DOWN) {
                                    return true;
                                } else {
                                    if (Defines.isEnterKey(keyCode)) {
                                        openChannel();
                                    }
                                    return false;
                                }
                            }
                        });

                    } else {
                        Toast.makeText(ChannelListNew.this, "No channel list", Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                }

            } else {

                // A null reply reaches here, which onCreate's check alone does not prevent.
                if (pDialog.isShowing()) pDialog.dismiss();
                Toast.makeText( ChannelListNew.this, "No channel list, Please check Internet connection!", Toast.LENGTH_LONG).show();

                onBackPressed();

            }
        }
    }
}
