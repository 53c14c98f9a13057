/*
 * Tab change listener whose callback ignores the tab id it receives.
 */
package zennedex.ocsd.org;

import android.widget.TabHost;

public class OnTabChangeListener implements
		TabHost.OnTabChangeListener {

	@Override
	public void onTabChanged(String tabId) {

	}
}
