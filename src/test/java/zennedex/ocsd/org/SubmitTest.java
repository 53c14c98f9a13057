/*
 * Robolectric tests of what pressing submit stores: one posts row with the form's fields and
 * totals, plus one postremovalcost row per cost line. Both tests start zennedex_2 fully, take a
 * photo, pick units through chooseUnit and submit through Host, then read the tables with
 * Host.query. Without a photo the submit stops at a warning and keeps the record, and the cost
 * lines are written only by the submit that follows.
 */
package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Submit: the record saved complete with its cost lines and totals. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

	@Rule
	public Host host = new Host();

	/**
	 * Sets the unit spinner, the second view of cost row line, to position; in these tests row 0
	 * is the labour line and row 1 the material line.
	 */
	static void chooseUnit(zennedex_2 app, int line, int position) {
		((Spinner) ((TableRow) Host.costTable(app).getChildAt(line)).getChildAt(1)).setSelection(position);
	}

	@Test
	public void submitSavesTheRecordWithCostLinesAndTotalsAndClearsTheForm() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		app.t.cancel();
		Host.takePhoto(app, 1024, 768);
		((TextView) app.findViewById(R.id.txtDetail)).setText("Tag on the fence");
		((Spinner) app.findViewById(R.id.spMethod)).setSelection(2);
		// Crew labour (labour), 45 an hour: 2 hours; Paint (material), 30 a gallon: 1 gallon
		chooseUnit(app, 0, 1);
		chooseUnit(app, 1, 0);
		Host.submit(app);

		List<String[]> posts = Host.query("SELECT postid, status, address, city, method, detail,"
				+ " laborcost, materialcost, agencycode, author, phoneNumber FROM posts");
		assertEquals(1, posts.size());
		String[] post = posts.get(0);
		assertEquals("1", post[1]);
		assertEquals("12 Test Street", post[2]);
		assertEquals("ALD", post[3]);
		// Position 2 of the method spinner is saved as method 3.
		assertEquals("3", post[4]);
		assertEquals("Tag on the fence", post[5]);
		// laborcost is the labour line's rate times its quantity, 45 × 2 = 90, and materialcost is
		// 30 × 1 = 30.
		assertEquals(90.0, Double.parseDouble(post[6]), 0.001);
		assertEquals(30.0, Double.parseDouble(post[7]), 0.001);
		assertEquals("CEN", post[8]);
		assertEquals("mgarcia", post[9]);
		// The phoneNumber column holds the device's IMEI.
		assertEquals("a1b2c3d4e5f60718", post[10]);
		List<String[]> lines = Host.query("SELECT removalCostID, cost, hour FROM postremovalcost WHERE postid=? ORDER BY removalCostID", post[0]);
		assertEquals(2, lines.size());
		// Each line keeps its removalCostID, its rate in cost and its quantity in hour.
		assertEquals("101 45 2", String.join(" ", lines.get(0)));
		assertEquals("102 30 1", String.join(" ", lines.get(1)));

		assertEquals("", ((TextView) app.findViewById(R.id.address)).getText().toString());
		assertEquals("", ((TextView) app.findViewById(R.id.txtDetail)).getText().toString());
		// A successful submit clears the form, drops the postid and empties the photo list.
		assertNull(app.postid);
		assertEquals(null, PhotoTest.images(app));
	}

	@Test
	public void submitWithoutImageWarnsKeepsTheRecordOpenAndWritesCostLinesOnlyOnTheNextSubmit() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		app.t.cancel();
		((TextView) app.findViewById(R.id.address)).setText("9 No Photo Lane");
		chooseUnit(app, 0, 1);
		chooseUnit(app, 1, 1);
		Host.submit(app);

		assertEquals("No image take!", shadowMessage());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		// The warned submit has already given the record a postid, which the second submit reuses
		// for its cost lines.
		String postid = app.postid;
		assertNotNull(postid);
		assertEquals("9 No Photo Lane", ((TextView) app.findViewById(R.id.address)).getText().toString());
		// No cost line is written while the photo is missing.
		assertEquals(0, Host.rows("postremovalcost"));

		Host.takePhoto(app, 640, 480);
		// 30 minutes of crew labour, 1 gallon of paint
		chooseUnit(app, 0, 2);
		chooseUnit(app, 1, 0);
		Host.submit(app);

		List<String[]> lines = Host.query("SELECT removalCostID, cost, hour FROM postremovalcost WHERE postid=? ORDER BY removalCostID", postid);
		assertEquals(2, lines.size());
		// 30 minutes are stored as 0.5 hour.
		assertEquals("101 45 0.5", String.join(" ", lines.get(0)));
		assertEquals("102 30 1", String.join(" ", lines.get(1)));
		// Only the second submit's two lines exist, so the first submit left none behind.
		assertEquals(2, Host.rows("postremovalcost"));
	}

	static String shadowMessage() {
		return org.robolectric.Shadows.shadowOf(Host.dialog()).getMessage().toString();
	}
}
