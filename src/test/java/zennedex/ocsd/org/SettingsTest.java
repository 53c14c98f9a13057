/*
 * Checks the settings screen, the exit menu item and the Back key of the main screen. Settings is
 * an activity started for a result: Host.openStarted builds it from the queued intent, and
 * Host.handBack returns its result to the main screen. Exits are caught with Host.exitStatus,
 * which turns System.exit into a returned status instead of ending the JVM.
 */
package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, exit and Back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public Host host = new Host();

	/**
	 * Clicking the menu item only queues the start; openStarted waits for it and builds the
	 * settings activity from the queued intent.
	 */
	static settings openSettings(zennedex_2 app) {
		shadowOf(app).clickMenuItem(R.id.settings);
		return Host.openStarted(app, settings.class);
	}

	@Test
	public void settingsShowUserAndDeviceAndThePreviewChoiceLastsToTheNextStart() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		settings screen = openSettings(app);
		// The title is the signed-in user's name, and the label shows the Android id the device
		// was given at launch.
		assertEquals("mgarcia", screen.getTitle().toString());
		assertEquals("ZENNEDEX Id: a1b2c3d4e5f60718", ((TextView) screen.findViewById(R.id.lblIMEI)).getText().toString());
		CheckBox preview = (CheckBox) screen.findViewById(R.id.chkShowImagePreview);
		assertTrue(preview.isChecked());
		// Unchecking the box and pressing OK stores the choice; handing the result back leaves the
		// main screen running.
		preview.performClick();
		screen.onOkClick(null);
		Host.handBack(app, screen);
		assertFalse(app.isFinishing());
		Host.controller.pause().stop().destroy();

		// a new process starts with previews on, until the stored choice is read back
		global st = (global) app.getApplicationContext();
		// Forcing the in-memory flag to true before the restart shows that the false value is read
		// from storage, not left over from the first run.
		st.setShowImagePreview(true);
		zennedex_2 again = Host.start(Host.DEVICE_ONE_USER);
		assertFalse(st.getShowImagePreview());
		assertFalse(((CheckBox) openSettings(again).findViewById(R.id.chkShowImagePreview)).isChecked());
	}

	@Test
	public void clearDataAfterItsConfirmEmptiesTheTablesAndEndsTheApp() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		app.t.cancel();
		Host.takePhoto(app, 800, 600);
		settings screen = openSettings(app);
		// Every listed table must hold rows before the confirm and none after it; the photo is
		// what fills posts and postfiles.
		String[] tables = { "posts", "postfiles", "usersettings", "users", "agency", "city", "methods",
				"removalcolor", "unitsize", "propertytype", "locationtype", "removalreason", "removalcost",
				"commonaddress" };

		screen.onClearDataClick(null);
		assertEquals("Delete All Files! Are you sure?", shadowOf(Host.dialog()).getMessage());
		// Answering No clears nothing and keeps the settings screen open.
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(screen.isFinishing());
		for (String table : tables) {
			assertTrue(table, Host.rows(table) > 0);
		}

		screen.onClearDataClick(null);
		Host.click(AlertDialog.BUTTON_POSITIVE);
		for (String table : tables) {
			assertEquals(table, 0, Host.rows(table));
		}
		// The clear ends the app: handing the result back to the main screen reaches
		// System.exit(0).
		assertEquals(Integer.valueOf(0), Host.exitStatus(() -> Host.handBack(app, screen)));
	}

	@Test
	public void exitAfterItsConfirmCancelsTheNotificationAndEndsTheApp() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(app).clickMenuItem(R.id.exit);
		assertEquals("Exiting! Are you sure?", shadowOf(Host.dialog()).getMessage());
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		// A cancelled exit leaves the one notification in place; a confirmed exit returns status 0
		// and removes notification 1.
		assertEquals(1, shadowOf(nm).size());

		shadowOf(app).clickMenuItem(R.id.exit);
		assertEquals(Integer.valueOf(0), Host.exitStatus(() -> Host.click(AlertDialog.BUTTON_POSITIVE)));
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void backLeavesTheAppRunning() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		// onKeyDown returns true for Back, which consumes the key: the activity does not finish
		// and its notification stays.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(app.isFinishing());
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
