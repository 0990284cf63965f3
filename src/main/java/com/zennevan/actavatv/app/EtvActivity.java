/*
 * Base activity that prepares the injected REST client, an image loader and preferences for its
 * subclasses, and gives them a shared way to start video playback. On each create and resume it
 * loads the stored OAuth tokens into the client and installs a handler that writes refreshed
 * tokens back to storage. It also registers itself as the client's busy listener, so that request
 * activity shows or removes a loading dialog. On resume it compares the installed version with the
 * advertised update and offers the update dialog when the installed version is older.
 */
package com.zennevan.actavatv.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Window;

import com.zennevan.actavatv.app.etvnet.api.BusyListener;
import com.zennevan.actavatv.app.etvnet.api.EtvRestClient;
import com.zennevan.actavatv.app.etvnet.api.OnUnauthenticatedHandler;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.LoadingFragment;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.UpdateFragment;
import com.zennevan.actavatv.app.etvnet.tv.image.BitmapLRUCache;
import com.zennevan.actavatv.app.etvnet.tv.util.VersionUtils;
import com.zennevan.actavatv.app.lib.Defines;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.util.Ln;

public abstract class EtvActivity extends RoboFragmentActivity implements UpdateFragment.UpdateListener,
         BusyListener{
	
    private static final String             LOG_TAG             = "EtvActivity";

    public static final int                 DIALOG_WHATS_NEW    = 100;
    public static final int                 DIALOG_BUSY         = 101;
    public static final int                 DIALOG_UPDATE       = 102;
    
    /**
     * Set in onCreate to the most recently created subclass instance; getInstance returns null
     * until some onCreate has run.
     */
    private static EtvActivity instance = null;
   
    
    /**
     * Request codes for startActivityForResult; launchVideo passes PLAYER_REQUEST_CALL so the
     * player's result can be told apart.
     */
    static int SEARCH_REQUEST_CALL = 1;
	static int PLAYER_REQUEST_CALL = 2;
	static int MEDIA_DETAILS_REQUEST_CALL = 3;
    
	protected SharedPreferences prefs;	
    
	@Inject protected RequestQueue requestQueue;
	
    protected ImageLoader 				mImageLoader;

    @Inject protected EtvRestClient 	mClient;
    
    protected boolean isGoogleTV 		= false;    


    public static EtvActivity getInstance()
	{
		return instance;
	}
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
    	instance = this;

        // Window features must be requested before any content view is set, so subclasses must
        // call super.onCreate before setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // With readAgain false, the XML defaults are written only if they have not been applied
        // before, so values the user has already chosen are kept.
        PreferenceManager.setDefaultValues( this, R.xml.preferences, false );

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // Runs before the image loader is built and before setMp4only, so the client has its
        // tokens and request queue from the start.
        setupEtvClient();   
        
        mImageLoader = new ImageLoader( requestQueue, new BitmapLRUCache(this) );
        
        if (getPackageManager().hasSystemFeature("com.google.android.tv")) {
        	isGoogleTV = true;
        }
        
        mClient.setMp4only(true);
    }

    /**
     * Only DIALOG_WHATS_NEW builds a dialog; every other id, including DIALOG_BUSY and
     * DIALOG_UPDATE, returns null.
     */
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        AlertDialog.Builder abuilder;

        switch ( id )
        {
            case DIALOG_WHATS_NEW:
                abuilder = new AlertDialog.Builder( this );

                abuilder.setMessage( R.string.whats_new_in_release )
                        .setCancelable( false ).setTitle( R.string.whats_new_title )
                        .setIcon( R.drawable.ic_launcher )
                        .setPositiveButton( "OK", new DialogInterface.OnClickListener()
                        {

                            public void onClick( DialogInterface dialog, int which )
                            {
                            	Log.i(LOG_TAG,"Here need goto back to Global");
                            }
                        } );
                dialog = abuilder.create();
                break;

        }

        return dialog;
    }
    
    protected void onResume()
    {
    	super.onResume();

    	// Runs again here so tokens saved while another activity was in front reach the shared
    	// client.
    	setupEtvClient();
    	
        if (needUpdate()) {
        	new UpdateFragment().show(
        			getSupportFragmentManager(), "update");
        }
        
    }

    protected void launchVideo(String url){
    	launchVideo(url,false);
    }
    
    protected void launchVideo(String url, boolean live)
    {
        Ln.i(LOG_TAG, "launchVideo url: " + url );
        
        boolean internal = false;
        
        if(url.indexOf("mms") > -1 || url.indexOf(".wmv") > -1)
        	internal = true;
        
  
        // When the preference has never been set, the default is true on KitKat and later and
        // false below it.
        if(prefs.getBoolean( "use_internal_player",android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)) 
        	internal = true;
        
 		
		// Checked last, so is_tv being true overrides both earlier rules.
		if(prefs.getBoolean("is_tv", false))
			internal = false;
        	
        
		// The player gets empty cid and bitrate extras, the raw URL as pre_url, and the live flag.
		Intent intent = new Intent( this, VideoActivityEtvnet.class );
		intent.putExtra("cid", "");
		intent.putExtra("bitrate", "");
		intent.putExtra("pre_url", url);
		intent.putExtra("live", live);
		
		Log.i(LOG_TAG,"Intent to VideoActivityEtvnet pre_url:"+url);

        startActivityForResult( intent, PLAYER_REQUEST_CALL );
    }
    
    

    /**
     * Reads the access token through Defines and the refresh token from the settings key
     * "refresh_token", which defaults to an empty string.
     */
    private void setupEtvClient() {
        String accessToken = Defines.getAccessToken( this );
        String refreshToken = Defines.loadSettingsParam ("refresh_token", "",this);
    	mClient.setAccessToken( accessToken );
		mClient.setRefreshToken(refreshToken);		
		
		// onNewTokens writes the new pair both to the default preferences and through Defines, so
		// the next setupEtvClient call loads the refreshed tokens.
		OnUnauthenticatedHandler unauthHandler = new OnUnauthenticatedHandler() {

			@Override
			public void handle() {
				String access_token = Defines.getAccessToken( EtvActivity.this );
				
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putString( "oauth_access_token", access_token );
	            editor.commit();
			}
			
			@Override
			public void onNewTokens(String accessToken, String refreshToken) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("oauth_access_token", accessToken );
				editor.putString("oauth_refresh_token", refreshToken);
				Defines.setAccessToken(EtvActivity.this, accessToken);
				Defines.setSettingsParam("refresh_token", refreshToken, EtvActivity.this);
				editor.commit();
			}
			
					
		};
		mClient.setOnUnauthHandler( unauthHandler );
		// Links the client's busy and idle events to onBusy and onIdle below.
		mClient.setBusyListener( this );
		mClient.setRequestQueue( requestQueue );

		if ( accessToken == null ) {
			Defines.getAccessToken( this );
		}

    }

    /**
     * Compares the installed versionName with the "update_available" preference, which defaults to
     * "0.0". Any exception, such as getPackageInfo throwing NameNotFoundException, makes it return
     * false.
     */
    protected boolean needUpdate()
    {
        try
        {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 );
            String curVersion = pInfo.versionName;
            String update = prefs.getString( "update_available", "0.0" );
            Ln.i( "Cur version: %s. Avail update: %s", curVersion, update );
            return VersionUtils.isOlderThan( curVersion, update );
        }
        catch ( Exception e )
        {
        }

        return false;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }    

	@Override
	public void onUpdate() {
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    String update = prefs.getString( "update_available", "0.0" );
	    Ln.i("file://" + getFilesDir().getPath() + "etvnet_" + update + ".apk");
	    i.setDataAndType(Uri.parse("file://" + getFilesDir().getPath() + "/etvnet_" + update + ".apk"),
	            "application/vnd.android.package-archive");
	        // NEW_TASK starts the installer in its own task rather than on top of this activity's
	        // stack.
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(i); 
	}

	@Override
	public void onBusy() {
		Ln.i("OnBusy");
		// Each call shows a new LoadingFragment under the tag "busy_fragment", which onIdle looks
		// up again.
		new LoadingFragment().show( getSupportFragmentManager(), "busy_fragment" );
	}

	@Override
	public void onIdle() {
		Ln.i("OnIdle");
	        // The lookup is by tag alone. If no busy fragment is present, nothing is removed.
	        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag( "busy_fragment" );
	        if ( dialog != null )
	        {
	            getSupportFragmentManager()
	                    .beginTransaction()
	                    .remove( dialog )
	                    .commit();
	        }	
	}

	
}
