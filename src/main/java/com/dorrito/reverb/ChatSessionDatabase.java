/*
 * Keeps a local SQLite store of chat sessions and contacts. It uses a catalogue table of session
 * names, topics, types and a new-flag, a contact table mapping member ids to display names, and
 * one extra table per session, named after the session label, that lists its members. setDbHelper
 * must run first, because it builds the shared helper and records the context that the error paths
 * hand to ReverbException. Every other method takes that helper as an argument. addEntry is the
 * write path for sessions, while getMembers, getOtherMemberId and getSessionOfMember read the
 * per-session tables back.
 */
package com.dorrito.reverb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ChatSessionDatabase {//stores chat session names and contact names

	/**
	 * Overwritten on every setDbHelper call and read only when an exception is stored, so those
	 * catch blocks need setDbHelper to have run.
	 */
	private static Context mContext;
	/**
	 * Built once; later setDbHelper calls return this same instance even when they pass a
	 * different context.
	 */
	public static SQLiteOpenHelper dbHelper = null;
	public static final String SESSION_TABLE = "CHAT_TABLE";//holds chat session names, types and topics
	public static final String FRIENDS_TABLE = "FRIEND_TABLE";//holds contact information
	public static final String _ID = "_id",
			EMAIL = "Username",
			NAME = "Display_name",
			SESSION_NAME = "FILENAME",
			SESSION_TYPE = "CHAT_TYPE",
			SESSION_TOPIC = "TOPIC",
			NEW_SESSION = "New",
			SESSION_MEMBERS = "MEMBERS";
	
	/**
	 * NEW_SESSION is declared BOOLEAN, but addEntry writes 1 and makeOld writes 0, and getNewState
	 * reads it as an int.
	 */
	private static final String CHAT_CATALOGUE = "CREATE TABLE " + SESSION_TABLE + " ("//create chat session table
			+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SESSION_NAME + " TEXT, "
			+ SESSION_TYPE + " INT, "
			+ NEW_SESSION + " BOOLEAN, "
			+ SESSION_TOPIC + " TEXT);";
	private static final String FRIENDS_CATALOGUE = "CREATE TABLE " + FRIENDS_TABLE + " ("//create contact table
			+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ EMAIL + " TEXT, "
			+ NAME + " TEXT);";
	private static final String LOG_TAG = ChatSessionDatabase.class.getSimpleName();

	/**
	 * TYPE_PAIR is the SESSION_TYPE value that getSessionOfMember accepts as a two-person chat.
	 */
	private static final int TYPE_PAIR = 1, 
	TYPE_GROUP = 2;
	
	/**
	 * Lazily creates the version-1 "ChatSessionDB" helper, whose onCreate builds only the two
	 * catalogue tables, when the database file is first made; per-session member tables are added
	 * later by createMemberTable.
	 */
	public static synchronized SQLiteOpenHelper setDbHelper(Context context){
		mContext = context;
		
		if(dbHelper == null){
			dbHelper = new SQLiteOpenHelper(context, "ChatSessionDB", null, 1) {
				
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
				
				@Override
				public void onCreate(SQLiteDatabase db) {									
					db.execSQL(CHAT_CATALOGUE);
					db.execSQL(FRIENDS_CATALOGUE);
				}
			};
		}
		return dbHelper;
	}
	
	/**
	 * Session labels become table names, so they are wrapped in double quotes with inner quotes
	 * doubled, e.g. a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name){
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Plain CREATE TABLE fails if the table already exists, so callers check sqlite_master or drop
	 * the old table first.
	 */
	private static void createMemberTable(SQLiteOpenHelper helper, String tableName, ArrayList<String> members){
		SQLiteDatabase db = helper.getWritableDatabase();
		String session_members = "CREATE TABLE " + quoteIdentifier(tableName) + " ("//create session member table
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ SESSION_MEMBERS + " TEXT);";
		Log.i(LOG_TAG, "session members create: " + session_members);
		db.execSQL(session_members);
		ContentValues values = new ContentValues();
		// The same ContentValues is reused; put replaces the single SESSION_MEMBERS key, so each
		// insert stores exactly one member.
		for(String member : members){
			values.put(SESSION_MEMBERS, member);
			db.insert(quoteIdentifier(tableName), null, values);
		}
		
		values.clear();
	}
	
	/**
	 * Returns true when the member table was created or rebuilt, and false when it already matched
	 * or an exception was caught.
	 */
	private static boolean alterSessionMembers(SQLiteOpenHelper helper, String tableName, ArrayList<String> members){
		SQLiteDatabase db = helper.getWritableDatabase();
		try{

			// sqlite_master stores the raw, unquoted name, so the label is compared as given, not
			// through quoteIdentifier.
			Cursor cursor = db.query("sqlite_master", new String[]{"name"}, "type = ? AND name = ?", new String[]{"table", tableName}, null, null, null);
			if(!cursor.moveToFirst()){
				createMemberTable(helper, tableName, members);
				cursor.close();
				return true;
			}
			else{
				String[] locMems = getMembers(helper, tableName);//get local members list
				
				String[] member_array = members.toArray(new String[members.size()]);
				// Arrays.equals is order-sensitive: local [a, b] against incoming [b, a] counts as
				// different, so the table is dropped and rebuilt.
				if(!Arrays.equals(member_array, locMems)){
					db.execSQL("DROP TABLE " + quoteIdentifier(tableName) + ";");
					createMemberTable(helper, tableName, members);
					cursor.close();
					return true;
				}
				else{
					Log.i(LOG_TAG, "Member equalization");
					for(String member : locMems){
						Log.i(LOG_TAG, "Local member = " + member);
					}
				}
			}
			cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
			ReverbException re = new ReverbException(mContext, e);
			re.storeException(mContext.getClass().getCanonicalName());
		}
		return false;
	}
	
	/**
	 * The catalogue row is inserted only when no row has this label, but the member sync runs
	 * either way, so an existing session still gets its member list refreshed.
	 */
	public static ChatDbBool addEntry(SQLiteOpenHelper helper, String session_label, String topic, int type, ArrayList<String> members){
		//add entry to catalogue if it's not there yet; entered is true when it was added
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query(SESSION_TABLE, null, SESSION_NAME + " = ?", new String[]{session_label}, null, null, null);
		boolean entered = !cursor.moveToFirst();
		if(entered){
			ContentValues values = new ContentValues();
			values.put(SESSION_NAME, session_label);
			values.put(SESSION_TOPIC, topic);
			values.put(SESSION_TYPE, type);
			values.put(NEW_SESSION, 1);
			db.insert(SESSION_TABLE, null, values);
			values.clear();
		}
		
		for(String user : members){
			Log.i(LOG_TAG, "member =" + user);
		}
		boolean memMod = alterSessionMembers(helper, session_label, members);
		Log.i(LOG_TAG, "entered = " + entered + "; memMod = " + memMod);
		cursor.close();
		ChatDbBool result = new ChatDbBool();
		// createdTable reports the member-table rebuild, and updatedTable reports whether a new
		// catalogue row was inserted.
		result.createdTable = memMod;
		result.updatedTable = entered;
		
		return result;
		
	}
	
	static class ChatDbBool{
		public boolean createdTable, updatedTable;
	}
	
	/**
	 * Returns the topic of the first row with this label, or null when none exists.
	 */
	public static String getSessionTopic(SQLiteOpenHelper helper, String session_label){
		String topic = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cursor = db.query(SESSION_TABLE, new String[]{SESSION_TOPIC}, SESSION_NAME + " = ?", new String[]{session_label}, null, null, null);
		if(cursor.moveToFirst()){
			topic = cursor.getString(0);
		}
		cursor.close();
		return topic;
	}
	
	/**
	 * Updates the display name when a contact row with this id exists, otherwise inserts a new
	 * row; errors are stored rather than thrown.
	 */
	public static void setFriendName(SQLiteOpenHelper helper, String member_id, String name){
		try{
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query(FRIENDS_TABLE, new String[]{EMAIL}, EMAIL + " = ?", new String[]{member_id}, null, null, null);
		ContentValues values;
		if(cursor.moveToFirst()){
			//update friend name entry if friend exists
			values = new ContentValues();
			values.put(NAME, name);
			db.update(FRIENDS_TABLE, values, EMAIL + " = ?", new String[]{member_id});
			values.clear();
		}
		else{
			//else add person to database
			values = new ContentValues();
			values.put(EMAIL, member_id);
			values.put(NAME, name);
			db.insert(FRIENDS_TABLE, null, values);
			values.clear();
		}
		cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
			ReverbException re = new ReverbException(mContext, e);
			re.storeException(mContext.getClass().getCanonicalName());
		}
	}
	
	public static String getFriendName(SQLiteOpenHelper helper, String member_id){
		String name = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(FRIENDS_TABLE, new String[]{NAME}, EMAIL + " = ?", new String[]{member_id}, null, null, null);
		
		if(cursor.moveToFirst()){
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	
	/**
	 * An unknown label yields false, the same as a session already cleared by makeOld.
	 */
	public static boolean getNewState(SQLiteOpenHelper helper, String session_label){
		SQLiteDatabase db = helper.getReadableDatabase();
		boolean newS = false;
		
		Cursor cursor = db.query(SESSION_TABLE, new String[]{NEW_SESSION}, SESSION_NAME + " = ?", new String[]{session_label}, null, null, null);
		if(cursor.moveToFirst()){
			int newFlag = cursor.getInt(0);
			if(newFlag > 0)//new flag is set to 1 when the session entry is created
				newS = true;
		}
		cursor.close();
		
		return newS;
	}
	
	/**
	 * Updates every catalogue row with this label; an unknown label changes nothing.
	 */
	public static void makeOld(SQLiteOpenHelper helper, String session_label){
		SQLiteDatabase db = helper.getWritableDatabase();
		
		//clear the new flag - new sessions are entered with a value of 1
		ContentValues values = new ContentValues();
		values.put(NEW_SESSION, 0);

		db.update(SESSION_TABLE, values, SESSION_NAME + " = ?", new String[]{session_label});
	}
	
	/**
	 * Reads the session's member table into an array sized from the row count; the table must
	 * already exist, which alterSessionMembers checks before calling this.
	 */
	public static String[] getMembers(SQLiteOpenHelper helper, String session_label){
		
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(quoteIdentifier(session_label), null, null, null, null, null, null);
		String[] members = new String[cursor.getCount()];
		int num = 0;
		while(cursor.moveToNext()){
			members[num] = cursor.getString(cursor.getColumnIndex(SESSION_MEMBERS));
			num++;
		}
		cursor.close();
		
		return members;
	}
	
	/**
	 * Joins with " ," between items, e.g. [a, b] gives "a ,b"; an empty array gives "".
	 */
	public static String arrayToString(String[] member_array){
		String out = "";
		for(int i = 0; i < member_array.length; i++){
			out += member_array[i] + (i < member_array.length - 1 ? " ," : "");
		}
		
		return out;
	}
	
	/**
	 * Slides a window the width of the delimiter along the text, and each match ends a piece. E.g.
	 * "a ,b" with " ,": the window at positions 1–3 matches, "a" is added and last becomes 3.
	 */
	public static String[] stringToArray(String list_text, String delimiter){
		ArrayList<String> list = new ArrayList<String>();
		
		
		int last, t = delimiter.length();
		last = 0;
		while(t <= list_text.length()){
			if(list_text.substring(t - delimiter.length(), t).equals(delimiter)){
				String member = list_text.substring(last, t - delimiter.length());
				// Empty pieces, such as those between back-to-back delimiters or before a leading
				// delimiter, are skipped.
				if(member.length() > 0)
					list.add(member);
				
				Log.i(LOG_TAG, "splitting string: " + member);
				last = t;
			}
			t++;
		}
		Log.i(LOG_TAG, "splitting t=" + t + "; last=" + last + "; string length=" + list_text.length());
		// The loop leaves t at length+1, so the decrement makes it the text length. For "a ,b"
		// last is 3, so "b" is added; with a trailing delimiter last equals t and nothing is
		// added.
		--t;
		if(last < t)	list.add(list_text.substring(last, t));
		
		return list.toArray(new String[0]);
	}
	
	/**
	 * Picks the lowest unused number starting from 1, e.g. with _1 and _3 stored it returns
	 * TEMP_CHAT_SESSION_2. The contains check compares exact stored names.
	 */
	public static String getTempSessionName(SQLiteOpenHelper helper){
		
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(SESSION_TABLE, new String[]{SESSION_NAME}, SESSION_NAME + " LIKE ?", new String[]{"TEMP_CHAT_SESSION_" + "%" }, null, null, null);
		
		String num = "0";
		ArrayList<String> sessions = new ArrayList<String>();
		while(cursor.moveToNext()){//get all temp session names from db
			sessions.add(cursor.getString(0));
		}
		cursor.close();
		
		int ref_num = 0;
		String session_name;
		do{//keep incrementing the number until the name is not used
			ref_num++;
			num = String.valueOf(ref_num);
			session_name = "TEMP_CHAT_SESSION_" + num;
		}
		while(sessions.contains(session_name));
		
		return session_name;
	}
	
	/**
	 * Returns every catalogue label matching the TEMP_CHAT_SESSION_ pattern, in query order.
	 */
	public static ArrayList<String> getAllTempSessionNames(SQLiteOpenHelper helper){
		SQLiteDatabase db = helper.getReadableDatabase();
		Log.i(LOG_TAG, "check for temp chats:\n");
		Cursor cursor = db.query(SESSION_TABLE, new String[]{SESSION_NAME}, SESSION_NAME + " LIKE ?", new String[]{"TEMP_CHAT_SESSION_" + "%" }, null, null, null);
		ArrayList<String> sessions = new ArrayList<String>();
		while(cursor.moveToNext()){//get all temp session names from db
			Log.i(LOG_TAG, cursor.getString(0) + ", ");
			sessions.add(cursor.getString(0));
		}
		cursor.close();
		return sessions;
	}
	
	/**
	 * True when at least one contact row has this id, whether or not it has a display name.
	 */
	public static boolean isLocalAcquaintance(SQLiteOpenHelper helper, String member_id){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(FRIENDS_TABLE, new String[]{NAME}, EMAIL + " = ?", new String[]{member_id}, null, null, null);
		
		boolean member_present = cursor.getCount() > 0;
		cursor.close();
		return member_present;
	}
	
	/**
	 * The loop body runs only when the member table holds exactly one row; that member is returned
	 * when it differs from PublicClass.RegisteredName, and every other case yields null.
	 */
	public static String getOtherMemberId(SQLiteOpenHelper helper, String session_name){
		SQLiteDatabase db = helper.getReadableDatabase();
		String other_member = null;
		Cursor cursor = db.query(quoteIdentifier(session_name), new String[]{SESSION_MEMBERS}, null, null, null, null, null);
		
		while(cursor.moveToNext() & cursor.getCount() == 1){
			if(!cursor.getString(0).equals(PublicClass.RegisteredName)){
				other_member = cursor.getString(0);
			}
		}
		
		Log.i(LOG_TAG, "Other member of " + session_name + " is " + other_member);
		cursor.close();
		return other_member;
	}
	
	/**
	 * Drops the member table if present and deletes every catalogue row with this label, so a
	 * missing table raises no error.
	 */
	public static void deleteSession(SQLiteOpenHelper helper, String old_temp_id){
		
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(old_temp_id));
		db.delete(SESSION_TABLE, SESSION_NAME + " = ?", new String[]{old_temp_id});//delete from session table
	}
	
	/**
	 * Scans matching tables in name order and returns the first one that lists user_id and has a
	 * pairwise catalogue row; it returns null when none match.
	 */
	public static String getSessionOfMember(SQLiteOpenHelper helper, String user_id){
		SQLiteDatabase db = helper.getReadableDatabase();
		// Table names come back raw from sqlite_master and are quoted again before use. TEMP_ ones
		// match too, after the server's: a chat started locally is the member's session until then.
		Cursor cursor = db.query("sqlite_master", new String[]{"name"}, "type = ? AND name LIKE ?", new String[]{"table", "%CHAT_SESSION_%"}, null, null, "name");
		while(cursor.moveToNext()){
			Cursor member_cursor = db.query(quoteIdentifier(cursor.getString(0)), new String[]{SESSION_MEMBERS}, SESSION_MEMBERS + " = ?", new String[]{user_id}, null, null, null);
			if(member_cursor.getCount() > 0){//if session has user in question
				// The member table's name doubles as the catalogue label, so it is matched against
				// SESSION_NAME together with TYPE_PAIR.
				Cursor chat_cursor = db.query(SESSION_TABLE, null, SESSION_NAME + " = ? AND " + SESSION_TYPE + " = ?", new String[]{cursor.getString(0), String.valueOf(TYPE_PAIR)}, null, null, null);
				if(chat_cursor.getCount() > 0)//if session is pairwise
					return cursor.getString(0);
			}
		}
		return null;
	}
}
