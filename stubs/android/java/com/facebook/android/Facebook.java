// Stand-in for the Facebook Android SDK's Facebook session (sign-in stand-in): authorize signs
// in at once with a new random access token that expires in 60 days.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(Error e);
	}

	/**
	 * The app id is ignored; the SDK rejects a null one.
	 */
	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** A token is held and has not expired (an expiry of 0 means none was set). */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString().replace("-", "");
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		listener.onComplete(tokenBundle());
	}

	/**
	 * Does nothing here; the SDK finishes single sign-on from this result.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void extendAccessToken(Context context, ServiceListener listener) {
		if (accessToken == null) {
			listener.onError(new Error("No access token to extend"));
			return;
		}
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		listener.onComplete(tokenBundle());
	}

	private Bundle tokenBundle() {
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putLong("expires_in", (accessExpires - System.currentTimeMillis()) / 1000);
		return values;
	}
}
