package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The W.O. tab: open work orders listed and loaded, a draft brought back at start. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTest {

	@Rule
	public Host host = new Host();

	static LinearLayout workOrders(zennedex_2 app) {
		return (LinearLayout) ((ScrollView) app.findViewById(R.id.svWO)).getChildAt(0);
	}

	static String text(zennedex_2 app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	@Test
	public void listedWorkOrderLoadsIntoTheFormAndIsUploadedUnderItsPostId() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		TabHost tabs = (TabHost) app.findViewById(R.id.th_set_menu_tabhost);
		tabs.setCurrentTabByTag("tagWo");
		Host.idleUntil(() -> workOrders(app).getChildCount() == 3);
		assertEquals("42 Elm Street  2026-12-10T09:30:00", ((TextView) workOrders(app).getChildAt(1)).getText().toString());

		workOrders(app).getChildAt(1).performClick();
		assertEquals("tag1", tabs.getCurrentTabTag());
		assertEquals("WO-CEN-1001", app.postid);
		assertEquals("42 Elm Street", text(app, R.id.address));
		assertEquals("Tagging on the north wall of the garage", text(app, R.id.txtDetail));

		Host.takePhoto(app, 800, 600);
		Host.submit(app);
		Host.idleUntil(() -> Host.rows("posts") == 0);
		assertEquals("WO-CEN-1001", host.calls("AddNewPost2").get(0).getString("postid"));
		assertEquals("WO-CEN-1001", host.calls("UploadFile").get(0).getString("postID"));

		tabs.setCurrentTabByTag("tag1");
		tabs.setCurrentTabByTag("tagWo");
		Host.idleUntil(() -> host.calls("GetOpenWOList").size() == 3 && workOrders(app).getChildCount() == 2);
		assertEquals("7 Birch Lane  2026-12-11T14:05:00", ((TextView) workOrders(app).getChildAt(1)).getText().toString());
	}

	@Test
	public void draftLeftWhenTheAppStoppedIsBackAtTheNextStart() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		app.t.cancel();
		Host.takePhoto(app, 800, 600);
		((TextView) app.findViewById(R.id.txtDetail)).setText("Half done");
		String draft = app.postid;
		Host.controller.pause().stop().destroy();
		// a new process: no agency chosen yet when the draft comes back
		((global) app.getApplicationContext()).setAgency(new global().getAgency());
		// the draft is saved with the first photo; the detail typed after it is not
		zennedex_2 again = Host.start(Host.DEVICE_ONE_USER);
		assertEquals(draft, again.postid);
		assertEquals("12 Test Street", text(again, R.id.address));
		assertEquals(1, PhotoTest.images(again).getChildCount());
		// only the first start, which had no draft, asked for the open work orders
		assertEquals(1, host.calls("GetOpenWOList").size());
	}
}
