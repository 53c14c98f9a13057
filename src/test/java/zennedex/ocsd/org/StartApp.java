/*
 * Runs the app once as a JUnit test, so it can be started from the build tool, and prints the main
 * screen instead of asserting: its title, the user, each spinner's entries, the removal cost lines
 * with their unit choices, and the notification's title and text. No rule is declared, so Host's
 * before and after are called by hand.
 */
package zennedex.ocsd.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command (mvn -q test -Dtest=StartApp). Starts the web-service
 * stand-in, runs the app in Robolectric as its host on a registered device, and prints what the
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.before();
		try {
			zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
			System.out.println("Title: " + app.getTitle());
			System.out.println("User: " + ((global) app.getApplicationContext()).getUserName());
			// Labels and ids are paired by index, so both arrays must keep the same length and
			// order; unlike Host.filled, this list includes spWidth.
			String[] labels = { "Agency", "City", "Reporting District", "Method", "Colour", "Unit",
					"Height", "Width", "Property Type", "Location", "Reported As" };
			int[] ids = { R.id.spAgency, R.id.spCity, R.id.spRds, R.id.spMethod, R.id.spColor,
					R.id.spUnit, R.id.spHeight, R.id.spWidth, R.id.spPropertyType, R.id.spLocation,
					R.id.spReportedAs };
			for (int i = 0; i < ids.length; i++) {
				System.out.println(labels[i] + ": " + entries((Spinner) app.findViewById(ids[i])));
			}
			System.out.println("Removal Cost:");
			TableLayout table = Host.costTable(app);
			for (int i = 0; i < table.getChildCount(); i++) {
				TableRow row = (TableRow) table.getChildAt(i);
				// Each cost line prints its label, the tag of its label view, and the units its
				// spinner offers.
				System.out.println("  " + ((TextView) row.getChildAt(0)).getText() + " at "
						+ row.getChildAt(0).getTag() + ": " + entries((Spinner) row.getChildAt(1)));
			}
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Reads notification 1 and trims its text before printing.
			Notification n = shadowOf(nm).getNotification(1);
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
		} finally {
			host.after();
		}
	}

	/**
	 * Joins a spinner's items with commas; items a, b and c print as "a, b, c", and an empty
	 * spinner gives "".
	 */
	static String entries(Spinner spinner) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			text.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
		}
		return text.toString();
	}
}
