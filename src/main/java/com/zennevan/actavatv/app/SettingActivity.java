/*
 * Shows and saves the account's login, password, time zone and live quality. On creation it reads
 * the stored credentials and, only when login, password and access token are all present, starts
 * GetTimezones; otherwise it returns to Global. GetTimezones fetches the zone and quality lists
 * and the user's server settings off the UI thread, then fills both spinners. The save button maps
 * the chosen spinner positions back to codes through the value lists GetTimezones filled, stores
 * everything locally and posts it to the server through UpdateSettings.
 */
package com.zennevan.actavatv.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zennevan.actavatv.app.lib.Defines;
import com.zennevan.actavatv.app.lib.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends ActionBarActivity {
    private static String LOG_TAG = "SettingActivity";

    /**
     * Created by GetTimezones before loading starts, and dismissed in its onPostExecute or in
     * onDestroy, whichever runs first.
     */
    private ProgressDialog pDialog;
    /**
     * Kept so that onDestroy can cancel the running load.
     */
    private AsyncTask<Void, Void, Void> loading;
    /**
     * Filled from the "login" and "password" settings on creation, replaced by the text fields on
     * save, and read by GetTimezones on its worker thread.
     */
    public String l;
    public String p;
    /**
     * The codes sent to the server and stored under "timeshift" and "live_quality" on save.
     */
    public String tm_val;
    public String qa_val;
    String access_token;
    /**
     * Parallel to the display lists of GetTimezones: index i holds the code for the name shown at
     * position i of the matching spinner.
     */
    List<String> list_quality_val;
    List<String> list_ts_val;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.title_text);

        final EditText lg = (EditText) findViewById(R.id.setting_login);
        final EditText pas = (EditText) findViewById(R.id.setting_password);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        final Spinner qualitySpinner = (Spinner) findViewById(R.id.spinner_quality);
        // Highlights the time zone spinner while it has focus, so the focused control is visible
        // when navigating with a remote.
        spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundColor(Color.parseColor("#abd8ff"));
                } else {
                    view.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        });

        // загружаем Login и Password из файла Settings
        l = Defines.loadSettingsParam("login", "", SettingActivity.this);
        p = Defines.loadSettingsParam("password", "", SettingActivity.this);
        access_token = Defines.getAccessToken(SettingActivity.this);

        lg.setText(l);
        pas.setText(p);

        // All three values must be non-empty before anything is loaded from the server.
        if (!l.equals("") && !p.equals("") && !access_token.equals("")) {
            Log.i(LOG_TAG, "Start GetTimeZones l:" + l);
            loading = new GetTimezones().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.i(LOG_TAG, "Go Backa Global");
            Toast.makeText(this, R.string.login_and_passwd_empty, Toast.LENGTH_LONG).show();
            // The token is cleared and Global is told through the "emptylogin" extra why it was
            // reopened.
            Defines.setAccessToken(this, "");
            Intent backa = new Intent(this, Global.class);
            backa.putExtra("emptylogin", "empty");
            startActivity(backa);
            finish();
        }

        Button button = (Button) findViewById(R.id.setting_button_save);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int tm_position = spinner.getSelectedItemPosition();
                int qa_position = qualitySpinner.getSelectedItemPosition();
                // For example, if the second time zone is selected, position 1 returns the tz_name
                // of the second entry in the server's timezones array.
                tm_val = list_ts_val.get(tm_position);
                qa_val = list_quality_val.get(qa_position);

                l = lg.getText().toString();
                p = pas.getText().toString();

                Log.i(LOG_TAG, "tm_val:" + tm_val);
                Log.i(LOG_TAG, "qa_val:" + qa_val);

                //update on server
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("u", l);
                    jsonObj.put("p", p);
                    jsonObj.put("tz_name", tm_val);
                    jsonObj.put("live_quality", qa_val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // The settings are stored locally whether or not the post later succeeds, so the
                // next load preselects the same entries.
                if(!l.equals("") && !p.equals("")) {
                    Defines.setSettingsParam("login", l, SettingActivity.this);
                    Defines.setSettingsParam("password", p, SettingActivity.this);
                    Defines.setSettingsParam("timeshift", tm_val, SettingActivity.this);
                    Defines.setSettingsParam("live_quality", qa_val, SettingActivity.this);
                    // The post runs after this screen has closed, and its reply is only logged.
                    new UpdateSettings().execute(jsonObj);
                    Toast.makeText(SettingActivity.this, R.string.saved, Toast.LENGTH_LONG).show();
                    onBackPressed();
                } else {
                    Toast.makeText(SettingActivity.this, R.string.login_and_passwd_empty, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Settings still loading are dropped with the screen, and their dialog closed.
        if (loading != null) loading.cancel(false);
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(LOG_TAG, "KeyCode:" + Integer.toString(keyCode));

        final EditText pas = (EditText) findViewById(R.id.setting_password);
        final Spinner spinner_tz = (Spinner) findViewById(R.id.spinner);
        final Spinner spinner_qa = (Spinner) findViewById(R.id.spinner_quality);

        // Remote navigation: Down on the password field moves to the time zone spinner, and Down
        // there moves to the quality spinner and opens its dropdown.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) && (pas.isFocused())) {
            Log.i(LOG_TAG, "pass is focused");
            spinner_tz.requestFocus();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (spinner_tz.isFocused())) {
            Log.i(LOG_TAG, "spinner_tz is focused");
            spinner_tz.clearFocus();
            spinner_qa.setFocusable(true);
            spinner_qa.requestFocus();
            spinner_qa.performClick();
            Log.i(LOG_TAG, "qa is Focused:"+Boolean.toString(spinner_qa.isFocused()));
            return true;
        }
        // to previous Activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private class GetTimezones extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SettingActivity.this);
            pDialog.setMessage("Загрузка");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * City names and quality names shown in the spinners, in the same order as list_ts_val and
         * list_quality_val.
         */
        List<String> list_tz;
        List<String> list_qa;
        String jsonSettings;
        /**
         * Selection indexes; they stay 0, selecting the first entry, when no entry matches the
         * stored value.
         */
        int cur_i = 0;
        int cur_qa = 0;
        /**
         * Set only after both lists are fully parsed; onPostExecute fills the spinners on true and
         * leaves the screen with an error on false.
         */
        Boolean Success = false;

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            String GetUrl = Defines.ETV_TIMEZONES;
            Log.i(LOG_TAG, "GetTimeZone doinBackground");
            String jsonStr = sh.makeServiceCall(GetUrl, ServiceHandler.GET, false, Global.getInstance());

            //get user settings
            GetUrl = Defines.GET_UPDSTTINGS;
            if (jsonStr != null) {
                Log.i(LOG_TAG, "GetTimeZone doinBackground jsonStr:" + jsonStr);
            } else {
                Log.i(LOG_TAG, "GetTimeZone doinBackground jsonStr is NULL");
            }
            // Проверяем что логин пароль не пустой
            if (!l.equals("") && !p.equals("")) {
                // The credentials are URL-escaped before they replace the placeholders, so
                // characters such as '&' or '/' cannot break the query.
                GetUrl = GetUrl.replace("{username}", Uri.encode(l)).replace("{password}", Uri.encode(p));
                // Составляем URL и берем Settings с сервера
                jsonSettings = sh.makeServiceCall(GetUrl, ServiceHandler.GET, false);
                Log.i(LOG_TAG, "GetTimeZone doinBackground SETTINGS:" + jsonSettings);
                try {
                if (null != jsonSettings) {
                    JSONObject settingObj = new JSONObject(jsonSettings);
                    if(!settingObj.has("data")) {
                        Log.i(LOG_TAG, "No settings DATA in server Login:" + l);
                        // Returning here leaves Success false, so onPostExecute shows the login
                        // error and goes back; the same happens when the timezone reply lacks
                        // "data".
                        return null;
                    }
                    Log.i(LOG_TAG, "LEN SETTINGS:" + settingObj.getJSONArray("data").length());
                    // Only a single server entry overwrites the local values. The readable quality
                    // name is only logged, while its code is stored because the spinner is matched
                    // against codes.
                    if (settingObj.getJSONArray("data").length() == 1) {
                        JSONArray data = settingObj.getJSONArray("data");
                        String live_quality = data.getJSONObject(0).getString("live_quality");
                        String live_quality_code = data.getJSONObject(0).getString("live_quality_code");
                        String tz_name = data.getJSONObject(0).getString("tz_name");
                        Log.i(LOG_TAG, "lq:"+live_quality+": lqc:"+live_quality_code+": tz:"+tz_name);
                        //Saving this
                        Defines.setSettingsParam("timeshift", tz_name, SettingActivity.this);
                        Defines.setSettingsParam("live_quality", live_quality_code, SettingActivity.this);

                    } else {
                        Log.i(LOG_TAG, "No settings in server Login:" + l);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

                // These are either the values just copied from the server or earlier local ones,
                // falling back to the given defaults when nothing is stored.
                String current_tm = Defines.loadSettingsParam("timeshift", "Europe/Moscow", SettingActivity.this);
                String current_qa = Defines.loadSettingsParam("live_quality", "high", SettingActivity.this);
                Log.i(LOG_TAG, "current_qa:" + current_qa);
                Log.i(LOG_TAG, "current_tm:" + current_tm);
                if (jsonStr != null) {
                    JSONObject j;
                    try {
                        j = new JSONObject(jsonStr);
                        if(!j.has("data")) {
                            return null;
                        }
                        JSONArray timezones = j.getJSONObject("data")
                                .getJSONArray("timezones");
                        JSONArray live_quality = j.getJSONObject("data")
                                .getJSONArray("live_qualities");

                        list_tz = new ArrayList<>();
                        list_ts_val = new ArrayList<>();
                        list_qa = new ArrayList<>();
                        list_quality_val = new ArrayList<>();
                        Log.i(LOG_TAG, "live_quality:" + live_quality);

                        for (int i = 0; i < timezones.length(); i++) {
                            JSONObject obj = timezones.getJSONObject(i);
                            list_tz.add(obj.getString("city_name"));
                            list_ts_val.add(obj.getString("tz_name"));

                            // If several entries match, the last match is selected.
                            if (obj.getString("tz_name").equals(current_tm))
                                cur_i = i;
                        }
                        for (int i = 0; i < live_quality.length(); i++) {
                            JSONObject obj = live_quality.getJSONObject(i);
                            list_qa.add(obj.getString("name"));
                            list_quality_val.add(obj.getString("code"));
                            Log.i(LOG_TAG, "code_name:" + obj.getString("name") + ":::code:" + obj.getString("code"));
                            Log.i(LOG_TAG, "Check:" + obj.getString("code") + "===" + current_qa);
                            if (obj.getString("code").equals(current_qa)){
                                Log.i(LOG_TAG, "Set to display:" + obj.getString("code") + "===" + i);
                                cur_qa = i;

                            }
                        }
                        // A JSONException in either loop skips this line and leaves Success false.
                        Success = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                return null;
            }
            Log.i(LOG_TAG, "Login or password are empty!");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is closed before the result is checked, on success and on failure.
            if (pDialog.isShowing())
                pDialog.dismiss();
            Log.i(LOG_TAG, "GetTimeZone onPostExecute");
            // check if Success
            if (Success) {
                // !!!! check if full null
                if (!l.equals("") || !p.equals("")) {
                    super.onPostExecute(result);

                    final Spinner spinner = (Spinner) findViewById(R.id.spinner);

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<> (SettingActivity.this,
                                android.R.layout.simple_spinner_item, list_tz);

                        dataAdapter.setDropDownViewResource
                                (android.R.layout.simple_spinner_dropdown_item);

                        spinner.setAdapter(dataAdapter);
                        // Preselects the stored time zone, or the first entry when nothing
                        // matched.
                        spinner.setSelection(cur_i);

                        final Spinner spinner_quality = (Spinner) findViewById(R.id.spinner_quality);
                        ArrayAdapter<String> dataAdapter_qa = new ArrayAdapter<> (SettingActivity.this,
                                android.R.layout.simple_spinner_item, list_qa);

                        dataAdapter_qa.setDropDownViewResource
                                (android.R.layout.simple_spinner_dropdown_item);

                        spinner_quality.setAdapter(dataAdapter_qa);
                        spinner_quality.setSelection(cur_qa);
                        Log.i(LOG_TAG, "setSelection:"+cur_qa);
                    }
                } else {
                    // Reached when the lists could not be loaded or parsed, including a reply
                    // without settings data.
                    Log.i(LOG_TAG, "NOT SUCCESS in GetTimeZone go back");
                    Toast.makeText(SettingActivity.this, R.string.error_user_name_passwd, Toast.LENGTH_LONG).show();
                    onBackPressed();

                }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateSettings extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected Void doInBackground(JSONObject... jsonObjects) {
            ServiceHandler sh = new ServiceHandler();
            String GetUrl = Defines.UPDSTTINGS;
            Log.i(LOG_TAG, "UPDATE SETTINGS:"+jsonObjects[0].optString("u"));
            // The whole settings object is posted; only the "u" field appears in the log above.
            String jsonRet = sh.makePOSTServiceCall(GetUrl, jsonObjects[0]);
            Log.i(LOG_TAG, "json RET:"+jsonRet);

            return null;
        }
    }

}
