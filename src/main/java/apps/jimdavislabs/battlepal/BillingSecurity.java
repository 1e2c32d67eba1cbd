/*
 * Keeps a process-wide set of random nonces so a billing reply can be matched to one this process
 * issued: generateNonce adds one, isNonceKnown checks it, and removeNonce discards it. The set
 * starts empty on each process start, and HashSet is not synchronized.
 */
package apps.jimdavislabs.battlepal;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashSet;

public class BillingSecurity {

	private static final String TAG = "BillingSecurity";
	 
	private static final SecureRandom rnd = new SecureRandom();
	private static HashSet<Long> nonces = new HashSet<Long>();
 
	public static long generateNonce(){
		Log.i(TAG, "generateNonce()");
		long nonce = rnd.nextLong();
		nonces.add(nonce);
		return nonce;
	}
	
	public static void removeNonce(long nonce)
	{
		Log.i(TAG, "removeNonce()");
		nonces.remove(nonce);
	}
	
	public static boolean isNonceKnown(long nonce)
	{
		Log.i(TAG, "isNonceKnown()");
		return nonces.contains(nonce);
	}
	
}
