/*
 * Runs the Unity player and uses a preference value as a handshake with it. onCreate writes 123 to
 * "battlepal_reset_unity" in a preferences file named after the package. A timer then polls that
 * key every 500 ms. When it reads 321, the timer stops, the key is reset to 0 and the activity
 * finishes with RESULT_OK.
 */
package apps.jimdavislabs.battlepal;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class UnityActivity extends UnityPlayerActivity {
	SharedPreferences playerPrefs;
	private Timer timer;
	
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    playerPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
	    setUnityValue(123);
	    initTimer();
	}
	
	private void setUnityValue(int val)
	{
		SharedPreferences.Editor prefsEditor = playerPrefs.edit();
		prefsEditor.putInt("battlepal_reset_unity", val);
		prefsEditor.commit();
	}
	
	// Poll the shared preferences until the Unity side signals it is done
	private void initTimer()
	{
		timer = new Timer();
        // Starts with no delay and repeats every 500 ms on the Timer's own thread, not the UI
        // thread.
        timer.schedule(new TimerTask(){
        	@Override
            public void run()
            {
        		int resetUnity = playerPrefs.getInt("battlepal_reset_unity", 0);
            	if(resetUnity == 321)
            	{
            		// Cancelling first stops further polls, so exitUnity runs only once.
            		timer.cancel();
            		exitUnity();
            	}
            }
        }, 0, 500);
	}
	
	private void exitUnity()
	{
		setUnityValue(0);
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops polling when the activity is destroyed by any other path.
		timer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Does not call super, so the back key never closes this screen.
	 */
	@Override
	public void onBackPressed()
	{
	   System.out.println("battlepal::onBackPressed()");
	}
}
