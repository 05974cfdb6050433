/*
 * Robolectric tests for the user fragment in main. They cover which layout it shows for each
 * server state, its points, gifts, address and password entries, logout, login and in-depth
 * register. loggedMain registers PHONE on this device and opens the menu in its logged layout.
 * open clicks the user button, and shows polls until both mCurrentLayoutUser and the logo title
 * match, since the fragment settles only after server replies. click taps a fragment view and
 * returns the activity started for a result.
 */
package com.zalvilor.xj.ui;

import static com.zalvilor.xj.ui.XjFragmentUser.MSG_SWITCH_TO_LAYOUT_LOGIN;
import static com.zalvilor.xj.ui.XjFragmentUser.MSG_SWITCH_TO_LAYOUT_USER_LOGGED;
import static com.zalvilor.xj.ui.XjFragmentUser.MSG_SWITCH_TO_LAYOUT_USER_UNREGISTERED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class XjFragmentUserTest extends XjTestBase {
	/**
	 * Phone and password registered by most tests, and expected as the logged title and login
	 * hint.
	 */
	static final String PHONE = "13800138000";
	static final String PWD = "123456";

	/**
	 * After registering on this device, the menu must open in the logged layout with PHONE as its
	 * title before a test starts.
	 */
	void loggedMain() {
		registerPhone(device(), PHONE, PWD);
		enterMain(startApp());
		open(MSG_SWITCH_TO_LAYOUT_USER_LOGGED, PHONE);
	}

	/**
	 * Every click of the user button refreshes the menu, so open also shows how the fragment
	 * reacts to the server's current state.
	 */
	void open(int layout, String title) {
		mMain.findViewById(R.id.btn_user).performClick();
		shows(layout, title);
	}

	/**
	 * Both the layout constant and the title text must match before the poll ends.
	 */
	void shows(int layout, String title) {
		waitFor(() -> mMain.mFragmentUser.mCurrentLayoutUser == layout && title.equals(text(view(R.id.textView_user_logo_title))));
	}

	/**
	 * Views come from the fragment's own view, not from the activity.
	 */
	View view(int id) {
		return mMain.mFragmentUser.getView().findViewById(id);
	}

	/**
	 * Returns null when the click started no activity for a result.
	 */
	IntentForResult click(int id) {
		view(id).performClick();
		return shadowOf(mMain).getNextStartedActivityForResult();
	}

	/** Job 12: the menu follows the server: logged (title: phone), then logged out there -> login layout. */
	@Test
	public void openFollowsServer() {
		loggedMain();
		// The account is logged out on the server alone, and reopening the menu must notice it.
		new XjHttpPhpJson().xjHttpLogout(URL, PHONE);
		// Out of the logged state the title becomes "O-CHICK", and the phone field keeps PHONE as
		// its hint.
		open(MSG_SWITCH_TO_LAYOUT_LOGIN, "O-CHICK");
		assertEquals(PHONE, ((EditText) view(R.id.editText_phone)).getHint().toString());
	}

	/** Job 13: points and gifts open the web screen with the user id. */
	@Test
	public void pointsAndGifts() {
		loggedMain();
		String userId = mServer.getAccount(PHONE).get("user_id");
		// Each intent is taken right after its click so the points and gifts intents cannot be
		// mixed up.
		view(R.id.sublayout_points_mg).performClick();
		Intent points = shadowOf(mMain).getNextStartedActivity();
		view(R.id.sublayout_gift_mg).performClick();
		Intent gifts = shadowOf(mMain).getNextStartedActivity();
		assertEquals(XjActivityUsersettingWebView.class.getName(), points.getComponent().getClassName());
		assertEquals(URL + "index.php?route=account/user_points&user_id=" + userId, points.getStringExtra("url"));
		assertEquals(XjActivityUsersettingWebView.class.getName(), gifts.getComponent().getClassName());
		assertEquals(URL + "index.php?route=account/user_gifts&user_id=" + userId, gifts.getStringExtra("url"));
	}

	/** Job 13: address: save reaches the server; result 1793 refreshes the menu; saving it untouched keeps it. */
	@Test
	public void address() {
		loggedMain();
		// The address entry starts its input screen for a result, which is then built from the
		// same intent.
		IntentForResult started = click(R.id.sublayout_address_mg);
		XjActivityUserInputAccountInfo info = build(started.intent, XjActivityUserInputAccountInfo.class);
		type(info, R.id.editText_account_info, "北京市海淀区");
		info.findViewById(R.id.btn_set_acccount_info).performClick();
		waitFor(info::isFinishing);
		assertEquals("北京市海淀区", mServer.getAccount(PHONE).get("address"));
		// The result code the input screen set is delivered to main, which must then refresh
		// mAddress from the server.
		shadowOf(mMain).receiveResult(started.intent, shadowOf(info).getResultCode(), null);
		waitFor(() -> "北京市海淀区".equals(mMain.mFragmentUser.mAddress));
		// Saving a second time without typing must leave the server's address unchanged.
		info = build(click(R.id.sublayout_address_mg).intent, XjActivityUserInputAccountInfo.class);
		info.findViewById(R.id.btn_set_acccount_info).performClick();
		waitFor(info::isFinishing);
		assertEquals("北京市海淀区", mServer.getAccount(PHONE).get("address"));
	}

	/** Job 13: password change: old = new, new != confirm and a wrong old one toast; else the server's password changes. */
	@Test
	public void pwdChange() {
		loggedMain();
		view(R.id.sublayout_pwd_mg).performClick();
		XjActivityUserPwdChange change = build(shadowOf(mMain).getNextStartedActivity(), XjActivityUserPwdChange.class);
		// Each row holds old, new and confirm passwords and the expected toast. The first three
		// fail and the last succeeds, so the order matters because only the last row changes the
		// server's password.
		String[][] cases = { { PWD, PWD, PWD, "新旧密码相同！" }, { PWD, "654321", "654320", "新密码不等于确认密码！" },
			{ "111111", "654321", "654321", "登入密码修改失败！" }, { PWD, "654321", "654321", "登入密码修改成功！" } };
		for (String[] c : cases) {
			type(change, R.id.editText_pwd_old, c[0]);
			type(change, R.id.editText_pwd_new, c[1]);
			type(change, R.id.editText_pwd_new_confirm, c[2]);
			change.findViewById(R.id.btn_pwd_change).performClick();
			waitToast(c[3]);
		}
		assertEquals("654321", mServer.getAccount(PHONE).get("pwd"));
	}

	/** Job 13: logout logs out on the server, shows the login layout and clears the logged pref. */
	@Test
	public void logout() {
		loggedMain();
		view(R.id.btn_logout).performClick();
		waitFor(() -> mMain.mFragmentUser.mCurrentLayoutUser == MSG_SWITCH_TO_LAYOUT_LOGIN);
		// An empty logged_uuid shows that the logout reached the server.
		assertEquals("", mServer.getAccount(PHONE).get("logged_uuid"));
		// The default true makes this fail if the preference is missing; it passes only when
		// logout stored false.
		assertFalse(XjUtility.loadSharedPreferencesBoolean("is_local_terminal_logged", true, mMain));
	}

	/** Jobs 12, 14: unregistered layout -> go to login; retrieve password; wrong password toasts; login saves state, refreshes main, shows the logged layout. */
	@Test
	public void login() {
		// Registering on another device id makes this device see the unregistered layout.
		registerPhone("other-device", PHONE, PWD);
		enterMain(startNew());
		open(MSG_SWITCH_TO_LAYOUT_USER_UNREGISTERED, "O-CHICK");
		view(R.id.btn_go_login).performClick();
		waitFor(() -> mMain.mFragmentUser.mCurrentLayoutUser == MSG_SWITCH_TO_LAYOUT_LOGIN);
		// The retrieve button must start XjActivityRetrievePwd for a result with request code 276.
		IntentForResult retrieve = click(R.id.btn_retrieve_pwd);
		assertEquals(276, retrieve.requestCode);
		assertEquals(XjActivityRetrievePwd.class.getName(), retrieve.intent.getComponent().getClassName());
		((EditText) view(R.id.editText_phone)).setText(PHONE);
		((EditText) view(R.id.editText_pwd)).setText("654321");
		// The wrong password "654321" must be refused with a toast before the right one is tried.
		view(R.id.btn_login).performClick();
		waitToast("登入手机号或密码不匹配！");
		((EditText) view(R.id.editText_pwd)).setText(PWD);
		view(R.id.btn_login).performClick();
		shows(MSG_SWITCH_TO_LAYOUT_USER_LOGGED, PHONE);
		String userId = mServer.getAccount(PHONE).get("user_id");
		// The default false makes this pass only when login stored true.
		assertTrue(XjUtility.loadSharedPreferencesBoolean("is_local_terminal_logged", false, mMain));
		assertEquals(userId, XjUtility.loadSharedPreferencesString("user_id", mMain));
		// A successful login must also reload main's feed for the new user id.
		assertEquals(URL + "index.php?route=account/user_ads&user_id=" + userId, shadowOf(mMain.mWebViewMain).getLastLoadedUrl());
	}

	/** Job 14: in-depth register from the unregistered layout: checks toast, terms open, register + login; result 1537 refreshes the menu. */
	@Test
	public void indepthRegister() {
		enterMain(startNew());
		open(MSG_SWITCH_TO_LAYOUT_USER_UNREGISTERED, "O-CHICK");
		// In-depth register is started for a result with request code 275.
		IntentForResult started = click(R.id.btn_indepth_register);
		assertEquals(275, started.requestCode);
		XjActivityUserIndepthRegister reg = build(started.intent, XjActivityUserIndepthRegister.class);
		reg.findViewById(R.id.btn_service_terms).performClick();
		// The main looper is idled so the posted start of the terms screen runs before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(XjActivityServiceTerm.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		type(reg, R.id.editText_phone, PHONE);
		reg.findViewById(R.id.btn_verify).performClick();
		waitToast("验证码发送完成，请查看！");
		// The code in the last row is read from the server when the array is built, after the
		// verify click above had it sent.
		String[][] cases = { { "1380013800", "", "", "手机输入位数不对，请输入11位手机号！" }, { "23800138000", "", "", "手机号首位数字应为1！" },
			{ PHONE, "12", "", "验证码位数输入错误！" }, { PHONE, "1234", "12", "密码位数输入错误，请输入6-10位数字！" },
			{ PHONE, "1234", PWD, "注册请勾选上服务条款！" }, { PHONE, "0000", PWD, "注册失败,验证码不匹配！" },
			{ PHONE, mServer.getVerifyCode(PHONE), PWD, "注册成功！" } };
		// The terms box is ticked only from row 5 on, so row 4 fails on the box alone and row 5
		// fails on the wrong code "0000".
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			type(reg, R.id.editText_phone, c[0]);
			type(reg, R.id.editText_verify, c[1]);
			type(reg, R.id.editText_pwd, c[2]);
			((CheckBox) reg.findViewById(R.id.checkbox_service_terms)).setChecked(i > 4);
			reg.findViewById(R.id.btn_indepth_register).performClick();
			waitToast(c[3]);
		}
		// A successful register finishes the screen, and its result code is then delivered to
		// main.
		waitFor(reg::isFinishing);
		// Main must react to that result by showing the logged layout with PHONE as its title.
		shadowOf(mMain).receiveResult(started.intent, shadowOf(reg).getResultCode(), null);
		shows(MSG_SWITCH_TO_LAYOUT_USER_LOGGED, PHONE);
	}
}
