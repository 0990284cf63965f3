/*
 * Runs the OAuth 2 authorization-code sign-in inside a full-screen WebView and turns the result
 * into stored tokens. onCreate builds a Volley queue and loads the provider's authorize page. The
 * WebViewClient checks each navigation; when the browser is sent to the redirect URI with a code,
 * it stops that load and posts the code to the token endpoint. Success stores the access and
 * refresh tokens, clears WebView cookies, opens the main activity and closes this one, while
 * failure reloads the page. One busy dialog, keyed by DIALOG_BUSY, covers both page loads and the
 * token request.
 */
package com.zennevan.actavatv.app.etvnet.tv.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennevan.actavatv.app.EtvnetandroidActivity;
import com.zennevan.actavatv.app.etvnet.api.volley.AccessTokenRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.Request;
import com.zennevan.actavatv.app.etvnet.tv.Constants;
import com.zennevan.actavatv.app.lib.Defines;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import roboguice.activity.RoboActivity;
import roboguice.util.Ln;

public class AuthenticationActivity extends RoboActivity {

    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog for it.
     */
    public static final int DIALOG_BUSY = 101;

    /**
     * Volley queue for the token exchange, created in onCreate before any page can redirect.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestQueue = Volley.newRequestQueue(this);
        startAuthentication();
    }

    private void startAuthentication() {
        final WebView webview = new WebView(this);
        // Keeps the WebView from offering to store the password typed into the sign-in form.
        webview.getSettings().setSavePassword(false);
        setContentView(webview);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissDialog(DIALOG_BUSY);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showDialog(DIALOG_BUSY);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // indexOf == 0 means the URL begins with the redirect URI; any other page,
                // including the sign-in form itself, loads normally.
                if (url.indexOf(Constants.REDIRECT_URI) != 0) {
                    Ln.i("returned False");
                    return false;
                }
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");

                // A redirect without a code parameter is not intercepted, and the WebView loads it
                // as is.
                if (code == null) {
                    Ln.i("returned False no code");
                    return false;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", Constants.CLIENT_ID);
                params.put("client_secret", Constants.CLIENT_SECRET);
                params.put("redirect_uri", Constants.REDIRECT_URI);
                params.put("grant_type", "authorization_code");
                params.put("code", code);

                AccessTokenRequest req = new AccessTokenRequest(Defines.OAUTH_TOKEN, params,
                        new Response.Listener<Map<String, String>>() {
                            @Override
                            public void onResponse(Map<String, String> response) {
                                dismissDialog(DIALOG_BUSY);

                                String accessToken = response.get("access_token");
                                String refreshToken = response.get("refresh_token");

                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("oauth_access_token", accessToken);
                                editor.putString("oauth_refresh_token", refreshToken);
                                editor.commit();
                                // Every screen reads the tokens through Defines.
                                Defines.setAccessToken(AuthenticationActivity.this, accessToken);
                                Defines.setSettingsParam("refresh_token", refreshToken, AuthenticationActivity.this);
                                // Clearing cookies leaves no provider session cookies behind in
                                // the WebView.
                                CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.removeAllCookie();
                                startActivity(new Intent(AuthenticationActivity.this, EtvnetandroidActivity.class));

                                // finish removes this screen from the back stack, so Back from the
                                // main activity does not return to sign-in.
                                finish();
                            }
                        },
                        new Request.ErrorListener() {
                            @Override
                            public void onErrorResponse(Request<?> request, VolleyError volleyError) {
                                dismissDialog(DIALOG_BUSY);
                                // A failed exchange shows the sign-in page again, to try once more.
                                view.reload();
                            }
                        }
                );


                // Returning true keeps the WebView from loading the redirect URI itself; the busy
                // dialog stays up until one of the two callbacks dismisses it.
                showDialog(DIALOG_BUSY);
                requestQueue.add(req);
                return true;
            }

        });
        // The start URL has the shape
        // AUTHORIZE_URL?client_id=…&redirect_uri=…&response_type=code&scope=…, built by plain
        // string concatenation.
        String qp = "&scope=" + Constants.getScopeString();
        String startUrl = Defines.AUTHORIZE_URL +
                "?client_id=" + Constants.CLIENT_ID
                + "&redirect_uri=" + Constants.REDIRECT_URI + "&response_type=code" + qp;
        Ln.i(startUrl);


        webview.loadUrl(startUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_BUSY:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage("Загрузка...");
                return pDialog;
            default:
                return null;
        }
    }

}
