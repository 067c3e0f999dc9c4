// Stand-in for the 360 game SDK's screen activity, not the SDK itself: the stand-in Matrix
// answers its intents without showing it.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
