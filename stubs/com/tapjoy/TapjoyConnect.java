// Stand-in for the Tapjoy ad service: no ad server is reached; the connect request is only logged.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	public static void requestTapjoyConnect(Context context, String appId,
			String secretKey) {
		TapjoyLog.i("requestTapjoyConnect " + appId + " from "
				+ context.getPackageName());
	}
}
