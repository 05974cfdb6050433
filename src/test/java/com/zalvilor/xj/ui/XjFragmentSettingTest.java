/*
 * Robolectric tests for the settings menu in main's setting fragment. menu enters main as a new
 * device, taps the helper button and returns a view from the fragment. open clicks such a view and
 * builds the activity it started. The tests check the about texts, the feedback sent to mServer,
 * the help page URL, and the update check against the version the server reports.
 */
package com.zalvilor.xj.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjUtility;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class XjFragmentSettingTest extends XjTestBase {
	/**
	 * Each call starts the app again, so each test calls menu or open only once.
	 */
	View menu(int id) {
		enterMain(startNew());
		mMain.findViewById(R.id.btn_helper).performClick();
		// The view is looked up in the fragment's own view, which exists only after the helper
		// click has shown it.
		return mMain.mFragmentSetting.getView().findViewById(id);
	}

	<T extends Activity> T open(int id, Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, and build creates the activity of
		// type cls from it.
		menu(id).performClick();
		return build(shadowOf(mMain).getNextStartedActivity(), cls);
	}

	/** Job 11: about shows the version name's two parts and the version code. */
	@Test
	public void about() {
		XjActivitySettingAbout about = open(R.id.btn_about, XjActivitySettingAbout.class);
		assertEquals("当前版本1.0", text(about.findViewById(R.id.about_app_version)));
		assertEquals("20260801 VD1", text(about.findViewById(R.id.about_version_code)));
	}

	/** Job 11: feedback: empty toasts; a text reaches the server with the user id and toasts. */
	@Test
	public void feedback() {
		XjActivitySettingFeedback feedback = open(R.id.btn_feedback, XjActivitySettingFeedback.class);
		// Submitting the empty field must toast, and the single entry checked at the end shows it
		// sent nothing.
		feedback.findViewById(R.id.btn_feedback_submit).performClick();
		waitToast("反馈信息为空，请输入后发送！");
		((EditText) feedback.findViewById(R.id.editText_feedback)).setText("很好用");
		feedback.findViewById(R.id.btn_feedback_submit).performClick();
		waitToast("反馈信息提交成功！");
		String userId = XjUtility.loadSharedPreferencesString("user_id", feedback);
		// The list must hold exactly one feedback, with the stored user id and the typed text.
		assertEquals(List.of(Map.of("user_id", userId, "feedback", "很好用")), mServer.getFeedbacks());
	}

	/** Job 11: help shows its title and loads help.html. */
	@Test
	public void help() {
		XjActivityUsersettingWebView help = open(R.id.btn_help, XjActivityUsersettingWebView.class);
		assertEquals("使用帮助", text(help.findViewById(R.id.textView_title)));
		assertEquals("http://203.0.113.10/xj/database/user/download/common/help/help.html", shadowOf(help.mWebViewContent).getLastLoadedUrl());
	}

	/** Job 11: manual update check: same version toasts; another -> dialog -> OK downloads the apk for the installer. */
	@Test
	public void manualUpdate() {
		View check = menu(R.id.btn_check_update);
		check.performClick();
		waitToast("不需要更新");
		// The first click finds the server on the app's own version and toasts that no update is
		// needed; changing the server's version makes the next click find a new one.
		mServer.setVersion("1.1_20260901");
		check.performClick();
		waitToast("新版本，需要更新！");
		// The update dialog is picked out by its message, because other shown dialogs may still be
		// in the list.
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> "发现新版本，是否立即下载更新？".equals(text(d.findViewById(R.id.textView_check)))).findFirst().get();
		dialog.findViewById(R.id.button_ok_check).performClick();
		// The installer intent comes only after the download, so the test polls for a started VIEW
		// intent.
		waitFor(() -> Intent.ACTION_VIEW.equals(shadowOf(mMain).peekNextStartedActivity().getAction()));
		Intent install = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the intent points at must hold exactly 64 KiB, which shows the whole download
		// was written.
		assertEquals(64 * 1024, new File(install.getData().getPath()).length());
	}
}
