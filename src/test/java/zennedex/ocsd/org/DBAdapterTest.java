/*
 * Exercises the local database through DBAdapter on Robolectric's application context: setUp opens
 * a fresh adapter, tearDown closes it, and each test checks rows either through the adapter's own
 * cursors or by reading the database file directly with Host.query. The post helper fills every
 * InsertPost argument, so a test varies only the postid, the address and the status. The tests
 * cover how posts are keyed and split by status, deletes that take dependent rows, settings that
 * are replaced or added, districts filtered by agency, duplicate removal units, track-log pruning
 * and the date parser.
 */
package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;

import java.sql.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store's rules, and global.parseDateTime. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	/**
	 * The adapter under test; open() returns the adapter itself, so setUp can keep the chained
	 * result.
	 */
	DBAdapter db;

	@Before
	public void setUp() {
		// open() must run before any insert or query in a test.
		db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	void post(String postid, String address, int status) {
		// The title is built as "Report " + postid, so the first test can read both the title and
		// the postid back; status is the only other value a test chooses.
		db.InsertPost(new Date(0), postid, "mgarcia", "imei", address, "Report " + postid, "ALD", 1, 0.0, 1, 2,
				0, 0.0, 1, 1, 1.0, 2.0, "detail", 1, 1, "A1", 0, status, "CEN", "crew", "moniker");
	}

	/**
	 * Closes the cursor after reading its size, so a test that calls count last on a cursor needs
	 * no separate close.
	 */
	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void postsAreKeyedByPostidAndSplitByStatus() {
		post("p1", "1 First Street", 0);
		// A second insert with the same postid replaces the first: only one row survives, and it
		// carries the second address.
		post("p1", "1 Second Street", 0);
		// Writes the labour and material costs onto the existing row: 12.5 and 7.5 come back as
		// laborcost and materialcost, while status stays 0.
		db.UpdateNewPost("p1", 12.5, 7.5);
		List<String[]> rows = Host.query("SELECT address, title, laborcost, materialcost, status FROM posts");
		assertEquals(1, rows.size());
		assertEquals("1 Second Street Report p1 12.5 7.5 0", String.join(" ", rows.get(0)));

		post("p2", "2 Done Road", 1);
		// getOpenPosts holds only status 0 rows, so p1 counts and p2 does not; getAllPost returns
		// p2 as its first row, with the postid in column 0.
		assertEquals(1, count(db.getOpenPosts()));
		Cursor done = db.getAllPost();
		done.moveToFirst();
		assertEquals("p2", done.getString(0));
		assertEquals(1, count(done));
	}

	@Test
	public void deletePostTakesItsFilesAndCostLines() {
		post("p1", "1 First Street", 1);
		post("p2", "2 Other Street", 1);
		db.InsertPostFile("p1", "/tmp/a.jpg");
		db.InsertPostFile("p2", "/tmp/b.jpg");
		db.InsertPostRemovalCost("p1", 101, 45, 2);
		// Deleting p1 must also remove its file row and its removal cost row, while p2's file row
		// stays.
		db.DeletePost("p1");
		assertEquals(0, count(db.getPost("p1")));
		assertEquals(0, count(db.getAllPostFiles("p1")));
		assertEquals(0, count(db.getAllRemovalCost("p1")));
		assertEquals(1, count(db.getAllPostFiles("p2")));
	}

	@Test
	public void updateSettingReplacesWhileInsertSettingAdds() {
		db.UpdateSetting("istracklog", "true");
		// UpdateSetting overwrites, leaving one row holding "false"; InsertSetting appends,
		// leaving two rows under the same key.
		db.UpdateSetting("istracklog", "false");
		Cursor c = db.getSetting("istracklog");
		assertEquals("false", c.getString(1));
		assertEquals(1, count(c));
		db.InsertSetting("imei", "a");
		db.InsertSetting("imei", "b");
		assertEquals(2, count(db.getSetting("imei")));
	}

	@Test
	public void reportingDistrictsAreKeptByAgency() {
		db.InsertRDS("CEN", "A1", "Alder North");
		db.InsertRDS("HAR", "D1", "Dunmore Docks");
		// Only the HAR district comes back, with its code in column 0 and its name in column 1.
		Cursor c = db.getRDS("HAR");
		assertEquals("D1 Dunmore Docks", c.getString(0) + " " + c.getString(1));
		assertEquals(1, count(c));
	}

	@Test
	public void removalUnitIsNotStoredTwice() {
		long first = db.InsertRemovalUnit(1, 3, "30 minutes", 0.5);
		// Repeating the same four values returns 0 and stores nothing; a different label and
		// factor add a second row, giving 2.
		assertEquals(0, db.InsertRemovalUnit(1, 3, "30 minutes", 0.5));
		db.InsertRemovalUnit(1, 3, "45 minutes", 0.75);
		assertEquals(true, first > 0);
		assertEquals(2, count(db.getRemovalUnit(1)));
	}

	@Test
	public void deleteTrackLogKeepsTodaysRows() {
		// Milliseconds in 24 hours: 86,400,000.
		long day = 24L * 60 * 60 * 1000;
		// DeleteTrackLog must drop this row, stamped three days back, and keep the next one,
		// stamped now.
		db.InsertTrackLog("CEN", "ALD", "mgarcia", "imei", new Date(System.currentTimeMillis() - 3 * day), 1.0, 2.0, "");
		db.InsertTrackLog("CEN", "ALD", "mgarcia", "imei", new Date(System.currentTimeMillis()), 1.5, 2.5, "");
		db.DeleteTrackLog();
		Cursor c = db.getTrackLog();
		// Column 6 of the surviving row is the first of the two coordinates given to it, 1.5.
		assertEquals("1.5", c.getString(6));
		assertEquals(1, count(c));
	}

	@Test
	public void parseDateTimeTakesTheMillisecondsBeforeTheOffset() {
		// Only the digits before the offset are read: "/Date(1500+0100)/" yields 1500 ms, with the
		// offset ignored; a leading minus sign makes parsing fail with NumberFormatException.
		assertEquals(1500, global.parseDateTime("/Date(1500+0100)/").getTime());
		try {
			global.parseDateTime("/Date(-1500)/");
			fail();
		} catch (NumberFormatException expected) {
		}
	}
}
