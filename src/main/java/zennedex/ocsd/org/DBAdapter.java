/*
 * Keeps one on-device SQLite database for a field app that records posts (address, location, size,
 * labor and material costs, status), their attached file names and per-post removal cost lines,
 * along with lookup tables loaded per agency and city, user settings and a location track log. A
 * DBAdapter is built with a Context and must be opened with open() before any query or write, then
 * closed with close(). Every method shares the single db handle that open() sets. The nested
 * DBHelper creates the schema on first use and drops and rebuilds every table when
 * DATABASE_VERSION rises. Reads return Cursors that callers must close, and writes go through
 * ContentValues or execSQL.
 */
package zennedex.ocsd.org;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import java.sql.Date;

public class DBAdapter {

	/**
	 * This version is recorded in the database file. When an installed file carries a lower
	 * number, DBHelper.onUpgrade runs and drops every table, so raising this value wipes all local
	 * data.
	 */
	private static final int DATABASE_VERSION = 24;
	private static final String DATABASE_NAME = "zennedex";

	private final Context context;

	/**
	 * Owns creation and upgrade of the file; the adapter reaches the database only through the
	 * handle this helper returns.
	 */
	private DBHelper dbHelper;

	/**
	 * Null until open() runs, and every query and write method dereferences it, so open() must be
	 * called first.
	 */
	private SQLiteDatabase db;

	/**
	 * Database access class
	 * @param context
	 */
	public DBAdapter(Context context) {
		this.context = context;
		// Building the helper does not touch the file; SQLiteOpenHelper defers creating or
		// upgrading it until open() asks for a database.
		dbHelper = new DBHelper(this.context, DATABASE_NAME, null,
				DATABASE_VERSION);

	}
	/**
	 * Open database
	 * @return database object
	 */
	public DBAdapter open() {
		try {
			// The first call here is what triggers DBHelper.onCreate or onUpgrade.
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// Falls back to a read-only handle when a writable one cannot be had; the insert,
			// update and delete methods then throw on that handle.
			db = dbHelper.getReadableDatabase();
		}
		// Returning the adapter allows chaining, as in new DBAdapter(ctx).open().
		return this;

	}

	/**
	 * Close database
	 */
	public void close() {
		// The field still refers to the closed handle afterwards, so open() must be called again
		// before any further use.
		db.close();
	}

	/**
	 * Get all posts
	 * @return cursor of posts
	 */
	public Cursor getAllPost() {
		// Returns only posts with status=1, the value CompletePost writes, sorted by the
		// dateCreated text. This query also returns agencycode, crew and moniker. Unlike most
		// readers it does not call moveToFirst, so the cursor starts before the first row and the
		// caller steps with moveToNext.
		return db.query(false, "posts", new String[] { "postid", "author",
				"dateCreated", "phoneNumber", "address", "title", "city",
				"method", "laborcost", "sizeheight", "sizewidth", "sizeunit",
				"materialcost", "removalreasonid", "propertytypeid", "lat",
				"lon", "detail", "locationtypeid", "removalcolorid", "rdcode",
				"Illegible", "status", "agencycode", "crew", "moniker" },
				"status=1", null, null, null, "dateCreated", null);
	}

	/**
	 * Get post by postid
	 * @param postId
	 * @return cursor of post
	 */
	public Cursor getPost(String postId) {
		// The postid is passed as a bound argument rather than spliced into the SQL. The columns
		// stop at status, so agencycode, crew and moniker are not returned here.
		Cursor c = db.query(false, "posts", new String[] { "postid", "author",
				"dateCreated", "phoneNumber", "address", "title", "city",
				"method", "laborcost", "sizeheight", "sizewidth", "sizeunit",
				"materialcost", "removalreasonid", "propertytypeid", "lat",
				"lon", "detail", "locationtypeid", "removalcolorid", "rdcode",
				"Illegible", "status" },
				"postid=?", new String[] { String.valueOf(postId) }, null, null, null, null);
		// Positions the cursor on the matching row. On no match it stays before the first row,
		// which InsertPost, UpdateNewPost and similar callers detect by calling moveToFirst again.
		c.moveToFirst();
		return c;
	}

	/**
	 * Get all posts open for completion
	 * @return cursor of posts
	 */
	public Cursor getOpenPosts() {
		// Posts with status=0 are those not yet passed to CompletePost. No sort order is given,
		// and agencycode is returned but crew and moniker are not.
		Cursor c = db.query(false, "posts", new String[] { "postid", "author",
				"dateCreated", "phoneNumber", "address", "title", "city",
				"method", "laborcost", "sizeheight", "sizewidth", "sizeunit",
				"materialcost", "removalreasonid", "propertytypeid", "lat",
				"lon", "detail", "locationtypeid", "removalcolorid", "rdcode",
				"Illegible", "status", "agencycode" }, "status=0", null,
				null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Get all associated post files
	 * @param postId
	 * @return cursor of post files
	 */
	public Cursor getAllPostFiles(String postId) {
		// Sorting on the autoincrementing postfileid returns a post's files in the order
		// InsertPostFile added them.
		Cursor c = db.query(false, "postfiles", new String[] { "postfileid",
				"postid", "filename" }, "postid=?", new String[] { String.valueOf(postId) }, null,
				null, "postfileid", null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Get all removal cost associated to post
	 * @param postId
	 * @return cursor of removal cost
	 */
	public Cursor getAllRemovalCost(String postId) {
		Cursor c = db.query(false, "postremovalcost", new String[] { "postid",
				"removalCostID", "cost", "hour" }, "postid=?",
				new String[] { String.valueOf(postId) }, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Delete post and all associated post files and removal cost
	 * @param postId
	 */
	public void DeletePost(String postId) {
		// One bound argument is reused for all three deletes. They run as separate statements
		// outside a transaction, so if a later one fails the earlier deletes stay.
		Object[] args = new Object[] { String.valueOf(postId) };
		db.execSQL("DELETE FROM posts Where postid=?", args);
		db.execSQL("DELETE FROM postfiles Where postid=?", args);
		db.execSQL("DELETE FROM postremovalcost Where postid=?", args);
	}

	/**
	 * Delete All Post Data
	 */
	public void DeleteAllPosts()
	{
		// Empties the rows of seventeen tables but keeps the schema. removalunit and removalsize
		// are not cleared, so their rows survive this call.
		db.execSQL("DELETE FROM posts");
		db.execSQL("DELETE FROM postfiles");
		db.execSQL("DELETE FROM postremovalcost");
		db.execSQL("DELETE FROM removalcost");
		db.execSQL("DELETE FROM removalreason");		
		db.execSQL("DELETE FROM tracklog");
		db.execSQL("DELETE FROM users");
		db.execSQL("DELETE FROM usersettings");
		db.execSQL("DELETE FROM agency");
		db.execSQL("DELETE FROM city");
		db.execSQL("DELETE FROM rds");
		db.execSQL("DELETE FROM methods");
		db.execSQL("DELETE FROM removalcolor");
		db.execSQL("DELETE FROM unitsize");
		db.execSQL("DELETE FROM propertytype");
		db.execSQL("DELETE FROM locationtype");
		db.execSQL("DELETE FROM commonaddress");
		// Reset the tracklog autoincrement counter
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'tracklog'");
	}
	
	
	/**
	 * Delete post file
	 * @param postFileId
	 */
	public void DeletePostFile(int postFileId) {
		// postFileId is an int, so the concatenated WHERE clause always holds a plain number.
		db.execSQL("DELETE FROM postfiles Where postfileid=" + postFileId);
	}

	/**
	 * Insert all post data
	 * @param dateCreated
	 * @param postId
	 * @param author
	 * @param phoneNumber
	 * @param address
	 * @param title
	 * @param city
	 * @param method
	 * @param laborCost
	 * @param sizeHeight
	 * @param sizeWidth
	 * @param sizeUnit
	 * @param materialCost
	 * @param removalReasonId
	 * @param propertyTypeId
	 * @param lat
	 * @param lon
	 * @param detail
	 * @param locationTypeId
	 * @param removalColorId
	 * @param rdCode
	 * @param Illegible
	 * @param status
	 * @throws SQLException
	 */
	public void InsertPost(Date dateCreated, String postId, String author,
			String phoneNumber, String address, String title, String city,
			int method, Double laborCost, int sizeHeight, int sizeWidth,
			int sizeUnit, Double materialCost, int removalReasonId,
			int propertyTypeId, Double lat, Double lon, String detail,
			int locationTypeId, int removalColorId, String rdCode,
			int Illegible, int status, String agencyCode, String crew, String moniker)
			throws SQLException {
		
		// Acts as an upsert keyed on postid: every column is gathered first, then the row is
		// updated if that postid exists or inserted if not.
		ContentValues values = new ContentValues();
		values.put("postid", postId.toString());
		// The Date is formatted from its millisecond value into text, which SQLite keeps as a
		// string. getAllPost sorts on this text.
		values.put(
				"dateCreated",
				DateFormat.format("yyyy-MM-ddTkk:mm:ss",
						dateCreated.getTime()).toString());
		values.put("author", author);
		values.put("phoneNumber", phoneNumber);
		values.put("address", address);
		values.put("title", title);
		values.put("city", city);
		values.put("method", method);
		values.put("laborcost", laborCost);
		values.put("sizeunit", sizeUnit);
		values.put("sizeheight", sizeHeight);
		values.put("sizewidth", sizeWidth);
		values.put("materialcost", materialCost);
		values.put("removalreasonid", removalReasonId);
		values.put("propertytypeid", propertyTypeId);
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("detail", detail);
		values.put("locationtypeid", locationTypeId);
		values.put("removalcolorid", removalColorId);
		values.put("rdcode", rdCode);
		// The lowercase key reaches the same column that queries call "Illegible", because SQLite
		// matches column names without regard to case.
		values.put("illegible", Illegible);
		values.put("status", status);
		values.put("agencycode", agencyCode);
		values.put("crew", crew);
		values.put("moniker", moniker);
		
		// getPost serves only as an existence check. If several rows share the postid, the update
		// branch rewrites all of them.
		Cursor c=this.getPost(postId);
		if(c.moveToFirst()) {	// UPDATE NEW POST		
			db.update("posts", values, "postid=?", new String[] { String.valueOf(postId) });
		} else 	// INSERT NEW POST
		{
			db.insert("posts", null, values);
		}
		// Closing after the if/else releases the cursor whichever branch ran.
		c.close();
	}

	/**
	 * Create new post
	 * @param postId
	 * @param laborCost
	 * @param materialCost
	 * @return long
	 * @throws SQLException
	 */
	public long UpdateNewPost(String postId, Double laborCost,
			Double materialCost) throws SQLException {
		// Applies the same upsert to just postid, laborcost and materialcost. The update branch
		// leaves every other column of the post as it was.
		ContentValues  values = new ContentValues();
		values.put("postid", postId.toString());
		values.put("laborcost", laborCost);
		values.put("materialcost", materialCost);
		
		Cursor c=this.getPost(postId);
		long temp;
		// The returned long means different things per branch: on update it is the number of rows
		// changed (1 for a single match), and on insert it is the new row id or -1 if the insert
		// failed.
		if(c.moveToFirst()) 	// UPDATE NEW POST		
		{
			temp=db.update("posts", values, "postid=?", new String[] { String.valueOf(postId) });
		} 
		else 					// INSERT NEW POST
		{
			temp=db.insert("posts", null, values);
		}
		c.close();
		
		return temp;
	}

	/**
	 * Complete post
	 * @param postId
	 * @return long
	 * @throws SQLException
	 */
	public long CompletePost(String postId) throws SQLException {
		ContentValues contentValues = new ContentValues();
		// Setting status to 1 moves the post from getOpenPosts into getAllPost. The return is the
		// count of rows changed, or 0 when no post has that id.
		contentValues.put("status", 1);
		return db.update("posts", contentValues, "postid=?",
				new String[] { String.valueOf(postId) });
	}
	
	/**
	 * Appends without any duplicate check. The return is the new postfileid, since an INTEGER
	 * PRIMARY KEY column is the row id, or -1 on failure.
	 */
	public long InsertPostFile(String postId, String fileName)
			throws SQLException {
		ContentValues values = new ContentValues();
		values.put("postid", postId.toString());
		values.put("filename", fileName);
		return db.insert("postfiles", null, values);
	}

	/**
	 * Cost lines are only appended, so calling twice with the same removalCost stores two rows;
	 * DeletePost removes all lines for the post.
	 */
	public long InsertPostRemovalCost(String postId, int removalCost, double cost,
											 double hour) throws SQLException {
		ContentValues values = new ContentValues();
		values.put("postid", postId.toString());
		values.put("removalCostID", removalCost);
		values.put("cost", cost);
		values.put("hour", hour);
		return db.insert("postremovalcost", null, values);
	}

	/**
	 * No existence check is made, so repeated calls store several rows with one settingname, and
	 * UpdateSetting is the path that avoids that. A null setting or value throws
	 * NullPointerException from toString.
	 */
	public long InsertSetting(String setting, String value)
			throws SQLException {
		ContentValues values = new ContentValues();
		values.put("settingname", setting.toString());
		values.put("settingvalue", value.toString());
		return db.insert("usersettings", null, values);
	}

	/**
	 * Update user setting
	 * @param setting
	 * @param value
	 * @return long
	 * @throws SQLException
	 */
	public long UpdateSetting(String setting, String value)
			throws SQLException {
		
		ContentValues  values = new ContentValues();
		values.put("settingname", setting);
		values.put("settingvalue", value);
		
		// getSetting serves only as an existence check. The update branch rewrites every row
		// carrying that settingname.
		Cursor c=this.getSetting(setting);
		long temp;
		if(c.moveToFirst()) 	// UPDATE SETTING		
		{
			temp=db.update("usersettings", values, "settingname=?", new String[] { String.valueOf(setting) });
		} 
		else 					// INSERT NEW SETTING
		{
			temp=db.insert("usersettings", null, values);
		}
		c.close();
		
		return temp;
	}

	/**
	 * Get user setting
	 * @param setting
	 * @return cursor of settings
	 */
	public Cursor getSetting(String setting) {
		// Can yield several rows if InsertSetting added the same name more than once; the caller
		// sees the first after moveToFirst.
		Cursor c = db.query(false, "usersettings", new String[] {
				"settingname", "settingvalue" },
				"settingname=?", new String[] { String.valueOf(setting) }, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Insert user
	 * @param userName
	 * @return long
	 * @throws SQLException
	 */
	public long InsertUser(String userName)
			throws SQLException {
		// Appends a name with no duplicate check.
		ContentValues values = new ContentValues();
		values.put("username", userName);
		return db.insert("users", null, values);
	}

	/**
	 * Get all users
	 * @return cursor of users
	 */
	public Cursor getUsers() {
		// "UserName" and the "username" key in InsertUser refer to one column, since SQLite
		// ignores case in column names.
		Cursor c = db.query(false, "users", new String[] {
				"UserName" }, null, null, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Get agency that user works for
	 * @return cursor of agency
	 */
	public Cursor getAgency() {
		// Returns every stored agency row, positioned on the first one.
		Cursor c = db.query(false, "agency", new String[] {
				"agencycode", "agency" }, null, null, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Insert agency that user works for
	 * @param agencyCode
	 * @param agency
	 * @return long
	 * @throws SQLException
	 */
	public long InsertAgency(String agencyCode, String agency)
			throws SQLException {
		// Appends without a duplicate check; DeleteAllPosts is what empties this table.
		ContentValues values = new ContentValues();
		values.put("agencycode", agencyCode);
		values.put("agency", agency);
		return db.insert("agency", null, values);
	}

	/**
	 * Insert city
	 * @param agencyCode
	 * @param cityCode
	 * @param city
	 * @return long
	 * @throws SQLException
	 */
	public long InsertCity(String agencyCode, String cityCode, String city)
			throws SQLException {
		// Each city row is tied to an agency code, which getCity filters on.
		ContentValues values = new ContentValues();
		values.put("agencycode", agencyCode);
		values.put("citycode", cityCode);
		values.put("city", city);
		return db.insert("city", null, values);
	}

	/**
	 * Get cities by agency
	 * @param agencyCode
	 * @return cursor of cities
	 */
	public Cursor getCity(String agencyCode) {
		// Only cities whose agencycode equals the bound argument are returned.
		Cursor c = db.query(false, "city",
				new String[] { "citycode", "city" }, "agencycode=?",
				new String[] { String.valueOf(agencyCode) }, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Insert RD Code
	 * @param agencyCode
	 * @param rdCode
	 * @param rdDesc
	 * @return long
	 * @throws SQLException
	 */
	public long InsertRDS(String agencyCode, String rdCode, String rdDesc)
			throws SQLException {
		// Each RD code row is tied to an agency code, which getRDS filters on.
		ContentValues values = new ContentValues();
		values.put("agencycode", agencyCode);
		values.put("rdcode", rdCode);
		values.put("rddesc", rdDesc);
		return db.insert("rds", null, values);
	}

	/**
	 * Get RD Code by agency
	 * @param agencyCode
	 * @return cursor of RD Codes
	 */
	public Cursor getRDS(String agencyCode) {
		// Filters on the bound agency code, positioned on the first match.
		Cursor c = db.query(false, "rds", new String[] {
				"rdcode", "rddesc" }, "agencycode=?",
				new String[] { String.valueOf(agencyCode) }, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Insert method
	 * @param methodId
	 * @param methodName
	 * @return long
	 * @throws SQLException
	 */
	public long InsertMethod(int methodId, String methodName)
			throws SQLException {
		// Appends a method row; the table has no key, so repeated loads add duplicates.
		ContentValues values = new ContentValues();
		values.put("MethodID", methodId);
		values.put("MethodName", methodName);
		return db.insert("methods", null, values);
	}

	/**
	 * Get all methods
	 * @return cursor of methods
	 */
	public Cursor getMethods() {
		// Returns every method row with no ordering, positioned on the first.
		Cursor c = db.query(false, "methods", new String[] { "MethodID",
				"MethodName" }, null, null, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param propertyTypeId
	 * @param propertyTypeDesc
	 * @return long
	 * @throws SQLException
	 */
	public long InsertPropertyType(int propertyTypeId, String propertyTypeDesc)
			throws SQLException {
		// Appends a property type row with no duplicate check.
		ContentValues values = new ContentValues();
		values.put("propertytypeid", propertyTypeId);
		values.put("propertytypedesc", propertyTypeDesc);
		return db.insert("propertytype", null, values);
	}

	/**
	 * 
	 * @return cursor of property types
	 */
	public Cursor getPropertyType() {
		Cursor c = db.query(false, "propertytype", new String[] {
				"propertytypeid", "propertytypedesc" }, null, null, null, null,
				null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param removalColorId
	 * @param removalColorDesc
	 * @return long
	 * @throws SQLException
	 */
	public long InsertRemovalColor(int removalColorId, String removalColorDesc)
			throws SQLException {
		// Appends a removal color row with no duplicate check.
		ContentValues values = new ContentValues();
		values.put("removalcolorid", removalColorId);
		values.put("removalcolordesc", removalColorDesc);
		return db.insert("removalcolor", null, values);
	}

	/**
	 * 
	 * @return cursor of removal colors
	 */
	public Cursor getRemovalColors() {
		Cursor c = db.query(false, "removalcolor", new String[] {
				"removalcolorid", "removalcolordesc" }, null, null, null, null,
				null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param RemovalTypeID
	 * @param TimeID
	 * @param UnitDesc
	 * @param UnitValue
	 * @return long
	 * @throws SQLException
	 */
	public long InsertRemovalUnit(int RemovalTypeID, int TimeID,
			String UnitDesc, double UnitValue) throws SQLException {

		// Skips the insert and returns 0 when a row with the same type, time and value already
		// exists. For example, calling twice with (3, 2, "x", 1.5) stores one row, and the second
		// call returns 0.
		Cursor c = getRemovalUnit(RemovalTypeID, TimeID, UnitValue);
		int count = c.getCount();
		// Only the count is needed, so the cursor is closed before any insert.
		c.close();
		if (count > 0)
			return 0;

		ContentValues values = new ContentValues();
		values.put("RemovalTypeID", RemovalTypeID);
		values.put("UnitTimeID", TimeID);
		values.put("UnitDesc", UnitDesc);
		values.put("UnitValue", UnitValue);
		return db.insert("removalunit", null, values);
	}

	/**
	 * 
	 * @param RemovalTypeID
	 * @return cursor of removal units by removal type
	 */
	public Cursor getRemovalUnit(int RemovalTypeID) {
		Cursor c = db.query(false, "removalunit", new String[] {
				"RemovalTypeID", "UnitTimeID", "UnitDesc", "UnitValue" },
				"removaltypeid=" + RemovalTypeID, null, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param RemovalTypeID
	 * @param TimeID
	 * @param UnitValue
	 * @return cursor of removal units by removal type
	 */
	public Cursor getRemovalUnit(int RemovalTypeID, int TimeID,
			double UnitValue) {
		Cursor c = db.query(false, "removalunit", new String[] {
				"RemovalTypeID", "UnitTimeID", "UnitDesc", "UnitValue" },
				"removaltypeid=" + RemovalTypeID + " and UnitTimeID=" + TimeID
						+ " and UnitValue=" + UnitValue, null, null, null,
				null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param removalReasonId
	 * @param removalReasonDesc
	 * @return long
	 * @throws SQLException
	 */
	public long InsertRemovalReason(int removalReasonId,
			String removalReasonDesc) throws SQLException {
		ContentValues values = new ContentValues();
		values.put("removalreasonid", removalReasonId);
		values.put("removalreasondesc", removalReasonDesc);
		return db.insert("removalreason", null, values);
	}

	/**
	 * 
	 * @return cursor of removal reasons
	 */
	public Cursor getRemovalReason() {
		Cursor c = db.query(false, "removalreason", new String[] {
				"removalreasonid", "removalreasondesc" }, null, null, null,
				null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param unitSizeId
	 * @param unitSizeDesc
	 * @return long
	 * @throws SQLException
	 */
	public long InsertUnitSize(int unitSizeId, String unitSizeDesc)
			throws SQLException {
		// Appends a unit size row with no duplicate check.
		ContentValues values = new ContentValues();
		values.put("UnitSizeID", unitSizeId);
		values.put("UnitSizeDesc", unitSizeDesc);
		return db.insert("unitsize", null, values);
	}

	/**
	 * 
	 * @return cursor of unit sizes
	 */
	public Cursor getUnitSize() {
		Cursor c = db.query(false, "unitsize", new String[] { "UnitSizeID",
				"UnitSizeDesc" }, null, null, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param removalSizeId
	 * @param removalSizeDesc
	 * @return long
	 * @throws SQLException
	 */
	public long InsertRemovalSize(int removalSizeId, String removalSizeDesc)
			throws SQLException {
		// Appends a removal size row; DeleteAllPosts leaves this table untouched.
		ContentValues values = new ContentValues();
		values.put("RemovalSizeID", removalSizeId);
		values.put("RemovalSizeDesc", removalSizeDesc);
		return db.insert("removalsize", null, values);
	}

	/**
	 * 
	 * @return cursor of removal sizes
	 */
	public Cursor getRemovalSize() {
		Cursor c = db.query(false, "removalsize", new String[] {
				"RemovalSizeID", "RemovalSizeDesc" }, null, null, null, null,
				null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param LocationTypeId
	 * @param LocationTypeDesc
	 * @return long
	 * @throws SQLException
	 */
	public long InsertLocationType(int LocationTypeId,
			String LocationTypeDesc) throws SQLException {
		// Appends a location type row with no duplicate check.
		ContentValues values = new ContentValues();
		values.put("LocationTypeID", LocationTypeId);
		values.put("LocationTypeDesc", LocationTypeDesc);
		return db.insert("locationtype", null, values);
	}

	/**
	 * 
	 * @return cursor of locaiton types
	 */
	public Cursor getLocationType() {
		Cursor c = db.query(false, "locationtype", new String[] {
				"LocationTypeID", "LocationTypeDesc" }, null, null, null, null,
				null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * 
	 * @param AgencyCode
	 * @param CityCode
	 * @param RemovalCostID
	 * @param ShortDesc
	 * @param RemovalTypeID
	 * @param RemovalCost
	 * @param IsLabor
	 * @return long
	 * @throws SQLException
	 */
	public long InsertRemovalCost(String AgencyCode, String CityCode,
			int RemovalCostID, String ShortDesc, int RemovalTypeID,
			int RemovalCost, boolean IsLabor) throws SQLException {
		// Stores one cost entry scoped to an agency and a city, the two keys getRemovalCost
		// filters on.
		ContentValues values = new ContentValues();
		values.put("AgencyCode", AgencyCode);
		values.put("CityCode", CityCode);
		values.put("RemovalCostID", RemovalCostID);
		values.put("ShortDesc", ShortDesc);
		values.put("RemovalTypeID", RemovalTypeID);
		values.put("RemovalCost", RemovalCost);
		// Android stores a Boolean ContentValues entry as the integer 1 or 0 in the int column
		// IsLabor.
		values.put("IsLabor", IsLabor);
		return db.insert("removalcost", null, values);
	}

	public Cursor getRemovalCost(String agencyCode, String CityCode) {
		// Both bound arguments must match. The lowercase names reach the AgencyCode and CityCode
		// columns because SQLite ignores case in column names.
		Cursor c = db.query(false, "removalcost", new String[] {
				"RemovalCostID", "ShortDesc", "RemovalTypeID", "RemovalCost",
				"IsLabor" }, "agencycode=? and citycode=?",
				new String[] { String.valueOf(agencyCode), String.valueOf(CityCode) },
				null, null, null, null);
		c.moveToFirst();
		return c;
	}

	public long InsertCommonAddress(String commonaddressname,
			String commonaddress) throws SQLException {
		ContentValues values = new ContentValues();
		// Appends a named address with no duplicate check.
		values.put("commonaddressname", commonaddressname);
		values.put("commonaddress", commonaddress);
		return db.insert("commonaddress", null, values);
	}

	public Cursor getCommonAddress() {
		Cursor c = db.query(false, "commonaddress", new String[] {
				"commonaddressname", "commonaddress" }, null, null, null, null,
				null, null);
		c.moveToFirst();
		return c;
	}

	public void InsertTrackLog(String agencycode, String citycode,
			String username, String imei, Date dateCreated, Double lat,
			Double lon, String address) throws SQLException {
		// Records one location sample, with status always stored as 0.
		ContentValues values = new ContentValues();
		values.put("agencycode", agencycode);
		values.put("citycode", citycode);
		values.put("username", username);
		values.put("imei", imei);
		values.put(
				"dateCreated",
				DateFormat.format("yyyy-MM-ddTkk:mm:ss",
						dateCreated.getTime()).toString());
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("address", address);
		values.put("status", 0);
		// tracklogid is filled in by AUTOINCREMENT, so each new row gets a higher id than any
		// before it.
		db.insert("tracklog", null, values);
	}

	public void UpdateTrackLog(int id) throws SQLException {
		// Deletes the single track log row whose tracklogid equals id; the int concatenation keeps
		// the clause numeric.
		db.execSQL("DELETE FROM tracklog Where tracklogid=" + id);
	}

	public void DeleteTrackLog() {
		// date('now') is today's UTC date. A row is removed once today is later than its own date
		// plus one day, so a row written on day D survives through D+1 and is deleted from D+2 on.
		db.delete("tracklog", "date('now') > date(dateCreated,'+1 days')",
				null);
	}

	public Cursor getTrackLog() {
		// Sorting on tracklogid DESC puts the newest sample first, since ids only rise.
		Cursor c = db.query(false, "tracklog", new String[] { "tracklogid",
				"agencycode", "citycode", "username", "imei", "dateCreated",
				"lat", "lon", "address" }, null, null, null, null,
				"tracklogid DESC", null);
		c.moveToFirst();
		return c;
	}

	/**
	 * SQLiteOpenHelper calls onCreate when no database file exists and onUpgrade when the stored
	 * version is below the one passed to the constructor.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// posts has no primary key, so postid stays unique only through the upsert in
			// InsertPost and UpdateNewPost. city and agencycode are NOT NULL, so an insert lacking
			// either fails, and SQLiteDatabase.insert returns -1 instead of throwing.
			db.execSQL("CREATE TABLE posts (" + "postid text,"
					+ " dateCreated datetime," + " author text,"
					+ " phoneNumber text," + " address text," + " title text,"
					+ " city text not null," + " method int,"
					+ " laborcost decimal," + " sizeheight int,"
					+ " sizewidth int," + " sizeunit int,"
					+ " materialcost DECIMAL(10,2),"
					+ " removalreasonid int," + " propertytypeid int," + " lat float,"
					+ " lon float," + " detail text,"
					+ " locationtypeid int," + " removalcolorid int,"
					+ " rdcode text," + " illegible bit," + " status bit,"
					+ " agencycode text not null," + " crew text,"
					+ " moniker text" + ");");

			// postfileid is an alias for the row id, which is why InsertPostFile's return value is
			// the new file id.
			db.execSQL("CREATE TABLE postfiles (postfileid"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " postid text, filename text" + ");");

			db.execSQL("CREATE TABLE postremovalcost (postid"
					+ " text, removalCostID int, cost DOUBLE, hour DOUBLE);");

			db.execSQL("CREATE TABLE usersettings (settingname"
					+ " text, settingvalue text);");

			// The AUTOINCREMENT on tracklogid is what gives DeleteAllPosts an SQLITE_SEQUENCE row
			// for tracklog to clear.
			db.execSQL("CREATE TABLE tracklog (" + "tracklogid"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT," + " agencycode"
					+ " text," + " citycode" + " text," + " username" + " text,"
					+ " imei" + " text," + " dateCreated datetime, lat float,"
					+ " lon float, address text," + " status bit" + ");");

			// Lookup tables from here on have no keys or constraints, so duplicates are prevented
			// only where an insert method checks first.
			db.execSQL("CREATE TABLE agency (AgencyCode text, Agency text);");

			db.execSQL("CREATE TABLE city (AgencyCode text, CityCode"
					+ " text, City text" + ");");

			db.execSQL("CREATE TABLE users (UserName text);");

			db.execSQL("CREATE TABLE rds (AgencyCode text, RDCode text, RDDesc text);");

			db.execSQL("CREATE TABLE methods (MethodID int, MethodName text);");

			db.execSQL("CREATE TABLE removalcolor (RemovalColorID int, RemovalColorDesc text);");

			db.execSQL("CREATE TABLE unitsize (UnitSizeID int, UnitSizeDesc text);");

			db.execSQL("CREATE TABLE propertytype (PropertyTypeID int, PropertyTypeDesc text);");

			db.execSQL("CREATE TABLE locationtype (LocationTypeID int, LocationTypeDesc text);");

			db.execSQL("CREATE TABLE removalreason (RemovalReasonID int, RemovalReasonDesc text);");

			db.execSQL("CREATE TABLE removalsize (RemovalSizeID int, RemovalSizeDesc text);");

			// removalunit has no key; InsertRemovalUnit's lookup on type, time and value is the
			// only guard against duplicate rows.
			db.execSQL("CREATE TABLE removalunit (RemovalTypeID int, UnitTimeID int, UnitDesc text, UnitValue DOUBLE);");

			db.execSQL("CREATE TABLE commonaddress (commonaddressname text, commonaddress text);");

			db.execSQL("CREATE TABLE removalcost (AgencyCode text, CityCode"
					+ " text, RemovalCostID int, ShortDesc text, RemovalTypeID int, RemovalCost int, IsLabor int);");

		}

		/**
		 * Runs on any version increase and discards all stored data rather than migrating it.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The drops must come first, because CREATE TABLE fails on a table that already
			// exists.
			dropTables(db);
			onCreate(db);
		}

		private void dropTables(SQLiteDatabase db) {
			// posts is dropped without IF EXISTS, so a missing table throws SQLiteException, which
			// is caught and ignored. Each drop has its own try so one failure does not skip the
			// rest.
			try {
				db.execSQL("DROP TABLE" + " posts");
			} catch (SQLiteException e) {
			}
			
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " postfiles");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " postremovalcost");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " usersettings");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " city");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " tracklog");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " users");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " agency");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " rds");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " methods");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " removalcolor");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " removalsize");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " unitsize");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " propertytype");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " locationtype");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " commonaddress");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " removalreason");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " removalunit");
			} catch (SQLiteException e)
			{
			}
			try
			{
				db.execSQL("DROP TABLE IF EXISTS" + " removalcost");
			} catch (SQLiteException e)
			{
			}
		}

	}
}
