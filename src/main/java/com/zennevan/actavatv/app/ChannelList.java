/*
 * Shows a grid of channel categories and opens the chosen one in ChannelListNew. onCreate clears
 * two shared singleton lists and starts two background tasks: one reads the user's settings, the
 * other loads the category list and then a list of channel numbers. Both tasks write fields of the
 * enclosing activity (GlobalItems, Success, SuccessSettings, pDialog) and report back on the UI
 * thread. There, a rejected or failed reply clears the stored access token and leaves the screen.
 * onDestroy cancels both tasks and dismisses the dialog, so it relies on onCreate having created
 * them.
 */
package com.zennevan.actavatv.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevan.actavatv.app.lib.CategoryList;
import com.zennevan.actavatv.app.lib.ChannelsCategories;
import com.zennevan.actavatv.app.lib.Defines;
import com.zennevan.actavatv.app.lib.ImageLoader;
import com.zennevan.actavatv.app.lib.ServiceHandler;
import com.zennevan.actavatv.app.lib.sPultChList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelList extends ActionBarActivity {
	private JSONArray groups = null;
	/**
	 * Filled by the background task and then handed to the adapter by reference, so a grid
	 * position equals the index of the item in this list.
	 */
	private List<Item> GlobalItems = new ArrayList<>();
	private static String LOG_TAG = "ChannelList";
	private ProgressDialog pDialog;
	private AsyncTask<Void, Void, Void> settingsLoading, categoriesLoading;
	String access_token;
	Boolean after_autoload = false;
	/**
	 * cur_time and lastOpen are whole seconds since the epoch and are used only to throttle
	 * openCategory.
	 */
	public int cur_time, lastOpen, bg_id;
	public Boolean Success = false;
	public Boolean SuccessSettings = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
		// Both singleton lists are cleared here, before the categories task adds its entries to
		// them.
		actionBar.hide();
		CategoryList.getInstance().clearItems();
        sPultChList.getInstance().clearItems();
		setContentView(R.layout.activity_channel_list);
		access_token = Defines.getAccessToken(this);
		// The task handles are kept so onDestroy can cancel whatever is still running.
		settingsLoading = new GetSettings().execute();
		categoriesLoading = new GetCategoriesList().execute();

		WebView widget = (WebView)findViewById(R.id.widget);
		Defines.widgetCreate(widget);
		// When the web widget takes focus, focus moves to the grid and its first cell is selected,
		// so key navigation stays on the grid.
		widget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				if (isFocused) {
					GridView gridview = (GridView) findViewById(R.id.gridview);
					gridview.requestFocusFromTouch();
					gridview.setSelection(0);
				}
			}
		});

    }

	/**
	 * The Menu key is consumed. Back calls onBackPressed unless after_autoload is set, and in both
	 * cases still returns false, reporting the key as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!after_autoload) {
				onBackPressed();
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// What is still loading is dropped with the screen, and its dialog closed.
		settingsLoading.cancel(false);
		categoriesLoading.cancel(false);
		if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * A category_id above zero opens that category directly, and otherwise the grid's selected
	 * position chooses the item: a call with -1 while position 2 is selected opens
	 * GlobalItems.get(2).id. Repeated opens are throttled: with lastOpen at 100, a cur_time of 101
	 * fails the test that the gap is over 1, and 102 passes.
	 */
	public void openCategory(int category_id) {

		GridView gridview = (GridView) findViewById(R.id.gridview);
		int idS = gridview.getSelectedItemPosition();
		cur_time = (int)(System.currentTimeMillis()/1000);
		if ((idS >= 0 || category_id > 0) && (cur_time - lastOpen > 1)) {
			lastOpen = cur_time;
			Intent i = new Intent(this, ChannelListNew.class);
			if (category_id > 0) {
				i.putExtra("cid", Integer.toString(category_id));
			} else {
				i.putExtra("cid", Integer.toString(GlobalItems.get(idS).id));
			}
			// The activity starts only when a connection is reported, but lastOpen was already
			// updated, so a failed attempt also starts the throttle.
			if (Defines.isNetworkConnected()) {
				startActivity(i);
			} else {
				Toast toast = Toast.makeText(ChannelList.this, R.string.toast_error_connect_internet, Toast.LENGTH_LONG);
				toast.show();
			}
			lastOpen = cur_time;
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class GetSettings extends AsyncTask<Void, Void, Void> {
		String jsonSettings;
		@Override
		protected Void doInBackground(Void... arg0) {
			// The settings URL has {username} and {password} placeholders, which are replaced by
			// the saved login and password after URI encoding so that reserved characters survive
			// in the query.
			String url_updsettings = Defines.GET_UPDSTTINGS;
			String l  = Defines.loadSettingsParam("login","",ChannelList.this);
			String p  = Defines.loadSettingsParam("password","",ChannelList.this);
			url_updsettings = url_updsettings.replace("{username}", Uri.encode(l)).replace("{password}", Uri.encode(p));
			ServiceHandler sh = new ServiceHandler();
			jsonSettings = sh.makeServiceCall(url_updsettings, ServiceHandler.GET, false);
			Log.i(LOG_TAG, "doinBackground jsonSettings:" + jsonSettings);
			try {
				if (jsonSettings != null) {
					JSONObject jsonObj = new JSONObject(jsonSettings);
					if (jsonObj.has("data")) {
						// Settings are taken only when data holds exactly one object. Its tz_name
						// is saved as the timeshift setting and its live_quality_code as
						// live_quality.
						if (jsonObj.getJSONArray("data").length() == 1) {
							JSONArray data = jsonObj.getJSONArray("data");
							String ts_format = data.getJSONObject(0).getString("live_quality");
							ts_format = data.getJSONObject(0).getString("live_quality_code");
							String ts_name = data.getJSONObject(0).getString("tz_name");
							Defines.setSettingsParam("timeshift", ts_name,ChannelList.this);
							Defines.setSettingsParam("live_quality", ts_format,ChannelList.this);
							SuccessSettings = true;
						}
					}
				} else {
					// A null reply sets SuccessSettings to false, and a reply without exactly one
					// data object leaves it at its initial false.
					SuccessSettings = false;
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.i(LOG_TAG, "GetSettings onPostExecute jsonSettings:" + jsonSettings + " Success:" + SuccessSettings.toString());
			// Only a non-null reply that gave no settings counts as a rejection: the token is
			// cleared and the screen is left. A null reply is ignored here.
			if (jsonSettings != null) {
				if (!SuccessSettings) {
					Log.i(LOG_TAG, "NOT SUCCESS!!!");
					Defines.setAccessToken(ChannelList.this,"");
					onBackPressed();
				}
			}

		}

	}


    @SuppressLint("StaticFieldLeak")
    private class GetCategoriesList extends AsyncTask<Void, Void, Void> {
        String jsonStr;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built on the UI thread and cannot be cancelled, so it stays until
            // onPostExecute or onDestroy dismisses it.
            pDialog = new ProgressDialog(ChannelList.this);
            pDialog.setMessage("Загрузка");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String url = Defines.ETV_CATEGORY_LIST;
            ServiceHandler sh = new ServiceHandler();
            Log.i(LOG_TAG, "GetCategoriesList() url:"+url);
            jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, false, ChannelList.this);
            Log.i(LOG_TAG, "GetCategoriesList jsonStr:" + jsonStr);
            // The literal reply show_login_box is not JSON. It skips parsing and is handled in
            // onPostExecute as a request to log in again.
            if (jsonStr != null && !jsonStr.equals("show_login_box")) {
				try {
					JSONObject j = new JSONObject(jsonStr);
					if (j.has("data")) {
						groups = j.getJSONArray("data");
                        // Success is set as soon as data exists, even if no entry has both name
                        // and id. Entries missing either one are skipped and never shown.
                        Success = true;
						if (groups != null) {
							for (int i = 0; i < groups.length(); i++) {
								JSONObject c = groups.getJSONObject(i);
								if (c.has("name") && c.has("id")) {
									final String name = c.getString("name");
									final int id = c.getInt("id");
									GlobalItems.add(new Item(name, id));
									CategoryList.getInstance().addElement(c.getInt("id"), c.getString("name"));
								}
							}
                            String login  = Defines.loadSettingsParam("login","",ChannelList.this);
                            String psw  = Defines.loadSettingsParam("password","",ChannelList.this);
                            JSONArray data;
                            ChannelsCategories ChCat = new ChannelsCategories();
                            // A second request, made with the saved login and password, fetches
                            // channel number records, and each record's position in the reply
                            // becomes its index in sPultChList. An IOException here is caught
                            // below and leaves Success true with the categories already added.
                            data = ChCat.getPultNumbersByChannels(login, psw);
                            if (data!=null) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    sPultChList.getInstance().addElement(i,obj.getString("name"),obj.getInt("localid"),obj.getInt("etvnetid"));
                                }
                            }
						}
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
                    e.printStackTrace();
                }
			}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
			super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
			Log.i(LOG_TAG, "onPostExecute jsonStr:"+jsonStr);
			// There are three outcomes. show_login_box clears the token and goes back. A parsed
			// list fills the grid. Anything else, including a null reply or one without data,
			// shows the error toast and goes back.
			if (jsonStr!=null && jsonStr.equals("show_login_box")) {
				Log.i(LOG_TAG, "onPostExecute Go Back");
				Defines.setAccessToken(ChannelList.this,"");
				onBackPressed();
			} else if (jsonStr != null && Success) {
                GridView gridview = (GridView) findViewById(R.id.gridview);
                ListAdapter adapter = new MyAdapter(ChannelList.this, GlobalItems);
                gridview.setAdapter(adapter);
				gridview.requestFocusFromTouch();
				gridview.setSelection(0);
                // Enter on ACTION_DOWN opens the selected cell through openCategory(-1), and every
                // other key action is consumed by returning true.
                gridview.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
							return true;
                        if (Defines.isEnterKey(keyCode)) {
                            openCategory(-1);
                        }
                        return false;
                    }
                });
            } else {
					Log.i(LOG_TAG, "Not Success, Get Toast");
				Toast.makeText(ChannelList.this, R.string.error_user_name_passwd,Toast.LENGTH_LONG).show();
				onBackPressed();
			}
        }
    }

	class ViewHolder {
		TextView name;
		ImageView picture;
	}

	private class MyAdapter extends BaseAdapter {
		private Context context;
		private List<Item> items = new ArrayList<>();

		public MyAdapter(Context _context, List<Item> _rowItems) {
			this.context = _context;
			this.items = _rowItems;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int index) {
			return items.get(index);
		}

		public long getItemId(int index) {
			// The item id is the category id, not the grid position.
			return items.get(index).id;
		}

		/**
		 * Rows are recycled through the ViewHolder stored in the view's tag, so findViewById runs
		 * only when a new row is inflated.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			new ImageLoader(context);
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.gridview_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.text);
				holder.picture = (ImageView) convertView.findViewById(R.id.picture);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Item rowItem = (Item)getItem(index);
			Resources res = context.getResources();
			// The picture is found by name: an item with id 7 looks up the drawable group_7 in the
			// app's own package.
			int resID = res.getIdentifier("group_" + rowItem.id , "drawable", context.getPackageName());
			holder.picture.setImageResource(resID);
			holder.name.setText(rowItem.name);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG,"TEST");
				}
			});
			return convertView;
		}
	}

	private class Item {
		final String name;
		final int id;

		Item(String _name, int _id) {
			this.name = _name;
			this.id = _id;
		}
	}

}
