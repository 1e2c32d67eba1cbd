// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm, served by
// no registry): hands each c2dm intent on to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent.getAction());
		service.putExtras(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		// Takes no wake lock, unlike the library.
		context.startService(service);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
