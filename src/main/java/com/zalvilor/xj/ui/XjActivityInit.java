/*
 * Runs the app's startup sign-in flow: it gets or creates a device UUID, optionally checks for an
 * app update, then asks the server, on worker threads, which account belongs to this device and
 * decides between a login page, a guide pager ending in a register page, or going straight to the
 * user-id lookup. The worker Runnables never touch views; each posts a message code to
 * mSwitchHandler, which runs on the main thread, swaps layouts, shows toasts and starts the next
 * Runnable. Shared fields such as mUuid, mLoginName, mLoginPwd, mVerifyCode and mUserId carry data
 * from one step to the next. The activity finishes with result MSG_SWITCH_TO_LAYOUT_MAIN once the
 * user id is stored, or MSG_APP_QUIT after a double back press.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjAppUpdate;
import com.zalvilor.xj.mw.XjDbgLog;
import com.zalvilor.xj.mw.XjEncrypt;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjInputCheck;
import com.zalvilor.xj.mw.XjUtility;

import java.util.ArrayList;
import java.util.List;

public class XjActivityInit extends Activity {
	Context mCtx = null;
	RelativeLayout mLayoutInit = null;
	RelativeLayout mLayoutGuide = null;
	/**
	 * Code of the layout last put into mLayoutInit; only the handler's login and register cases
	 * change it.
	 */
	int mCurrentLayout = MSG_SWITCH_TO_LAYOUT_NONE;

	/**
	 * Filled by getUuid in onCreate before any thread starts; every server request in this class
	 * is keyed on it.
	 */
	String mUuid = "";
	/**
	 * Set from the server lookup, the login field or its hint, or the register form;
	 * runnableGetUserId clears it when it is not a valid phone number.
	 */
	String mLoginName = "";
	String mLoginPwd = "";
	String mVerifyCode = "";
	String mUserId = "";

	String mVersionName = "";
	ProgressDialog mProgressDialog = null;
	XjRunableAppUpdate mRunableAppUpdate = null;

	/**
	 * Matched in onActivityResult to recognise the return from the password retrieval screen.
	 */
	public final static int ACTIVITY_REQUEST_CODE_RETRIEVE_PWD = 0x220;

	/**
	 * Kept as a field so CountDownTask can change its label and enabled state.
	 */
	Button mBtnVerifyCode = null;
	
	/**
	 * True only when getUuid had to create a new UUID; it then forces the login page even if the
	 * server reports the name as logged in.
	 */
	Boolean mIsFirstTime = false;
	CheckBox mServiceTermCheckbox = null;
	/**
	 * Mirrors the service terms checkbox; the register button refuses to proceed while it is
	 * false.
	 */
	boolean mServiceTermChecked = false;

	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper and every
	 * view change in this class happens here. Codes from this class and from XjRunableAppUpdate
	 * share one switch, so a new code must differ from all existing case labels.
	 */
	Handler mSwitchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SWITCH_TO_LAYOUT_LOGIN:
				if (mLayoutInit != null) {
					// Clearing first keeps exactly one child page inside mLayoutInit.
					mLayoutInit.removeAllViews();

					RelativeLayout layoutLogin = (RelativeLayout) View.inflate(mCtx, R.layout.layout_init_login, null);
					mLayoutInit.addView(layoutLogin);

					// Inflating with a null parent drops the root's XML layout params, so
					// full-size params are set here.
					layoutLogin.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

					initLayoutLogin(layoutLogin);
					mCurrentLayout = MSG_SWITCH_TO_LAYOUT_LOGIN;
				}
				break;

			case MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER:
				if (mLayoutInit != null) {
					mLayoutInit.removeAllViews();

					// The pager's last page is the register layout; it is handed to an adapter
					// that also receives this activity.
					ViewPager layoutUserGuide = (ViewPager) View.inflate(mCtx, R.layout.layout_userguide_viewpage, null);
					mLayoutInit.addView(layoutUserGuide);

					layoutUserGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

					initUserGuide(layoutUserGuide);
					mCurrentLayout = MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER;
				}
				break;

			case MSG_SWITCH_TO_LAYOUT_MAIN:
				// The caller reads this result code to know sign-in completed.
				setResult(MSG_SWITCH_TO_LAYOUT_MAIN, null);
				finish();
				break;

			case MSG_SWITCH_TO_CHECK_INDEPTH_REGISTER_STATUS:
				// Checks run on new threads because they make network calls and the handler runs
				// on the main thread.
				new Thread(runnableCheckIndepthRegisterStatus).start();
				break;

			case MSG_SWITCH_TO_CHECK_QUICK_REGISTER_STATUS:
				new Thread(runnableCheckQuickRegisterStatus).start();
				break;

			case MSG_SWITCH_TO_LAYOUT_RETRIEVE_PWD:
				Intent intentRetrievePwd = new Intent(mCtx, XjActivityRetrievePwd.class);
				startActivityForResult(intentRetrievePwd, ACTIVITY_REQUEST_CODE_RETRIEVE_PWD);
				break;

			case MSG_SWTICH_TO_GET_USER_ID:
				new Thread(runnableGetUserId).start();
				break;

			// app update check results
			case XjRunableAppUpdate.MSG_APP_UPDATE_YES:
				// No loadLoginName call here; in this handler the flow resumes only from a later
				// cancel or download-failed message.
				Toast.makeText(mCtx, "\u53d1\u73b0\u65b0\u7248\u672c\uff0c\u8bf7\u66f4\u65b0!", Toast.LENGTH_SHORT).show();
				Dialog dialogCheckAppUpdate = XjDialogCustom.createCheckDialog(mCtx, XjDialogCustom.DIALOG_ID_APP_UPDATE_AUTO);
				dialogCheckAppUpdate.show();
				break;

			// Each outcome other than a found update resumes startup by looking up the login name.
			case XjRunableAppUpdate.MSG_APP_UPDATE_CANCEL:
				XjUtility.DbgToast(mCtx, "\u66f4\u65b0\u53d6\u6d88");
				loadLoginName(mCtx);
				break;

			case XjRunableAppUpdate.MSG_APP_UPDATE_NO:
				XjUtility.DbgToast(mCtx, "\u4e0d\u9700\u8981\u66f4\u65b0");
				loadLoginName(mCtx);
				break;

			case XjRunableAppUpdate.MSG_APP_UPDATE_CONNECT_ERR:
				Toast.makeText(mCtx, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
				loadLoginName(mCtx);
				break;

			case XjRunableAppUpdate.MSG_APP_UPDATE_DOWNLOAD_FAILED:
				Toast.makeText(mCtx, "\u4e0b\u8f7d\u65b0\u7248\u672c\u5931\u8d25", Toast.LENGTH_SHORT).show();
				loadLoginName(mCtx);
				break;

			// Login failures only toast; the login page stays so the user can retry.
			case MSG_LOGIN_FAILED:
				Toast.makeText(mCtx, "\u767b\u9646\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
				break;
			case MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH:
				Toast.makeText(mCtx, "\u767b\u9646\u5931\u8d25\uff0c\u624b\u673a\u53f7\u548c\u5bc6\u7801\u4e0d\u5339\u914d\uff01", Toast.LENGTH_LONG).show();
				break;
			case MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH:
				Toast.makeText(mCtx, "\u767b\u9646\u5931\u8d25\uff0c\u624b\u673a\u53f7\u548c\u8bbe\u5907\u4e0d\u5339\u914d\uff01", Toast.LENGTH_LONG).show();
				break;

			case INDPETH_REGISTER_MSG_REG_FAILED_VERIFY_CODE_ERR:
				Toast.makeText(mCtx, "\u6ce8\u518c\u5931\u8d25,\u9a8c\u8bc1\u7801\u4e0d\u5339\u914d\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_REG_FAILED_LOGIN_NAME_EXIST:
				Toast.makeText(mCtx, "\u6ce8\u518c\u5931\u8d25,\u624b\u673a\u53f7\u5df2\u6ce8\u518c\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_REG_FAILED:
				Toast.makeText(mCtx, "\u6ce8\u518c\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_LOGIN_FAILED:
				Toast.makeText(mCtx, "\u6ce8\u518c\u540e\u767b\u9646\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH:
				Toast.makeText(mCtx, "\u6ce8\u518c\u540e\u767b\u9646\u5931\u8d25,\u624b\u673a\u53f7\u548c\u5bc6\u7801\u4e0d\u5339\u914d\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH:
				Toast.makeText(mCtx, "\u6ce8\u518c\u540e\u767b\u9646\u5931\u8d25,\u624b\u673a\u53f7\u548c\u8bbe\u5907\u4e0d\u5339\u914d\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_REGISTERING:
				Toast.makeText(mCtx, "\u6ce8\u518c\u4e2d\uff01", Toast.LENGTH_LONG).show();
				break;
				case INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_INPUT_NUM:
				Toast.makeText(mCtx, "\u624b\u673a\u8f93\u5165\u4f4d\u6570\u4e0d\u5bf9\uff0c\u8bf7\u8f93\u516511\u4f4d\u624b\u673a\u53f7\uff01", Toast.LENGTH_LONG).show();
				break;
				case INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_HEAD:
				Toast.makeText(mCtx, "\u624b\u673a\u53f7\u9996\u4f4d\u6570\u5b57\u5e94\u4e3a1\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_VERIFY_SENDING:
				Toast.makeText(mCtx, "\u9a8c\u8bc1\u7801\u53d1\u9001\u4e2d\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_VERIFY_SEND_FAILED:
				Toast.makeText(mCtx, "\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_VERIFY_SEND_OK:
				Toast.makeText(mCtx, "\u9a8c\u8bc1\u7801\u53d1\u9001\u5b8c\u6210\uff0c\u8bf7\u67e5\u770b\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_VERIFY_CODE_ERR_INPUT_NUM:
				Toast.makeText(mCtx, "\u9a8c\u8bc1\u7801\u4f4d\u6570\u8f93\u5165\u9519\u8bef\uff01", Toast.LENGTH_LONG).show();
				break;
			case INDEPTH_REGISTER_MSG_PWD_ERR_INPUT_NUM:
				Toast.makeText(mCtx, "\u5bc6\u7801\u4f4d\u6570\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u8f93\u51656-10\u4f4d\u6570\u5b57\uff01", Toast.LENGTH_LONG).show();
				break;
				case INDEPTH_REGISTER_MSG_SERVICETERM_UNCHECKED:
				Toast.makeText(mCtx, "\u6ce8\u518c\u8bf7\u52fe\u9009\u4e0a\u670d\u52a1\u6761\u6b3e\uff01", Toast.LENGTH_LONG).show();
				break;
				case INDEPTH_REGISTER_MSG_SERVICE_TERMS:
				Intent intentServTerms = new Intent(mCtx, XjActivityServiceTerm.class);
				mCtx.startActivity(intentServTerms);
				break;

			default:
				// Codes with no case here only produce a debug toast.
				XjUtility.DbgToast(mCtx, "mSwithHandler: get msg  = " + msg.what);
				break;
			}
		}
	};

	/**
	 * Asks the server for the login name bound to mUuid. A name that isPhoneNumberValid accepts
	 * (returns 1) leads to the in-depth register check; anything else clears mLoginName and falls
	 * back to the quick register check.
	 */
	Runnable runnableLoadLoginName = new Runnable() {
		@Override
		public void run() {
			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();

			int nMsgCode;
			String strLoginName = xjHttpPhpJson.xjHttpLoadLoginName("http://203.0.113.10/xj/upload/user/", mUuid);

			if (XjInputCheck.isPhoneNumberValid(strLoginName) == 1) {
				// dbg:
				dbgIsClientServerStoredLoginNameMatched(strLoginName);

				mLoginName = strLoginName;
				nMsgCode = MSG_SWITCH_TO_CHECK_INDEPTH_REGISTER_STATUS;
			} else {
				mLoginName = "";
				nMsgCode = MSG_SWITCH_TO_CHECK_QUICK_REGISTER_STATUS;
			}

			// The result travels as a message so the handler, not this worker thread, acts on it.
			Message msg = new Message();
			msg.what = nMsgCode;
			mSwitchHandler.sendMessage(msg);
		}
	};

	/**
	 * If the server says mLoginName is fully registered and the UUID is not new, it asks whether
	 * that name is logged in on this device: not logged leads to the login page, otherwise
	 * straight to the user-id lookup. A new UUID always gets the login page; an unregistered name
	 * falls back to the quick register check.
	 */
	Runnable runnableCheckIndepthRegisterStatus = new Runnable() {
		@Override
		public void run() {
			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();

			int nMsgCode;
			int nRetRegister = xjHttpPhpJson.xjHttpIsIndepthRegistered("http://203.0.113.10/xj/upload/user/", mLoginName);
			if (nRetRegister == XjHttpPhpJson.RET_IS_INDEPTH_REGISTERED_TRUE) {
				if (!mIsFirstTime) {
					int nRetLogged = xjHttpPhpJson.xjHttpIsLogged("http://203.0.113.10/xj/upload/user/", mLoginName, mUuid);
					if (nRetLogged == XjHttpPhpJson.RET_IS_LOGGED_FAILSE)
						nMsgCode = MSG_SWITCH_TO_LAYOUT_LOGIN;
					else
						nMsgCode = MSG_SWTICH_TO_GET_USER_ID;
				} else {
					nMsgCode = MSG_SWITCH_TO_LAYOUT_LOGIN;
				}
			} else {
				nMsgCode = MSG_SWITCH_TO_CHECK_QUICK_REGISTER_STATUS;
			}

			Message msg = new Message();
			msg.what = nMsgCode;
			mSwitchHandler.sendMessage(msg);
		}
	};

	/**
	 * Defaults to the user-id lookup; only when the server reports no account for this UUID does
	 * it create one and then show the guide pager with the register page. The return of
	 * xjHttpQuickRegister is not examined, so the pager shows either way.
	 */
	Runnable runnableCheckQuickRegisterStatus = new Runnable() {
		@Override
		public void run() {
			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();

			int nMsgCode = MSG_SWTICH_TO_GET_USER_ID;
			int nRet = xjHttpPhpJson.xjHttpIsQuickRegistered("http://203.0.113.10/xj/upload/user/", mUuid);
			if (nRet == XjHttpPhpJson.RET_IS_QUICK_REGISTER_ACCOUNT_NOT_EXIST) { // indeed quick registered
				xjHttpPhpJson.xjHttpQuickRegister("http://203.0.113.10/xj/upload/user/", mUuid, 257);

				nMsgCode = MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER; // depth-register after quick registered
			}

			Message msg = new Message();
			msg.what = nMsgCode;
			mSwitchHandler.sendMessage(msg);
		}
	};

	/**
	 * Maps the server's login return to a handler code. Any return not listed keeps the default,
	 * so it proceeds to the user-id lookup exactly like RET_LOGIN_OK.
	 */
	Runnable runnableLogin = new Runnable() {
		@Override
		public void run() {
			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
			int nRet = xjHttpPhpJson.xjHttpLogin("http://203.0.113.10/xj/upload/user/", mLoginName, mLoginPwd, mUuid);
			int nMsgCode = MSG_SWTICH_TO_GET_USER_ID;
			if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED) {
				nMsgCode = MSG_LOGIN_FAILED;
			} else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_PWD_NO_MATCH) {
				nMsgCode = MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH;
			} else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_UUID_NO_MATCH) {
				nMsgCode = MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH;
			} else if (nRet == XjHttpPhpJson.RET_LOGIN_OK) {
				nMsgCode = MSG_SWTICH_TO_GET_USER_ID;
			}

			Message msg = new Message();
			msg.what = nMsgCode;
			mSwitchHandler.sendMessage(msg);
		}
	};

	/**
	 * Only RET_VERIFY_CODE_FAILED counts as a failure; every other return shows the sent-OK toast.
	 */
	Runnable runnableVerifyCode = new Runnable() {
		@Override
		public void run() {
			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
			int nRet = xjHttpPhpJson.xjHttpVerifyCodeSend("http://203.0.113.10/xj/upload/user/", XjHttpPhpJson.VERIFY_CODE_SEND_TYPE_INDEPTH_REGISTERING, mUuid, mLoginName);

			int nMsgCode;
			if (nRet == XjHttpPhpJson.RET_VERIFY_CODE_FAILED)
				nMsgCode = INDEPTH_REGISTER_MSG_VERIFY_SEND_FAILED;
			else
				nMsgCode = INDEPTH_REGISTER_MSG_VERIFY_SEND_OK;
			Message msg = new Message();
			msg.what = nMsgCode;
			mSwitchHandler.sendMessage(msg);
		}
	};

	/**
	 * Handler codes for layout switching and login. MSG_SWITCH_TO_LAYOUT_NONE serves only as the
	 * starting mCurrentLayout, and MSG_APP_QUIT only as a result code to the caller.
	 */
	static final int MSG_DEFAULT = 0x210;
	static final int MSG_SWITCH_TO_LAYOUT_NONE = 0x200;
	static final int MSG_SWITCH_TO_LAYOUT_LOGIN = 0x201;
	static final int MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER = 0x202;
	static final int MSG_SWITCH_TO_LAYOUT_MAIN = 0x203;
	static final int MSG_SWITCH_TO_LAYOUT_RETRIEVE_PWD = 0x204;
	static final int MSG_SWTICH_TO_GET_USER_ID = 0x205;
	static final int MSG_SWITCH_TO_CHECK_INDEPTH_REGISTER_STATUS = 0x206;
	static final int MSG_SWITCH_TO_CHECK_QUICK_REGISTER_STATUS = 0x207;
	static final int MSG_APP_QUIT = 0x208;
	static final int MSG_LOGIN_FAILED = 0x211;
	static final int MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH = 0x212;
	static final int MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH = 0x213;
	
	/**
	 * Codes for register-page toasts and actions, grouped by range: 0x60x register/login outcome,
	 * 0x61x phone input, 0x62x verify code, 0x63x password, 0x64x service terms.
	 */
	static final int INDEPTH_REGISTER_MSG_REG_FAILED = 0x602;
	static final int INDPETH_REGISTER_MSG_REG_FAILED_VERIFY_CODE_ERR = 0x603;
	static final int INDEPTH_REGISTER_MSG_REG_FAILED_LOGIN_NAME_EXIST = 0x604;
	static final int INDEPTH_REGISTER_MSG_LOGIN_FAILED = 0x605;
	static final int INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH = 0x606;
	static final int INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH = 0x607;
	static final int INDEPTH_REGISTER_MSG_REGISTERING = 0x608;
	static final int INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_INPUT_NUM = 0x610;
	static final int INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_HEAD = 0x611;
	static final int INDEPTH_REGISTER_MSG_VERIFY_SENDING = 0x620;
	static final int INDEPTH_REGISTER_MSG_VERIFY_SEND_FAILED = 0x621;
	static final int INDEPTH_REGISTER_MSG_VERIFY_SEND_OK = 0x622;
	static final int INDEPTH_REGISTER_MSG_PWD_ERR_INPUT_NUM = 0x630;
	static final int INDEPTH_REGISTER_MSG_VERIFY_CODE_ERR_INPUT_NUM = 0x623;
	static final int INDEPTH_REGISTER_MSG_SERVICETERM_UNCHECKED = 0x640;
	static final int INDEPTH_REGISTER_MSG_SERVICE_TERMS = 0x641;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Test", "XjActivityInit onCreate!");

		// for not dispaly the title in mobile phone:
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must follow requestWindowFeature, since window features cannot be requested once content
		// has been set.
		setContentView(R.layout.layout_init);

		mCtx = this;

		mLayoutInit = (RelativeLayout) findViewById(R.id.layout_init);

		// Runs before any worker thread because every Runnable reads mUuid.
		getUuid(mCtx);

		// The setting defaults to true; when disabled, startup skips straight to the login name
		// lookup.
		boolean bEnabledAppUpdate = XjUtility.loadSharedPreferencesBoolean("enabled_app_update", true, mCtx);
		if (bEnabledAppUpdate) {
			// If the version cannot be read, mVersionName stays empty and the check still runs
			// with it.
			try {
				mVersionName = XjAppUpdate.getVersionName(this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mProgressDialog = new ProgressDialog(mCtx);
			// The update runnable gets mSwitchHandler, so its outcome arrives here as
			// MSG_APP_UPDATE_* messages.
			mRunableAppUpdate = new XjRunableAppUpdate(mCtx, mSwitchHandler, mProgressDialog, mVersionName);
			new Thread(mRunableAppUpdate.runnableCheckVersionTask).start();
		} else {
			loadLoginName(mCtx);
		}
	}

	/**
	 * Reuses the stored UUID unless it is empty or isUuidExpired rejects it; in that case a new
	 * one is created, saved and mIsFirstTime is set, which later forces the login page.
	 */
	void getUuid(Context ctx) {
		mIsFirstTime = false;
		// first try to load from phone; create a new one if missing or expired:
		mUuid = XjUtility.loadSharedPreferencesString("uuid", ctx);
		if (mUuid.equals("") || XjUtility.isUuidExpired(mUuid)) {
			mUuid = XjUtility.getUuid(ctx);
			XjUtility.saveSharedPreferencesString("uuid", mUuid, ctx);
			mIsFirstTime = true;
		}
	}

	/**
	 * Uses mProgressDialog and mRunableAppUpdate, which onCreate creates only when app update is
	 * enabled, so it must only be called on that path.
	 */
	public void downloadApk() {
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(getString(R.string.title_apk_loading));
		mProgressDialog.show();
		new Thread(mRunableAppUpdate.runnableApkDownloadInstallTask).start();
	}

	/**
	 * Posting the cancel code makes the handler resume startup with loadLoginName.
	 */
	void msgAppUpdateCancelled() {
		Message msg = new Message();
		msg.what = XjRunableAppUpdate.MSG_APP_UPDATE_CANCEL;
		mSwitchHandler.sendMessage(msg);
	}

	/**
	 * Starts the login name lookup off the main thread; the result comes back through
	 * mSwitchHandler.
	 */
	void loadLoginName(Context ctx) {
		new Thread(runnableLoadLoginName).start();
	}

	/**
	 * Debug check only: it writes a log entry when both the stored and the server name are valid
	 * and the stored one does not end with the server one, and never changes the flow. mUserId may
	 * still be empty here because the user-id lookup runs later.
	 */
	private void dbgIsClientServerStoredLoginNameMatched(String serverLoginName) {
		String clientLoginName = XjUtility.loadSharedPreferencesString("login_name", mCtx);

		// didn't handle client saved loginName is invalid, and
		// server saved loginName is valid
		if (XjInputCheck.isPhoneNumberValid(clientLoginName) == 1 &&
			XjInputCheck.isPhoneNumberValid(serverLoginName) == 1 &&
			!clientLoginName.endsWith(serverLoginName)) {
			// add log:
			String dbgInfo = "Mismatch: clientLoginName = " + clientLoginName + ", serverLoginName = " + serverLoginName;
			XjDbgLog.addDbgLog(mUuid, mUserId, 1, dbgInfo);
		}
	}

	/**
	 * A known valid name is shown as the hint, not the text, so an empty field means "use the
	 * hint". If the field is empty and the hint is not a valid number, mLoginName keeps its
	 * previous value. The password is read at click time and login runs on a new thread.
	 */
	void initLayoutLogin(final RelativeLayout layoutLogin) {		
		final EditText editTextLoginName = (EditText) layoutLogin.findViewById(R.id.editText_phone);
		if (XjInputCheck.isPhoneNumberValid(mLoginName) == 1) {
			editTextLoginName.setHint(mLoginName);
		}

		Button btnLogin = (Button) layoutLogin.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String strLoginName = editTextLoginName.getText().toString();
				String strHint = editTextLoginName.getHint().toString();
				if (strLoginName.equals(""))
				{
					if (XjInputCheck.isPhoneNumberValid(strHint) == 1) /*Hint means its a valid loginName*/
                    {
                        mLoginName = strHint;
                    } 
				}
				else {
					mLoginName = strLoginName;
				}
			
				// Looked up on each click so the current text is used.
				EditText editTextLoginPwd = (EditText) layoutLogin.findViewById(R.id.editText_pwd);
				mLoginPwd = editTextLoginPwd.getText().toString();

				new Thread(runnableLogin).start();
			}
		});

		Button btnRetrievePwd = (Button) layoutLogin.findViewById(R.id.btn_retrieve_pwd);
		btnRetrievePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = MSG_SWITCH_TO_LAYOUT_RETRIEVE_PWD;
				mSwitchHandler.sendMessage(msg);
			}
		});

	}

	/**
	 * Wires the register page's buttons and checkbox. Views fetched through the activity's
	 * findViewById resolve only once this page is attached to the window.
	 */
	public void callbackInitLayoutIndepthRegister(RelativeLayout layoutIndepthRegister) {
		mBtnVerifyCode = (Button) layoutIndepthRegister.findViewById(R.id.btn_verify);
		// On the VmWare version no send listener is set; the verification field is pre-filled with
		// a fixed value instead.
		if (!XjUtility.isVmWareVersion()) {
			mBtnVerifyCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					EditText editTextLoginName = (EditText) findViewById(R.id.editText_phone);
					mLoginName = editTextLoginName.getText().toString();

					// isPhoneNumberValid returns 1 when valid; -1 maps to the length toast and -2
					// to the first-digit toast. Any other non-1 value keeps the sending toast but
					// sends nothing.
					int nMsgCode = INDEPTH_REGISTER_MSG_VERIFY_SENDING;
					int nRet = XjInputCheck.isPhoneNumberValid(mLoginName);
					if (nRet != 1) {
						if (nRet == -1) {
							nMsgCode = INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_INPUT_NUM;
						} else if (nRet == -2) {
							nMsgCode = INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_HEAD;
						}
					} else {
						// Disables the button for a 60 second countdown while the code is sent in
						// parallel.
						new CountDownTask().execute(60);
						new Thread(runnableVerifyCode).start();
					}

					Message msg = new Message();
					msg.what = nMsgCode;
					mSwitchHandler.sendMessage(msg);
				}
			});
		} else {
			EditText editVerifyCode = (EditText) findViewById(R.id.editText_verify);
			editVerifyCode.setText("9999");
		}

		Button btnIndepthRegister = (Button) layoutIndepthRegister.findViewById(R.id.btn_indepth_register);
		btnIndepthRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText editTextLoginName = (EditText) findViewById(R.id.editText_phone);
				mLoginName = editTextLoginName.getText().toString();

				EditText editTextVerifyCode = (EditText) findViewById(R.id.editText_verify);
				mVerifyCode = editTextVerifyCode.getText().toString();

				EditText editTextLoginPwd = (EditText) findViewById(R.id.editText_pwd);
				mLoginPwd = editTextLoginPwd.getText().toString();

				// Checks run in order phone, verify code, password, service terms, and the first
				// failure picks the toast. Only when all pass is the register thread started,
				// together with the registering toast.
				int nMsgCode = INDEPTH_REGISTER_MSG_REGISTERING;
				int nRet = XjInputCheck.isPhoneNumberValid(mLoginName);
				if (nRet != 1) {
					if (nRet == -1) {
						nMsgCode = INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_INPUT_NUM;
					} else if (nRet == -2) {
						nMsgCode = INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_HEAD;
					}
				} else if (XjInputCheck.isVerifyCodeValid(mVerifyCode) != 1) {
					nMsgCode = INDEPTH_REGISTER_MSG_VERIFY_CODE_ERR_INPUT_NUM;
				} else if (XjInputCheck.isPwdValid(mLoginPwd) != 1) {
					nMsgCode = INDEPTH_REGISTER_MSG_PWD_ERR_INPUT_NUM;
				} else if (!mServiceTermChecked) { 
					nMsgCode = INDEPTH_REGISTER_MSG_SERVICETERM_UNCHECKED; 
				} else {
				    new Thread(runnableIndepthRegisterLogin).start();
				}
                

				Message msg = new Message();
				msg.what = nMsgCode;
				mSwitchHandler.sendMessage(msg);
			}
		});

		Button btnSkip = (Button) layoutIndepthRegister.findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Skipping goes to the user-id lookup, which falls back to the UUID when
				// mLoginName is not a valid number.
				Message msg = new Message();
				msg.what = MSG_SWTICH_TO_GET_USER_ID;
				mSwitchHandler.sendMessage(msg);
			}
		});

		mServiceTermCheckbox = (CheckBox) findViewById(R.id.checkbox_service_terms);
		mServiceTermCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mServiceTermChecked = isChecked;
			}
		});
		
		Button btnServTerms = (Button) findViewById(R.id.btn_service_terms);
		btnServTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = INDEPTH_REGISTER_MSG_SERVICE_TERMS;
				mSwitchHandler.sendMessage(msg);
			}
		});

		Button btnGoLogin = (Button) layoutIndepthRegister.findViewById(R.id.btn_go_login);
		btnGoLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = MSG_SWITCH_TO_LAYOUT_LOGIN;
				mSwitchHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Builds three pages: two guide pages followed by the register page that
	 * callbackInitLayoutIndepthRegister wires.
	 */
	void initUserGuide(ViewPager layoutUserGuide) {
		List<View> listView = new ArrayList<View>();

		LayoutInflater inflater = getLayoutInflater();
		listView.add(inflater.inflate(R.layout.layout_userguide01, null));
		listView.add(inflater.inflate(R.layout.layout_userguide02, null));
		listView.add(inflater.inflate(R.layout.layout_init_indepth_register, null));

		layoutUserGuide.setAdapter(new XjUtilityPagerAdapter(listView, this));
	}

	/**
	 * Only a successful password retrieval moves on to the user-id lookup; any other result leaves
	 * the login page showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_REQUEST_CODE_RETRIEVE_PWD:
			if (resultCode == XjActivityRetrievePwd.RETRIEVE_PWD_MSG_OK) {
				Message msg = new Message();
				msg.what = MSG_SWTICH_TO_GET_USER_ID;
				mSwitchHandler.sendMessage(msg);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Time of the last back press that showed the exit toast; 0 until then.
	 */
	long mExitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two presses within 2000 ms quit. Example: a press at t=0 toasts and sets mExitTime;
			// a press at t=1500 finishes; a press at t=2500 instead toasts again and resets the
			// timer.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "\u8bf7\u5728\u6309\u4e00\u6b21\u8fd4\u56de\u9000\u51fa", Toast.LENGTH_LONG).show();
				mExitTime = System.currentTimeMillis();
			} else {
				this.setResult(MSG_APP_QUIT, null);
				finish();
			}
		} else
			bRet = super.onKeyDown(keyCode, event);

		return bRet;
	}

	/**
	 * Counts down from params[0] seconds on a background thread and publishes each value to the
	 * button label; execute(60) shows 60 down to 1, then onPostExecute restores the label and
	 * re-enables the button.
	 */
	private class CountDownTask extends AsyncTask<Integer, Integer, Void> {  
        @Override  
        protected Void doInBackground(Integer... params) {
			for (int i = params[0]; i > 0; i--) {
				publishProgress(i);
				try {
					// An interruption is only logged; the loop continues with the next second.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.i("Test", "doInBackground exit");
			return null;
		}

		@Override  
		protected void onProgressUpdate(Integer... progress) {
			String sRemainTime = "\u5269\u4f59\u65f6\u95f4: " + progress[0] + "\u79d2";
			mBtnVerifyCode.setText(sRemainTime);
		}
		
		@Override
		protected void onPreExecute() {
			mBtnVerifyCode.setEnabled(false);
			Log.i("Test", "onPreExecute");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mBtnVerifyCode.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
			mBtnVerifyCode.setEnabled(true);
			Log.i("Test", "onPostExecute");
		}
	}
	
	/**
	 * With a valid mLoginName it fetches the user id by name and marks the device as locally
	 * logged; otherwise it clears the name and fetches the id by UUID. The three preferences are
	 * saved before MSG_SWITCH_TO_LAYOUT_MAIN is posted so they are in place when the activity
	 * finishes.
	 */
	Runnable runnableGetUserId = new Runnable() {
		@Override
		public void run() {
			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();

			String strUserId;
			int nMsgCode = MSG_SWITCH_TO_LAYOUT_MAIN;
			boolean bLocalLogged = false;
			if (XjInputCheck.isPhoneNumberValid(mLoginName) == 1) {
				bLocalLogged = true;
				strUserId = xjHttpPhpJson.xjHttpGetUserIdFromLoginName("http://203.0.113.10/xj/upload/user/", mLoginName);
			} else {
				mLoginName = ""; // LoginName is invalid, clear it
				strUserId = xjHttpPhpJson.xjHttpGetUserIdFromUuid("http://203.0.113.10/xj/upload/user/", mUuid);
			}
			mUserId = strUserId;

			XjUtility.saveSharedPreferencesBoolean("is_local_terminal_logged", bLocalLogged, mCtx);
			XjUtility.saveSharedPreferencesString("login_name", mLoginName, mCtx);
			XjUtility.saveSharedPreferencesString("user_id", mUserId, mCtx);

			Message msg = new Message();
			msg.what = nMsgCode;
			mSwitchHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Registers with the encrypted verify code, then logs in with the same name and password. A
	 * register return matched by no branch keeps nMsgCode at its default, so the flow goes on to
	 * the user-id lookup; likewise any login return not listed counts as success.
	 */
	Runnable runnableIndepthRegisterLogin = new Runnable() {
		@Override
		public void run() {
			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
			int nMsgCode = MSG_SWTICH_TO_GET_USER_ID;
			
			String verifyCode = XjEncrypt.VerifyCodeEncrypt("1", mVerifyCode);	
			
			// register then login loginName, loginPwd, uuid
			int nRet = xjHttpPhpJson.xjHttpIndepthRegister("http://203.0.113.10/xj/upload/user/", mUuid, mLoginName, mLoginPwd, verifyCode);
			if (nRet != XjHttpPhpJson.RET_INDEPTH_REGISTER_OK) {
				if (nRet == XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED_LOGIN_NAME_EXIST)
					nMsgCode = INDEPTH_REGISTER_MSG_REG_FAILED_LOGIN_NAME_EXIST;
				else if (nRet == XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED)
					nMsgCode = INDEPTH_REGISTER_MSG_REG_FAILED;
				else if (nRet == XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED_VERIFY_CODE_ERR)
					nMsgCode = INDPETH_REGISTER_MSG_REG_FAILED_VERIFY_CODE_ERR;
			}else {
				// login:
				nRet = xjHttpPhpJson.xjHttpLogin("http://203.0.113.10/xj/upload/user/", mLoginName, mLoginPwd, mUuid);
				if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED) {
					nMsgCode = INDEPTH_REGISTER_MSG_LOGIN_FAILED;
				} else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_PWD_NO_MATCH) {
					nMsgCode = INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH;
				} else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_UUID_NO_MATCH) {
					nMsgCode = INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH;
				} else {
					nMsgCode = MSG_SWTICH_TO_GET_USER_ID; // register and login succeeded
				}
			}

			Message msg = new Message();
			msg.what = nMsgCode;
			mSwitchHandler.sendMessage(msg);
		}
	};

}
