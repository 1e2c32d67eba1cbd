// Stand-in for the AdMob SDK's AdRequest: a request for an ad, and why one failed.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
