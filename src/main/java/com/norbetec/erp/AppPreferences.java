/*
 * Persists a login flag and a session string in one private SharedPreferences file, which
 * HomeActivity reads and clears. Each method gets the cached preferences through
 * getPrefrenceObject and writes with commit, so the value is on disk before the call returns.
 * Exceptions are logged, never thrown, so a failed read yields false or an empty string.
 */
package com.norbetec.erp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**   This is helper class to read/write value to the preference.  */
public class AppPreferences 
{
	private final String TAG = "AppPrefrences";
	
	private final String PREFRENCE_FILE_NAME = "spr.erp.Preferences";
	private final String LOGIN_USER_SN = "UserLogin"; 
	private final String SESSION_ID_SN = "SessionID"; 
	
	/**
	 * Opened on first use and then reused; it stays null if the lookup throws.
	 */
	private SharedPreferences sharedPref ;
	
	Context ctx ;
	
	AppPreferences(Context context)
	{
		ctx = context;
    }
	
	/**
	 * Opens the file only on the first call; later calls return the cached object.
	 */
	private SharedPreferences getPrefrenceObject()
	{
		try
		{
			if( sharedPref == null)
				sharedPref = ctx.getSharedPreferences( PREFRENCE_FILE_NAME , Context.MODE_PRIVATE );
	    }
		catch ( Exception e ) {
			Log.e(TAG , "getPrefrenceObject() : "+e.toString(), e);
	    }
		
		return  sharedPref;
    }
	
	protected void loginUser()
	{
		try
		{
			sharedPref = getPrefrenceObject();
			
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(LOGIN_USER_SN, true );
			editor.commit();
	    }
		catch ( Exception e ) {
			Log.e(TAG , "loginUser() : "+e.toString(), e);
	    }
    }
	
	protected void logoutUser()
	{
		try
		{
			sharedPref = getPrefrenceObject();
			
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(LOGIN_USER_SN, false );
			editor.commit();
	    }
		catch ( Exception e ) {
			Log.e(TAG , "logoutUser() : "+e.toString(), e);
	    }
    }
	
	protected boolean isUserLoggedIn()
	{
		boolean isLogin = false;
		
		try
		{
			sharedPref = getPrefrenceObject();
			// Defaults to false when the key was never written, so a fresh install reads as logged
			// out.
			isLogin = sharedPref.getBoolean(LOGIN_USER_SN, false);
	    }
		catch ( Exception e ) {
			Log.e(TAG , "isUserLoggedIn() : "+ e.toString(), e);
	    }
		
		return	isLogin;
    }
	
	protected void saveSessionID(String session)
	{
		try
		{
			sharedPref = getPrefrenceObject();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(SESSION_ID_SN, session );
			editor.commit();
	    }
		catch ( Exception e ) {
			Log.e(TAG , "saveSessionID() : "+e.toString(), e);
	    }
    }
	
	
	protected String getSessionID()
	{
		// Empty string is returned both when nothing was saved and when reading fails.
		String sessionID = "";
		
		try
		{
			sharedPref = getPrefrenceObject();
			sessionID = sharedPref.getString(SESSION_ID_SN, "");
	    }
		catch ( Exception e ) {
			Log.e(TAG , "getSessionID() : "+e.toString(), e);
	    }
		
		return	sessionID;
    }
	
	protected void deleteSessionID()
	{
		try
		{
			sharedPref = getPrefrenceObject();
			SharedPreferences.Editor editor = sharedPref.edit();
			// Writes an empty string instead of removing the key, so getSessionID afterwards looks
			// the same as for a never-set key.
			editor.putString(SESSION_ID_SN, "" );
			editor.commit();
			
	    }
		catch ( Exception e ) {
			Log.e(TAG , "deleteSessionID() : "+e.toString(), e);
	    }
    }

}
