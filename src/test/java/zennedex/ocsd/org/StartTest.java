/*
 * Robolectric tests of the launch path of zennedex_2: the device id check, the users picker that
 * hands back the chosen user, and the lookup lists that fill the form's spinners. Each test drives
 * the activities through Host helpers with the app pointed at host.url. It then checks the global
 * application object, the spinners, the local tables read through Host.rows and Host.query, and
 * the web-service requests recorded by host.calls. zennedex_2 starts the picker for a result, and
 * that result must be passed back with Host.handBack before the main form fills.
 */
package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start and device check, choosing the user, and the lookup lists. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The rule's url is the web-service address the app is pointed at, and its calls(name) lists
	 * the requests received for each method.
	 */
	@Rule
	public Host host = new Host();

	@Test
	public void launcherShowsItsFiveTabs() throws Exception {
		zennedex_2 app = Host.launch(Host.DEVICE_ONE_USER);
		TabHost tabs = (TabHost) app.findViewById(R.id.th_set_menu_tabhost);
		// Tab order is fixed: index i must carry tags[i], so adding or moving a tab breaks this
		// list.
		String[] tags = { "tag1", "tag4", "tag2", "tagAnalyze", "tagWo" };
		for (int i = 0; i < tags.length; i++) {
			tabs.setCurrentTab(i);
			assertEquals(tags[i], tabs.getCurrentTabTag());
		}
	}

	@Test
	public void registeredDeviceWithOneUserReachesTheMainScreen() throws Exception {
		zennedex_2 app = Host.launch(Host.DEVICE_ONE_USER);
		users picker = Host.openStarted(app, users.class);
		// With a single user on the device the picker closes itself with RESULT_OK, and no
		// selection is made.
		Host.idleUntil(picker::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The main screen only goes on once the picker's result has been passed back to it.
		Host.handBack(app, picker);
		Host.idleUntil(() -> Host.filled(app));

		assertEquals("mgarcia", ((global) app.getApplicationContext()).getUserName());
		assertEquals("a1b2c3d4e5f60718", ((global) app.getApplicationContext()).getIMEI());
		// The usersettings row named imei is expected to hold host.url, the web-service address of
		// this run, not the device id.
		assertEquals(host.url, Host.query("SELECT settingvalue FROM usersettings WHERE settingname='imei'").get(0)[0]);
	}

	@Test
	public void unknownDeviceIsRefusedAndOkEndsTheApp() throws Exception {
		zennedex_2 app = Host.launch("0123456789abcdef");
		Host.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals("Inactive ZENNEDEX Id", shadowOf(Host.dialog()).getTitle());
		assertTrue(shadowOf(Host.dialog()).getMessage().toString().contains("0123456789abcdef"));
		// A refused device never opens the users picker.
		assertEquals(null, shadowOf(app).peekNextStartedActivityForResult());

		// exitStatus captures the status the app exits with; OK on this dialog ends it with 0.
		Integer status = Host.exitStatus(() -> Host.click(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Integer.valueOf(0), status);
	}

	@Test
	public void severalUsersShowThePickerAndSelectTakesTheChosenOne() throws Exception {
		zennedex_2 app = Host.launch(Host.DEVICE_TWO_USERS);
		users picker = Host.openStarted(app, users.class);
		TableLayout table = (TableLayout) picker.findViewById(R.id.TableLayout01);
		// The table only becomes visible once the user list has loaded.
		Host.idleUntil(() -> table.getVisibility() == View.VISIBLE);
		Spinner names = (Spinner) picker.findViewById(R.id.lvUsers);
		assertEquals(2, names.getCount());
		// Unlike the one-user case, the picker waits for a choice.
		assertFalse(picker.isFinishing());

		// Choose the second name, then click the second view of the first table row to confirm it.
		names.setSelection(1);
		((TableRow) table.getChildAt(0)).getChildAt(1).performClick();
		Host.handBack(app, picker);
		Host.idleUntil(() -> Host.filled(app));

		assertEquals("rpatel", ((global) app.getApplicationContext()).getUserName());
		Spinner agencies = (Spinner) app.findViewById(R.id.spAgency);
		// Only one agency is offered after this choice.
		assertEquals(1, agencies.getCount());
		assertEquals("Harbor Cities Authority", agencies.getItemAtPosition(0));
		// Both users of the device are stored locally, not only the chosen one.
		assertEquals(2, Host.rows("users"));
	}

	@Test
	public void usersScreenWithNoNamesOrABadReplySaysWhyThenClosesCancelled() throws Exception {
		// The users screen is built on its own, with only the web-service address and an id the
		// service does not know set on global.
		global st = (global) RuntimeEnvironment.getApplication();
		st.setWsUrl(host.url);
		st.setIMEI("0123456789abcdef");
		users picker = Robolectric.buildActivity(users.class, new Intent()).setup().get();
		Host.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals("Invalid IMEI", shadowOf(Host.dialog()).getTitle());
		// The screen stays open until the dialog is answered, and OK cancels it and closes it.
		assertFalse(picker.isFinishing());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
		// No users are stored when the id is refused.
		assertEquals(0, Host.rows("users"));

		// the stand-in's 404 text instead of a user list
		st.setWsUrl(host.url + "/missing");
		users again = Robolectric.buildActivity(users.class, new Intent()).setup().get();
		// The first, now dismissed dialog stays the latest one until the new one is created, so
		// the wait also needs isShowing.
		Host.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
		// A reply that isn't a user list gives the network title instead of the invalid-id one.
		assertEquals("Network Connection", shadowOf(Host.dialog()).getTitle());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertTrue(again.isFinishing());
	}

	@Test
	public void lookupListsComeFromTheWebServiceOnceThenFromTheirTables() throws Exception {
		// start runs the whole launch, so the lists are already filled here.
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		Spinner methods = (Spinner) app.findViewById(R.id.spMethod);
		assertEquals(3, methods.getCount());
		assertEquals("Pressure wash", methods.getItemAtPosition(1));
		// One local row per list entry: three methods and two property types.
		assertEquals(3, Host.rows("methods"));
		assertEquals(2, Host.rows("propertytype"));
		// two property types: the second is preselected
		assertEquals(1, ((Spinner) app.findViewById(R.id.spPropertyType)).getSelectedItemPosition());
		// Destroying the first activity makes the second start a new one that finds the tables
		// already filled.
		Host.controller.destroy();

		zennedex_2 again = Host.start(Host.DEVICE_ONE_USER);
		assertEquals("Pressure wash", ((Spinner) again.findViewById(R.id.spMethod)).getItemAtPosition(1));
		String[] lookups = { "GetWsByIMEI", "GetUserByIMEI", "GetMethodList", "GetRemovalColorList",
				"GetMesurementList", "GetRemovalSizeList", "GetPropertyTypeList", "GetLocationTypeList",
				"GetRemovalReasonList", "GetUserAllAgencyCode", "GetUserCityByAgencyList",
				"GetRemovalCostByCity", "GetRemovalUnitList" };
		for (String lookup : lookups) {
			// Across both starts each lookup reaches the service once; only the removal unit list
			// is asked for twice.
			assertEquals(lookup, lookup.equals("GetRemovalUnitList") ? 2 : 1, host.calls(lookup).size());
		}
		// The second start adds no duplicate rows.
		assertEquals(3, Host.rows("methods"));
	}

	@Test
	public void aLookupAnsweredWithBadJsonLeavesItsListEmpty() throws Exception {
		zennedex_2 app = Host.launch(Host.DEVICE_ONE_USER);
		users picker = Host.openStarted(app, users.class);
		Host.idleUntil(picker::isFinishing);
		// from here on every lookup is answered with the stand-in's 404 text, not JSON
		((global) app.getApplicationContext()).setWsUrl(host.url + "/missing");
		Host.handBack(app, picker);
		// There is no state to wait on when every list should stay empty, so a fixed sleep gives
		// the lookups time to answer first.
		Thread.sleep(1500);
		Host.idleUntil(() -> true);

		assertEquals(0, ((Spinner) app.findViewById(R.id.spMethod)).getCount());
		assertEquals(0, ((Spinner) app.findViewById(R.id.spAgency)).getCount());
		assertEquals(0, Host.rows("methods"));
		// Bad JSON leaves the lists empty but doesn't close the app.
		assertFalse(app.isFinishing());
	}
}
