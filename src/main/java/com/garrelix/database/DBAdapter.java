/*
 * Keeps match sign-up data in a local SQLite file across three tables: a wide table of match
 * details and two five-column tables of player rows keyed by match id. A caller builds a
 * DBAdapter, calls open() to set the db handle, then uses the insert, delete and query methods,
 * which all go through that handle, and finally calls close(). DatabaseHelper creates the tables
 * the first time the file is opened and rebuilds them when DATABASE_VERSION rises. The query
 * methods hand back cursors that stay with the caller.
 */
package com.garrelix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter{

	private static final String DATABASE_NAME="Padelaplp.db";
	/**
	 * Table names; SQLite compares identifiers without regard to case, so Meapunto here names the
	 * same table that the create string writes as meapunto.
	 */
	private static final String DATABASE_MeApunto="Meapunto";
	private static final String DATABASE_MeApuntoTest="MeapuntoTest";
	private static final String DATABASE_MeApuntoRes="MeapuntoRes";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it runs
	 * onUpgrade, which drops all three tables and their rows.
	 */
	private static final int DATABASE_VERSION=1;
	private static final String TAG="DBAdapter";
	private DatabaseHelper DBHelper;
	/**
	 * Number of open() calls not yet matched by close(); only the synchronized open and close
	 * change it.
	 */
	private int opened;
	/**
	 * The handle from this instance's open(), so one screen's close leaves another screen's
	 * handle open.
	 */
	private SQLiteDatabase db;
	private final Context context;

	// COLUMN
	public static final String apunto_idmatch="idMatch";
	public static final String apunto_start="start";
	public static final String apunto_end="end";
	public static final String apunto_timeout="timeout";
	public static final String apunto_levelMin="levelMin";
	public static final String apunto_levelMax="levelMax";
	public static final String apunto_playersNeeded="playersNeeded";
	public static final String apunto_maxPlayers="maxPlayers";
	public static final String apunto_sex="sex";
	public static final String apunto_tags="tags";
	public static final String apunto_joinMeType="joinMeType";
	public static final String apunto_idJoinMeType="idJoinMeType";
	public static final String apunto_teacherName="teacherName";
	public static final String apunto_description="description";
	public static final String apunto_isPlayer="isPlayer";
	public static final String apunto_resourcename="resourcename";
	public static final String apunto_idResourceType="idResourceType";
	public static final String apunto_resourceType="resourceType";
	public static final String apunto_players="players";
	public static final String apunto_idPlayer="idPlayer";
	public static final String apunto_idCustomer="idCustomer";
	public static final String apunto_name="name";
	public static final String apunto_image="image";
	public static final String apunto_test="test";

	//CREATE TABLES
	private static final String DATABASE_CREATE_MEAPUNTO=
			"create table meapunto("+apunto_idmatch+" TEXT,"+apunto_start
			+" TEXT,"+apunto_end+" TEXT,"+apunto_timeout+" TEXT,"+
			apunto_levelMin+" TEXT,"+apunto_levelMax+" TEXT,"+
			apunto_playersNeeded+" TEXT,"+apunto_maxPlayers+" TEXT,"+
			apunto_sex+" TEXT,"+apunto_tags+" TEXT,"+
			apunto_joinMeType+" TEXT,"+apunto_idJoinMeType+" TEXT,"+
			apunto_teacherName+" TEXT,"+apunto_description+" TEXT,"+
			apunto_isPlayer+" TEXT,"+apunto_resourcename+" TEXT,"+
			apunto_idResourceType+" TEXT,"+apunto_resourceType+" TEXT,"+
			apunto_players+" TEXT,"+apunto_idPlayer+" TEXT,"+
			apunto_idCustomer+" TEXT,"+apunto_name+" TEXT,"+
			apunto_image+" TEXT,"+apunto_test+" NUMBER);";

	// CREATE TABLES MEAPUNTO TEST
	private static final String DATABASE_CREATE_MEAPUNTOTEST=
			"create table "+DATABASE_MeApuntoTest+"("+apunto_idmatch+" TEXT,"+
			apunto_idPlayer+" TEXT,"+
			apunto_idCustomer+" TEXT,"+apunto_name+" TEXT,"+
			apunto_image+" TEXT);";
	// CREATE TABLES MEAPUNTO RES
	private static final String DATABASE_CREATE_MEAPUNTORES=
			"create table "+DATABASE_MeApuntoRes+"("+apunto_idmatch+" TEXT,"+
			apunto_idPlayer+" TEXT,"+
			apunto_idCustomer+" TEXT,"+apunto_name+" TEXT,"+
			apunto_image+" TEXT);";
	//HELPER CLASS
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Only records the name and version; SQLiteOpenHelper opens or creates the file later, on
		 * the first getWritableDatabase call in open().
		 */
		DatabaseHelper(Context context){
			super(context,DATABASE_NAME,null,DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the file does not exist yet, so all three tables are made together.
			db.execSQL(DATABASE_CREATE_MEAPUNTO);
			db.execSQL(DATABASE_CREATE_MEAPUNTOTEST);
			db.execSQL(DATABASE_CREATE_MEAPUNTORES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops every table before recreating them, so stored rows do not
			// survive an upgrade.
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_MeApunto);
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_MeApuntoTest);
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_MeApuntoRes);
			onCreate(db);
		}
	}
	public DBAdapter(Context ctx){
		this.context=ctx;
		DBHelper=new DatabaseHelper(context);
	}

	/**
	 * getWritableDatabase may create or upgrade the file on first use, and throws if the file
	 * cannot be opened. Opens are counted, so a screen's worker thread and its UI thread can each
	 * open and close it: the database closes with the last close.
	 */
	public synchronized DBAdapter open() throws SQLException{
		db=DBHelper.getWritableDatabase();
		opened++;
		return this;
	}

	/**
	 * Decrements before testing: after two opens, the first close leaves the count at 1 and the
	 * file open, and the second reaches 0 and closes the helper. A surplus close drives the count
	 * to -1, which is reset to 0 so the next open counts from 1 again.
	 */
	public synchronized void close(){
		if(--opened<=0){
			opened=0;
			DBHelper.close();
		}
	}

	// insert Meapunto
	public long insert(String idmatch,String start,String end,
			String timeout,String levelMin,String levelMax,
			String playersNeeded,String maxPlayers,
			String sex,String tags,
			String joinMeType,String idJoinMeType,
			String teacherName,String description,
			String isPlayer,String resourcename,
			String idResourceType,String resourceType,
			String players,String idPlayer,
			String idCustomer,String name,
			String image){

		// db is set only by open(), so open() must run before this; each argument goes into the
		// column of the same name.
		ContentValues initialvalues=new ContentValues();
		// Every row written here gets test = 1; neither query method below selects that column.
		initialvalues.put(apunto_test,1);
		initialvalues.put(apunto_idmatch,idmatch);
		initialvalues.put(apunto_start,start);
		initialvalues.put(apunto_end,end);
		initialvalues.put(apunto_timeout,timeout);
		initialvalues.put(apunto_levelMin,levelMin);
		initialvalues.put(apunto_levelMax,levelMax);
		initialvalues.put(apunto_playersNeeded,playersNeeded);
		initialvalues.put(apunto_maxPlayers,maxPlayers);
		initialvalues.put(apunto_sex,sex);
		initialvalues.put(apunto_tags,tags);
		initialvalues.put(apunto_joinMeType,joinMeType);
		initialvalues.put(apunto_idJoinMeType,idJoinMeType);
		initialvalues.put(apunto_teacherName,teacherName);
		initialvalues.put(apunto_description,description);
		initialvalues.put(apunto_isPlayer,isPlayer);
		initialvalues.put(apunto_resourcename,resourcename);
		initialvalues.put(apunto_idResourceType,idResourceType);
		initialvalues.put(apunto_resourceType,resourceType);
		initialvalues.put(apunto_players,players);
		initialvalues.put(apunto_idPlayer,idPlayer);
		initialvalues.put(apunto_idCustomer,idCustomer);
		initialvalues.put(apunto_name,name);
		initialvalues.put(apunto_image,image);

		// SQLiteDatabase.insert returns the new row id, or -1 when the row could not be written.
		return db.insert(DATABASE_MeApunto, null, initialvalues);
	}
	/**
	 * Adds one player row for a match to MeapuntoTest; the table has no key or unique constraint,
	 * so inserting the same player twice yields two rows.
	 */
	public long insertTest(String idmatch,String idPlayer,
			String idCustomer,String name,String image){
		ContentValues initialvalues = new ContentValues();
		initialvalues.put(apunto_idmatch,idmatch);
		initialvalues.put(apunto_idPlayer,idPlayer);
		initialvalues.put(apunto_idCustomer,idCustomer);
		initialvalues.put(apunto_name,name);
		initialvalues.put(apunto_image,image);

		return db.insert(DATABASE_MeApuntoTest,null, initialvalues);
	}
	/**
	 * Same shape as insertTest but writes to MeapuntoRes, which getapuntores reads back.
	 */
	public long insertRes(String idmatch,String idPlayer,
			String idCustomer,String name,String image){
		ContentValues initialvalues = new ContentValues();
		initialvalues.put(apunto_idmatch,idmatch);
		initialvalues.put(apunto_idPlayer,idPlayer);
		initialvalues.put(apunto_idCustomer,idCustomer);
		initialvalues.put(apunto_name,name);
		initialvalues.put(apunto_image,image);

		return db.insert(DATABASE_MeApuntoRes,null, initialvalues);
	}
	//DELETE Meapunto
	public boolean deleteall(){
		// A null where clause removes every row; the result is true only when at least one row
		// went, so clearing an already empty table gives false.
		return db.delete(DATABASE_MeApunto,null, null)>0;
	}
	//DELETE MEAPUNTO TEST
	public boolean deleteMeApuntoTest(){
		return db.delete(DATABASE_MeApuntoTest,null, null)>0;
	}
	//DELETE MEAPUNTO RES
	public boolean deleteMeApuntoRes(){
		return db.delete(DATABASE_MeApuntoRes,null, null)>0;
	}
	//Fetch all data
	public Cursor getalldata(){
		// Returns every row of Meapunto in no set order, with the cursor left before the first
		// row, unlike the per-match queries below.
		return db.query(DATABASE_MeApunto,new String[]{
				apunto_idmatch,apunto_start,apunto_end,
				apunto_timeout,apunto_levelMin,apunto_levelMax,
				apunto_playersNeeded,apunto_maxPlayers,
				apunto_sex,apunto_tags,apunto_joinMeType,
				apunto_idJoinMeType,apunto_teacherName,
				apunto_description,apunto_isPlayer,
				apunto_resourcename,apunto_idResourceType,
				apunto_resourceType,apunto_players,apunto_idPlayer,
				apunto_idCustomer,apunto_name,
				apunto_image},null, null, null, null, null);
	}

	/**
	 * Reads the MeapuntoTest rows for one match id, passing the id as a bound argument rather than
	 * pasting it into the SQL text.
	 */
	public Cursor getapuntodata(String idmatch) throws SQLException{
			Cursor mCursor=db.query(DATABASE_MeApuntoTest,new String[]{
					apunto_idmatch,apunto_idPlayer,
					apunto_idCustomer,apunto_name,
					apunto_image}, apunto_idmatch+"=+?",
					new String[]{idmatch},
					null, null, null, null);
		// moveToFirst leaves the cursor on the first row so callers can read at once; with no
		// matching row it returns false and getCount() is 0.
		if(mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Same lookup as getapuntodata, against MeapuntoRes.
	 */
	public Cursor getapuntores(String idmatch) throws SQLException{
		Cursor mCursor=db.query(DATABASE_MeApuntoRes,new String[]{
				apunto_idmatch,apunto_idPlayer,
				apunto_idCustomer,apunto_name,
				apunto_image}, apunto_idmatch+"=+?",
				new String[]{idmatch},
				null, null, null, null);
		if(mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Fetches the detail rows for one match id with the same columns as getalldata, cursor placed
	 * on the first row.
	 */
	public Cursor getMatchdata(String idmatch) throws SQLException{
		Cursor mCursor=db.query(DATABASE_MeApunto,new String[]{
				apunto_idmatch,apunto_start,apunto_end,
				apunto_timeout,apunto_levelMin,apunto_levelMax,
				apunto_playersNeeded,apunto_maxPlayers,
				apunto_sex,apunto_tags,apunto_joinMeType,
				apunto_idJoinMeType,apunto_teacherName,
				apunto_description,apunto_isPlayer,
				apunto_resourcename,apunto_idResourceType,
				apunto_resourceType,apunto_players,apunto_idPlayer,
				apunto_idCustomer,apunto_name,
				apunto_image}, 
				apunto_idmatch+"=+?",new String[]{idmatch},
				null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Does the same as deleteall: empties Meapunto and reports whether any row was removed.
	 */
	public boolean deleteMeApunto(){
		return db.delete(DATABASE_MeApunto, null, null)> 0;
	}

}
