/*
 * Robolectric tests for the main screen, each of which brings the app to the main activity held in
 * mMain and then drives it through its views, its WebView client or direct HTTP calls. Each test
 * checks the resulting loaded URLs, dialogs or started intents, or the records kept by the test
 * server mServer. startLogged registers PHONE on this device before starting, so main opens with
 * that account logged in. pull and touch feed a drag gesture to a pull-to-refresh view, url reads
 * what a WebView last loaded, and waitDialog polls the main looper until a dialog owned by mMain
 * shows. Work that finishes later is awaited by polling rather than assumed to be done after a
 * click.
 */
package com.zalvilor.xj.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class XjActivityMainTest extends XjTestBase {
	static final String PHONE = "13912345678";
	/**
	 * FEED and HEAD end at the user_id parameter, so the expected URL is the prefix plus an id:
	 * after the stored id becomes "2001", the feed must be FEED + "2001".
	 */
	static final String FEED = URL + "index.php?route=account/user_ads&user_id=";
	static final String HEAD = URL + "index.php?route=account/headline&user_id=";

	/** job 8: WebViews load the stored user's pages; title bar and pull-down reload (on the UI thread); server links; load error */
	@Test
	public void mainLoadsServerPages() {
		enterMain(startLogged());
		String uid = mServer.getAccount(PHONE).get("user_id");
		// The stored id must equal the server's id for PHONE, which shows main took it from the
		// login and not from a default.
		assertEquals(uid, XjUtility.loadSharedPreferencesString("user_id", mMain));
		assertEquals(FEED + uid, url(mMain.mWebViewMain));
		assertEquals(HEAD + uid, url(mMain.mWebViewHeadline));
		// Changing the stored id before clicking the title bar checks that the reload reads the
		// preference again rather than reusing the id it loaded with.
		XjUtility.saveSharedPreferencesString("user_id", "2001", mMain);
		mMain.findViewById(R.id.sublayout_main_title).performClick();
		assertEquals(FEED + "2001", url(mMain.mWebViewMain));
		assertEquals(HEAD + "2001", url(mMain.mWebViewHeadline));
		WebViewClient client = shadowOf(mMain.mWebViewMain).getWebViewClient();
		// Error code -2 is reported for the feed URL, and the client must replace the page with
		// the local error asset.
		client.onReceivedError(mMain.mWebViewMain, -2, "", FEED + "2001");
		assertEquals("file:///android_asset/error2.html", url(mMain.mWebViewMain));
		// A one-element array lets the anonymous WebView record the calling thread, because an
		// inner class can only capture effectively final locals.
		Thread[] loader = new Thread[1];
		// The replacement WebView records the thread of every loadUrl call. The pull-down reload
		// must therefore look up mMain.mWebViewMain at reload time; otherwise loader[0] stays null
		// and the assertSame below fails.
		mMain.mWebViewMain = new WebView(mMain) {
			@Override
			public void loadUrl(String u) {
				loader[0] = Thread.currentThread();
				super.loadUrl(u);
			}
		};
		pull(mMain.mPullRefreshWebViewMain);
		// The reload is not assumed to finish during pull, so the test polls until the feed URL is
		// loaded and only then checks the thread.
		waitFor(() -> (FEED + "2001").equals(url(mMain.mWebViewMain)));
		// This passes only if loadUrl ran on the main looper's thread, even though the refresh was
		// triggered from a touch gesture.
		assertSame(Looper.getMainLooper().getThread(), loader[0]);
		String link = URL + "index.php?route=account/ad&ad_id=20260801090000";
		// Clearing the queue means the next started activity can only come from the link below.
		shadowOf(mMain).clearNextStartedActivities();
		// A server ad link returns true, so it is not loaded in place but opened in
		// XjActivityMainWebView with "&user_id=2001" appended from the current stored id.
		assertTrue(client.shouldOverrideUrlLoading(mMain.mWebViewMain, link));
		Intent ad = shadowOf(mMain).getNextStartedActivity();
		assertEquals(XjActivityMainWebView.class.getName(), ad.getComponent().getClassName());
		assertEquals(link + "&user_id=2001", ad.getStringExtra("url"));
		// A link outside the server URL returns false and must start no activity.
		assertFalse(client.shouldOverrideUrlLoading(mMain.mWebViewMain, "http://example.com/a?b=1"));
		assertNull(shadowOf(mMain).getNextStartedActivity());
	}

	/** job 15: on Wi-Fi the watch finds the account logged in elsewhere: auto-logout dialog, OK reopens Init */
	@Test
	public void loggedElsewhereLogsOut() throws Exception {
		XjActivityInit init = startLogged();
		// The Wi-Fi state is set before enterMain so main finds a connected Wi-Fi network when it
		// starts.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mMain.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		enterMain(init);
		XjHttpPhpJson http = new XjHttpPhpJson();
		// Logging PHONE in from the device id "other_1" makes the server record a different logged
		// device than this one.
		http.xjHttpQuickRegister(URL, "other_1", 257);
		http.xjHttpLogin(URL, PHONE, "123456", "other_1");
		// Up to 45 seconds is allowed because the dialog only shows once main itself notices the
		// other login.
		Dialog d = waitDialog(45000);
		assertEquals(mMain.getString(R.string.msg_logout_auto), text(d.findViewById(R.id.textView_check)));
		d.findViewById(R.id.button_ok_check).performClick();
		// OK must restart Init for a result with request code 273.
		ShadowActivity.IntentForResult next = shadowOf(mMain).getNextStartedActivityForResult();
		assertEquals(XjActivityInit.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(273, next.requestCode);
	}

	/** job 16: a network fix after main starts reaches the server as setPosition with its 11 fields; empty codes go as 0 */
	@Test
	public void locationReachesServer() throws Exception {
		// The network provider is enabled before main starts, so main can take network fixes from
		// the start.
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		enterMain(startNew());
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLongitude(113.93);
		loc.setLatitude(22.53);
		Bundle b = new Bundle();
		// These nine extras follow uuid, longitude and latitude to make the eleven fields, and
		// their order matters because the record's values are compared as a list.
		String[] keys = { "country", "province", "city", "district", "road", "poiName", "cityCode", "adCode", "address" };
		String[] values = { "中国", "广东省", "深圳市", "南山区", "科技南路", "深圳湾", "755", "440305", "广东省深圳市南山区科技南路" };
		for (int i = 0; i < keys.length; i++)
			b.putString(keys[i], values[i]);
		loc.setExtras(b);
		shadowOf(lm).simulateLocation(loc);
		waitFor(() -> !mServer.getPositions().isEmpty());
		List<String> expected = new ArrayList<>(List.of(XjUtility.loadSharedPreferencesString("uuid", mMain), "113.93", "22.53"));
		expected.addAll(List.of(values));
		// Comparing values() as a list relies on the stored record keeping field order: uuid,
		// "113.93", "22.53", then the nine extras in keys order.
		assertEquals(expected, new ArrayList<>(mServer.getPositions().get(0).values()));
		// Empty cityCode and adCode must reach the server as "0" under city_code and address_code,
		// while the other fields are unchanged.
		b.putString("cityCode", "");
		b.putString("adCode", "");
		loc.setExtras(b);
		shadowOf(lm).simulateLocation(loc);
		waitFor(() -> mServer.getPositions().size() == 2);
		assertEquals("0", mServer.getPositions().get(1).get("city_code"));
		assertEquals("0", mServer.getPositions().get(1).get("address_code"));
	}

	/** job 18: back on main asks to quit; Cancel stays, OK finishes main */
	@Test
	public void backAsksToQuit() throws Exception {
		enterMain(startNew());
		// Only the key-down event is dispatched, so the quit dialog must come from that alone.
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog d = waitDialog(15000);
		assertEquals(mMain.getString(R.string.msg_check_quit), text(d.findViewById(R.id.textView_check)));
		d.findViewById(R.id.button_cancel_check).performClick();
		// Cancel must close the dialog and leave main running.
		assertFalse(d.isShowing() || mMain.isFinishing());
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second back press must show the dialog again, and its OK finishes main.
		waitDialog(15000).findViewById(R.id.button_ok_check).performClick();
		assertTrue(mMain.isFinishing());
	}

	/**
	 * Registers PHONE with password "123456" on this device's id before starting the app, so Init
	 * finds the account already logged in.
	 */
	XjActivityInit startLogged() {
		registerPhone(device(), PHONE, "123456");
		return startApp();
	}

	/**
	 * Two intercept calls start the drag from y 10 to 40, then touch moves to 60 and 900 and a
	 * release at 900 make a long downward pull that the view handles as a refresh.
	 */
	static void pull(PullToRefreshWebView v) {
		v.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		v.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 40));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 900));
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 900));
	}

	/**
	 * Every event has times 0, x 100 and meta state 0, so only the action and y vary between
	 * calls.
	 */
	static MotionEvent touch(int action, int y) {
		return MotionEvent.obtain(0, 0, action, 100, y, 0);
	}

	/**
	 * Reads the shadow's last loaded URL, which records loadUrl calls even though Robolectric
	 * renders no page.
	 */
	static String url(WebView v) {
		return shadowOf(v).getLastLoadedUrl();
	}

	/**
	 * Each 10 ms round runs pending main-looper work so posted dialog code executes, then returns
	 * the first showing dialog built on mMain; after ms milliseconds it fails with "no dialog".
	 */
	Dialog waitDialog(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// A dialog's context wraps the activity, so its base context is compared with mMain to
			// skip dialogs left over from other activities.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == mMain)
					return d;
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}
}
