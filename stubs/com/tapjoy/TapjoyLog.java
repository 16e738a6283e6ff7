// Stand-in for the Tapjoy ad service's log switch.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
	private static boolean enabled;

	public static void enableLogging(boolean enable) {
		enabled = enable;
	}

	static void i(String msg) {
		if (enabled) {
			Log.i("TapjoyLog", msg);
		}
	}
}
