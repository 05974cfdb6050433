/*
 * Robolectric tests of XjActivityInit's start flow against the test server in mServer: uuid
 * renewal, the version check with its download and install, the three-page guide, register and
 * login, skip, automatic entry, the mismatch debug log and the double back to quit. Each test
 * starts the app with startApp and waits on activity fields such as mCurrentLayout,
 * mProgressDialog and mExitTime, which it reads or changes directly. Helpers here idle the main
 * looper after clicks, reach the guide's register page, and check the common outcome of entering
 * main.
 */
package com.zalvilor.xj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class XjActivityInitTest extends XjTestBase {
	/**
	 * Passes isPhoneNumberValid: 11 digits starting with 1.
	 */
	static final String PHONE = "13800000001";
	/**
	 * Passes isPwdValid: 6 digits, the lowest length allowed.
	 */
	static final String PWD = "123456";

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static String pref(String key) {
		return XjUtility.loadSharedPreferencesString(key, ctx());
	}

	/**
	 * Idling the main looper runs the work the click posted to the main thread, so toasts from the
	 * local checks exist when the caller asserts.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls because the layout switch happens after the start work finishes, not during startApp.
	 */
	static void waitLayout(XjActivityInit init, int layout) {
		waitFor(() -> init.mCurrentLayout == layout);
	}

	/**
	 * Starts the app with no account, waits for the guide, then pages to item 2, the last of the
	 * three pages, which XjUtilityPagerAdapter wires through callbackInitLayoutIndepthRegister the
	 * first time it is instantiated.
	 */
	XjActivityInit guide() {
		XjActivityInit init = startApp();
		waitLayout(init, XjActivityInit.MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER);
		((ViewPager) init.findViewById(R.id.viewpager_userguide)).setCurrentItem(2);
		// The register button exists only after that wiring, so the wait covers it.
		waitFor(() -> init.findViewById(R.id.btn_indepth_register) != null);
		// Cleared so later checks see only activities the test itself starts.
		shadowOf(init).clearNextStartedActivities();
		return init;
	}

	/**
	 * Entering main means the init activity finishes with result code 515, a non-empty expected
	 * user id equals the stored user_id, and is_local_terminal_logged equals logged.
	 */
	void assertMain(XjActivityInit init, String userId, boolean logged) {
		waitFor(init::isFinishing);
		assertEquals(515, shadowOf(init).getResultCode());
		assertFalse(userId.isEmpty());
		assertEquals(userId, pref("user_id"));
		// The default passed is !logged, so a missing key fails the check in either case.
		assertEquals(logged, XjUtility.loadSharedPreferencesBoolean("is_local_terminal_logged", !logged, ctx()));
	}

	/** Jobs 1, 3: an expired uuid is renewed; same version goes on; quick register -> three-page guide. */
	@Test
	public void startRenewsUuidAndQuickRegisters() {
		// The time part 1000 is milliseconds after the epoch, far older than UUID_LIFETIME_MS, so
		// the start has to replace this uuid.
		XjUtility.saveSharedPreferencesString("uuid", "old_1000", ctx());
		XjActivityInit init = startApp();
		waitLayout(init, XjActivityInit.MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER);
		String uuid = pref("uuid");
		assertNotEquals("old_1000", uuid);
		assertFalse(XjUtility.isUuidExpired(uuid));
		// The renewed uuid is checked on the server directly; 2 is the answer the test expects
		// once quick register has run.
		assertEquals(2, new XjHttpPhpJson().xjHttpIsQuickRegistered(URL, uuid));
		// Three pages, matching the adapter's view list whose last page is the register page.
		assertEquals(3, ((ViewPager) init.findViewById(R.id.viewpager_userguide)).getAdapter().getCount());
		// With the server's version left as it is, no update dialog appears.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Job 2: a new version -> toast + dialog; OK downloads with progress and starts the installer. */
	@Test
	public void updateOkDownloadsAndInstalls() {
		// A version name that differs from the installed one makes the start offer an update.
		mServer.setVersion("2.0_x");
		XjActivityInit init = startApp();
		waitToast("\u53d1\u73b0\u65b0\u7248\u672c\uff0c\u8bf7\u66f4\u65b0!");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(init).clearNextStartedActivities();
		dialog.findViewById(R.id.button_ok_check).performClick();
		// The progress dialog must show as soon as OK is clicked, before the download ends.
		assertTrue(init.mProgressDialog.isShowing());
		waitFor(() -> shadowOf(init).peekNextStartedActivity() != null);
		Intent intent = shadowOf(init).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The installer intent must point at the whole downloaded file; 64 * 1024 bytes is the
		// size this test expects the server to serve.
		assertEquals(64 * 1024, new File(intent.getData().getPath()).length());
		// The progress dialog has to close once the installer is started.
		waitFor(() -> !init.mProgressDialog.isShowing());
	}

	/** Jobs 1, 2: Cancel goes on to the guide; with enabled_app_update off the next start enters main unasked. */
	@Test
	public void updateCancelOrDisabledGoesOn() {
		mServer.setVersion("2.0_x");
		XjActivityInit init = startApp();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// Cancel skips the download and lets the start go on to the guide.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel_check).performClick();
		waitLayout(init, XjActivityInit.MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER);
		ShadowDialog.reset();
		// With this preference off, the next start must skip the version check's prompt.
		XjUtility.saveSharedPreferencesBoolean("enabled_app_update", false, ctx());
		// The method reference binds to the second activity when it is evaluated, so the wait is
		// on that new start.
		waitFor(startApp()::isFinishing);
		// No dialog since the reset shows the second start asked nothing.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Job 2: server unreachable at start -> toast, then the start goes on. */
	@Test
	public void unreachableServerToasts() {
		// Stopping the server before the start makes the version check itself fail.
		mServer.stop();
		XjActivityInit init = startApp();
		waitToast("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
		waitLayout(init, XjActivityInit.MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER);
	}

	/** Job 2: a failed download closes the progress dialog, toasts and goes on. */
	@Test
	public void updateDownloadFailsGoesOn() {
		mServer.setVersion("2.0_x");
		XjActivityInit init = startApp();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// Stopping the server only after the dialog appears lets the version check succeed and
		// makes only the download fail.
		mServer.stop();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok_check).performClick();
		waitToast("\u4e0b\u8f7d\u65b0\u7248\u672c\u5931\u8d25");
		assertFalse(init.mProgressDialog.isShowing());
		waitLayout(init, XjActivityInit.MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER);
	}

	/** Job 4: the register page's checks and the server's refusals toast and stay. */
	@Test
	public void registerChecks() {
		// A second phone is registered first so that the already-registered refusal can be reached
		// below.
		registerPhone(XjUtility.getUuid(ctx()), "13800000002", PWD);
		XjActivityInit init = guide();
		// Each row is phone, verify code, password and the expected toast; the rows follow the
		// order of the checks (phone length, first digit, verify code length, password length,
		// then the terms box), each passing every earlier check.
		String[][] cases = {
			{ "", "", "", "\u624b\u673a\u8f93\u5165\u4f4d\u6570\u4e0d\u5bf9\uff0c\u8bf7\u8f93\u516511\u4f4d\u624b\u673a\u53f7\uff01" },
			{ "23800000000", "", "", "\u624b\u673a\u53f7\u9996\u4f4d\u6570\u5b57\u5e94\u4e3a1\uff01" },
			{ PHONE, "12", "", "\u9a8c\u8bc1\u7801\u4f4d\u6570\u8f93\u5165\u9519\u8bef\uff01" },
			{ PHONE, "1234", "12", "\u5bc6\u7801\u4f4d\u6570\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u8f93\u51656-10\u4f4d\u6570\u5b57\uff01" },
			{ PHONE, "1234", PWD, "\u6ce8\u518c\u8bf7\u52fe\u9009\u4e0a\u670d\u52a1\u6761\u6b3e\uff01" } };
		for (String[] c : cases) {
			type(init, R.id.editText_phone, c[0]);
			type(init, R.id.editText_verify, c[1]);
			type(init, R.id.editText_pwd, c[2]);
			click(init, R.id.btn_indepth_register);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		type(init, R.id.editText_phone, "123");
		// The verify button runs the same phone-length check, so it shows the first row's toast.
		click(init, R.id.btn_verify);
		assertEquals(cases[0][3], ShadowToast.getTextOfLatestToast());
		((CheckBox) init.findViewById(R.id.checkbox_service_terms)).setChecked(true);
		type(init, R.id.editText_phone, PHONE);
		// Every local check now passes, so the refusal comes from the server and is awaited rather
		// than read at once.
		click(init, R.id.btn_indepth_register);
		waitToast("\u6ce8\u518c\u5931\u8d25,\u9a8c\u8bc1\u7801\u4e0d\u5339\u914d\uff01");
		type(init, R.id.editText_phone, "13800000002");
		click(init, R.id.btn_indepth_register);
		waitToast("\u6ce8\u518c\u5931\u8d25,\u624b\u673a\u53f7\u5df2\u6ce8\u518c\uff01");
		assertFalse(init.isFinishing());
		// Neither refusal leaves an account for PHONE on the server.
		assertNull(mServer.getAccount(PHONE));
	}

	/** Job 4: send verify code (button counts down), register then login -> user id -> main. */
	@Test
	public void registerLogsInAndEntersMain() {
		XjActivityInit init = guide();
		type(init, R.id.editText_phone, PHONE);
		click(init, R.id.btn_verify);
		// The button is disabled right after the click while it counts down.
		assertFalse(init.findViewById(R.id.btn_verify).isEnabled());
		waitToast("\u9a8c\u8bc1\u7801\u53d1\u9001\u5b8c\u6210\uff0c\u8bf7\u67e5\u770b\uff01");
		// Uses the code the server issued for PHONE, so register can succeed.
		type(init, R.id.editText_verify, mServer.getVerifyCode(PHONE));
		type(init, R.id.editText_pwd, PWD);
		((CheckBox) init.findViewById(R.id.checkbox_service_terms)).setChecked(true);
		click(init, R.id.btn_indepth_register);
		waitFor(init::isFinishing);
		assertMain(init, mServer.getAccount(PHONE).get("user_id"), true);
		// The server records the device's stored uuid as the one logged in for this account.
		assertEquals(pref("uuid"), mServer.getAccount(PHONE).get("logged_uuid"));
		assertEquals(PHONE, pref("login_name"));
	}

	/** Job 4: skip -> user id from the uuid -> main. */
	@Test
	public void skipEntersMain() {
		XjActivityInit init = guide();
		click(init, R.id.btn_skip);
		// The expected id is the server's own answer for the stored uuid, and skip leaves the
		// terminal marked as not logged.
		assertMain(init, new XjHttpPhpJson().xjHttpGetUserIdFromUuid(URL, pref("uuid")), false);
	}

	/** Job 4: terms button -> service terms screen; go-to-login -> login page. */
	@Test
	public void termsAndGoLogin() {
		XjActivityInit init = guide();
		click(init, R.id.btn_service_terms);
		Intent intent = shadowOf(init).getNextStartedActivity();
		assertEquals(XjActivityServiceTerm.class.getName(), intent.getComponent().getClassName());
		Activity terms = Robolectric.buildActivity(XjActivityServiceTerm.class, intent).setup().get();
		// The terms screen must show the service_terms string resource.
		assertEquals(terms.getString(R.string.service_terms), text(terms.findViewById(R.id.textView_service_term)));
		click(init, R.id.btn_go_login);
		// Going to login is a local layout switch, so it is checked with no wait.
		assertEquals(XjActivityInit.MSG_SWITCH_TO_LAYOUT_LOGIN, init.mCurrentLayout);
		assertTrue(init.findViewById(R.id.btn_login).isShown());
	}

	/** Job 5: a logged-out registered phone logs in on Init (failures toast) -> user id -> main. */
	@Test
	public void loginOnInit() {
		String uuid = device();
		registerPhone(uuid, PHONE, PWD);
		// Logging out on the server makes the next start show the login page rather than enter
		// main.
		new XjHttpPhpJson().xjHttpLogout(URL, PHONE);
		XjActivityInit init = startApp();
		waitLayout(init, XjActivityInit.MSG_SWITCH_TO_LAYOUT_LOGIN);
		// The login page puts the registered phone in the phone field's hint.
		assertEquals(PHONE, ((EditText) init.findViewById(R.id.editText_phone)).getHint().toString());
		type(init, R.id.editText_pwd, "654321");
		click(init, R.id.btn_login);
		waitToast("\u767b\u9646\u5931\u8d25\uff0c\u624b\u673a\u53f7\u548c\u5bc6\u7801\u4e0d\u5339\u914d\uff01");
		type(init, R.id.editText_phone, "13900000009");
		type(init, R.id.editText_pwd, PWD);
		click(init, R.id.btn_login);
		waitToast("\u767b\u9646\u5931\u8d25\uff01");
		assertFalse(init.isFinishing());
		// With the phone field empty, the login is expected to succeed for PHONE, the phone shown
		// in the hint.
		type(init, R.id.editText_phone, "");
		click(init, R.id.btn_login);
		assertMain(init, mServer.getAccount(PHONE).get("user_id"), true);
		assertEquals(uuid, mServer.getAccount(PHONE).get("logged_uuid"));
	}

	/** Job 6: registered and still logged here -> user id -> main, without a debug log. */
	@Test
	public void autoEnter() {
		String uuid = device();
		registerPhone(uuid, PHONE, PWD);
		XjActivityInit init = startApp();
		assertMain(init, mServer.getAccount(PHONE).get("user_id"), true);
		assertEquals(uuid, pref("uuid"));
		assertEquals(PHONE, pref("login_name"));
		// Matching phones on client and server write no debug log.
		assertTrue(mServer.getDbgLogs().isEmpty());
		enterMain(init);
	}

	/** Job 17: a stored phone that differs from the server's -> addDbgLog. */
	@Test
	public void dbgLogOnPhoneMismatch() {
		String uuid = device();
		registerPhone(uuid, PHONE, PWD);
		// A stored login name that differs from the server's registered phone triggers the debug
		// log.
		XjUtility.saveSharedPreferencesString("login_name", "13800000099", ctx());
		XjActivityInit init = startApp();
		waitFor(init::isFinishing);
		Map<String, String> log = mServer.getDbgLogs().get(0);
		assertEquals(uuid, log.get("uuid"));
		assertEquals("1", log.get("dbg_id"));
		// The log carries dbg_id 1 and both names, client first, in this exact format.
		assertEquals("Mismatch: clientLoginName = 13800000099, serverLoginName = " + PHONE, log.get("dbg_info"));
	}

	/** Job 18: back on Init toasts; a second back within 2 s quits the app, a later one does not. */
	@Test
	public void backTwiceQuits() {
		XjActivityInit init = startApp();
		waitLayout(init, XjActivityInit.MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		init.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("\u8bf7\u5728\u6309\u4e00\u6b21\u8fd4\u56de\u9000\u51fa", ShadowToast.getTextOfLatestToast());
		// Moves the first press 2.1 s into the past, beyond the 2 s window, so the next press only
		// repeats the toast and restarts the window.
		init.mExitTime -= 2100;
		init.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(init.isFinishing());
		// This third press comes within the window and finishes the activity.
		init.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(init.isFinishing());
		// Feeding init's result code back to mMain checks that main finishes as well, so the whole
		// app quits.
		shadowOf(mMain).receiveResult(new Intent(mMain, XjActivityInit.class), shadowOf(init).getResultCode(), null);
		assertTrue(mMain.isFinishing());
	}
}
