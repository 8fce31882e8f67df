// Stand-in for Unity's game activity. Unity is a whole engine and is not rebuilt here: this plain
// Activity only lets MoeNativeActivity start a real activity under the name it uses.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
