/*
 * Robolectric tests for the password-retrieval screen XjActivityRetrievePwd. One test runs the
 * whole path from Init's login page: it sends a code, submits the server's code with a new
 * password, then hands result 2049 back to Init. The other tests check that bad input only shows a
 * toast and that a wrong code is refused. Screens are built by open, and the server's state is
 * read through mServer.
 */
package com.zalvilor.xj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class XjActivityRetrievePwdTest extends XjTestBase {
	/**
	 * Phone number used by every test in this class; each test registers it afresh where it needs
	 * an account.
	 */
	static final String PHONE = "13800001111";

	/**
	 * Builds the screen from an intent. null is used for a standalone screen, and the intent Init
	 * started is used in the first test.
	 */
	XjActivityRetrievePwd open(Intent intent) {
		return Robolectric.buildActivity(XjActivityRetrievePwd.class, intent).setup().get();
	}

	/** Job 7 from Init's login page: code, retrievePwd + login, 2049 -> Init gets the user id and finishes with 515. */
	@Test
	public void retrieveFromInitLogin() {
		// A time-based device id keeps this run's device distinct from ids used before.
		String uuid = "dev_" + System.currentTimeMillis();
		registerPhone(uuid, PHONE, "111111");
		// Logging out on the server first makes Init open on its login layout instead of going
		// straight to main.
		new XjHttpPhpJson().xjHttpLogout(URL, PHONE);
		// The uuid and login name are saved before startApp so Init starts with this device and
		// phone already known.
		XjUtility.saveSharedPreferencesString("uuid", uuid, RuntimeEnvironment.getApplication());
		XjUtility.saveSharedPreferencesString("login_name", PHONE, RuntimeEnvironment.getApplication());
		XjActivityInit init = startApp();
		waitFor(() -> init.mCurrentLayout == XjActivityInit.MSG_SWITCH_TO_LAYOUT_LOGIN);
		init.findViewById(R.id.btn_retrieve_pwd).performClick();
		// Polling waits until Init has started the retrieval screen for a result before the intent
		// is taken.
		waitFor(() -> shadowOf(init).peekNextStartedActivityForResult() != null);
		// The same intent is used to build the screen and later to return its result to Init.
		Intent intent = shadowOf(init).getNextStartedActivityForResult().intent;
		XjActivityRetrievePwd a = open(intent);
		a.findViewById(R.id.btn_verify).performClick();
		waitToast("验证码发送完成，请查看！");
		// The real code is read from the server so that the retrieval succeeds.
		type(a, R.id.editText_verify, mServer.getVerifyCode(PHONE));
		type(a, R.id.editText_pwd, "654321");
		a.findViewById(R.id.btn_retrieve_pwd).performClick();
		waitFor(a::isFinishing);
		assertEquals(2049, shadowOf(a).getResultCode());
		assertEquals("密码找回成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("654321", mServer.getAccount(PHONE).get("pwd"));
		// logged_uuid equal to uuid shows that a successful retrieval also logged this device in.
		assertEquals(uuid, mServer.getAccount(PHONE).get("logged_uuid"));
		String userId = mServer.getAccount(PHONE).get("user_id");
		assertEquals(PHONE, XjUtility.loadSharedPreferencesString("login_name", a));
		assertEquals(userId, XjUtility.loadSharedPreferencesString("user_id", a));
		// Result 2049 is handed to Init with the intent it started, and Init must then finish with
		// MSG_SWITCH_TO_LAYOUT_MAIN as its result code.
		shadowOf(init).receiveResult(intent, 2049, null);
		waitFor(init::isFinishing);
		assertEquals(XjActivityInit.MSG_SWITCH_TO_LAYOUT_MAIN, shadowOf(init).getResultCode());
		assertEquals(userId, XjUtility.loadSharedPreferencesString("user_id", init));
	}

	/** Job 7: phone, verify code and password checks toast and send nothing. */
	@Test
	public void inputChecks() {
		XjActivityRetrievePwd a = open(null);
		// Each row holds phone, code, password and the expected toast, and breaks one rule: a
		// 10-digit phone, a first digit other than 1, a 3-digit code, then a 5-digit password.
		String[][] cases = {
			{ "1380000111", "1234", "123456", "手机输入位数不对，请输入11位手机号！" },
			{ "23800001111", "1234", "123456", "手机号首位数字应为1！" },
			{ PHONE, "123", "123456", "验证码位数输入错误！" },
			{ PHONE, "1234", "12345", "密码位数输入错误，请输入6-10位数字！" } };
		for (String[] c : cases) {
			type(a, R.id.editText_phone, c[0]);
			type(a, R.id.editText_verify, c[1]);
			type(a, R.id.editText_pwd, c[2]);
			a.findViewById(R.id.btn_retrieve_pwd).performClick();
			waitToast(c[3]);
		}
		// The verify button runs the same phone-length check, so the too-short "138" sends no
		// code.
		type(a, R.id.editText_phone, "138");
		a.findViewById(R.id.btn_verify).performClick();
		waitToast("手机输入位数不对，请输入11位手机号！");
		// Neither route appears among the server's routes, which shows that every failed check
		// stopped before a request.
		assertFalse(mServer.getRoutes().contains("account/user/retrievePwd"));
		assertFalse(mServer.getRoutes().contains("account/user/verifyCodeSend"));
		assertFalse(a.isFinishing());
	}

	/** Job 7: a wrong code is refused by the server and toasted; the screen stays. */
	@Test
	public void wrongCode() {
		registerPhone("dev_" + System.currentTimeMillis(), PHONE, "111111");
		XjActivityRetrievePwd a = open(null);
		type(a, R.id.editText_phone, PHONE);
		a.findViewById(R.id.btn_verify).performClick();
		waitToast("验证码发送完成，请查看！");
		// "0000" is not the code the server sent, so the server refuses it and the password stays
		// "111111".
		type(a, R.id.editText_verify, "0000");
		type(a, R.id.editText_pwd, "654321");
		a.findViewById(R.id.btn_retrieve_pwd).performClick();
		waitToast("密码找回失败,验证码不匹配！");
		assertEquals("111111", mServer.getAccount(PHONE).get("pwd"));
		assertFalse(a.isFinishing());
	}
}
