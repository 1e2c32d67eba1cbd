// Stand-in for the AdMob SDK's AdRequest: a request for an ad, and the type that says why one failed.
package com.google.ads;

public class AdRequest {
	/**
	 * No constants here, unlike AdMob's list of failure reasons.
	 */
	public enum ErrorCode {
	}
}
