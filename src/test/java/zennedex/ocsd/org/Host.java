package zennedex.ocsd.org;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The host's part, for the tests and for StartApp: the web-service stand-in from stubs/, the main
 * looper run until replies arrive, screens started for a result run and their result handed back,
 * and System.exit caught. As a rule, it starts the stand-in before each test and stops it after.
 */
final class Host extends ExternalResource {

	/** Registered in stubs/ws_data.json with one user (mgarcia), and with two (tnguyen, rpatel). */
	static final String DEVICE_ONE_USER = "a1b2c3d4e5f60718";
	static final String DEVICE_TWO_USERS = "9f8e7d6c5b4a3921";

	Process stub;
	File log;
	String url;

	/** Starts the stand-in on a free port and points the portal setting at it. */
	@Override
	public void before() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		log = File.createTempFile("ws_stub", ".log");
		stub = new ProcessBuilder("python3", "stubs/ws_stub.py", "" + port, log.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		url = "http://127.0.0.1:" + port;
		System.setProperty("zennedex.portal", url);
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception ex) {
				if (i > 100) throw ex;
				Thread.sleep(50);
			}
		}
	}

	@Override
	public void after() {
		stub.destroy();
	}

	/** The SOAP and JSON calls the stand-in accepted, one JSON object each, oldest first. */
	List<JSONObject> calls(String name) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		try {
			for (String line : Files.readAllLines(log.toPath())) {
				JSONObject call = new JSONObject(line);
				if (call.getString("call").equals(name)) found.add(call.getJSONObject("params"));
			}
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
		return found;
	}

	/** Runs the main looper, with short sleeps, until the condition holds (10 s at most). */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The controller of the last activity that launch built, to destroy it. */
	static ActivityController<? extends Activity> controller;

	/**
	 * Gives the device its Android id, allows the permissions the app asks for, and builds the
	 * manifest's launcher activity.
	 */
	static zennedex_2 launch(String androidId) throws Exception {
		global app = (global) RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		controller = Robolectric.buildActivity(cls, launch).setup();
		return (zennedex_2) controller.get();
	}

	/** Waits for the screen that the activity started for a result, and builds it. */
	static <T extends Activity> T openStarted(Activity parent, Class<T> cls) {
		idleUntil(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(parent).peekNextStartedActivityForResult();
		return Robolectric.buildActivity(cls, next.intent).setup().get();
	}

	/** Hands the finished screen's result back to the activity that started it, as Android does. */
	static void handBack(Activity parent, Activity child) {
		idleUntil(child::isFinishing);
		IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		shadowOf(parent).receiveResult(next.intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Starts the app on a device with one user and waits until the main screen is filled. */
	static zennedex_2 start(String androidId) throws Exception {
		zennedex_2 app = launch(androidId);
		handBack(app, openStarted(app, users.class));
		idleUntil(() -> filled(app));
		return app;
	}

	/** Lookups, cities, districts and the cost table with the first line's units are there. */
	static boolean filled(zennedex_2 app) {
		int[] spinners = { R.id.spAgency, R.id.spCity, R.id.spRds, R.id.spMethod, R.id.spColor,
				R.id.spUnit, R.id.spHeight, R.id.spPropertyType, R.id.spLocation, R.id.spReportedAs };
		for (int id : spinners) {
			if (((Spinner) app.findViewById(id)).getCount() == 0) return false;
		}
		TableLayout table = costTable(app);
		return table != null && table.getChildCount() > 0
				&& ((Spinner) ((TableRow) table.getChildAt(0)).getChildAt(1)).getCount() > 0;
	}

	static TableLayout costTable(zennedex_2 app) {
		ScrollView sv = (ScrollView) app.findViewById(R.id.svRemoval);
		if (sv.getChildCount() == 0) return null;
		LinearLayout ll = (LinearLayout) sv.getChildAt(0);
		return (TableLayout) ll.getChildAt(0);
	}

	/** The dialog shown last; fails when none is showing. */
	static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog showing");
		return dialog;
	}

	/** Clicks a button of the dialog shown last, as the user would. */
	static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types an address, then takes a photo as the camera app would: a JPEG of the given size in
	 * the file it was given, and an OK result with no data.
	 */
	static File takePhoto(zennedex_2 app, int width, int height) throws Exception {
		((TextView) app.findViewById(R.id.address)).setText("12 Test Street");
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
		// FileProvider keeps its paths in a static map that would outlive the test's folders
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		shadowOf(app).clickMenuItem(R.id.takePicture);
		Intent camera = shadowOf(app).peekNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				output.getLastPathSegment());
		writeJpeg(file, width, height);
		shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		return file;
	}

	static void writeJpeg(File file, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Confirms the submit of the open record. */
	static void submit(zennedex_2 app) {
		shadowOf(app).clickMenuItem(R.id.submit);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	/** How many rows a local table holds. */
	static int rows(String table) {
		return query("SELECT * FROM " + table).size();
	}

	/** The rows of a query on the app's database, each as its columns' texts. */
	static List<String[]> query(String sql, String... args) {
		String path = RuntimeEnvironment.getApplication().getDatabasePath("zennedex").getPath();
		List<String[]> rows = new ArrayList<String[]>();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				String[] row = new String[c.getColumnCount()];
				for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
				rows.add(row);
			}
		}
		return rows;
	}

	static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/** Runs the action and returns the status it gave System.exit, or null when it did not exit. */
	@SuppressWarnings("removal")
	static Integer exitStatus(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			action.run();
			return null;
		} catch (Exit exit) {
			return exit.status;
		} finally {
			System.setSecurityManager(old);
		}
	}
}
