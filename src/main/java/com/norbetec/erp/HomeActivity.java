/*
 * Shows the portal home page in a WebView and hands it the saved session as a cookie, so the page
 * can open already signed in. onCreate copies the session string from AppPreferences into the
 * cookie store, configures the WebView and starts the load. A custom WebViewClient keeps every
 * link inside the view, shows an animated loading GIF from assets until the first page finishes,
 * and only then enables the logout button. Logout clears the cookies, the saved session and the
 * login flag, then replaces this activity with MainActivity.
 */
package com.norbetec.erp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**   This activity is used to show the main web page of the app.  */
public class HomeActivity extends Activity implements View.OnClickListener 
{
	private final String TAG = "HomeActivity";
	
	private final String HOME_PAGE_URL = "http://portal.example/a/homeLinkAct";
	
	WebView homeContent;
	Button logoutButton;
	LinearLayout loadingLayout;
	
	AppPreferences appPreferences;
	
	ProgressDialog progressDialog;
	/**
	 * Set on the first page finish and never reset, so the loading animation covers only the first
	 * load, not later navigations.
	 */
	boolean isDialogDismissed = false;
	
	CookieManager cookieManager;
	String cookie = "";
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
    {
		try
		{
			super.onCreate( savedInstanceState );
	        setContentView( R.layout.activity_home );
	        
	        appPreferences = new AppPreferences( this );
        	        
	        homeContent = findViewById(R.id.homeContent );
	        logoutButton = findViewById(R.id.logoutButton );
	        // Kept disabled until onPageFinished, so logout cannot run while the first page is
	        // still loading.
	        logoutButton.setEnabled(false);
	        loadingLayout = findViewById(R.id.loadingLayout); 
	        
	        cookieManager = CookieManager.getInstance();
	        // CookieSyncManager must exist before the sync call below, which flushes the in-memory
	        // cookies to storage.
	        CookieSyncManager.createInstance( homeContent.getContext() );
	        cookieManager.setAcceptCookie( true );
	        
	        String cookieString = appPreferences.getSessionID();
	        // The stored session string becomes the raw cookie value for the portal host; when no
	        // session was saved, an empty string is set.
	        cookieManager.setCookie( "portal.example", cookieString );
	        CookieSyncManager.getInstance().sync();
	        
	        WebSettings webSettings = homeContent.getSettings();
	        webSettings.setJavaScriptEnabled( true );
	        webSettings.setAppCacheEnabled(true);
	        webSettings.setPluginState(WebSettings.PluginState.ON);
	        webSettings.setBuiltInZoomControls( true );
	        
	        homeContent.loadUrl( HOME_PAGE_URL );
	        // Clearing the transformation method shows the button label as written, instead of the
	        // default all-caps form.
	        logoutButton.setTransformationMethod( null );
	        logoutButton.setOnClickListener( this );
	        
	        homeContent.setWebViewClient( new WebViewClient() 
		    {
		        @Override
		        public boolean shouldOverrideUrlLoading( WebView view, String url )
		        {
		            // Loading the URL in the same view and returning true keeps navigation inside
		            // the app rather than opening an external browser.
		            view.loadUrl( url );
		            return true; 
		        }
		        
		        /**
		         *   Callback to show the loading animation until the first page is loaded.
		         */
		        @Override
		        public void onPageStarted( WebView view, String url, Bitmap favicon ) 
		        {
		        	if(! isDialogDismissed )
		        	{
		        		try
		        		{
		        			// Cleared first so that several page starts before the first finish do
		        			// not stack several animations.
		        			loadingLayout.removeAllViews();
		        			InputStream input = getAssets().open("loading.gif");
		        		
		        			GifDecoderView gif = new GifDecoderView( HomeActivity.this );
		        			// setBytes receives the whole file, so the asset is read fully into
		        			// memory first.
		        			byte[] gifData = getBytesArray(input);
		        			input.close();
		        			gif.setBytes( gifData );
		        			gif.startAnimation();
		        			
		        			loadingLayout.addView(gif );
		        			loadingLayout.setVisibility(View.VISIBLE);
		        		}
		        		catch(IOException e)
		        		{
		        			Log.e(TAG, "onPageStarted(): "+e ,e );
		        			
		        			try
		        			{
		        				// Fallback when reading the GIF fails: a static Drawable from the
		        				// same asset is shown; if that also fails, the loading area is
		        				// hidden.
		        				ImageView ivView = new ImageView( HomeActivity.this );
		        				InputStream fallbackInput = getAssets().open("loading.gif");
		        				Drawable d = Drawable.createFromStream( fallbackInput, null);
		        				fallbackInput.close();
		        						
		        				ivView.setImageDrawable( d );
		        				
		        				loadingLayout.addView(ivView );
		        			
		        				loadingLayout.setVisibility(View.VISIBLE);
		        			}
		        			catch(Exception ex)
		        			{
		        				loadingLayout.setVisibility(View.GONE);
		        			}
		        		}
		        	}
		        }

		        /**
		         *   Callback to hide the loading animation.
		         */
		        @Override
		        public void onPageFinished(WebView view, String url) 
		        {
		        	loadingLayout.setVisibility(View.GONE);
		            // Marks the first load as done, so onPageStarted skips the animation from now
		            // on.
		            isDialogDismissed = true;
		            logoutButton.setEnabled( true );
		        }
	        }); 
        }
		catch (Exception e) {
			Log.e(TAG, "onCreate(): "+e , e );
        }
    }

	/**
	 *   Clears the web view content when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() 
	{
		try
		{
			// Loading a blank page stops whatever content is still running in the view as the
			// activity goes away.
			super.onDestroy();
			if ( homeContent != null )
				homeContent.loadUrl("about:blank");
        } 
		catch (Exception e) {
			Log.e(TAG,"onDestroy(): " +e , e );
        }
    }


	/**
	 *   Handles the logout button click.
	 */
	@Override
	public void onClick( View v ) 
	{
		try
		{
			if (v.getId() == R.id.logoutButton )
            {
				// Both the WebView cookies and the stored session are cleared, so a later
				// HomeActivity start would set an empty cookie.
				cookieManager.removeAllCookie();
				appPreferences.deleteSessionID();
				appPreferences.logoutUser();
				// Calling finish before starting MainActivity removes this screen from the back
				// stack, so Back from MainActivity does not return here.
				finish();
				Intent i = new Intent( this, MainActivity.class );
				startActivity( i );
            }
        } 
		catch (Exception e) {
			Log.e(TAG,"onClick(): " +e , e );
        }
    }
	
	
	/**
	 * Reads the stream to its end in 10 KB chunks into a growing buffer; a 25 KB asset, for
	 * example, takes reads of up to 10240 bytes until read returns -1. Returns null if reading
	 * fails, and leaves closing the stream to the caller.
	 */
	protected byte[] getBytesArray( InputStream is )
    {
    	byte[] byteArray = null;
    	
    	try 
        {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream( 1024 );
            byte[] buffer = new byte[ 10 * 1024 ]; 
            int len = 0;
            while((len = is.read(buffer, 0, buffer.length )) != -1 ) 
            {
                byteBuffer.write(buffer, 0, len );
            }
            byteArray =  byteBuffer.toByteArray();
        }
    	catch(Exception e ) {
    		Log.e(TAG,"getBytesArray()"+e.getMessage() );
    	}
    	
    	return byteArray;
    }

}
