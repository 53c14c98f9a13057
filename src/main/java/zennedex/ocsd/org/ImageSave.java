package zennedex.ocsd.org;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.TimerTask;

/**
 * Timer task that shrinks a captured photo to a width of 800 px or less, saves it as a JPEG in the
 * zennedex folder and deletes the original.
 */
public class ImageSave extends TimerTask {
	private static final String TAG = "ZENNEDEX";
	Context ctx;
	File picTempfile;
	String postid;
	NotificationManager notificationMgr;
	Notification notification;
	
	public ImageSave(Context ctx, File picTempfile, String postid, NotificationManager mgr, Notification msg) 
	{
		this.ctx = ctx;
		this.picTempfile = picTempfile;
		this.notificationMgr = mgr;
		this.notification = msg;
		this.postid = postid;
	}	
	
	@Override
	public void run() {    
		if ( picTempfile != null && picTempfile.toString().trim().length() > 0) {
			//process pending things
			System.out.println("time = "+System.currentTimeMillis());    
			Log.d(TAG, "time = "+System.currentTimeMillis());
			global _global = ((global)ctx.getApplicationContext());
			try
			{
				processFileSave();
			}
			catch(Exception e) {
				Log.d(TAG, "PendingFiles: " + e.getMessage());
				_global.setIsRunning(false);
			}	
		}
	}	
	//shrink the captured image, save it as a jpg in the zennedex folder and delete the original
	private void processFileSave() {
	
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor cc = db.getTrackLog();
		try
		{
					File  originalImage = new File(picTempfile.toString());
						// Upper bound on the saved image width, in pixels.
						int imageMaxSize = 800;

						//create directory to store images
						File dir = null;
						// Check for API Level 30 or above
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							// Use the public external storage directory for Android 11 (API Level 30) and above
							dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/zennedex");
						} else {
							// Use the external storage directory below Android 11
							dir = new File(Environment.getExternalStorageDirectory() + "/zennedex");
						}
						
						//if save directory doesnt exist then create, otherwise set to null
						if (!dir.exists()) {//if doesn't exist
							// If the folder cannot be created, dir becomes null and the new file
							// name resolves against the process's working directory.
							if (!dir.mkdirs()) {
								dir = null;
							}
						}
						
						//shrink image for best upload
						        BitmapFactory.Options o = new BitmapFactory.Options();
						        // A bounds-only decode reads the dimensions without allocating
						        // pixel memory.
						        o.inJustDecodeBounds = true;
						        BitmapFactory.decodeFile(picTempfile.toString(),o);

						        // Example: width 3264 halves to 1632 and then 816, since 408 is at
						        // most 800; sample size 4, then scale 800/816 gives about 0.98,
						        // for a final width of 800.
						        int width_tmp=o.outWidth, height_tmp=o.outHeight;
						        int  scale_to_use = 1;

						        //you can change the Required_Size to any size you like.
						        //Higher values will result in better quality and higher file size
						        //Lower values will result in lower quality and lower file size
						        int REQUIRED_SIZE = imageMaxSize;
						        //never scale up narrower images
						        if (REQUIRED_SIZE > width_tmp)
						            REQUIRED_SIZE = width_tmp;

						        //the loop calculates the best scale to use for this image
						        while(true){
						            if(width_tmp/2<=REQUIRED_SIZE || width_tmp<0)
						                break;
						            width_tmp/=2;
						            height_tmp/=2;
						            scale_to_use*=2;
						        }

						        //scale = factor of scaling used for the new bitmap
						        float scale = (float)REQUIRED_SIZE/(float)width_tmp;

						        //now we decode the bitmap
						        BitmapFactory.Options options = new BitmapFactory.Options();
						        options.inJustDecodeBounds = false;
						        options.inDither=false;
						        options.inSampleSize = scale_to_use;
						        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

						        Bitmap scaledBitmap=BitmapFactory.decodeFile(picTempfile.toString(), options);

						        //now we create the matrix
						        Matrix matrix = new Matrix();
						        matrix.postScale(scale,scale);
						        // Filtering smooths the final resize, which is never more than the
						        // halving step.
						        scaledBitmap = Bitmap.createBitmap(scaledBitmap,0,0,scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
						      
						        //ouput to sd card
				                File outFile2 = null;
				                FileOutputStream fos2 = null;
							    try
							    {
							    	Random generator = new Random(System.currentTimeMillis());
							    	// The id may be negative or repeat; a repeated id overwrites
							    	// the earlier file.
							    	int id = generator.nextInt();
							    	
							    	//create working file with filename and directory
						            outFile2 = new File(dir, id + ".jpg");
						            fos2 = new FileOutputStream(outFile2.toString());
						            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
						            fos2.flush();	    	
						            fos2.close();
					        	    
						            }
					        	catch(Exception ex){
					        		// A failed save ends here, so the original is kept.
					        		try { if (fos2 != null) fos2.close(); } catch(Exception closeEx){}
					        		throw new RuntimeException(ex);
					        	}
				           
							originalImage.delete();
					        
						    Log.v("ManageImage","the data.getData seems to be valid");
						    picTempfile = null;

		}
		catch(Exception e) {			
			Log.d(TAG, "TrackLog: " + e.toString());		
		}
		finally
		{
			cc.close();		
			db.close();
		}
	}


	/**
	 * Picks the larger ceiling ratio so both sides fit the bounds; for example, 4000x3000 into
	 * 800x600 gives 5. The decoder may round it down to a power of two.
	 */
	Bitmap ShrinkBitmap(String file, int width, int height){

	    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	    bmpFactoryOptions.inJustDecodeBounds = true;
	    Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

	    int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
	    int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);

	    if (heightRatio > 1 || widthRatio > 1)
	    {
	     if (heightRatio > widthRatio)
	     {
	      bmpFactoryOptions.inSampleSize = heightRatio;
	     } else {
	      bmpFactoryOptions.inSampleSize = widthRatio;
	     } 
	    }

	    bmpFactoryOptions.inJustDecodeBounds = false;
	    bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
	    return bitmap;
	}
	
}
