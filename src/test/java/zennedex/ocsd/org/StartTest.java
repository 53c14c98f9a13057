package zennedex.ocsd.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void launcherShowsItsFiveTabs() throws Exception {
		zennedex_2 app = Host.launch(Host.DEVICE_ONE_USER);
		TabHost tabs = (TabHost) app.findViewById(R.id.th_set_menu_tabhost);
		String[] tags = { "tag1", "tag4", "tag2", "tagAnalyze", "tagWo" };
		for (int i = 0; i < tags.length; i++) {
			tabs.setCurrentTab(i);
			assertEquals(tags[i], tabs.getCurrentTabTag());
		}
	}

	@Test
	public void registeredDeviceReachesTheMainScreen() throws Exception {
		zennedex_2 app = Host.start(Host.DEVICE_ONE_USER);
		assertEquals("mgarcia", ((global) app.getApplicationContext()).getUser_2());
		assertEquals("Paint over", ((Spinner) app.findViewById(R.id.spMethod)).getItemAtPosition(0));
		assertTrue(host.calls("GetWsByIMEI").size() == 1);
	}
}
