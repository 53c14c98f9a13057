/*
 * Robolectric tests of the background upload: a submitted post is sent with its photo, cost lines
 * and total, track-log rows are sent too, and each is removed locally once sent. Some tests let
 * the running app do the passes and wait on Host.rows. Others build a DataTransfer and call run()
 * themselves, so each pass happens at a known moment. Pointing global at an unreachable address
 * makes a pass fail, and the notification with id 1 counts what is still pending.
 */
package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background upload pass, the track log, the pending notification and the timers. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Rule
	public Host host = new Host();

	/**
	 * Reads the text of the notification with id 1, trimmed, for example Total Pending: 2.
	 */
	static String pending(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim();
	}

	@Test
	public void submittedRecordIsUploadedThenRemovedLocally() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		File shot = Host.takePhoto(app, 1200, 900);
		SubmitTest.chooseUnit(app, 0, 1);
		((CheckBox) app.findViewById(R.id.chkNonInvestigatable)).setChecked(true);
		Host.submit(app);
		String postid = Host.query("SELECT postid FROM posts").get(0)[0];

		// The app runs the pass on its own; the posts table empties once the upload is done.
		Host.idleUntil(() -> Host.rows("posts") == 0);
		JSONObject post = host.calls("AddNewPost2").get(0);
		assertEquals(postid, post.getString("postid"));
		assertEquals("12 Test Street", post.getString("address"));
		assertEquals("CEN", post.getString("agencycode"));
		assertEquals("true", post.getString("Illegible"));
		JSONObject file = host.calls("UploadFile").get(0);
		assertEquals(postid, file.getString("postID"));
		assertTrue(new File(file.getString("saved")).length() > 0);
		List<JSONObject> costs = host.calls("AddNewRemovalCost");
		// Two cost lines are sent even though only the first line's unit was changed.
		assertEquals(2, costs.size());
		assertEquals("101", costs.get(0).getString("removalCostID"));
		assertEquals(2.0, costs.get(0).getDouble("hour"), 0.001);
		assertEquals(postid, host.calls("UpdatePostTotal").get(0).getString("postid"));
		assertEquals(0, Host.rows("postfiles"));
		assertEquals(0, Host.rows("postremovalcost"));
		// After a full upload the photo file is deleted too.
		assertTrue(!shot.exists());
	}

	@Test
	public void failedPostStaysForTheNextPassAndTheNotificationCountsIt() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		global st = (global) app.getApplicationContext();
		// No web service answers at this address, so passes fail.
		st.setWsUrl("http://127.0.0.1:1");
		Host.takePhoto(app, 800, 600);
		Host.submit(app);
		Host.takePhoto(app, 800, 600);
		Host.submit(app);
		assertEquals("Total Pending: 2", pending(app));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("ZENNEDEX", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		// Tapping the notification opens zennedex_2.
		assertEquals(zennedex_2.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// After 5.5 s of waiting, the failed posts and their photo rows are still there for a
		// later pass.
		Thread.sleep(5500);
		assertEquals(2, Host.rows("posts"));
		assertEquals(2, Host.rows("postfiles"));

		st.setWsUrl(host.url);
		Host.idleUntil(() -> Host.rows("posts") == 0 && "Total Pending: 0".equals(pending(app)));
		// Each post is sent once, after the address works again.
		assertEquals(2, host.calls("AddNewPost2").size());
	}

	@Test
	public void aPhotoThatFailsToUploadKeepsItsRecordForTheNextPass() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		app.t.cancel();
		File shot = Host.takePhoto(app, 800, 600);
		Host.submit(app);
		// the stand-in cannot store uploads while a plain file stands where their folder goes
		File store = new File(host.log.getPath() + ".files");
		// createNewFile returning true proves the blocking file was not there before.
		assertTrue(store.createNewFile());
		// run() is called directly, so each pass finishes before the asserts that follow it.
		DataTransfer pass = new DataTransfer(app, (TextView) app.findViewById(R.id.address),
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE), null);
		pass.run();
		// The post itself goes through, but with the photo upload failing, its local rows and
		// photo stay and no cost lines are sent.
		assertEquals(1, host.calls("AddNewPost2").size());
		assertEquals(1, Host.rows("posts"));
		assertEquals(1, Host.rows("postfiles"));
		assertEquals(0, host.calls("AddNewRemovalCost").size());
		assertTrue(shot.exists());

		store.delete();
		pass.run();
		assertEquals(0, Host.rows("posts"));
		// UploadFile counts one, so the failed try left no entry.
		assertEquals(1, host.calls("UploadFile").size());
		// The cost lines follow on the pass where the photo gets through.
		assertEquals(2, host.calls("AddNewRemovalCost").size());
		assertTrue(!shot.exists());
	}

	@Test
	public void afterTheActivityIsDestroyedNoUploadPassRuns() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		global st = (global) app.getApplicationContext();
		st.setWsUrl("http://127.0.0.1:1");
		Host.takePhoto(app, 800, 600);
		Host.submit(app);
		// Destroying the activity must stop the passes: with the address working again afterwards,
		// nothing is sent.
		Host.controller.pause().stop().destroy();
		st.setWsUrl(host.url);

		Thread.sleep(5500);
		assertEquals(1, Host.rows("posts"));
		assertEquals(0, host.calls("AddNewPost2").size());
	}

	@Test
	public void trackingOnStoresPositionRowsThatReachTheWebService() throws Exception {
		zennedex_2 app = Host.launch(Host.DEVICE_TWO_USERS);
		users picker = Host.openStarted(app, users.class);
		// The names are loaded once the spinner holds both.
		Host.idleUntil(() -> ((Spinner) picker.findViewById(R.id.lvUsers)).getCount() == 2);
		((Spinner) picker.findViewById(R.id.lvUsers)).setSelection(1);
		// The choice is confirmed by calling onSelectClick directly.
		picker.onSelectClick(null);
		Host.handBack(app, picker);
		// The wait also needs getIsTrackLog, since positions are only logged with it on.
		Host.idleUntil(() -> Host.filled(app) && ((global) app.getApplicationContext()).getIsTrackLog());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(33.61);
		fix.setLongitude(-117.93);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// A GPS fix is fed to the LocationManager; idling the main looper delivers it to the app.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// Poll for up to 30 s, since the row reaches the service only on a later pass.
		long end = System.currentTimeMillis() + 30000;
		while (host.calls("AddTrackLog").isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(250);
		}
		JSONObject row = host.calls("AddTrackLog").get(0);
		// The row carries the chosen user's agency and city, the user name, the device id and the
		// position.
		assertEquals("HAR", row.getString("agencycode"));
		assertEquals("DUN", row.getString("citycode"));
		assertEquals("rpatel", row.getString("username"));
		assertEquals("9f8e7d6c5b4a3921", row.getString("imei"));
		assertEquals(33.61, row.getDouble("latitude"), 0.0001);
		// The sent row is then removed locally.
		Host.idleUntil(() -> Host.rows("tracklog") == 0);
	}

	@Test
	public void aFailedTrackLogRowKeepsTheRowsAfterItWaiting() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		app.t.cancel();
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// Two rows a minute apart: the older at latitude 1.0, the newer at 1.5.
		db.InsertTrackLog("CEN", "ALD", "mgarcia", "imei", new java.sql.Date(System.currentTimeMillis() - 60000), 1.0, 2.0, "");
		db.InsertTrackLog("CEN", "ALD", "mgarcia", "imei", new java.sql.Date(System.currentTimeMillis()), 1.5, 2.5, "");
		db.close();
		((global) app.getApplicationContext()).setWsUrl("http://127.0.0.1:1");
		DataTransfer pass = new DataTransfer(app, (TextView) app.findViewById(R.id.address),
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE), null);
		pass.run();
		// A failed pass keeps both rows.
		assertEquals(2, Host.rows("tracklog"));

		// the next passes send the failed row, newest first, then the row that waited
		((global) app.getApplicationContext()).setWsUrl(host.url);
		// At most three passes, stopping once the table is empty, so the test doesn't rely on how
		// many rows one pass sends.
		for (int i = 0; i < 3 && Host.rows("tracklog") > 0; i++) {
			pass.run();
		}
		assertEquals(0, Host.rows("tracklog"));
		List<JSONObject> sent = host.calls("AddTrackLog");
		assertEquals(2, sent.size());
		assertEquals(1.5, sent.get(0).getDouble("latitude"), 0.0001);
		assertEquals(1.0, sent.get(1).getDouble("latitude"), 0.0001);
	}
}
