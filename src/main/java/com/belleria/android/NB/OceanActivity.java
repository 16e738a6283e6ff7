/*
 * Bridges a Unity game to Android features. Unity calls the public methods, and results go back
 * through UnityPlayer.UnitySendMessage to a named game object and method. An overlay WebView is
 * built on the first update, then loaded, shown and hidden on the UI thread, and page JavaScript
 * can message Unity through an injected object. Voice clips are recorded to one AMR file in the
 * cache directory and played back, and device and network details are sent back as text or JSON.
 * Billing calls go to the PayGoogle singleton, whose listeners call back the GooglePay* methods
 * here, and a Tapjoy connection is requested on demand.
 */
package com.belleria.android.NB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") public class OceanActivity extends
		UnityPlayerActivity {
	private View webViewLayout;
	private WebView webView;
	/**
	 * Visible height in pixels left for the page once the top and bottom padding are taken off.
	 * Page script reads it through getPageHeight.
	 */
	private int pageHeight;
	/**
	 * Set when a show request arrives while a page is still loading, so that onPageFinished
	 * reveals the overlay instead.
	 */
	private boolean showOnLoadFinish;
	/**
	 * URL last loaded for Unity. A repeated request for the same URL, ignoring case, does nothing,
	 * and its host decides which links stay inside the WebView.
	 */
	private String lastUrl;
	private boolean isLoading;
	private Context mContext;
	private MediaRecorder voiceRecorder;
	private MediaPlayer voicePlayer;
	/**
	 * Target object and method names for the current recording. They are saved at start and used
	 * when StopAudioRecord reports back.
	 */
	private String recordCaller;
	private String recordCallback;
	private String timeCallback;
	/**
	 * Start time in epoch milliseconds. StopAudioRecord subtracts it to report the clip length.
	 */
	private Long beginTime;
	/**
	 * One fixed file that each recording overwrites and that each finish callback reports.
	 */
	private String VOICE_LOCATION;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it run there.
	 */
	private Handler mHandler;

	/**
	 * Keeps navigation to the same host inside the overlay and sends any other host to an external
	 * viewer.
	 */
	private class OceanWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// String.valueOf turns a missing host into the text "null". A link with no host
			// therefore matches a lastUrl with none, such as the empty start value.
			if (String.valueOf(Uri.parse(url).getHost()).equalsIgnoreCase(
					String.valueOf(Uri.parse(lastUrl).getHost()))) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Returning true tells the WebView that the load was handled here, in both branches.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			isLoading = false;

			// The transparent background lets the game show through wherever the page leaves areas
			// uncovered.
			if (showOnLoadFinish) {
				view.setBackgroundColor(Color.TRANSPARENT);
				webViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mHandler = new Handler();

		VOICE_LOCATION = mContext.getCacheDir().toString() + "/voice.amr";
	}

	/**
	 * Must run on the UI thread. UpdateAndroidWebView calls it only from runOnUiThread and only
	 * while webView is null, so the overlay is inflated and attached once.
	 */
	private void CreateWebView() {
		webViewLayout = View.inflate(this, R.layout.main, null);
		this.addContentView(webViewLayout,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

		webView = webViewLayout.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);

		// Page script reaches these methods as window.unity. WebView runs interface calls off the
		// main thread, so sendJsonMessage posts the string to mHandler before passing it to the
		// GameDontDestroy object.
		webView.addJavascriptInterface(new Object() {
			public void sendJsonMessage(final String jsonString) {
				mHandler.post(new Runnable() {
					public void run() {
						UnityPlayer.UnitySendMessage("GameDontDestroy",
								"WebViewJavaScriptCallback", jsonString);
					}
				});
			}

			public int getPageHeight() {
				return pageHeight;
			}
		}, "unity");

		// The empty start value makes the first non-empty URL differ from lastUrl, so it loads.
		lastUrl = "";
		webView.setWebViewClient(new OceanWebViewClient());

		// Starts hidden until ShowAndroidWebView or a deferred show reveals it.
		webViewLayout.setVisibility(View.GONE);
		showOnLoadFinish = false;
		isLoading = false;
	}

	/**
	 * Padding and load happen only when url differs from lastUrl. Calling again with the same url
	 * but new margins leaves the layout unchanged.
	 */
	public void UpdateAndroidWebView(final String url, final int left,
			final int top, final int right, final int bottom) {
		OceanActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				if (webView == null) {
					CreateWebView();
				}

				if (!lastUrl.equalsIgnoreCase(url)) {
					webViewLayout.setPadding(left, top, right, bottom);
					isLoading = true;
					webView.loadUrl(url);
					lastUrl = url;

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Example: heightPixels 1920, top 100 and bottom 200 give a pageHeight of
					// 1620.
					pageHeight = metrics.heightPixels - top - bottom;
				}
			}
		});
	}

	public void ShowAndroidWebView() {
		OceanActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				// While a load is in progress, the show is deferred to onPageFinished. Before any
				// update, webViewLayout is null and the request is dropped.
				if (isLoading) {
					showOnLoadFinish = true;
				} else if (webViewLayout != null) {
					webViewLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void HideAndroidWebView() {
		OceanActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				if (webViewLayout != null) {
					webViewLayout.setVisibility(View.GONE);
				}

				// Clearing the flag stops a pending load from making the overlay reappear after a
				// hide.
				showOnLoadFinish = false;
			}
		});
	}

	/**
	 * Runs on the calling thread. It stores the callbacks and start time before preparing, then
	 * reuses the recorder after a reset or creates a new one.
	 */
	public void StartAudioRecord(String caller, String finishCallback,
			String timeCallback) {
		recordCaller = caller;
		recordCallback = finishCallback;
		this.timeCallback = timeCallback;
		beginTime = System.currentTimeMillis();

		if (voiceRecorder != null) {
			voiceRecorder.reset();
		} else {
			voiceRecorder = new MediaRecorder();
		}
		// MediaRecorder needs the source before the format, and the format before the output file
		// and encoder. Otherwise the setters throw.
		voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		voiceRecorder.setOutputFile(VOICE_LOCATION);
		voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// If prepare fails, the recorder is released and set to null, so a later StopAudioRecord
		// sends no callbacks.
		try {
			voiceRecorder.prepare();
		} catch (IOException e) {
			Log.e("AudioRecordTest", "recorder prepare() failed");
			voiceRecorder.release();
			voiceRecorder = null;
			return;
		}
		voiceRecorder.start();
	}

	/**
	 * Does nothing unless a recording was prepared. It sends the length first and then the file
	 * path, both to recordCaller.
	 */
	public void StopAudioRecord() {
		if (voiceRecorder != null) {
			voiceRecorder.stop();
			voiceRecorder.release();
			voiceRecorder = null;

			Long now = System.currentTimeMillis();
			// Example: 2500 ms elapsed is sent as "2.5" seconds.
			now -= beginTime;
			UnityPlayer.UnitySendMessage(recordCaller, timeCallback,
					String.valueOf(0.001 * now));
			UnityPlayer.UnitySendMessage(recordCaller, recordCallback,
					VOICE_LOCATION);
		}
	}

	/**
	 * Each call reuses the one player or creates it, so starting a new clip replaces the previous
	 * one.
	 */
	public void PlayAudio(String path, String caller, String finishCallback) {
		if (voicePlayer != null) {
			voicePlayer.reset();
		} else {
			voicePlayer = new MediaPlayer();
		}
		try {
			voicePlayer.setDataSource(path);
			voicePlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// The player frees itself on completion, and then finishCallback receives
						// an empty string.
						public void onCompletion(MediaPlayer mp) {
							voicePlayer.release();
							voicePlayer = null;

							UnityPlayer.UnitySendMessage(caller,
									finishCallback, "");
						}
					});
			voicePlayer.prepare();
			voicePlayer.start();
		} catch (IOException e) {
			Log.e("AudioRecordTest", "player prepare() failed");
			// A failure still sends the finish callback, so the game sees the same empty message
			// as at a normal end.
			UnityPlayer.UnitySendMessage(caller, finishCallback, "");
		}
	}

	/**
	 * Stopping this way skips the completion listener, so no finish callback is sent.
	 */
	public void StopAudio() {
		if (voicePlayer != null) {
			voicePlayer.stop();
			voicePlayer.release();
			voicePlayer = null;
		}
	}

	/**
	 * Sends the Wi-Fi MAC address text, as WifiInfo reports it, to the given object and method.
	 */
	public void getMac(String objName, String funName) {
		// 获取手机Mac地址
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();

		String mac = info.getMacAddress();

		// 发送消息
		UnityPlayer.UnitySendMessage(objName, funName, mac);
	}

	public void getSDCard(String objName, String funName) {
		// 获取sd卡路径
		String path = Environment.getExternalStorageDirectory().toString();

		// 发送消息
		UnityPlayer.UnitySendMessage(objName, funName, path);
	}

	public void getNetWorkName(String objName, String funName) {
		// 获取当前网络状态
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// Stays "unknown" when there is no active network or it is not available. Otherwise it
		// holds the type name from NetworkInfo.
		String netWorkName = "unknown";
		if (netInfo != null && netInfo.isAvailable()) {
			netWorkName = netInfo.getTypeName();
		}

		// 发送消息
		UnityPlayer.UnitySendMessage(objName, funName, netWorkName);
	}

	/**
	 * Collects the same values as getMac, getSDCard and getNetWorkName, plus IMEI, SIM serial and
	 * Android ID, and sends them as one JSON object with fixed keys.
	 */
	public void DeviceInfo(String objName, String funName) {
		String imei = "";
		String simSerialNumber = "";
		String macAddress = "";
		String sdCard = "";
		String netWorkName = "";
		String androidID = "";

		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		simSerialNumber = tm.getSimSerialNumber();

		// 获取手机Mac地址
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		macAddress = info.getMacAddress();

		// 获取sd卡路径
		sdCard = Environment.getExternalStorageDirectory().toString();

		// 获取当前网络状态
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		netWorkName = "unknown";
		if (netInfo != null && netInfo.isAvailable()) {
			netWorkName = netInfo.getTypeName();
		}

		// ANDROID ID
		androidID = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		try {
			JSONObject json = new JSONObject();
			json.put("macAddress", macAddress);
			json.put("sdCard", sdCard);
			json.put("netWorkName", netWorkName);
			json.put("imei", imei);
			json.put("simSerialNumber", simSerialNumber);
			json.put("androidID", androidID);

			// 发送消息
			UnityPlayer.UnitySendMessage(objName, funName, json.toString());
		} catch (JSONException jsonException) {
			// On a JSON error only a log line is written, and Unity gets no message.
			logErr("jsonExcepton" + jsonException.getLocalizedMessage());

		}
	}

	// ///////////////////////////////////////////////////////////////
	// 下面是goole play 内购
	private String mGooglePlayObjName = null;
	/**
	 * Unity target for every billing result. initGooglePay sets it, so results sent before that
	 * call use null names.
	 */
	private String mGooglePlayFunName = null;

	/**
	 * Stores the target and runs setup on the UI thread. The result comes back through
	 * GooglePaySetupFinished.
	 */
	public void initGooglePay(String objName, String funName, int enableLog) {
		logWarn("initGooglePay");

		mGooglePlayObjName = objName;
		mGooglePlayFunName = funName;

		OceanActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				PayGoogle.getInstance()
						.initGooglePay(OceanActivity.this, enableLog);
			}
		});
	}

	/**
	 * This method, buyProduct and consumeProduct only move the call to the UI thread. Results
	 * return through the matching GooglePay* methods.
	 */
	public void QueryProducts(final String productId) {
		logWarn("QueryProducts");
		OceanActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				PayGoogle.getInstance().QueryProducts(productId);
			}
		});
	}

	public void buyProduct() {
		logWarn("buyProduct");
		OceanActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				PayGoogle.getInstance().buyProduct();
			}
		});
	}

	public void consumeProduct() {
		logWarn("consumeProduct");
		OceanActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				PayGoogle.getInstance().consumeProduct();
			}
		});
	}

	/**
	 * Sends JSON with cmd, response and message. A failure is logged and still reported.
	 */
	public void GooglePaySetupFinished(IabResult result) {
		if (result.isFailure()) {
			logWarn(result.getMessage() + result.getResponse());
		}
		logWarn("setup  finished");

		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GooglePaySetupFinished");
			json.put("response", result.getResponse());
			json.put("message", result.getMessage());

			// 发送消息
			UnityPlayer.UnitySendMessage(mGooglePlayObjName, mGooglePlayFunName,
					json.toString());
		} catch (JSONException jsonException) {
			logErr("jsonExcepton" + jsonException.getLocalizedMessage());

		}
	}

	public void GooglePayQueryInventoryFinished(IabResult result,
			Inventory inventory) {
		if (result.isFailure()) {
			logWarn(result.getMessage());
		}
		logWarn("query Inventory finished");

		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GooglePayQueryInventoryFinished");
			json.put("response", result.getResponse());
			json.put("message", result.getMessage());

			// hasPurchase is added only on success: 0 when the current product id is owned, and
			// 100 when it is not owned or no product id is set.
			if (result.isSuccess()) {
				if (PayGoogle.getInstance().getProductId() != null
						&& inventory.hasPurchase(PayGoogle.getInstance()
								.getProductId())) {
					json.put("hasPurchase", 0);
				} else {
					json.put("hasPurchase", 100);
				}
			}

			// 发送消息
			UnityPlayer.UnitySendMessage(mGooglePlayObjName, mGooglePlayFunName,
					json.toString());
		} catch (JSONException jsonException) {
			logErr("jsonExcepton" + jsonException.getLocalizedMessage());

		}
	}

	public void GooglePayPurchaseFinished(IabResult result, Purchase purchase) {
		if (result.isFailure()) {
			logWarn(result.getMessage());
		}
		logWarn("buy purchase finished");

		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GooglePayPurchaseFinished");
			json.put("response", result.getResponse());
			json.put("message", result.getMessage());

			// The raw purchase JSON is added only on success, so purchase is not read on failure.
			if (result.isSuccess()) {
				json.put("purchase", purchase.getOriginalJson());
			}

			// 发送消息
			UnityPlayer.UnitySendMessage(mGooglePlayObjName, mGooglePlayFunName,
					json.toString());
		} catch (JSONException jsonException) {
			logErr("jsonExcepton" + jsonException.getLocalizedMessage());

		}
	}

	public void GooglePayConsumeFinished(IabResult result, Purchase purchase) {
		if (result.isFailure()) {
			logWarn(result.getMessage());
		}
		logWarn(" Consume finished");

		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GooglePayConsumeFinished");
			json.put("response", result.getResponse());
			json.put("message", result.getMessage());

			if (result.isSuccess()) {
				json.put("purchase", purchase.getOriginalJson());
			}

			// 发送消息
			UnityPlayer.UnitySendMessage(mGooglePlayObjName, mGooglePlayFunName,
					json.toString());
		} catch (JSONException jsonException) {
			logErr("jsonExcepton" + jsonException.getLocalizedMessage());

		}
	}

	/**
	 * Every activity result goes to PayGoogle, which passes it to the billing helper if one
	 * exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PayGoogle.getInstance().handleActivityResult(requestCode, resultCode,
				data);
	}

	// 上面是goole play 内购

	// ///////////////////////////////////////////////////////////////
	// 下面是tapjoy
	public void RequestTapjoyConnect(String appId, String secretKey,
			int enableLog) {
		// Only the value 1 turns Tapjoy logging on; any other value turns it off.
		if (enableLog == 1) {
			TapjoyLog.enableLogging(true);
		} else {
			TapjoyLog.enableLogging(false);
		}
		TapjoyConnect
				.requestTapjoyConnect(getApplicationContext(), appId, secretKey);
	}

	// 上面是tapjoy

	void logWarn(String msg) {
		Log.w("OceanActivity", msg);
	}

	void logErr(String msg) {
		Log.e("OceanActivity", msg);
	}
}
