/*
 * Keeps a music catalog in an SQLite database on Android. It holds one table of songs with their
 * file paths and tags, one table of album titles with a metadata class, one table naming
 * playlists, and one extra table per playlist holding song ids. Each static helper takes the
 * SQLiteOpenHelper built by setDbHelper, which also stores the context that updateDatabase uses
 * for error reporting. Song inserts and album-title edits go through setRawAlbumId, so catalog
 * rows carry an id from the album table. Position helpers read columns by number and expect the
 * column layout of cursorDB or cursorDBNoOrder.
 */
package com.dorrito.reverb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * An instance is a snapshot of one catalog row, loaded by its position; the static methods do all
 * the writing and querying.
 */
public class MusicDatabase {
	
	/**
	 * Shared by the whole process: setDbHelper creates it once and returns the same object on
	 * later calls.
	 */
	public static SQLiteOpenHelper dbHelper;
	private static final String LOG_TAG = "MusicDatabase";
	public static final String TABLE1_NAME = "CATALOG";
    /**
     * Not a catalog column; createPlaylist uses this name for the song id column of each playlist
     * table.
     */
    public static final String SONG_ID = "SONG_ID";
    public static final String FILENAME = "FILE_NAME";
    public static final String FILEPATH = "FILE_PATH";
    public static final String FILE_LOCATION = "FILE_LOCATION";
    public static final String HAS_ART = "HAS_ART";
    public static final String SONGTITLE = "SONG_TITLE";
    public static final String ALBUM_ID = "ALBUM_ID";
    public static final String ALBUMTITLE = "ALBUM_TITLE";
    public static final String GENRE = "GENRE";
    public static final String GENREGROUP = "GENRE_GROUP";
    public static final String ARTIST = "ARTIST";
    public static final String PRODUCER = "PRODUCER";    
    public static final String FEATURE = "FEATURE";
    public static final String MOOD = "MOOD";
    public static final String YEAR = "RELEASE_YEAR";
    /**
     * Stored as METADATA_CLASS in both the catalog and the album table; setRawAlbumId compares it
     * to decide whether an album row is overwritten.
     */
    public static final String ALBUM_CLASS = "METADATA_CLASS";
    public static final String TRACK_NO = "TRACK_NUMBER";
    public static final String DURATION = "DURATION";
    /**
     * The same "_id" name is reused as ALBUM_AUTO_ID and ALL_PLAYLISTS_ID, so _ID also works
     * against the album and playlist tables.
     */
    public static final String _ID = "_id";
	/**
	 * The constructor reads columns by index in this exact order: 0 _id, 1 FILE_NAME, 2 FILE_PATH,
	 * 3 HAS_ART, 4 FILE_LOCATION, 5 SONG_TITLE and so on up to 17 DURATION. Inserting or moving a
	 * column here shifts every one of those indices.
	 */
	private static final String CATALOG_TABLE = "CREATE TABLE " + TABLE1_NAME + " (" +    	
    		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		FILENAME + " TEXT, " +
    		FILEPATH + " TEXT, " +
    		HAS_ART + " BOOLEAN, " +
    		FILE_LOCATION + " TEXT, " +
    		SONGTITLE + " TEXT, " +
    		ALBUMTITLE + " TEXT, " +
    		ALBUM_ID + " INT, " +
    		GENRE + " TEXT, " +
    		GENREGROUP + " INT, " +
    		ARTIST + " TEXT, " +
    		PRODUCER + " TEXT, " +
    		FEATURE + " TEXT, " +
    		MOOD + " TEXT, " +
    		YEAR + " INT, " +
    		ALBUM_CLASS + " INT, " +
    		TRACK_NO + " INT, " +
    		DURATION + " BIGINT);";
        	
    public static final String ALBUM_TABLE = "ALBUM_TABLE";    
    public static final String ALBUM_AUTO_ID = "_id";
    /**
     * Holds one row per album title; setRawAlbumId keeps the highest metadata class seen for that
     * title, and the row id becomes ALBUM_ID in the catalog.
     */
    private static final String ALBUM_CATALOGUE = "CREATE TABLE " + ALBUM_TABLE + " (" +
    		ALBUM_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		ALBUM_CLASS + " INT, " +    		
    		ALBUMTITLE + " TEXT);"; 
    
    public static final String PLAYLIST_TABLE = "PLAYLIST_TABLE";    
    public static final String ALL_PLAYLISTS_ID = "_id";
    public static final String ALL_PLAYLISTS = "PLAYLIST";
    /**
     * Registry of playlist names; each name listed here is also the name of its own table, created
     * by createPlaylist.
     */
    private static final String PLAYLIST_CATALOGUE = "CREATE TABLE " + PLAYLIST_TABLE + " (" +
    		ALL_PLAYLISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		ALL_PLAYLISTS + " TEXT);"; 
        
    /**
     * Filled only by the constructor from one catalog row; fields stay null or 0 when the position
     * has no row.
     */
    private String fileName, filePath, fileLocation;
    private String songTitle, albumTitle, genre, artist, producer, feature, mood;
    private byte genreGroup;
    private int releaseYear, songId, trackNo, albumId;
    private int songLength;
    private static Context mContext;    
    
    /**
     * Synchronized, so two first calls racing cannot build two helpers. Every call replaces the
     * stored context, but the helper keeps the context it was first built with. The database file
     * is "Music_Player_Database" at schema version 1.
     */
    public static synchronized SQLiteOpenHelper setDbHelper(Context context) {
    	mContext = context;
    	if (dbHelper == null) {
    		dbHelper = new SQLiteOpenHelper(context, "Music_Player_Database", null, 1) {

				@Override
				public void onCreate(SQLiteDatabase db) {					
					// Runs only when the database file is first created, so changing these CREATE
					// statements has no effect on an existing install.
					db.execSQL(CATALOG_TABLE);
					db.execSQL(ALBUM_CATALOGUE);
					db.execSQL(PLAYLIST_CATALOGUE);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion,
						int newVersion) {

				}	    			
			};			
    	}
    	return dbHelper;
    }        
    
    /**
     * Position counts rows in the order SELECT * returns them, with no ORDER BY. This is not the
     * title order of cursorDB, so a position taken from that cursor may load a different song.
     */
    public MusicDatabase(int position, SQLiteOpenHelper dbHelper) { 		
		String sqlString = "SELECT * FROM " + TABLE1_NAME;
		Cursor mCursor = dbHelper.getReadableDatabase().rawQuery(sqlString, null);
		if (mCursor.moveToPosition(position)) {
			this.fileName = mCursor.getString(1);
			Log.i(LOG_TAG, "fileName is: " + this.fileName);
			this.filePath = mCursor.getString(2);
			this.fileLocation = mCursor.getString(4);
			Log.i(LOG_TAG, "fileLocation is: " + this.fileLocation);
			this.songTitle = mCursor.getString(5);
			this.albumTitle = mCursor.getString(6);
			this.albumId = mCursor.getInt(7);
			this.genre = mCursor.getString(8);
			// The group is narrowed to a byte, so stored values above 127 wrap; for example, 200
			// becomes -56.
			this.genreGroup = (byte) mCursor.getInt(9);
			this.artist = mCursor.getString(10);
			this.producer = mCursor.getString(11);
			this.feature = mCursor.getString(12);
			this.mood = mCursor.getString(13);
			this.releaseYear = mCursor.getInt(14);
			this.trackNo = mCursor.getInt(16);
			this.songLength = mCursor.getInt(17);		
		}						
		mCursor.close();
	}
    
    // Quotes a playlist table name, escaping embedded single quotes
    private static String quoteName(String name) {
    	// Doubles embedded quotes, so Rock 'n' Roll becomes 'Rock ''n'' Roll'. A null name
    	// concatenates as the text null inside the quotes.
    	return "'" + (name == null ? null : name.replace("'", "''")) + "'";
    }
    
    /**
     * Returns every song sorted by title in a fixed seven-column layout: title 0, album 1, artist
     * 2, duration 3, path 4, album id 5, _id 6. getPosition and getIdAtPosition index into this
     * layout.
     */
    public static Cursor cursorDB(SQLiteOpenHelper dbHelper) {		
		String sqlString = "SELECT " + SONGTITLE + ", " + ALBUMTITLE + ", " + ARTIST + ", " +	DURATION + ", " + FILEPATH + ", " + 
				ALBUM_ID + ", " + _ID +
				" FROM " + TABLE1_NAME + " ORDER BY " + SONGTITLE + " ASC";				
		return dbHelper.getReadableDatabase().rawQuery(sqlString, null);
	}
  
	//general query that account for multiple selection of various categories    
	public static Cursor cursorDB(SQLiteOpenHelper dbHelper, String selecTag, String selecValue) {		
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		String sqlSelec = null;
	    // For the _id tag, selecValue is inserted as a comma-separated id list, so "3, 7, 9" gives
	    // "_id IN ( 3, 7, 9 )" and no bind arguments. Any other tag compares against a bound
	    // value. A null tag leaves no WHERE clause and returns all songs.
	    if (selecTag!= null && selecTag.equals(_ID)) {sqlSelec = selecTag + " IN ( " + selecValue + " )";}
		else if (selecTag!=null) {sqlSelec = selecTag + " = ?";}
		
		String sqlArgs[] = null;
	    if (selecValue!=null && selecTag!=null && (! selecTag.equals(_ID))) {sqlArgs = new String[] {selecValue}; }
			    	    
		return mDb.query(TABLE1_NAME, new String[] {SONGTITLE, ALBUMTITLE, ARTIST, DURATION, FILEPATH, 
				ALBUM_ID, _ID}, sqlSelec, sqlArgs, null, null, SONGTITLE + " ASC");
	}
	
	/**
	 * Returns every catalog row whose path equals whichSong; there is more than one row only if
	 * duplicates were inserted.
	 */
	public static Cursor listeningHabit(SQLiteOpenHelper dbHelper, String whichSong) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		return mDb.query(TABLE1_NAME, new String[] {_ID, SONGTITLE, ALBUMTITLE, ARTIST, FEATURE, GENRE, YEAR, FILEPATH}
		, FILEPATH+" = ?", new String[] {whichSong}, null, null, null);
	}
		
	/**
	 * Same filtering as the three-argument cursorDB, but rows come back in SQLite's own order.
	 */
	public static Cursor cursorDBNoOrder(SQLiteOpenHelper dbHelper, String selecTag, String selecValue) {		
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		String sqlSelec = null;
	    if (selecTag!= null && selecTag.equals(_ID)) {sqlSelec = selecTag + " IN ( " + selecValue + " )";}
	    else if (selecTag!=null) {sqlSelec = selecTag + " = ?";}
		
		String[] sqlArgs = null;
	    if (selecValue!=null && selecTag!=null && (! selecTag.equals(_ID))) {sqlArgs = new String[] {selecValue}; }		    	   	    
		return mDb.query(TABLE1_NAME, new String[] {SONGTITLE, ALBUMTITLE, ARTIST, DURATION, FILEPATH,
				ALBUM_ID, _ID}, sqlSelec, sqlArgs, null, null, null);		
	}
	
	// groups the catalog by the given column, with the number of entries per group
	public static Cursor cursorGroup(SQLiteOpenHelper dbHelper, String category) {		
		// For ARTIST, each row holds one artist name and how many songs carry it. The _id comes
		// from one row of the group, as SQLite allows for bare columns. count() skips NULLs, so
		// the NULL-valued group reports 0.
		return dbHelper.getReadableDatabase().query(TABLE1_NAME, new String[] {category, "count(" + category + ")", _ID}, 
				null, null, category, null, category + " ASC"); 
	}
	
	/**
	 * Lists every registered playlist name with its registry id, in no set order.
	 */
	public static Cursor playlistCursorGroup(SQLiteOpenHelper dbHelper) {	
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		String tableName = PLAYLIST_TABLE;
		String [] columns = new String [] {ALL_PLAYLISTS, ALL_PLAYLISTS_ID};		
		String selection = null;		
		String selectionArgs [] = null;
		String having = null;
		String orderBy = null;
		
		Cursor c = mDb.query(tableName, columns, selection, selectionArgs, null, having, orderBy);
		return c;
	}
	
	/**
	 * The name is quoted as a table identifier. Rows have no ORDER BY, and SONG_ID refers to
	 * catalog _id values.
	 */
	public static Cursor playlistCursor(SQLiteOpenHelper dbHelper, String tname) {		
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		
		String tableName = quoteName(tname);
		String [] columns = new String [] {SONG_ID, _ID};
		
		String selection = null;
		
		String selectionArgs [] = null;
		String having = null;
		String orderBy = null;
		
		Cursor c = mDb.query(tableName, columns, selection, selectionArgs, null, having, orderBy);
		return c;
	}
	
	public static void createPlaylist(SQLiteOpenHelper dbHelper, String playlistname) {
		SQLiteDatabase mDb = dbHelper.getWritableDatabase();
		String table = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, SONG_ID INTEGER);";
		// The table is created before the registry row is added. If CREATE TABLE fails, for
		// example because the name already exists, execSQL throws and no registry row is written.
		// ifPlaylistExists checks the registry side.
		mDb.execSQL("CREATE TABLE " + quoteName(playlistname) + " " + table);
	    
		ContentValues values = new ContentValues();
		values.put(ALL_PLAYLISTS, playlistname);
		mDb.insert(PLAYLIST_TABLE, null, values);		
		values.clear();
	}
	
	/**
	 * Collects every stored path in table order, including repeated paths.
	 */
	public static ArrayList<String> getPathList(SQLiteOpenHelper dbHelper) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		Cursor cursor = mDb.query(TABLE1_NAME, new String[] {FILEPATH}, null,
				null, null, null, null);
		ArrayList<String> songList = new ArrayList<String>();
        while (cursor.moveToNext()) 
        	songList.add(cursor.getString(0));
        cursor.close();
        return songList;
	}
	
	public static void updatePlaylist(SQLiteOpenHelper dbHelper, String oldName, String newName) {
		SQLiteDatabase mDb = dbHelper.getWritableDatabase();		 
		// The table is renamed first, then the registry row whose name equals oldName. If the
		// rename throws, the registry is left unchanged. The two steps do not run in a
		// transaction.
		mDb.execSQL("ALTER TABLE " + quoteName(oldName) + " " + "RENAME TO " + quoteName(newName) + ";");
	    ContentValues values = new ContentValues();
		values.put(ALL_PLAYLISTS, newName);
		mDb.update(PLAYLIST_TABLE, values, ALL_PLAYLISTS + " = ?", new String[] {oldName});		
		values.clear();		 
	}
	
	//~~~~~~~~~~~~~~~~~ generic functions ~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	public static void addToPlaylist(SQLiteOpenHelper dbHelper, String tname, int songId) {
		SQLiteDatabase mDb = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(SONG_ID, songId);
		mDb.insert(quoteName(tname), null, values);
		values.clear();                  		  
	}
	
	public static void universalDelete(SQLiteOpenHelper dbHelper, String tname, String cond, String[] condSrc) {
		SQLiteDatabase mDb = dbHelper.getWritableDatabase();
		String table = quoteName(tname);
		// The table name is quoted like a playlist name. A null cond deletes every row of the
		// table, as SQLiteDatabase.delete does with a null where clause.
		mDb.delete(table, cond, condSrc);		
	}
	
	public static void deleteTable(SQLiteOpenHelper dbHelper, String target) {
		SQLiteDatabase mDb = dbHelper.getWritableDatabase();
		// Drops only the table; the playlist's registry row in PLAYLIST_TABLE stays until removed
		// separately, for example with universalDelete.
		mDb.execSQL("DROP TABLE " + quoteName(target) + ";");		
	}
	
	public static int groupCount(SQLiteOpenHelper dbHelper, String group) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		// A null group counts all rows with count(*). A column name counts only the non-NULL
		// values in that column. An empty catalog gives 0.
		group = (group==null) ? "*" : group;
		Cursor mCursor = mDb.rawQuery("SELECT count(" + group + ") FROM " + TABLE1_NAME, null);
		int dataCount = 0;
		if (mCursor.moveToFirst())
			dataCount = mCursor.getInt(0);
		mCursor.close();
		return dataCount;
	}
	
	/**
	 * Walks from the first row, comparing column 4, the path in the cursorDB layout. When no row
	 * matches, the loop ends past the last row and the result equals the row count. Only a null
	 * cursor returns -1.
	 */
	public static int getPosition(Cursor cursor, String filepath) {
		boolean ifNextSongExist = false;
		 if (cursor != null) {
			 ifNextSongExist = cursor.moveToFirst();
			 while (ifNextSongExist && (! cursor.getString(4).equals(filepath)))
				 ifNextSongExist = cursor.moveToNext();
			 return cursor.getPosition();
		 }
		return -1;
	}	
	
	/**
	 * Column 6 is _id in the cursorDB layout. Returns -1 for a null cursor or a position outside
	 * the rows.
	 */
	public static long getIdAtPosition(Cursor cursor, int position) {
		if (cursor != null && cursor.moveToPosition(position)) {			
			return cursor.getLong(6);
		}
		return -1;
	}
	
	/**
	 * Looks up _id by name, so any cursor containing that column works. Returns -1 when the cursor
	 * is null, empty or has no matching id.
	 */
	public static int getPositionAtId(Cursor cursor, long id) {
		boolean ifNextSongExist = false;
		if (cursor != null) {
			ifNextSongExist = cursor.moveToFirst();
			while (ifNextSongExist && cursor.getInt( 
					(cursor.getColumnIndex(_ID)) ) != id)
				ifNextSongExist = cursor.moveToNext();
		}
		return (ifNextSongExist) ? cursor.getPosition() : -1;	
	}	
	
	public static void enterDatabase(SQLiteOpenHelper dbHelper, String fileName, String filepath, String location, String title, 
    		String album, int albumClass, String genre, byte genreGroup, String artist, String producer, 
    		String feature, String mood, int year, int trackNo, int duration) {
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();        
		ContentValues entries = new ContentValues();         	    	         	    	  
    	
    	entries.put(FILENAME, fileName);
    	entries.put(FILEPATH, filepath);        	
    	entries.put(FILE_LOCATION, location);        	    
    	entries.put(SONGTITLE, title);
        entries.put(ALBUMTITLE, album);
        // The album lookup runs before the insert, so a new album title gets its album-table row
        // and id first. The catalog row then stores both the title and that id.
        int albumInt = setRawAlbumId(mDb, album, albumClass);
        entries.put(ALBUM_ID, albumInt);
        Log.i(LOG_TAG, "AlbumId of [" + fileName + "] is: " + albumInt);
    	entries.put(GENRE, genre);
    	entries.put(GENREGROUP, genreGroup);        	    
    	entries.put(ARTIST, artist);
    	entries.put(PRODUCER, producer);
        entries.put(FEATURE, feature);
        entries.put(MOOD, mood);
        entries.put(YEAR, year);
        entries.put(ALBUM_CLASS, albumClass);
        entries.put(TRACK_NO, trackNo);
        entries.put(DURATION, duration);		                  
        mDb.insert(TABLE1_NAME, null, entries);
        entries.clear();		
	}
	
	/**
	 * Writes one column of the row with the given _id. Changing the album title also resolves and
	 * stores a new ALBUM_ID. Any exception is printed and handed to ReverbException with the
	 * context stored by setDbHelper; it is not rethrown.
	 */
	public static void updateDatabase(SQLiteOpenHelper dbHelper, String alterField, String newValue, int updateIndex, int albumClass) {
		try {
			SQLiteDatabase mDb = dbHelper.getWritableDatabase();
			ContentValues entries = new ContentValues();
			
			entries.put(alterField, newValue);
			if (alterField.equals(ALBUMTITLE)) {
				int albumId = setRawAlbumId(mDb, newValue, albumClass);
				entries.put(ALBUM_ID, albumId);
			}
			mDb.update(TABLE1_NAME, entries, _ID + " = " + updateIndex, null);
			entries.clear();			
			
		} catch (Exception e) {
			e.printStackTrace();
			new ReverbException(mContext, e).storeException(MusicDatabase.class.getCanonicalName());
		}
	}

	/**
	 * Writes nothing to the catalog itself. It only adds ALBUM_ID to the caller's entries, leaving
	 * entries unchanged when no row has that id. It may still insert or update the album table
	 * through setRawAlbumId.
	 */
	public static void updateAlbumId(SQLiteDatabase db, ContentValues entries, int albumClass, int id) {						
		Cursor mCursor = db.query(TABLE1_NAME, new String[] {ALBUMTITLE}, _ID + " = " + id, null, null, null, null);
				
		if (mCursor.moveToFirst()) {			
			int albumId = setRawAlbumId(db, mCursor.getString(0), albumClass);
			entries.put(ALBUM_ID, albumId);
		}		
		mCursor.close();
	}
		
	/**
	 * Returns null when no row has that _id.
	 */
	public static String getFilepath(SQLiteOpenHelper dbHelper, int songIndex) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		String songPath = null;
		String sqlCommand = "SELECT " + _ID + ", " + FILEPATH + " FROM " + TABLE1_NAME + 
				" WHERE " + _ID + " = " + songIndex;
		Cursor mCursor = mDb.rawQuery(sqlCommand, null);
		if (mCursor.moveToFirst()) {
			songPath = mCursor.getString(1);
			Log.i(LOG_TAG, "_id index of file is: " + mCursor.getInt(0));
			Log.i(LOG_TAG, "file path is: " + songPath);
		}		
		mCursor.close();
		return songPath;
	}
	
	/**
	 * Returns the _id of the first row with this path, or -1 when there is none.
	 */
	public static int getSongId(SQLiteOpenHelper dbHelper, String filepath) {
		SQLiteDatabase rDb = dbHelper.getReadableDatabase();
		Cursor mCursor = rDb.query(TABLE1_NAME, new String[] {_ID}, FILEPATH + " = ?", 
				new String[] {filepath}, null, null, null);
		int songId = -1;
        if (mCursor.moveToFirst()) 
        	songId = mCursor.getInt(0);
        mCursor.close();
        return songId;
	}
	
	/**
	 * Returns 0 when the path is not found, unlike getSongId, which returns -1.
	 */
	public static int getAlbumId(SQLiteOpenHelper dbHelper, String filepath) {
		SQLiteDatabase rDb = dbHelper.getReadableDatabase();
		String sqlString = "SELECT " +ALBUM_ID+ " FROM " +TABLE1_NAME+ " WHERE " +FILEPATH+ " = ?";
		Cursor mCursor = rDb.rawQuery(sqlString, new String[] {filepath});
		int albumId = 0;
        if (mCursor.moveToFirst()) 
        	albumId = mCursor.getInt(0);
        mCursor.close();
        return albumId;
	}
	
	/**
	 * Returns title, artist and album id for the row or rows with this path.
	 */
	public static Cursor getNotification(SQLiteOpenHelper dbHelper, String file) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();        
		return mDb.query(TABLE1_NAME, new String[] {SONGTITLE, ARTIST, ALBUM_ID}, 
					FILEPATH + " = ?", new String[] {file}, null, null, null);		
	}
	
	/**
	 * Returns seven text-like columns for the row with this _id; the cursor is empty if there is
	 * none.
	 */
	public static Cursor getSongData(SQLiteOpenHelper dbHelper, int songIndex) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		return mDb.query(TABLE1_NAME, new String[] {SONGTITLE, ARTIST, ALBUMTITLE, GENRE, PRODUCER, FEATURE, MOOD}, 
				_ID+" = "+ String.valueOf(songIndex), null, null, null, null);
	}
	
	/**
	 * True when at least one catalog row has this exact path.
	 */
	public static boolean ifExist(SQLiteOpenHelper dbHelper, String currentSong) {
		SQLiteDatabase rDb = dbHelper.getReadableDatabase();
		String sqlString = "SELECT " +_ID+ " FROM " +TABLE1_NAME+ " WHERE " +FILEPATH+ " = ?";
		Cursor mCursor = rDb.rawQuery(sqlString, new String[] {currentSong});
        boolean ifNextSongExist = mCursor.moveToFirst();        
        mCursor.close();
        return ifNextSongExist;
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~ functions used for album table operation ~~~~~~~~~~~~~~~	
	public static int getRawAlbumId(SQLiteOpenHelper dbHelper, String album) {		
		// Read-only counterpart of setRawAlbumId: returns the album row id for an exact title
		// match, or -1, and never inserts.
		int albumId = -1;
		SQLiteDatabase RDb = dbHelper.getReadableDatabase();
		
		String tableName = ALBUM_TABLE;
		String [] columns = new String [] {_ID};
		
		String selection = ALBUMTITLE + " = ?";
		String [] selectionArgs = new String[] {album};
		
		String groupBy = null;
		String having = null;
		String orderBy = null;
		
		Cursor cursor = RDb.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
				
		if (cursor.moveToFirst())
			albumId = cursor.getInt(0);
		cursor.close();		
		return albumId;
	}
	
	// reuses the stored album id; the metadata class is raised if the new one is higher,
	// a missing album is inserted
	private static int setRawAlbumId(SQLiteDatabase mDb, String album, int albumClass) {
		int albumId;
		String tableName = ALBUM_TABLE;
		String [] columns = new String [] {ALBUM_CLASS, _ID};
		
		String selection = ALBUMTITLE + " = ?";
		String [] selectionArgs = new String[] {album};
		
		String groupBy = null;
		String having = null;
		String orderBy = null;
		
		Cursor cursor = mDb.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
		boolean ifAlbumExist = cursor.moveToFirst();
		
		// Suppose the stored class is 2. A new class of 1 or 2 reuses the id unchanged. A new
		// class of 3 rewrites the row to class 3 and keeps its id. A missing title is inserted,
		// and its new row id becomes the album id.
		if (ifAlbumExist && (cursor.getInt(0) >= albumClass)) {
			albumId = cursor.getInt(1);
		} else {
			ContentValues values = new ContentValues();			
	    	values.put(ALBUMTITLE, album);
	    	values.put(ALBUM_CLASS, albumClass);
	    	
	    	if (ifAlbumExist) {
	    		mDb.update(tableName, values, selection, selectionArgs);
				// The cursor still sits on the row read before the update, and the update does not
				// change _id, so this is the existing id.
				albumId = cursor.getInt(1);
			} else 
				albumId = (int) mDb.insert(tableName, null, values);			
			values.clear();
		}
		cursor.close();
		return albumId;
	}	
			
	/**
	 * Returns a String for text values and an Integer for integer values. NULL, REAL and BLOB
	 * values, or a missing row, give null.
	 */
	public static Object getValue(SQLiteOpenHelper dbHelper, int songId, String colName) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();		
		String sqlCommand = "SELECT " + colName + " FROM " + TABLE1_NAME + " WHERE " + _ID + " = " + songId;
		Cursor cursor = mDb.rawQuery(sqlCommand, null);
		Object dataObject = null;
		if (cursor.moveToFirst()) {
			int dataType = cursor.getType(0);
			
			if (dataType == Cursor.FIELD_TYPE_STRING)				
				dataObject = cursor.getString(0);
			else if (dataType == Cursor.FIELD_TYPE_INTEGER)
				dataObject = cursor.getInt(0);
		}
		cursor.close();
		return dataObject;
	}
	
	static void removeDuplicates(SQLiteOpenHelper dbHelper, String  filePath) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] columns = new String[] {_ID, FILEPATH};
		String selection = FILEPATH + " = ?";
		String[] selectionArgs = new String[] {filePath};
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor cursor = db.query(TABLE1_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);
		// Keeps the row at position 0 and deletes the rest; with three rows for one path,
		// positions 1 and 2 are removed. Without ORDER BY, the row kept is whichever SQLite
		// returns first.
		if (cursor.getCount() > 1) {
			for (int i = 1; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				db.delete(TABLE1_NAME, _ID + " = ?", new String[] {String.valueOf(cursor.getInt(0))});
			}
		}
		cursor.close();
	}
	
	/**
	 * Counts catalog rows by loading every _id into a cursor and reading its size.
	 */
	public static int dataCount(SQLiteOpenHelper dbHelper) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		final String sqlStringNo = "SELECT " +_ID+ " FROM " +TABLE1_NAME;
		Cursor mCursor = mDb.rawQuery(sqlStringNo, null);
		int dataCount = mCursor.getCount();
		mCursor.close();
		return dataCount;
	}
	
	public static boolean ifPlaylistExists(SQLiteOpenHelper dbHelper, String tname) {
		SQLiteDatabase mDb = dbHelper.getReadableDatabase();
		String table = PLAYLIST_TABLE;
		String[] columns = new String[] {ALL_PLAYLISTS};
		// The match is exact and case-sensitive under SQLite's default collation.
		String selection = ALL_PLAYLISTS + "=?";
		String[] selectionArgs = new String[] {tname};
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor cursor = mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		int playlistCount = cursor.getCount();
		boolean ifPlaylistExists = (playlistCount > 0);
		cursor.close();
		return ifPlaylistExists;
	}
	
	public static Cursor getAllTables(SQLiteOpenHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		final String MAIN = "sqlite_master";
		// Lists every table, not just playlists: the three fixed tables, each playlist table, and
		// SQLite's or Android's own tables such as sqlite_sequence, which AUTOINCREMENT creates.
		return db.rawQuery("SELECT name FROM "+MAIN+" WHERE type='table'", null);
	}
	
}
