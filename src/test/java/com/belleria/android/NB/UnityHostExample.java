/*
 * Runs a fixed script of game calls against one activity. Each call goes through game(), which
 * then drains the main looper and prints only the log lines added since the previous step. Steps
 * therefore print in order, and each message appears under the call that caused it.
 */
package com.belleria.android.NB;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric launches OceanActivity from the manifest, and this
 * plays the game's scripts, printing what the game receives. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Index of the first log entry not yet printed. It only grows, so no line is printed twice.
	 */
	private int seen;

	private void game(String call, Runnable script) {
		System.out.println("game calls " + call);
		script.run();
		// Runs the work posted to the main thread, so replies sent that way show under this step.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; seen < logs.size(); seen++) {
			ShadowLog.LogItem item = logs.get(seen);
			// Only game messages and Tapjoy lines are printed; other tags, such as IabHelper's
			// debug lines, are skipped.
			if (item.tag.equals("Unity") || item.tag.equals("TapjoyLog")) {
				System.out.println("    " + item.tag + ": " + item.msg);
			}
		}
	}

	@Test
	public void run() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belleria.android.NB");
		System.out.println("launcher starts " + launch.getComponent().getClassName());
		final OceanActivity activity = Robolectric
				.buildActivity(OceanActivity.class, launch).setup().get();

		game("getMac", () -> activity.getMac("Device", "OnMac"));
		game("getSDCard", () -> activity.getSDCard("Device", "OnSDCard"));
		game("getNetWorkName", () -> activity.getNetWorkName("Device", "OnNetWork"));
		game("DeviceInfo", () -> activity.DeviceInfo("Device", "OnDeviceInfo"));

		game("UpdateAndroidWebView + ShowAndroidWebView", () -> {
			activity.UpdateAndroidWebView("http://localhost/notice", 0, 80, 0, 80);
			activity.ShowAndroidWebView();
			WebView webView = (WebView) activity.findViewById(R.id.webview);
			System.out.println("    web view loading "
					+ shadowOf(webView).getLastLoadedUrl() + ", shown when loaded");
		});

		game("StartAudioRecord", () -> activity.StartAudioRecord("Voice",
				"OnRecordFinish", "OnRecordTime"));
		// A real pause, so the recording has a length of about 0.3 s to report.
		Thread.sleep(300);
		game("StopAudioRecord", () -> activity.StopAudioRecord());

		game("RequestTapjoyConnect", () -> activity.RequestTapjoyConnect("app-id",
				"secret-key", 1));

		game("initGooglePay", () -> activity.initGooglePay("Shop", "OnGooglePay", 0));
		game("QueryProducts", () -> activity.QueryProducts("diamond0"));
		// A cancelled result carries no purchase, so the game hears of an unpaid purchase.
		game("buyProduct (purchase screen cancelled)", () -> {
			activity.buyProduct();
			shadowOf(activity).receiveResult(
					shadowOf(activity).getNextStartedActivityForResult().intent,
					Activity.RESULT_CANCELED, null);
		});
	}
}
