// Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity that runs no engine.
// The engine's part, writing battlepal_reset_unity = 321 into the preferences named by the
// package when a battle ends, is played by whatever runs the app here (a test or the start).
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
