package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Agency then city, and the common addresses of a reporting district. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

	@Rule
	public Host host = new Host();

	/**
	 * Renders a cost row as its label, the label's tag, the unit spinner's count and its first
	 * unit; for example "Paint 28 2 1 gallon" is the label Paint, tag 28, two units, and "1
	 * gallon" first.
	 */
	static String line(TableLayout table, int i) {
		TableRow row = (TableRow) table.getChildAt(i);
		Spinner units = (Spinner) row.getChildAt(1);
		return ((TextView) row.getChildAt(0)).getText() + " " + row.getChildAt(0).getTag() + " "
				+ units.getCount() + " " + (units.getCount() > 0 ? units.getItemAtPosition(0) : "");
	}

	@Test
	public void agencyLoadsItsCitiesAndCityLoadsCostsUnitsAndDistricts() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		Spinner cities = (Spinner) app.findViewById(R.id.spCity);
		Spinner districts = (Spinner) app.findViewById(R.id.spRds);
		assertEquals(3, cities.getCount());

		((Spinner) app.findViewById(R.id.spAgency)).setSelection(1);
		// The selection starts loads that finish later, so the test waits for both the two cities
		// and the new first district instead of asserting at once.
		Host.idleUntil(() -> cities.getCount() == 2 && "Dunmore Docks".equals(districts.getItemAtPosition(0)));
		assertEquals("HAR", ((global) app.getApplicationContext()).getAgency());
		assertEquals("Eastport", cities.getItemAtPosition(1));
		Host.idleUntil(() -> Host.filled(app) && line(Host.costTable(app), 1).equals("Paint 28 2 1 gallon"));
		assertEquals("Crew labour 55 3 1 hour", line(Host.costTable(app), 0));

		cities.setSelection(1);
		// The second city rebuilds the table to a single line; waiting on filled as well makes
		// sure that line's unit spinner has been loaded.
		Host.idleUntil(() -> Host.costTable(app).getChildCount() == 1 && Host.filled(app)
				&& districts.getCount() == 2);
		assertEquals("Blast media 3 2 10 lb", line(Host.costTable(app), 0));
		assertEquals("Eastport Harbour", districts.getItemAtPosition(0));
		// The city's cost lines are stored locally under the agency and city codes, giving one row
		// for HAR and EST.
		assertEquals(1, Host.query("SELECT * FROM removalcost WHERE AgencyCode='HAR' AND CityCode='EST'").size());
	}

	@Test
	public void districtGivesCommonAddressSuggestionsCachedForTheNextStart() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		AutoCompleteTextView address = (AutoCompleteTextView) app.findViewById(R.id.address);
		Host.idleUntil(() -> address.getAdapter() != null && address.getAdapter().getCount() == 3);

		address.requestFocus();
		address.setText("200");
		ListAdapter offered = address.getAdapter();
		// Typing "200" narrows the three suggestions to one; the adapter filters asynchronously,
		// so the count is polled.
		Host.idleUntil(() -> offered.getCount() == 1);
		assertEquals("200 Main Street", offered.getItem(0));
		// Three rows in commonaddress show that the fetched list was stored.
		assertEquals(3, Host.rows("commonaddress"));
		Host.controller.destroy();

		zennedex_2 again = Host.start(Host.DEVICE_ONE_USER);
		AutoCompleteTextView address2 = (AutoCompleteTextView) again.findViewById(R.id.address);
		Host.idleUntil(() -> address2.getAdapter() != null && address2.getAdapter().getCount() == 3);
		// The second start shows three suggestions again, while the call log still holds only one
		// GetCommonAddressList request, so the list came from the local table.
		assertEquals(1, host.calls("GetCommonAddressList").size());
	}
}
