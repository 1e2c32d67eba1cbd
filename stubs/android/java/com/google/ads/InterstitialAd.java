// Stand-in for the AdMob SDK's InterstitialAd: an ad that is ready at once; showing it presents
// and dismisses its screen. Every callback is posted to the main thread.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// The listener is read when the callback runs: callers may set it after loadAd.
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onReceiveAd(InterstitialAd.this);
			}
		});
	}

	public void show() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onPresentScreen(InterstitialAd.this);
			}
		});
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onDismissScreen(InterstitialAd.this);
			}
		});
	}
}
