// Stand-in for the Unity engine's activity: the engine is not rebuilt here, so it adds nothing to Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
