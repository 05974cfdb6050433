/*
 * Hosts the main screen: a headline WebView above a pull-to-refresh WebView, with a settings menu
 * on the left and a user menu on the right. onCreate builds the layout and posts a message that
 * launches XjActivityInit for a result. Only when that returns MSG_SWITCH_TO_LAYOUT_MAIN does
 * startLayoutMain load both pages, attach the two menu fragments, start a thread that polls the
 * server's login status, and request a location fix, which is uploaded on another thread.
 * Background work reaches the UI through mSwitchHandlerMain or runOnUiThread, and onDestroy stops
 * the poller and the location updates.
 */
package com.zalvilor.xj.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class XjActivityMain extends SlidingFragmentActivity {
	/**
	 * Sleep periods for the login-status poller in milliseconds: 30 s while on Wi-Fi, 5 min
	 * otherwise.
	 */
	static final int TIMER_INTERVAL_WIFI_CHECK_LOGGED = 30000;
	static final int TIMER_INTERVAL_G_CHECK_LOGGED = 300000;
	/**
	 * Message codes handled by mSwitchHandlerMain.
	 */
	static final int MSG_START_ACTIVITY_INIT = 0x101;
	static final int MSG_CHECK_LOGGED_STATUS_LOGOUT = 0x102;
	static final int MSG_CHECK_QUIT_DIALOG = 0x103;
	/**
	 * Request codes that onActivityResult matches to decide what to do with a child activity's
	 * result.
	 */
	public static final int ACTIVITY_REQUEST_CODE_INIT = 0x111;
	public static final int ACTIVITY_REQUEST_CODE_INDEPTH_REGISTER = 0x113;
	public static final int ACTIVITY_REQUEST_CODE_RETRIEVE_PWD = 0x114;
	public static final int ACTIVITY_REQUEST_CODE_INPUT_ACCOUNT_INFO = 0x115;
	/**
	 * Headline height as a fraction of screen width; initLayoutMain adds 10 px to the product.
	 */
	static final double HEADLINE_DEPTH_WIDTH_RATIO = 0.38;

	Context mCtx = null;
	LayoutInflater mInflater = null;
	RelativeLayout mLayoutMain = null;

	XjFragmentUser mFragmentUser = null;
	XjFragmentSetting mFragmentSetting = null;
	WebView mWebViewHeadline = null;
	PullToRefreshWebView mPullRefreshWebViewMain = null;
	WebView mWebViewMain = null;
	/**
	 * Read from preferences by RefreshAll, then appended to every page URL, to pull-down refreshes
	 * and to intercepted links; empty until RefreshAll finds a stored id.
	 */
	String mUserId = "";

	LocationManagerProxy mLocationManagerProxy = null;
	AMapLocationListener mLocationListener = null;
	/**
	 * Rebuilt on each successful fix and read later by runnableUpdateLocation on its own thread,
	 * so a newer fix can replace it before an upload runs.
	 */
	XjHttpPhpJson.PositionInfo mPositionInfo = null;

	/**
	 * Shared by the poller thread and the UI thread, hence volatile; true means the poller is not
	 * running.
	 */
	volatile boolean bIsTimerCheckServerStatusStop = true;
	Thread mThreadCheckLogged = null;
	private final int TIMEOUT_ERROR = 0x2537;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCtx = this;
		mInflater = getLayoutInflater();
		
		setContentView(R.layout.layout_main);

		mLayoutMain = (RelativeLayout) findViewById(R.id.layout_main);
		initLayoutMain(mLayoutMain);

		// Posting to the handler rather than starting the activity directly defers the launch
		// until the main looper runs the message, after onCreate has returned.
		Message msg = new Message();
		msg.what = MSG_START_ACTIVITY_INIT;
		mSwitchHandlerMain.sendMessage(msg);
	}

	/**
	 * Wires both sliding menus and their buttons, then stacks the headline and the pull-to-refresh
	 * WebView in layout_content; no page is loaded here.
	 */
	private void initLayoutMain(RelativeLayout layoutMain) {
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// The behind view is the settings menu on the left; the secondary menu is the user menu on
		// the right.
		setBehindContentView(R.layout.layout_setting);
		sm.setSecondaryMenu(R.layout.layout_user);
		Button btnHelper = (Button) findViewById(R.id.btn_helper);
		btnHelper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSlidingMenu().toggle();
			}
		});
		Button btnUser = (Button) layoutMain.findViewById(R.id.btn_user);
		btnUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSlidingMenu().showSecondaryMenu();

			}
		});
		// Refreshes the user panel on each open; the fragment stays null until startLayoutMain
		// runs, so earlier opens do nothing.
		sm.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				if (mFragmentUser != null) {
					Log.i("Test", "UserFragment SecondaryOnOpenListner!");
					mFragmentUser.update();
				}
			}
		});

		// headline webview & main webview
		LinearLayout LayoutContent = (LinearLayout) findViewById(R.id.layout_content);

		View LayoutHeadline = getLayoutInflater().inflate(
				R.layout.layout_main_headline, null);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int nWidth = dm.widthPixels;
		// For a 1080 px wide screen: 1080 × 0.38 = 410.4, plus 10 is 420.4, truncated to 420 px.
		int nHeight = (int) (nWidth * HEADLINE_DEPTH_WIDTH_RATIO + 10);

		String logString = String.format("nWidth=%d, nHeight=%d", nWidth,
				nHeight);
		Log.i("test", logString);
		ViewGroup.LayoutParams headlineParams = new ViewGroup.LayoutParams(nWidth, nHeight);
		// Added before the pull-to-refresh view, so the headline sits on top in the LinearLayout.
		LayoutContent.addView(LayoutHeadline, headlineParams);

		// One client instance serves both WebViews, so links in either are intercepted the same
		// way.
		XjWebViewClient webViewClient = new XjWebViewClient();

		mWebViewHeadline = (WebView) LayoutHeadline
				.findViewById(R.id.webview_headline);
		mWebViewHeadline.getSettings().setJavaScriptEnabled(true);
		mWebViewHeadline.setWebViewClient(webViewClient);

		mPullRefreshWebViewMain = new PullToRefreshWebView(this);
		mPullRefreshWebViewMain.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mPullRefreshWebViewMain.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.refreshing));

		// A pull from the top reloads only the main page, through FinishRefresh; the headline is
		// left as it is.
		mPullRefreshWebViewMain
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

					public void onRefresh(PullToRefreshBase<WebView> refreshView) {

						Log.i("Test", "OnRefresh Pull Down!");
						FinishRefresh finishRefresh = new FinishRefresh();
						finishRefresh.execute(FinishRefresh.REFRESH_PULL_DOWN);
					}
				});

		mWebViewMain = mPullRefreshWebViewMain.getRefreshableView();
		mWebViewMain.getSettings().setJavaScriptEnabled(true);
		mWebViewMain.setWebViewClient(webViewClient);
		ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LayoutContent.addView(mPullRefreshWebViewMain, webViewParams);

		// RefreshAll
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.sublayout_main_title);
		layoutTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RefreshAll();
			}
		});
	}

	/**
	 * Reloads both pages for the stored user id; with no stored id it only logs, and neither
	 * WebView changes.
	 */
	public void RefreshAll() {
		mUserId = XjUtility.loadSharedPreferencesString("user_id", mCtx);
		if (mUserId.equals("")) {
			Log.e("Test", "mUserId get failed!");
		} else {
			mWebViewMain
					.loadUrl("http://203.0.113.10/xj/upload/user/"
							+ "index.php?route=account/user_ads&user_id="
							+ mUserId);
			mWebViewHeadline
					.loadUrl("http://203.0.113.10/xj/upload/user/"
							+ "index.php?route=account/headline&user_id="
							+ mUserId);
		}
	}

	/**
	 * Drives a pull-down refresh; only REFRESH_PULL_DOWN is acted on, and any other argument just
	 * ends the refresh indicator.
	 */
	private class FinishRefresh extends AsyncTask<String, Void, Void> {
		public static final String REFRESH_PULL_DOWN = "pull_down";
		public static final String REFRESH_PULL_UP = "pull_up";

		@Override
		protected Void doInBackground(String... params) {

			if (params[0].equals(REFRESH_PULL_DOWN)) {
				// loadUrl is posted to the UI thread because doInBackground runs on a worker
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mWebViewMain
								.loadUrl("http://203.0.113.10/xj/upload/user/"
										+ "index.php?route=account/user_ads&user_id="
										+ mUserId);
					}
				});
				Log.i("Test", "FinishRefresh doInBackground!");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			mPullRefreshWebViewMain.onRefreshComplete();
			Log.i("Test", "FinishRefresh onRefreshComplete!");
		}

	}

	private class XjWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("Test", "webViewMain Click!");
			boolean bRet = false;
			Uri uri = Uri.parse(url);
			String uriHost = uri.getHost();
			if ("203.0.113.10".equals(uriHost)) {
				Intent intent = new Intent(mCtx, XjActivityMainWebView.class);
				Bundle bundle = new Bundle();
				// Assumes the URL already has a query: a link ending in "route=x" becomes
				// "route=x&user_id=" followed by the id.
				String loadUrl = url + "&user_id=" + mUserId;
				bundle.putString("url", loadUrl);
				intent.putExtras(bundle);
				startActivity(intent);
				bRet = true;
			}
			return bRet;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i("info", "======> onPageStarted 开始加载");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);
			// Replaces the failed page with the error page bundled in assets.
			view.loadUrl("file:///android_asset/error2.html");
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the main thread's looper, and the poller
	 * thread can use it to show dialogs.
	 */
	Handler mSwitchHandlerMain = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_START_ACTIVITY_INIT:
				Intent intent = new Intent(mCtx, XjActivityInit.class);
				startActivityForResult(intent, ACTIVITY_REQUEST_CODE_INIT);
			
				break;
			case MSG_CHECK_LOGGED_STATUS_LOGOUT:
				Dialog msgDialogLogoutAuto = XjDialogCustom
						.createCheckDialog(mCtx, XjDialogCustom.MSG_DIALOG_ID_LOGOUT_AUTO);
				msgDialogLogoutAuto.show();

				break;

			case MSG_CHECK_QUIT_DIALOG:
				Dialog dialogCheckQuit = XjDialogCustom.createCheckDialog(mCtx, XjDialogCustom.DIALOG_ID_QUIT);
				dialogCheckQuit.show();
			default:
				break;
			}
			// Runs for every message, including unknown codes, after the switch.
			XjUtility.DbgToast(mCtx, "mSwithHandler: get msg valuse = "
					+ msg.what);
		}
	};
	/**
	 * Runs on mThreadCheckLogged and sleeps before each check, so the first query happens one
	 * interval after start.
	 */
	Runnable runnableCheckLoggedStatus = new Runnable() {
		@Override
		public void run() {
			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
			// Marks the poller as running, so onDestroy knows to stop and interrupt it.
			bIsTimerCheckServerStatusStop = false;

			while (bIsTimerCheckServerStatusStop == false) {
				// The interval is chosen again on every pass, so a change between Wi-Fi and other
				// networks takes effect on the next sleep.
				int nSleepInterval = TIMER_INTERVAL_G_CHECK_LOGGED;
				if (XjUtility.isWifiConnected(mCtx)) {
					nSleepInterval = TIMER_INTERVAL_WIFI_CHECK_LOGGED;
				}
				try {
					Thread.sleep(nSleepInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue; // onDestroy interrupts: the loop ends on its stop flag
				}
				Log.i("Test", "CheckServerStatusTimerRunnable sleep");

				boolean bLocalLogged = XjUtility
						.loadSharedPreferencesBoolean(
								"is_local_terminal_logged",
								false, mCtx);
				// The server is queried only while the local logged flag is set; otherwise the
				// loop just sleeps again.
				if (bLocalLogged == true) {
					String loginName = XjUtility.loadSharedPreferencesString(
							"login_name", mCtx);
					String uuid = XjUtility.loadSharedPreferencesString(
							"uuid", mCtx);
					int rc = xjHttpPhpJson.xjHttpIsLogged(
							"http://203.0.113.10/xj/upload/user/", loginName, uuid);
					// the server no longer accepts this terminal's uuid
					if (rc == XjHttpPhpJson.RET_IS_LOGGED_FAILSE) {
						Log.i("Test", "CheckServerStatusTimerRunnable islogged=false");
						
						Message msg = new Message();
						msg.what = MSG_CHECK_LOGGED_STATUS_LOGOUT;
						mSwitchHandlerMain.sendMessage(msg);
						// After one logout notice the poller ends and does not restart during this
						// activity's life.
						bIsTimerCheckServerStatusStop = true;
					}
				}

			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the init result decides whether this activity stays open; the three user-flow
		// results just refresh the user panel on success.
		switch (requestCode) {
		case ACTIVITY_REQUEST_CODE_INIT:
			Log.i("Test", "ACTIVITY_REQUEST_CODE_INIT");
			if (resultCode == XjActivityInit.MSG_SWITCH_TO_LAYOUT_MAIN) {
				startLayoutMain();
			} else {
				// Any other init result, including a cancelled init, closes the main screen.
				finish();
			}
			break;
		case ACTIVITY_REQUEST_CODE_INDEPTH_REGISTER:
			if (resultCode == XjActivityUserIndepthRegister.INDEPTH_REGISTER_MSG_OK) {
				Log.i("Test", "XjActivityMain ACTIVITY_REQUEST_CODE_INDEPTH_REGISTER!!!!");
				// mFragmentUser is set in startLayoutMain, before these user-flow activities can
				// be started from the user menu.
				mFragmentUser.update();
			}
			break;
		
		case ACTIVITY_REQUEST_CODE_RETRIEVE_PWD:
			if (resultCode == XjActivityRetrievePwd.RETRIEVE_PWD_MSG_OK) {
				mFragmentUser.update();
			}
			break;

		case ACTIVITY_REQUEST_CODE_INPUT_ACCOUNT_INFO:
			if (resultCode == XjActivityUserInputAccountInfo.MSG_SET_ACCOUNT_INFO_OK) {
				mFragmentUser.update();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs once, after init succeeds: it loads the pages, attaches the menu fragments, starts the
	 * poller and requests a location.
	 */
	private void startLayoutMain() {
		RefreshAll();
		mFragmentSetting = new XjFragmentSetting();
		// commitAllowingStateLoss lets the transaction commit from onActivityResult without
		// throwing if instance state has already been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_setting, mFragmentSetting)
				.commitAllowingStateLoss();
		mFragmentUser = new XjFragmentUser();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_user, mFragmentUser).commitAllowingStateLoss();
		mThreadCheckLogged = new Thread(runnableCheckLoggedStatus);
		mThreadCheckLogged.start();

		updateLocation();

	}

	/**
	 * Registers an AMap listener with GPS disabled; only the AMapLocation callback does any work.
	 */
	private void updateLocation() {

		mLocationListener = new AMapLocationListener() {
			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			@Override
			public void onLocationChanged(Location location) {

			}

			@Override
			public void onLocationChanged(AMapLocation amapLocation) {
				// An error code of 0 marks a successful fix; failures and null fixes are only
				// logged.
				if (amapLocation != null
						&& amapLocation.getAMapException().getErrorCode() == 0) {
					mPositionInfo = new XjHttpPhpJson.PositionInfo();
					mPositionInfo.sLongtitude = String.valueOf(amapLocation.getLongitude());
					mPositionInfo.sLatitude = String.valueOf(amapLocation.getLatitude());
					mPositionInfo.sCountry = amapLocation.getCountry();
					mPositionInfo.sProvince = amapLocation.getProvince();
					mPositionInfo.sCity = amapLocation.getCity();
					mPositionInfo.sCounty = amapLocation.getDistrict();
					mPositionInfo.sRoad = amapLocation.getRoad();
					mPositionInfo.sPoi = amapLocation.getPoiName();
					// an empty code (no address for this fix) stays 0
					if (!TextUtils.isEmpty(amapLocation.getCityCode()))
						mPositionInfo.nCityCode = Integer.parseInt(amapLocation.getCityCode());
					if (!TextUtils.isEmpty(amapLocation.getAdCode()))
						mPositionInfo.nAddressCode = Integer.parseInt(amapLocation.getAdCode());
					mPositionInfo.sAddress = amapLocation.getAddress();

					// The upload uses the network, so it runs on a new thread for each fix.
					new Thread(runnableUpdateLocation).start();
				} else if (amapLocation != null) {
					Log.e("AmapErr",
							"Location ERR:"
									+ amapLocation.getAMapException()
											.getErrorCode());
				} else {
					Log.e("AmapErr", "Location ERR:null");
				}
			}
		};
		// Kept in a field so onDestroy can remove the listener.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.setGpsEnable(false);
		
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 0, mLocationListener);

	}
	/**
	 * Sends mPositionInfo together with the stored terminal uuid.
	 */
	Runnable runnableUpdateLocation = new Runnable() {
		@Override
		public void run() {
			String sLocalUUID = XjUtility.loadSharedPreferencesString(
					"uuid", mCtx);
			// With no uuid stored, nothing is sent.
			if (sLocalUUID.equals("")) {
			} else {
				XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
				xjHttpPhpJson
						.xjHttpSetPostion("http://203.0.113.10/xj/upload/user/", sLocalUUID, mPositionInfo);
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Message msg = new Message();
			msg.what = MSG_CHECK_QUIT_DIALOG;
			mSwitchHandlerMain.sendMessage(msg );
			bRet = false;
			Log.i("Test", "RETURN Click!");
		} else
			bRet = super.onKeyDown(keyCode, event);

		return bRet;
	}


	@Override
	protected void onDestroy() {
		// The flag is false only while the poller is looping; the interrupt cuts its sleep short
		// so it sees the flag and exits.
		if (bIsTimerCheckServerStatusStop == false) {
			bIsTimerCheckServerStatusStop = true;
			mThreadCheckLogged.interrupt();
		}
		// Null when init never succeeded, because updateLocation was never called.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(mLocationListener);
		}
		Log.i("Test", "onDestroy");
		super.onDestroy();
	}
}
