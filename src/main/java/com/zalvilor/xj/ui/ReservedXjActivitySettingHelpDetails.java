/*
 * Opens a help-details page and shows the page number it was started with.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.zalvilor.xj.R;

public class ReservedXjActivitySettingHelpDetails extends Activity {
	public static final String ACTIVITY_BUNDLE_NAME_HELP_PAGE_ID = "help_page_id";
	
	Context mCtx = null;
	int mPageId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 	
		
		setContentView(R.layout.layout_reserved_setting_help_details);
		mCtx = this;
		
		// getExtras returns null when the Intent carries no extras, so this screen must be started
		// with a bundle; a bundle without the key yields 0.
		mPageId = getIntent().getExtras().getInt(ACTIVITY_BUNDLE_NAME_HELP_PAGE_ID);
		
		TextView textViewPageId = (TextView)findViewById(R.id.textView_help_page_id);
		textViewPageId.setText("Current Help Page is :" + mPageId);
	}

}
