/*
 * Drives OceanActivity, started from the package's launcher intent, through each call the game
 * makes. It checks what reaches the game by reading the log lines under the tag "Unity", each in
 * the form Object.Method(argument). The helpers unity, pay and json turn those lines into strings
 * and JSON, and idle moves the main looper's clock so that posted or delayed callbacks fire.
 * Assertions pick messages by position within the test, so the order of a test's calls decides
 * which index each check reads.
 */
package com.belleria.android.NB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.Util;

@RunWith(RobolectricTestRunner.class)
public class OceanActivityTest {
	/**
	 * The purchase data that the purchase screen hands back; its productId "gem" is the sku the
	 * purchase is filed under, which matches the QueryProducts("gem") calls.
	 */
	private static final String PAID = "{\"orderId\":\"1\",\"productId\":\"gem\"}";
	private OceanActivity activity;

	@Before
	public void launch() {
		// Building from the launcher intent, and not from the bare class, first proves that the
		// manifest's launcher entry points at OceanActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belleria.android.NB");
		assertEquals(OceanActivity.class.getName(), launch.getComponent()
				.getClassName());
		activity = Robolectric.buildActivity(OceanActivity.class, launch)
				.setup().get();
	}

	/**
	 * Message texts in the order they were logged, so get(i) is the i-th message the game
	 * received.
	 */
	private static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * The check is a prefix match, so cmd must be the first key in the JSON text; on failure the
	 * whole message is shown.
	 */
	private static JSONObject pay(int index, String cmd) throws Exception {
		String msg = unity().get(index);
		assertTrue(msg, msg.startsWith("Shop.OnPay({\"cmd\":\"" + cmd + "\""));
		return json(msg);
	}

	/**
	 * Keeps the text between the first '(' and the last character, so "Dev.OnInfo({\"a\":1})"
	 * yields {"a":1}; this assumes the object and method names contain no '('.
	 */
	private static JSONObject json(String msg) throws Exception {
		return new JSONObject(msg.substring(msg.indexOf('(') + 1, msg.length() - 1));
	}

	/**
	 * Runs every main-thread task that falls due within millis of looper time, so end-of-playback
	 * callbacks fire without real waiting.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void webViewLoadsEachNewUrlOnceAndShowsWhenLoaded() {
		activity.UpdateAndroidWebView("http://localhost/news", 1, 2, 3, 4);
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		View layout = (View) webView.getParent();
		// The same URL differing only in case, with new padding: the checks expect it to count as
		// already loaded, so the URL, the padding (left 1, bottom 4) and the hidden state all stay
		// as they were.
		activity.UpdateAndroidWebView("HTTP://LOCALHOST/NEWS", 9, 9, 9, 9);
		assertEquals("http://localhost/news", shadowOf(webView).getLastLoadedUrl());
		assertEquals(1, layout.getPaddingLeft());
		assertEquals(4, layout.getPaddingBottom());
		assertEquals(View.GONE, layout.getVisibility());

		// Showing the view before the page has finished loading keeps it hidden; the
		// onPageFinished call below is what reveals it.
		activity.ShowAndroidWebView();
		assertEquals(View.GONE, layout.getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView,
				"http://localhost/news");
		assertEquals(View.VISIBLE, layout.getVisibility());

		activity.HideAndroidWebView();
		assertEquals(View.GONE, layout.getVisibility());
		activity.ShowAndroidWebView();
		assertEquals(View.VISIBLE, layout.getVisibility());
	}

	@Test
	public void linksToOtherSitesLeaveTheWebView() {
		activity.UpdateAndroidWebView("http://localhost/news", 0, 0, 0, 0);
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// A link on the same host loads inside the web view. A link to another host is not loaded
		// there; it goes out as an intent whose data is that link.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://localhost/news/2");
		assertEquals("http://localhost/news/2", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://example.org/");
		assertEquals("http://localhost/news/2", shadowOf(webView).getLastLoadedUrl());
		assertEquals("http://example.org/", shadowOf(activity)
				.getNextStartedActivity().getDataString());
	}

	@Test
	public void pageTalksToTheGame() throws Exception {
		activity.UpdateAndroidWebView("http://localhost/", 0, 10, 0, 20);
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		Object bridge = shadowOf(webView).getJavascriptInterface("unity");

		bridge.getClass().getMethod("sendJsonMessage", String.class)
				.invoke(bridge, "{\"a\":1}");
		// Runs what is already queued on the main thread, so a message handed over through it is
		// delivered before the check.
		idle(0);
		assertEquals("[GameDontDestroy.WebViewJavaScriptCallback({\"a\":1})]",
				unity().toString());
		// The expected page height is the screen height minus the top and bottom padding, 10 + 20
		// = 30.
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels - 30,
				bridge.getClass().getMethod("getPageHeight").invoke(bridge));
	}

	@Test
	public void recordingSendsLengthThenFile() throws Exception {
		// The 200 ms real sleep sets a floor on the reported length in seconds. The regex keeps
		// the number inside Voice.OnLength(...), which must lie between 0.2 and 10. The length
		// message must come before the file path.
		activity.StartAudioRecord("Voice", "OnRecorded", "OnLength");
		Thread.sleep(200);
		activity.StopAudioRecord();
		List<String> got = unity();
		String length = got.get(0).replaceAll("Voice\\.OnLength\\((.*)\\)", "$1");
		assertTrue(got.get(0), Double.parseDouble(length) >= 0.2
				&& Double.parseDouble(length) < 10);
		assertEquals("Voice.OnRecorded(" + activity.getCacheDir()
				+ "/voice.amr)", got.get(1));
	}

	/**
	 * Makes MediaRecorder.prepare fail with an IOException; sneakyThrow lets that checked
	 * exception escape a method that does not declare it.
	 */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			throw Util.sneakyThrow(new IOException("busy"));
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void recordingThatCannotStartSendsNothing() {
		activity.StartAudioRecord("Voice", "OnRecorded", "OnLength");
		activity.StopAudioRecord();
		assertTrue(unity().isEmpty());
	}

	@Test
	public void playbackTellsTheGameWhenItEnds() {
		// MediaInfo(1000, 0) gives one second of audio that is ready at once. Idling 1.5 s
		// therefore passes its end, and OnPlayed arrives with an empty argument.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/v.amr"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity.PlayAudio("/v.amr", "Voice", "OnPlayed");
		idle(1500);
		assertEquals("[Voice.OnPlayed()]", unity().toString());
	}

	@Test
	public void stoppedPlaybackSendsNothingAndUnreadableEndsAtOnce() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/v.amr"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Setting "/bad.amr" as the source throws, and the game is told at once through OnBad. The
		// good file is stopped before its one second runs out, so its OnPlayed never comes.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.amr"),
				new IOException("unreadable"));
		activity.PlayAudio("/bad.amr", "Voice", "OnBad");
		activity.PlayAudio("/v.amr", "Voice", "OnPlayed");
		activity.StopAudio();
		idle(1500);
		assertEquals("[Voice.OnBad()]", unity().toString());
	}

	@Test
	public void deviceFactsCarryTheDevicesValues() throws Exception {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSimSerialNumber("8991101200003204510");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(info);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		// Writes the type name directly so the network reports "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		Settings.Secure.putString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");

		activity.getMac("Dev", "OnMac");
		activity.getSDCard("Dev", "OnSd");
		activity.getNetWorkName("Dev", "OnNet");
		activity.DeviceInfo("Dev", "OnInfo");
		String sd = Environment.getExternalStorageDirectory().toString();
		List<String> got = unity();
		assertEquals("Dev.OnMac(00:11:22:33:44:55)", got.get(0));
		assertEquals("Dev.OnSd(" + sd + ")", got.get(1));
		assertEquals("Dev.OnNet(WIFI)", got.get(2));
		assertTrue(got.get(3), got.get(3).startsWith("Dev.OnInfo("));
		JSONObject json = json(got.get(3));
		assertEquals("00:11:22:33:44:55", json.get("macAddress"));
		assertEquals(sd, json.get("sdCard"));
		assertEquals("WIFI", json.get("netWorkName"));
		assertEquals("356938035643809", json.get("imei"));
		assertEquals("8991101200003204510", json.get("simSerialNumber"));
		assertEquals("a1b2c3", json.get("androidID"));
	}

	@Test
	public void noNetworkIsUnknown() {
		shadowOf((ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		activity.getNetWorkName("Dev", "OnNet");
		assertEquals("[Dev.OnNet(unknown)]", unity().toString());
	}

	@Test
	public void purchaseIsSetUpQueriedBoughtAndConsumed() throws Exception {
		// Setup runs twice with debug on; the checks start at index 1, so index 0 is left unread.
		activity.initGooglePay("Shop", "OnPay", 1);
		activity.initGooglePay("Shop", "OnPay", 1);
		assertEquals("start setup succesS!",
				pay(1, "GooglePaySetupFinished").get("message"));
		activity.QueryProducts("gem");
		// The expected hasPurchase follows ownership of "gem": 100 before buying and after
		// consuming, 0 while it is owned.
		assertEquals(100, pay(2, "GooglePayQueryInventoryFinished").get("hasPurchase"));

		activity.buyProduct();
		// Returning RESULT_OK with PAID as INAPP_PURCHASE_DATA is what makes IabHelper record
		// "gem" as owned.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", PAID));
		JSONObject bought = pay(3, "GooglePayPurchaseFinished");
		assertEquals(0, bought.get("response"));
		assertEquals(PAID, bought.get("purchase"));
		activity.QueryProducts("gem");
		assertEquals(0, pay(4, "GooglePayQueryInventoryFinished").get("hasPurchase"));

		activity.consumeProduct();
		JSONObject consumed = pay(5, "GooglePayConsumeFinished");
		assertEquals(0, consumed.get("response"));
		assertEquals(PAID, consumed.get("purchase"));
		activity.QueryProducts("gem");
		assertEquals(100, pay(6, "GooglePayQueryInventoryFinished").get("hasPurchase"));
	}

	@Test
	public void cancelledPurchaseIsUnpaidAndLeavesNothingToConsume()
			throws Exception {
		// With debug off, setup's message is index 0 and QueryProducts fills index 1.
		activity.initGooglePay("Shop", "OnPay", 0);
		assertEquals(0, pay(0, "GooglePaySetupFinished").get("response"));
		activity.QueryProducts("gem");
		activity.buyProduct();
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		JSONObject cancelled = pay(2, "GooglePayPurchaseFinished");
		assertFalse(0 == (Integer) cancelled.get("response"));
		assertFalse(cancelled.has("purchase"));

		// Nothing was bought, so consumeProduct sends no message and the count stays at three.
		activity.consumeProduct();
		assertEquals(3, unity().size());
	}

	@Test
	public void tapjoyConnectIsLoggedOnlyWhenAsked() {
		// The third argument switches Tapjoy logging: 0 leaves the TapjoyLog tag empty, and 1 logs
		// the connect request with the app id.
		activity.RequestTapjoyConnect("app-1", "secret", 0);
		assertTrue(ShadowLog.getLogsForTag("TapjoyLog").isEmpty());
		activity.RequestTapjoyConnect("app-1", "secret", 1);
		assertTrue(ShadowLog.getLogsForTag("TapjoyLog").get(0).msg
				.contains("app-1"));
	}
}
