package com.zalvilor.xj.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjEncrypt;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import xjserver.XjServer;

/*
 * Starts the server stand-in for each test and points the app at it; drives the app the way
 * Android joins its screens (the launcher starts XjActivityInit, whose result goes back to main).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class XjTestBase {
	static final String URL = "http://203.0.113.10/xj/upload/user/";
	XjServer mServer;
	XjActivityMain mMain;

	@Before
	public void startServer() throws Exception {
		mServer = XjServer.start(0, null);
		System.setProperty("xj.server", mServer.getBase());
	}

	@After
	public void stopServer() {
		mServer.stop(); // xj.server stays on this machine: a late worker thread reaches no other host
	}

	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				break;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static <T extends Activity> T build(Intent intent, Class<T> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/* a new terminal id stored on the device */
	static String device() {
		String uuid = XjUtility.getUuid(RuntimeEnvironment.getApplication());
		XjUtility.saveSharedPreferencesString("uuid", uuid, RuntimeEnvironment.getApplication());
		return uuid;
	}

	/* a new device: the user guide's skip button on its last page */
	XjActivityInit startNew() {
		XjActivityInit init = startApp();
		waitFor(() -> init.mCurrentLayout == XjActivityInit.MSG_SWITCH_TO_LAYOUT_INDEPTH_REGISTER);
		((ViewPager) init.findViewById(R.id.viewpager_userguide)).setCurrentItem(2);
		waitFor(() -> init.findViewById(R.id.btn_skip) != null);
		init.findViewById(R.id.btn_skip).performClick();
		return init;
	}

	XjActivityInit startApp() {
		mMain = Robolectric.buildActivity(XjActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(XjActivityInit.class, intent).setup().get();
	}

	void enterMain(XjActivityInit init) {
		waitFor(init::isFinishing);
		shadowOf(mMain).receiveResult(new Intent(mMain, XjActivityInit.class), shadowOf(init).getResultCode(), null);
		waitFor(() -> mMain.mFragmentUser != null && mMain.mFragmentUser.getView() != null);
	}

	/* a device whose phone is registered in depth and logged in on it */
	void registerPhone(String uuid, String phone, String pwd) {
		XjHttpPhpJson http = new XjHttpPhpJson();
		http.xjHttpQuickRegister(URL, uuid, 257);
		http.xjHttpVerifyCodeSend(URL, 0, uuid, phone);
		http.xjHttpIndepthRegister(URL, uuid, phone, pwd, XjEncrypt.VerifyCodeEncrypt("1", mServer.getVerifyCode(phone)));
		http.xjHttpLogin(URL, phone, pwd, uuid);
	}
}
