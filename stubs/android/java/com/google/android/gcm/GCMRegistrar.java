// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm, served by no
// registry). register also plays the push service's part: it answers the app at once with a c2dm
// REGISTRATION broadcast carrying a new registration id. The push service holds
// com.google.android.c2dm.permission.SEND, which guards the app's receiver; under Robolectric
// the host grants it (shadowOf(application).grantPermissions(...)), else the broadcast is dropped.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent reply = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		reply.setPackage(context.getPackageName());
		// senderIds are ignored here; the real register passes them to the push service.
		reply.putExtra("registration_id", "APA91-" + UUID.randomUUID());
		context.sendBroadcast(reply);
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
			.putString(PROPERTY_REG_ID, registrationId).commit();
	}
}
