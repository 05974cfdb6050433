/*
 * Displays a help menu with four entries and a back area. Each entry opens the help-details screen
 * and passes its page number, 1 to 4, in the extras under the key that screen reads. The back area
 * finishes this activity.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.zalvilor.xj.R;

public class ReservedXjActivitySettingHelp extends Activity {
	Context mCtx = null;
	
	/**
	 * Builds an Intent to the details screen and carries page_id in a Bundle; ctx serves only as
	 * the Intent's context, and the launch goes through this activity.
	 */
	void startHelpSubActivity(Context ctx, int page_id){
		Intent intent = new Intent(ctx, ReservedXjActivitySettingHelpDetails.class);
		Bundle bundle = new Bundle();
		bundle.putInt(ReservedXjActivitySettingHelpDetails.ACTIVITY_BUNDLE_NAME_HELP_PAGE_ID, page_id);
		
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 		
		setContentView(R.layout.layout_reserved_setting_help);
		
		// The click listeners are anonymous classes, so they reach this activity through mCtx.
		mCtx = this;
		RelativeLayout layoutSubHelpManue01 = (RelativeLayout)findViewById(R.id.sublayout_help_menu_01);
		layoutSubHelpManue01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startHelpSubActivity(mCtx, 1);
				
				Log.i("Test", "show sub menu 01! ");
			}	
		});
		
		RelativeLayout layoutSubHelpManue02 = (RelativeLayout)findViewById(R.id.sublayout_help_menu_02);
		layoutSubHelpManue02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startHelpSubActivity(mCtx, 2);
				Log.i("Test", "show sub menu 02! ");
			}	
		});
		
		RelativeLayout layoutSubHelpManue03 = (RelativeLayout)findViewById(R.id.sublayout_help_menu_03);
		layoutSubHelpManue03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startHelpSubActivity(mCtx, 3);
				Log.i("Test", "show sub menu 03! ");
			}	
		});
		
		RelativeLayout layoutSubHelpManue04 = (RelativeLayout)findViewById(R.id.sublayout_help_menu_04);
		layoutSubHelpManue04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startHelpSubActivity(mCtx, 4);
				Log.i("Test", "show sub menu 04! ");
			}	
		});
		
		RelativeLayout layoutBack = (RelativeLayout)findViewById(R.id.sublayout_help_back);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// mCtx always holds this activity, so the cast succeeds.
				Activity activity_this = (Activity) mCtx;
				activity_this.finish();
			}
		});
	}
}
