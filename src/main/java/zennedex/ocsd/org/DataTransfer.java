/*
 * Uploads locally queued records to a SOAP web service on each timer tick, but only while the
 * given text view is blank. run checks and sets the application's shared isRunning flag around
 * processPendingFiles, then calls updateTrackLog. processPendingFiles walks the post table: it
 * sends each post, then its photos, cost lines and a total request, and deletes the post row once
 * the post and every photo went through, refreshing the pending-count notification. updateTrackLog
 * sends track log rows in cursor order and stops at the first failure. Every call goes to
 * getWsUrl() plus /ws/addpost.asmx as a SOAP 1.1 envelope with dotNet set.
 */
package zennedex.ocsd.org;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.TimerTask;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DataTransfer extends TimerTask {
	private static final String TAG = "ZENNEDEX";
	Context ctx;
	/**
	 * Its trimmed text must be empty for a tick to do any work; any visible text skips the whole
	 * run.
	 */
	TextView t;
	NotificationManager notificationMgr;
	/**
	 * Overwritten by loadNotification with each notification it builds and posts.
	 */
	Notification notification;
	public DataTransfer(Context ctx, TextView t, NotificationManager mgr, Notification msg) 
	{
		this.ctx = ctx;
		this.t = t;
		notificationMgr = mgr;
		notification = msg;
	}	
	/**
	 * Does nothing while t shows non-blank text. An exception from either step is logged and
	 * clears isRunning; one thrown by processPendingFiles also skips updateTrackLog for that tick.
	 */
	@Override
	public void run() {    
		if ( t.getText().toString().trim().length() == 0 ) {
			
			//process pending things
			System.out.println("time = "+System.currentTimeMillis());    
			Log.d(TAG, "time = "+System.currentTimeMillis());
			// The application class must be global; any other type throws here, outside the try,
			// so the exception escapes run, which on a java.util.Timer ends its thread.
			global _global = ((global)ctx.getApplicationContext());
			try
			{
				// Posts are skipped while the flag is already set, and it is cleared again only
				// after processPendingFiles returns normally.
				if(!_global.isRunning()) {
				_global.setIsRunning(true);
					processPendingFiles();
				_global.setIsRunning(false);
				}
				// Runs whether or not posts were processed this tick, since the flag guards only
				// processPendingFiles.
				updateTrackLog();
			}
			catch(Exception e) {
				Log.d(TAG, "PendingFiles: " + e.getMessage());
				// Clearing the flag here lets later ticks process posts again after a failure.
				_global.setIsRunning(false);
			}	
		}
	}	
	/**
	 * A row is marked with UpdateTrackLog only after addNewTrackLog returns true, and the walk
	 * stops at the first false result, so unsent rows wait for the next tick. Column 0 is parsed
	 * as the integer row id and columns 6 and 7 as doubles for latitude and longitude.
	 */
	private void updateTrackLog() {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor cc = db.getTrackLog();
		try
		{
			if (cc.moveToFirst()) {
				do {	
					global _global = ((global)ctx.getApplicationContext());
					// A row whose column 5 equals the last value posted is marked without being
					// posted, and the loop ends there.
					if(TextUtils.equals(_global.getLastTrackLog(), cc.getString(5))){
							db.UpdateTrackLog(Integer.parseInt(cc.getString(0)));
						break;
					}
					boolean GoodPost =
						addNewTrackLog(Integer.parseInt(cc.getString(0)), cc.getString(1),cc.getString(2),cc.getString(3),cc.getString(4),cc.getString(5),Double.parseDouble(cc.getString(6)),Double.parseDouble(cc.getString(7)),cc.getString(8));
					if(GoodPost) {
						//good post
						_global.setLastTrackLog(cc.getString(5));
						db.UpdateTrackLog(Integer.parseInt(cc.getString(0)));
					}
					else
						break;
				}while (cc.moveToNext());
			}
		}
		catch(Exception e) {			
			// A non-numeric id, latitude or longitude throws inside the loop and ends the walk
			// here; rows already marked stay marked.
			Log.d(TAG, "TrackLog: " + e.toString());		
		}
		finally
		{
			// Runs whether the loop finished, broke or threw, so the cursor and database are
			// always released.
			cc.close();		
			db.close();

	
		}
	}
	//process files, post to webservice then remove pending files after success
	private void processPendingFiles() {
	
		// Each post's files, removal costs and total are sent only after addNewPost succeeds; a
		// failed post or file upload leaves the post in the table for the next tick.
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getAllPost();
		if (c.moveToFirst())
		{
			do {
				// Columns 0 to 21 and 23 to 25 map to the arguments in order, and column 22 is not
				// read. Column 21 becomes the Illegible flag: 0 gives false and any other value,
				// such as 1, gives true. Column 0 is the post id used for the files, costs, total
				// and delete; column 1 is the author, also sent with each file.
				boolean GoodPost =
					addNewPost(c.getString(0), c.getString(1), c.getString(2), c.getString(3),c.getString(4), c.getString(5), c.getString(6), c.getInt(7), c.getDouble(8), c.getInt(9), c.getInt(10),c.getInt(11),c.getDouble(12),c.getInt(13),c.getInt(14),c.getDouble(15),c.getDouble(16),c.getString(17),c.getInt(18),c.getInt(19),c.getString(20),c.getInt(21)==0?false:true,c.getString(23),c.getString(24),c.getString(25));
								
				// A false result leaves this post row in place for the next tick, and the loop
				// moves on to the next row.
				if (GoodPost)
				{
					//upload every file belonging to the post
					boolean GoodFiles = true;
					// Fetches the photo rows for this post id.
					Cursor cc = db.getAllPostFiles(c.getString(0));
					if (cc.moveToFirst())
					{
						do {
							// Each photo row supplies its id from column 0 and its file path from
							// column 2. The loop stops at the first failed upload, and later
							// photos are not tried. A successful upload deletes its own row, so a
							// retry sends only the photos still listed.
							GoodFiles = addNewPostFile(Integer.parseInt(cc.getString(0)), c.getString(0),cc.getString(2), c.getString(1));
						}while (GoodFiles && cc.moveToNext());
					}
					cc.close();
					// A file that did not upload keeps the post, its cost lines and the files not
					// yet sent for the next tick.
					if (!GoodFiles)
						continue;

					// Cost lines are sent only after every photo went through.
					Cursor rc = db.getAllRemovalCost(c.getString(0));
					if (rc.moveToFirst())
					{
						do {
							// Columns 1 to 3 give the cost id, the cost text and the hour text.
							addNewRemovalCost(c.getString(0), rc.getInt(1), rc.getString(2),rc.getString(3));

						}while (rc.moveToNext());
					}
					rc.close();
				
					// Requested after all cost lines have been sent for this post.
					updatePostTotal(c.getString(0));
					
					// The results of the cost and total calls are not checked; the post row is
					// deleted once addNewPost and every file upload have succeeded.
					db.DeletePost(c.getString(0));	
					//call loadNotification.
					loadNotification();
				}


			}while (c.moveToNext());
		}

		// Only reached when the loop ends normally; an exception inside it skips these closes and
		// goes on to run's catch.
		if (!c.isClosed())
			c.close();
		db.close();

	}
	/**
	 * Counts the rows still in the post table and posts notification id 1 with that count. Tapping
	 * it opens zennedex_2. It is called after each deleted post, so with 3 posts queued the first
	 * deletion shows "Total Pending: 2".
	 */
	public void loadNotification() 
	{
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getAllPost();
		int NumRows = c.getCount();
		c.close();
		db.close();
		
		long when = System.currentTimeMillis();
		String titlenotify = "ZENNEDEX";
		String bodytextnotify = "Total Pending: "+ NumRows + " \n";
		
		Intent notificationIntent = new Intent(ctx, zennedex_2.class);
		// Request code 0 with FLAG_IMMUTABLE means the intent extras cannot be changed by whoever
		// fires it.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
		// A fresh notification is built on each call; the title and text go into extras as well as
		// the constructor's ticker text.
		Notification notification = this.notification = new Notification(R.drawable.ic_launcher_36, titlenotify,when);
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, titlenotify);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, bodytextnotify);
		notification.contentIntent = contentIntent;
		
		// The same id 1 each time means the newer notification replaces the one already shown.
		notificationMgr.notify(1, notification);
	
			
	}
	
	//call web services to post data
	private boolean addNewPost(String PostID, String Author, String DateCreated,
			String PlateNumber, String Address, String RDNumber, String City,
			int MethodID, Double LaborCost, int POSizeHeight,
			int POSizeWidth, int UnitSizeID, Double MaterialCost,
			int RemovalReasonID, int POPropertyTypeID, Double POLat,
			Double POLon, String PODetail, int LocationTypeID, int RemovalColorID,
			String RDCode, Boolean Illegible, String agencyCode, String crew, String moniker) {
		// Returns true once the AddNewPost2 call completes without throwing, whatever the response
		// holds. Any exception, including a null string or boxed number reached by toString,
		// returns false with nothing logged.
		String methodName = "";
		String Url = "";
		try
		{
			//Call web service
			global _global = ((global)ctx.getApplicationContext());
			methodName = "AddNewPost2";
			Url = _global.getWsUrl() + "/ws/addpost.asmx";

			SoapObject request = new SoapObject("http://tempuri.org/", methodName);

			request.addProperty("postid", PostID.toString());
			Log.d(TAG,"PostID: "+ PostID.toString());
			// A date string that contains the text 12013 anywhere is replaced with the current
			// time in the given pattern; any other string is sent unchanged.
			if(DateCreated.toString().contains("12013"))
				{
				CharSequence df = DateFormat.format("yyyy-MM-ddTkk:mm:ss", new Date());
				request.addProperty("dateCreated", df);
				}
			else
				request.addProperty("dateCreated", DateCreated.toString());
			request.addProperty("author", Author);
			
			// The PlateNumber argument goes out under the key phoneNumber.
			request.addProperty("phoneNumber", PlateNumber);
			Log.d(TAG,"TAGRSIDI: "+ PlateNumber);
			request.addProperty("address", Address);
			// The address is sent twice, under both address and title.
			request.addProperty("title", Address);
			request.addProperty("city", City);
			request.addProperty("method", MethodID);
			// The decimal costs, latitude and longitude are all sent as their Double.toString
			// text.
			request.addProperty("laborcost", LaborCost.toString());
			request.addProperty("sizeheight", POSizeHeight);
			request.addProperty("sizewidth", POSizeWidth);
			request.addProperty("sizeunit", UnitSizeID);
			request.addProperty("materialcost", MaterialCost.toString());
			request.addProperty("removalreasonid", RemovalReasonID);
			request.addProperty("propertytypeid", POPropertyTypeID);
			request.addProperty("lat", POLat.toString());
			request.addProperty("lon", POLon.toString());
			request.addProperty("detail", PODetail);
			request.addProperty("locationtypeid", LocationTypeID);
			request.addProperty("removalcolorid", RemovalColorID);
			request.addProperty("rdcode", RDCode);
			request.addProperty("Illegible", Illegible);
			request.addProperty("agencycode", agencyCode);
			request.addProperty("crew",crew);
			request.addProperty("moniker",moniker);
			//Now create the actual object to pass this in...
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //version 1.1
			// Makes ksoap2 write the parameters in the namespace-qualified form that ASMX services
			// expect.
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);




			HttpTransportSE aht = new HttpTransportSE(Url);


			// The SOAPAction header is the namespace followed by the method name, matching the
			// request element.
			aht.call("http://tempuri.org/" + methodName, soapEnvelope);
			Object result = soapEnvelope.getResponse();

			if (result != null)
			{
				Log.d(TAG, "NewPost: " + result.toString());
			}
			// Success means only that no exception was raised; a null or any other response still
			// counts as posted.
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Decodes the image at FileName and re-encodes it as JPEG. It sends it Base64-encoded with the
	 * post id, path and author, then deletes the local file and its post-file row. A file
	 * BitmapFactory cannot decode yields a null bitmap and an exception here. Exceptions before
	 * the web call return false and leave both the file and the row in place.
	 */
	private boolean addNewPostFile(int PostFileID, String PostID, String FileName,String Author)
	{
		String methodName = "";
		String Url = "";
		try
		{
			//Call web service
			global _global = ((global)ctx.getApplicationContext());
			methodName = "UploadFile";
			Url = _global.getWsUrl() + "/ws/addpost.asmx";

			SoapObject request = new SoapObject("http://tempuri.org/", methodName);

			FileInputStream fis = new FileInputStream(FileName);
			Bitmap okpicture = BitmapFactory.decodeStream(fis);
			fis.close();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The photo is compressed again at JPEG quality 80 before sending, whatever its stored
			// format.
			okpicture.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			byte[] data = bos.toByteArray();
			// The compressed bytes are already in data, so the bitmap's pixel memory can be freed
			// here.
			okpicture.recycle();
			bos.close();
			//sending the passed bitmap as a base64 string:
			request.addProperty("f",Base64.encode(data));

			request.addProperty("postID", PostID);
			// The full local path is sent as the file name.
			request.addProperty("fileName", FileName);
			request.addProperty("author", Author);
			//Now create the actual object to pass this in...
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //version 1.1
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);

			HttpTransportSE aht = new HttpTransportSE(Url);
			aht.call("http://tempuri.org/" + methodName, soapEnvelope);
			Object result = soapEnvelope.getResponse();

			// The local file is removed only after the call returned without an exception.
			File file = new File(FileName);
			file.delete();
			if (result != null)
			{
				Log.d(TAG, "FileUpload: " + result.toString());
			}
			
			// Opens its own database handle while processPendingFiles still holds another one
			// open.
			DBAdapter db = new DBAdapter(ctx);
			db.open();
			db.DeletePostFile(PostFileID);
			db.close();
			
			return true;
		}
		catch(Exception e)
		{
			Log.d(TAG, "FileUpload: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Sends one cost line for a post. It returns true once the call completes and false, with the
	 * message logged, on any exception. Cost and Hour are passed as the text read from the table.
	 */
	private boolean addNewRemovalCost(String PostID, int RemovalCostID, String Cost,String Hour){


			String methodName = "";
			String Url = "";
			try
			{
				//Call web service
				global _global = ((global)ctx.getApplicationContext());
				methodName = "AddNewRemovalCost";
				Url = _global.getWsUrl() + "/ws/addpost.asmx";

				SoapObject request = new SoapObject("http://tempuri.org/", methodName);

				request.addProperty("postid", PostID.toString());
				request.addProperty("removalCostID", RemovalCostID);
				request.addProperty("cost", Cost);
				request.addProperty("hour", Hour);
				
				//Now create the actual object to pass this in...
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //version 1.1
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(request);

				HttpTransportSE aht = new HttpTransportSE(Url);

				aht.call("http://tempuri.org/" + methodName, soapEnvelope);
				Object result = soapEnvelope.getResponse();

				if (result != null)
				{
					Log.d(TAG, "addNewRemovalCost: " + result.toString());
				}

				return true;
			}
			catch(Exception e)
			{
				Log.d(TAG, "addNewRemovalCost: " + e.getMessage());
				return false;
			}
		
		
	}
	
	/**
	 * Sends only the post id to UpdatePostTotal; the result is true unless the call throws.
	 */
	private boolean updatePostTotal(String PostID){


		String methodName = "";
		String Url = "";
		try
		{
			//Call web service
			global _global = ((global)ctx.getApplicationContext());
			methodName = "UpdatePostTotal";
			Url = _global.getWsUrl() + "/ws/addpost.asmx";

			SoapObject request = new SoapObject("http://tempuri.org/", methodName);

			request.addProperty("postid", PostID.toString());
			
	
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //version 1.1
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);

			HttpTransportSE aht = new HttpTransportSE(Url);

			aht.call("http://tempuri.org/" + methodName, soapEnvelope);
			Object result = soapEnvelope.getResponse();

			if (result != null)
			{
				Log.d(TAG, "updatePostTotal: " + result.toString());
			}

			return true;
		}
		catch(Exception e)
		{
			Log.d(TAG, "updatePostTotal: " + e.getMessage());
			return false;
		}
	
	
}
	
	/**
	 * Sends one track log point and returns true once the call completes without throwing.
	 * Latitude and longitude are sent as their toString text.
	 */
	private boolean addNewTrackLog(int TrackID,String AgencyCode, String CityCode, String Username,String IMEI, String DateTime,Double Lat, Double Lon,String Address){
		
		// Obtained outside the try, so a failing cast here reaches updateTrackLog's catch rather
		// than returning false.
		global _global = ((global)ctx.getApplicationContext());
		
		String methodName = "";
		String Url = "";
		try
		{
			//Call web service
			methodName = "AddTrackLog";
			Url = _global.getWsUrl() + "/ws/addpost.asmx";

			SoapObject request = new SoapObject("http://tempuri.org/", methodName);
	
			request.addProperty("agencycode", AgencyCode);
			request.addProperty("citycode", CityCode);
			request.addProperty("username", Username);
			request.addProperty("imei", IMEI);
			
			// Uses the same 12013 substring rule for the timestamp as addNewPost.
			if(DateTime.toString().contains("12013"))
			{
				CharSequence df = DateFormat.format("yyyy-MM-ddTkk:mm:ss", new Date());
				request.addProperty("datetime", df);			
			}
			else
				request.addProperty("datetime", DateTime.toString());
			request.addProperty("latitude", Lat.toString());
			request.addProperty("longitude", Lon.toString());
			request.addProperty("address", Address);

			//Now create the actual object to pass this in...
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //version 1.1
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);

			HttpTransportSE aht = new HttpTransportSE(Url);

			aht.call("http://tempuri.org/" + methodName, soapEnvelope);
			Object result = soapEnvelope.getResponse();

			if (result != null)
			{
				Log.d(TAG, "addNewTrackLog: " + result.toString());
			}
			return true;
		}
		catch(Exception e)
		{
			Log.d(TAG, "addNewTrackLog: " + e.getMessage());
			return false;
		}
	
	
	}
}
