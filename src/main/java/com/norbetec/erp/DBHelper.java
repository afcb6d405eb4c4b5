/*
 * Keeps a local SQLite database with one Users table of auto-numbered rows, each holding a name
 * and a password, and offers insert, count, list and delete by id. The constructor stores the
 * context and calls createDatabase, which builds the inner MySQLiteOpenHelper and opens both
 * handles. Each data method then asks getReadableDB or getWriteableDB, which rerun createDatabase
 * and reopen the handle if it is closed. The context and both handles are static, so every
 * DBHelper instance shares them, while the open helper belongs to one instance. Failures are
 * logged and turned into zero, an empty list or no effect.
 */
package com.norbetec.erp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 *   This is helper class to perform database operations.
 */
public class DBHelper 
{

	private final String TAG = "DBHelper";
	
	private final String DATABASE_NAME = "BIZARMS.db";
	private final int DATABASE_VERSION = 1;
	
	private final String AUTO_ID_COLUMN_NAME = "autoID";
	private final String USER_NAME_COLUMN_NAME = "username";
	private final String PASSWORD_COLUMN_NAME = "password";
	
	private final String USERS_TABLE_NAME = "Users";	
	/**
	 * IF NOT EXISTS lets this run against a database that already has the table without error.
	 */
	private final String USERS_CREATE_TABLE_QUERY = "create table IF NOT EXISTS " +
			USERS_TABLE_NAME + " (" + AUTO_ID_COLUMN_NAME + " integer primary key autoincrement, " + USER_NAME_COLUMN_NAME + " text, " + 
			PASSWORD_COLUMN_NAME + " text);"; 
		
	/**
	 * Static, so every instance reads and overwrites the same handles; each createDatabase call
	 * replaces them with the current helper's.
	 */
	private static SQLiteDatabase readableDatabase;
	private static SQLiteDatabase writeableDatabase;
	private static Context ctx;
	
	protected MySQLiteOpenHelper sqliteOpenHelper;

	DBHelper( Context context )
	{
		ctx = context;
		createDatabase();
	}
	
	protected void createDatabase()
	{
		try
		{
			// The helper is built once per instance, and only when a context has been set.
			if (sqliteOpenHelper == null && ctx != null )
				sqliteOpenHelper = new MySQLiteOpenHelper( ctx );
			
			if (sqliteOpenHelper != null )
            {
				// On the first open of a new database file, SQLiteOpenHelper calls onCreate, which
				// creates the Users table.
				readableDatabase = sqliteOpenHelper.getReadableDatabase();
				writeableDatabase = sqliteOpenHelper.getWritableDatabase();
	        }
		}
		catch (Exception e) {
			Log.e(TAG, "createDatabase(): "+e.toString() ,e );
	    }
    }
	
	/**
	 * createDatabase already refreshes the handle, so the isOpen check normally passes; the
	 * fallback reopens through the helper if the handle was closed. If the helper could not be
	 * built, null is returned and the caller's own catch block logs the failure.
	 */
	private SQLiteDatabase getReadableDB()
	{
		SQLiteDatabase db = null;
		boolean isDBReceived = false;
		try
		{
			createDatabase();
				
			if ( readableDatabase!= null && readableDatabase.isOpen())
			{
				db = readableDatabase;
				isDBReceived = true;
			}
			
			if(!isDBReceived)
			{
				readableDatabase = sqliteOpenHelper.getReadableDatabase();
				db = readableDatabase;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "getReadableDB(): "+e.toString() ,e );
	    }
		
		return db;
    }
	
	private SQLiteDatabase getWriteableDB()
	{
		SQLiteDatabase db = null;
		boolean isDBReceived = false;
		
		try
		{
			createDatabase();
			
			if ( writeableDatabase!= null && writeableDatabase.isOpen())
			{
				db = writeableDatabase;
				isDBReceived = true;
			}
			
			if(!isDBReceived)
			{
				writeableDatabase = sqliteOpenHelper.getWritableDatabase();
				db = writeableDatabase;
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG, "getWriteableDB(): "+e.toString() ,e );
	    }
		
		return db;
    }

    
    /**
     *   Opens the database and creates the Users table.
     */
	private class MySQLiteOpenHelper extends SQLiteOpenHelper 
	{
        MySQLiteOpenHelper(Context context ) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION );
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	try
        	{
           		db.execSQL(USERS_CREATE_TABLE_QUERY);
	        }
        	catch (Exception e)
        	{
        		Log.e(TAG, "onCreate(): "+e.toString() ,e );
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) 
        {
        }
	}
	
	protected void saveUser( UserInfo info )
	{
		 try
		 {
			 writeableDatabase = getWriteableDB();
				
			 ContentValues cv = new ContentValues();
			 cv.put( USER_NAME_COLUMN_NAME, info.userName );
			 cv.put( PASSWORD_COLUMN_NAME, info.password );
			 // The row id that insert returns is not passed on; autoID is filled by the table's
			 // autoincrement column.
			 writeableDatabase.insert( USERS_TABLE_NAME, null, cv );
			 
	     }
		 catch (Exception e) 
		 {
			Log.e(TAG, "saveUser(): "+e.toString() ,e );
	     }
    }
	
	protected int getTotalUsersCount()
	{
		int totalUsers = 0;
		Cursor cur = null;
		
		try {
			readableDatabase = getReadableDB();
			// Counts by loading every row and taking the cursor size; an empty table gives 0.
			cur = readableDatabase.rawQuery( "select * from "+ USERS_TABLE_NAME , null);
			totalUsers = cur.getCount();
	    } 
		catch (Exception e) {
			Log.e(TAG, "getTotalUsersCount(): "+e.toString() ,e );
	    }
		finally
		{
			// The close is wrapped separately so a close failure cannot replace the count already
			// read.
			if ( cur != null )
				try{ cur.close();}catch( Exception e){}
        }
		
		return totalUsers;
    }
	
	protected ArrayList< UserInfo > getAllUsers()
	{
		ArrayList < UserInfo > usersList = new ArrayList< UserInfo >();
		
		Cursor cur = null;
		
		try {
			readableDatabase = getReadableDB();
			cur = readableDatabase.rawQuery( "select * from "+ USERS_TABLE_NAME , null);
			
			// moveToFirst is false for an empty table, so the loop is skipped and an empty list is
			// returned; if a row fails mid-loop, the rows read so far are kept.
			if ( cur.moveToFirst() )
            {
				do 
				{
					 UserInfo userInfo = new UserInfo();
					 userInfo.userAutoID = cur.getInt(cur.getColumnIndexOrThrow(AUTO_ID_COLUMN_NAME) );
					 userInfo.userName = cur.getString(cur.getColumnIndexOrThrow(USER_NAME_COLUMN_NAME) );
					 userInfo.password = cur.getString(cur.getColumnIndexOrThrow( PASSWORD_COLUMN_NAME ) );
					 
					 usersList.add( userInfo );
				} 
				while ( cur.moveToNext() );    
            }
	    } 
		catch (Exception e) {
			Log.e(TAG, "getAllUsers(): "+ e ,e );
	    }
		finally
		{
			if ( cur != null )
				try{ cur.close();}catch( Exception e){}
        }
		
		return usersList;
    }
	
	protected int deleteUser( UserInfo info )
	{
		int rowsEffected = 0;
		
		 try
		 {
			 writeableDatabase = getWriteableDB();
			 // Matches on autoID only, bound as a string: userAutoID 7 binds "7" and deletes at
			 // most one row, since autoID is the primary key. Returns 0 when no row matches or on
			 // failure.
			 rowsEffected = writeableDatabase.delete( USERS_TABLE_NAME, AUTO_ID_COLUMN_NAME + "=?", new String[]{""+info.userAutoID} );
	     }
		 catch (Exception e) {
			Log.e(TAG, "deleteUser(): "+ e ,e );
	     }
		 
		 return rowsEffected;
    }
}
