/*
 * Covers photos from the camera and from the gallery, GPS-driven address filling, and the
 * background ImageSave task. The device services are replaced: DeviceGeocoder shadows Geocoder
 * through @Config, and DeviceMedia is registered as the content provider for the "media"
 * authority. Tests start the app with Host.start, feed it activity results or simulated locations,
 * idle the main looper, and then check the menu items, the posts and postfiles tables and the
 * files on disk.
 */
package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Photos from the camera and the gallery, and GPS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTest.DeviceGeocoder.class)
public class PhotoTest {

	/** The device's geocoder: answers with the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so a test can set it without a reference to the shadow instance; every lookup
		 * returns this same list.
		 */
		static List<Address> answer = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Coordinates and maxResults are ignored: whatever the location, the answer is the
			// list the test set.
			return answer;
		}
	}

	/** The device's media store: knows the one picture a test gives it. */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * The file path that every query reports in the DATA column.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query yields one row holding only the DATA column, whatever the uri,
			// projection or selection; this is how the app turns a picked uri into a file path.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Rule
	public Host host = new Host();

	/**
	 * Returns the table of photo rows inside scrollview2, or null when the scroll view has no
	 * child; a null result is how the test sees that the last photo is gone.
	 */
	static TableLayout images(zennedex_2 app) {
		ScrollView sv = (ScrollView) app.findViewById(R.id.scrollview2);
		return sv.getChildCount() == 0 ? null : (TableLayout) ((LinearLayout) sv.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void cameraShotIsShrunkStoredListedAndDeletedAfterConfirm() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		// The camera item starts disabled and is enabled once takePhoto has typed an address.
		assertFalse(app.cameramenu.isEnabled());
		Spinner agencies = (Spinner) app.findViewById(R.id.spAgency);
		agencies.setSelection(1);
		// The test waits for both the two cities and the full form, so the later check that the
		// shot left the selection alone is meaningful.
		Host.idleUntil(() -> ((Spinner) app.findViewById(R.id.spCity)).getCount() == 2 && Host.filled(app));
		File shot = Host.takePhoto(app, 1600, 1200);
		assertTrue(app.cameramenu.isEnabled());
		// the shot leaves the form as it was
		Host.idleUntil(() -> true);
		assertEquals(1, agencies.getSelectedItemPosition());
		assertEquals("HAR", ((global) app.getApplicationContext()).getAgency());

		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot.getPath(), size);
		// The 1600 x 1200 shot is stored at 800 x 600: each side is halved and the aspect ratio is
		// kept.
		assertEquals(800, size.outWidth);
		assertEquals(600, size.outHeight);
		List<String[]> drafts = Host.query("SELECT postid, status, address FROM posts");
		assertEquals(1, drafts.size());
		// The shot creates a draft post with status 0 that carries the typed address, plus a
		// postfiles row whose filename is the shot's own path.
		assertEquals("0", drafts.get(0)[1]);
		assertEquals("12 Test Street", drafts.get(0)[2]);
		assertEquals(shot.getPath(), Host.query("SELECT filename FROM postfiles WHERE postid=?", drafts.get(0)[0]).get(0)[0]);
		assertEquals(1, images(app).getChildCount());
		assertTrue(app.submitmenu.isEnabled());
		// the camera opens again for the next shot
		assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(app).peekNextStartedActivityForResult().intent.getAction());

		// Child 2 of an image row is its delete button.
		Button delete = (Button) ((TableRow) images(app).getChildAt(0)).getChildAt(2);
		delete.performClick();
		assertEquals("Deleting! Are you sure?", shadowOf(Host.dialog()).getMessage());
		// Answering No keeps both the row and the file; answering Yes below removes both, leaves
		// images returning null and disables submit.
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, Host.rows("postfiles"));
		assertTrue(shot.exists());

		delete.performClick();
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Host.rows("postfiles"));
		assertFalse(shot.exists());
		assertEquals(null, images(app));
		assertFalse(app.submitmenu.isEnabled());
	}

	@Test
	public void galleryPickIsStoredForTheRecord() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		((TextView) app.findViewById(R.id.address)).setText("5 Gallery Road");
		assertTrue(app.photomenu.isEnabled());
		shadowOf(app).clickMenuItem(R.id.getPhoto);
		// getNextStartedActivityForResult takes the pick intent off the queue, so it can be
		// answered later with receiveResult.
		Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
		Host.writeJpeg(picked, 640, 480);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		DeviceMedia.path = picked.getPath();
		Robolectric.setupContentProvider(DeviceMedia.class, "media");
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();

		// The stored filename is the picked file itself, and a draft post carrying the typed
		// address is created for it.
		assertEquals(picked.getPath(), Host.query("SELECT filename FROM postfiles").get(0)[0]);
		assertEquals(1, Host.query("SELECT * FROM posts WHERE status=0 AND address='5 Gallery Road'").size());
		assertEquals(1, images(app).getChildCount());
	}

	/**
	 * Builds a GPS location at fixed coordinates, with the given accuracy in metres and the
	 * current time.
	 */
	static Location fix(float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(33.75);
		location.setLongitude(-117.87);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void tightFixEnablesGpsWhichFillsTheAddressAndCity() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// At accuracy 50 the GPS item stays disabled; 8 enables it and records the latitude in the
		// application object; 25 disables it again, so the limit lies between 8 and 25.
		shadowOf(lm).simulateLocation(fix(50));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.gpsmenu.isEnabled());

		shadowOf(lm).simulateLocation(fix(8));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.gpsmenu.isEnabled());
		assertEquals(33.75, ((global) app.getApplicationContext()).getLat(), 0.0001);

		Address found = new Address(Locale.US);
		found.setAddressLine(0, "77 Cedar Road");
		found.setAddressLine(1, "Cedar Falls, CA 92701");
		found.setAddressLine(2, "USA");
		found.setLocality("Cedar Falls");
		// The three address lines come back in the field as "77 Cedar Road, Cedar Falls, CA 92701
		// USA", and the locality selects the city at position 2.
		DeviceGeocoder.answer = Arrays.asList(found);
		shadowOf(app).clickMenuItem(R.id.gps);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("77 Cedar Road, Cedar Falls, CA 92701 USA", ((TextView) app.findViewById(R.id.address)).getText().toString().trim());
		assertEquals(2, ((Spinner) app.findViewById(R.id.spCity)).getSelectedItemPosition());
		// a looser fix greys the item again
		shadowOf(lm).simulateLocation(fix(25));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.gpsmenu.isEnabled());

		// one listener per provider, also after the screen has been left and shown again
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// Taking the activity through pause, stop, restart and resume must not add listeners: each
		// provider still has exactly one.
		Host.controller.pause().stop().restart().resume();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void imageSaveShrinksAPhotoIntoItsFolderAndKeepsOneItCannotSave() throws Exception {
		// ImageSave is run directly, outside the activity, with the application as its context and
		// null for its last two arguments.
		global app = (global) RuntimeEnvironment.getApplication();
		File shot = new File(Environment.getExternalStorageDirectory(), "shot.jpg");
		Host.writeJpeg(shot, 1600, 1200);
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "zennedex");
		// a plain file stands where the folder goes
		folder.getParentFile().mkdirs();
		// A plain file sits where the zennedex folder should be, so the save fails and the shot
		// must survive.
		assertTrue(folder.createNewFile());
		new ImageSave(app, shot, "p1", null, null).run();
		assertTrue(shot.exists());

		folder.delete();
		// With the path free, run shrinks the shot into the folder (1600 wide becomes 800) and
		// removes the original; a second run on the same task must not throw once the source is
		// gone.
		ImageSave task = new ImageSave(app, shot, "p1", null, null);
		task.run();
		assertFalse(shot.exists());
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), size);
		assertEquals(800, size.outWidth);
		// the next tick finds nothing left to do
		task.run();
	}
}
