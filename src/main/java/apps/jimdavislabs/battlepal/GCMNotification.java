/*
 * An activity with no layout that flags the challenge list for reload through BPHelper and then
 * closes itself immediately.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.os.Bundle;

public class GCMNotification extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        
        System.out.println("GCMNotification");
        BPHelper.SetReloadChallenges(this, true);
        
        finish();
	}
}
