package de.galtalio.fuxx_student.learning;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static DatabaseHelper instance = null;
	
	/**
	 * Created once; later calls ignore the context they pass.
	 */
	public static DatabaseHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new DatabaseHelper(context);
		
		return instance;
	}
	
	private static final String DB_NAME = "fuxxmobil.s3db";
	private static final String DB_ASSET_NAME = "fuxxmobil_v2.sqlite";
	private final Context myContext;
	private static final int DB_VERSION = 2;
	
	private DatabaseHelper(Context context)
	{ 
		super(context, DB_NAME, null, DB_VERSION);
		this.myContext = context;
		
		// On first run the bundled asset database is copied in, and onCreate is not used. A failed
		// copy is only logged. Otherwise, opening the database makes SQLiteOpenHelper call
		// onUpgrade when the stored version is below DB_VERSION.
		boolean dbExist = this.doesDatabaseExists(); 

		if(!dbExist)
		{
		   //By calling this method and empty database will be created into the default system path
		   //of your application so we are going to be able to overwrite that database with our database.
			try {
				this.copyDataBase();
			} 
			catch (Exception e)
			{
				Log.e("Database Log",context.getDatabasePath(DB_NAME) + " failed to copy correctly. " + e.getLocalizedMessage());
			}
		}
		else
		{
			//this opens the database, which causes the onUpgrade to fire if necessary
			SQLiteDatabase db = this.getWritableDatabase();
			db.close();
		}
	}
	
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException
	{
		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_ASSET_NAME);
 
		// Create the empty db so that its file exists, and close it before it is overwritten
		this.getReadableDatabase();
		this.close();
		String outFileName = myContext.getDatabasePath(DB_NAME).getPath();

		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		//transfer bytes from the in file to the output file
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0)
		{
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}
 
	/** Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if the database exists.
	 */
	private boolean doesDatabaseExists()
	{
		SQLiteDatabase checkDB = null;
		try{
			checkDB = SQLiteDatabase.openDatabase(this.myContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
		}
		catch(SQLException e)
		{
			Log.e("Database Log",myContext.getDatabasePath(DB_NAME) + " doesn't exist?. " + e.getLocalizedMessage());
		}
		finally
		{
			if (checkDB != null)
				checkDB.close();
		}
		
		// checkDB is set only when openDatabase succeeded; a missing or unreadable file throws
		// first.
		return checkDB != null;
	}
	
	public void execSQL(String query, Object[] bindArgs)
	{
		getWritableDatabase().execSQL(query,bindArgs);
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return getWritableDatabase().rawQuery(sql,selectionArgs);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// A fresh database goes through the same script path, with oldVersion 0.
		onUpgrade(db, 0, DB_VERSION);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// oldVersion is not used; only the script for the target version runs, e.g. "2.sql" for
		// version 2.
		String fname = String.format("%d.sql", newVersion);
		
		try { 
			InputStream is = this.myContext.getAssets().open(fname); 
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
			
			db.beginTransaction();
			
			try
			{
				// Each statement must sit on one line ending in ';'. Other lines are skipped, not
				// joined.
				for(String line = reader.readLine(); line != null; line = reader.readLine()) 
				{ 
					// Only execute lines that end a statement
					if(line.endsWith(";"))
					{ 
						Log.d(DatabaseHelper.class.getSimpleName(), line);
						db.execSQL(line); 
					} 
				} 
				
				db.setTransactionSuccessful();
			}
			catch(Exception e)
			{ 
				// The transaction is then never marked successful, so endTransaction rolls back
				// this whole script.
				Log.d("ASF", "Can't upgrade", e); 
			} 
			finally
			{
				db.endTransaction();
				reader.close();
			}
		}
		catch(IOException e) 
		{ 
			//if we don't have a new file, do nothing 
		} 	
	}
}
