/*
 * Broadcast receiver whose onReceive does nothing; its ctx field is never assigned in this class.
 */
package zennedex.ocsd.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSReceiver extends BroadcastReceiver{
	Context ctx;
	@Override
    public void onReceive(Context context, Intent intent){
    }
}
