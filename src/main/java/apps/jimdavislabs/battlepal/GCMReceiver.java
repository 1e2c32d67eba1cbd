/*
 * Points the GCM broadcast receiver at GCMService, which handles the incoming push intents.
 */
package apps.jimdavislabs.battlepal;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "apps.jimdavislabs.battlepal.GCMService";
	}
}
