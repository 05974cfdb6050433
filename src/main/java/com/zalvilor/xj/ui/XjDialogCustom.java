/*
 * Builds the app's confirmation dialogs from one layout, with the text and button actions chosen
 * by an id. createCheckDialog casts the given context to the activity each case expects:
 * XjActivityMain for the quit, manual update and auto logout dialogs, and XjActivityInit for the
 * automatic update dialog. The dialog is returned without being shown, so the caller must show it.
 * Each button listener dismisses the dialog and calls back into that activity.
 */
package com.zalvilor.xj.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvilor.xj.R;

public class XjDialogCustom {
	/**
	 * Ids accepted by createCheckDialog; MSG_DIALOG_ID_LOGOUT_AUTO, value 17, is handled as a
	 * fourth id alongside these.
	 */
	final static public int DIALOG_ID_QUIT = 1;
	final static public int DIALOG_ID_APP_UPDATE_AUTO = 2;
	final static public int DIALOG_ID_APP_UPDATE_MANUAL = 3;
	
	final static public int MSG_DIALOG_ID_LOGOUT_AUTO = 17;

	public static Dialog createCheckDialog(Context ctx, int nDialogId) {
		final Dialog dialog = new Dialog(ctx, R.style.DialogNoTitleTheme);
		// Window features must be requested before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Fixes the dialog window width at 800 pixels through its layout attributes.
		lp.width = 800;
		dialog.getWindow().setAttributes(lp);
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; every case looks up its text and buttons in this same view.
		final View layout = inflater.inflate(R.layout.dialog_check, null, false);
		dialog.setContentView(layout);
		
		
		switch (nDialogId) {
		case DIALOG_ID_QUIT:
		{
			// The cast throws ClassCastException unless ctx is an XjActivityMain.
			final XjActivityMain activity_this = (XjActivityMain)ctx;
			dialog.setTitle(R.string.title_check_quit);
			TextView view_check = (TextView)layout.findViewById(R.id.textView_check);
			view_check.setText(R.string.msg_check_quit);
						
			Button btn_ok = (Button)layout.findViewById(R.id.button_ok_check);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// The dialog is dismissed before the main activity finishes.
					activity_this.finish();
				}
			});
			
			Button btn_cancel = (Button)layout.findViewById(R.id.button_cancel_check);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
			break;
		case DIALOG_ID_APP_UPDATE_AUTO:
		{
			final XjActivityInit activity_this = (XjActivityInit)ctx;
			dialog.setTitle(R.string.title_check_app_update);
			TextView view_check = (TextView)layout.findViewById(R.id.textView_check);
			view_check.setText(R.string.msg_check_app_update);
			
			Button btn_ok = (Button)layout.findViewById(R.id.button_ok_check);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					activity_this.downloadApk();
				}
			});
			
			Button btn_cancel = (Button)layout.findViewById(R.id.button_cancel_check);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Cancel notifies XjActivityInit before dismissing, while OK dismisses first
					// and then calls downloadApk.
					activity_this.msgAppUpdateCancelled();
					dialog.dismiss();
				}
			});
		}
			break;
		case DIALOG_ID_APP_UPDATE_MANUAL:
		{
			final XjActivityMain activity_this = (XjActivityMain)ctx;
			dialog.setTitle(R.string.title_check_app_update);
			Log.i("Test", "DIALOG_ID_APP_UPDATE_MANUAL");
			TextView view_check = (TextView)layout.findViewById(R.id.textView_check);
			view_check.setText(R.string.msg_check_app_update);
			
			Button btn_ok = (Button)layout.findViewById(R.id.button_ok_check);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// The manual update goes through the main activity's mFragmentSetting rather
					// than the activity itself.
					activity_this.mFragmentSetting.downloadApk();
				}
			});
			
			Button btn_cancel = (Button)layout.findViewById(R.id.button_cancel_check);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}	
			break;
		case MSG_DIALOG_ID_LOGOUT_AUTO:
		{
			final XjActivityMain activity_this = (XjActivityMain)ctx;
			dialog.setTitle(R.string.title_logout_auto);
			TextView view_check = (TextView)layout.findViewById(R.id.textView_check);
			view_check.setText(R.string.msg_logout_auto);
			// setTextSize(float) takes scaled pixels, so the message is drawn at 12 sp.
			view_check.setTextSize(12.0f);
			
			Button btn_ok = (Button)layout.findViewById(R.id.button_ok_check);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					Intent intentInit = new Intent(activity_this, XjActivityInit.class);
					// Starts XjActivityInit under ACTIVITY_REQUEST_CODE_INIT, so its result
					// reaches XjActivityMain through onActivityResult.
					activity_this.startActivityForResult(intentInit, XjActivityMain.ACTIVITY_REQUEST_CODE_INIT);
				}
			});
			
			Button btn_cancel = (Button)layout.findViewById(R.id.button_cancel_check);
			// INVISIBLE hides the cancel button but keeps its layout space, leaving OK as the only
			// button.
			btn_cancel.setVisibility(View.INVISIBLE);
		}
			break;
		// An unknown id gets the bare layout, with no title, text or listeners set.
		default:
			break;
		}
		
        // Returned unshown; the caller decides when to call show().
        return dialog;
	}
}
