/*
 * Robolectric tests of two screens: the help menu with its detail page, and the credit/gift screen
 * with its panel toggles and background refresh. They rely on helpers inherited from XjTestBase
 * such as text and waitFor.
 */
package com.zalvilor.xj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ReservedXjActivityTest extends XjTestBase {
	/** Job 19: help menu entries open the details screen with page ids 1-4; back closes. */
	@Test
	public void help() {
		// setup drives the activity through create, start and resume, so its click listeners are
		// in place.
		ReservedXjActivitySettingHelp help = Robolectric.buildActivity(ReservedXjActivitySettingHelp.class).setup().get();
		int[] ids = { R.id.sublayout_help_menu_01, R.id.sublayout_help_menu_02, R.id.sublayout_help_menu_03, R.id.sublayout_help_menu_04 };
		for (int i = 0; i < 4; i++) {
			help.findViewById(ids[i]).performClick();
			// Each click's started intent is built into a detail activity, which must show page id
			// i + 1; e.g. the first entry shows 1.
			Intent intent = shadowOf(help).getNextStartedActivity();
			ReservedXjActivitySettingHelpDetails d = Robolectric.buildActivity(ReservedXjActivitySettingHelpDetails.class, intent).setup().get();
			assertEquals("Current Help Page is :" + (i + 1), text(d.findViewById(R.id.textView_help_page_id)));
		}
		help.findViewById(R.id.sublayout_help_back).performClick();
		assertTrue(help.isFinishing());
	}

	/** Job 19: credit/gift panels toggle in layout_content; the refresh thread updates the labels and ends at once on destroy. */
	@Test
	public void creditGift() {
		// The stored uuid's time part is the current time, so it is not expired when the screen
		// reads it.
		XjUtility.saveSharedPreferencesString("uuid", "dev_" + System.currentTimeMillis(), RuntimeEnvironment.getApplication());
		ActivityController<ReservedXjActivityCreditGift> c = Robolectric.buildActivity(ReservedXjActivityCreditGift.class).setup();
		ReservedXjActivityCreditGift a = c.get();
		TextView credit = a.findViewById(R.id.textView_credit_content);
		// Waits until the credit label reads empty before clicking the panels.
		waitFor(() -> credit.getText().length() == 0);
		RelativeLayout content = a.findViewById(R.id.layout_content);
		a.findViewById(R.id.sublayout_credit).performClick();
		assertSame(a.mLayoutPopTransactionLog, content.getChildAt(0));
		a.findViewById(R.id.sublayout_exchange).performClick();
		// One exchange click replaces the credit panel, leaving only the recharge panel as the
		// single child.
		assertEquals(1, content.getChildCount());
		assertSame(a.mLayoutPopRechargePhoneFare, content.getChildAt(0));
		// A second click on the same entry removes its panel, leaving layout_content empty.
		a.findViewById(R.id.sublayout_exchange).performClick();
		assertEquals(0, content.getChildCount());
		// Timing destroy checks that the refresh thread does not hold it up for 5 s or more.
		long start = System.currentTimeMillis();
		c.destroy();
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
