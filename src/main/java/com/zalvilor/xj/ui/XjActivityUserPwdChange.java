/*
 * Changes the login password. The user types the old password, a new one and a confirmation, and a
 * checkbox shows or masks all three. The change button first checks locally that the new password
 * differs from the old one and matches the confirmation; only then does it copy the old and new
 * values into fields and start runnableSetLoginPwd on a new thread. That thread sends the stored
 * login name with both passwords over HTTP and posts ok or failed to mHandler, which shows a toast
 * for each outcome. The activity stays open after every result, and only the back button finishes
 * it.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;

public class XjActivityUserPwdChange extends Activity {
	/**
	 * Codes for mHandler: two local validation errors and the two server outcomes.
	 */
	final static public int MSG_PWD_OLD_EQUAL_NEW = 1025;
	final static public int MSG_PWD_NEW_NO_EQUAL_CONFIRM = 1026;
	final static public int MSG_PWD_CHANGE_LOGIN_OK = 1027;
	final static public int MSG_PWD_CHANGE_LOGIN_FAILED = 1028;

	Context mCtx = null;
	String mLoginName = "";
	/**
	 * Written on the UI thread just before the upload thread starts, then read by that thread.
	 */
	String mPwdChangeLogin = "";
	String mPwdChangeLoginNew = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_user_pwd_change);
        
        mCtx = this;
        // The login name from shared preferences is how the server call identifies the account.
        mLoginName = XjUtility.loadSharedPreferencesString("login_name", mCtx);

        initLayoutPwdChangeLogin();
    }
    
    void initLayoutPwdChangeLogin() {
    	final CheckBox pwdCheckBox = (CheckBox)findViewById(R.id.checkBox_pwd_show);
    	final EditText  editTextPwd = (EditText)findViewById(R.id.editText_pwd_old);
    	final EditText  editTextPwdNew = (EditText)findViewById(R.id.editText_pwd_new);
    	final EditText  editTextPwdNewConfirm = (EditText)findViewById(R.id.editText_pwd_new_confirm);

    	pwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// HideReturnsTransformationMethod shows plain text and
				// PasswordTransformationMethod masks the characters; all three fields switch
				// together.
				if (isChecked) {
					editTextPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());	
					editTextPwdNew.setTransformationMethod(HideReturnsTransformationMethod.getInstance());	
					editTextPwdNewConfirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());	
				} else {
					editTextPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());	
					editTextPwdNew.setTransformationMethod(PasswordTransformationMethod.getInstance());	
					editTextPwdNewConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());	
				}
			}
		});
    	    
    	Button btnPwdChange = (Button)findViewById(R.id.btn_pwd_change);
		btnPwdChange.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order, so equal old and new passwords are reported first. For
				// example, old "a1", new "a1" and confirm "b2" give the same-password toast, not
				// the mismatch toast. Both checks compare exact strings.
				if (editTextPwd.getText().toString().equals(editTextPwdNew.getText().toString())) {
					// Validation errors are routed through mHandler so that every toast is shown
					// from one place.
					Message msg = new Message();
					msg.what = MSG_PWD_OLD_EQUAL_NEW;
					mHandler.sendMessage(msg);
				} else if (!editTextPwdNew.getText().toString().equals(editTextPwdNewConfirm.getText().toString())) {
					Message msg = new Message();
					msg.what = MSG_PWD_NEW_NO_EQUAL_CONFIRM;
					mHandler.sendMessage(msg);
				} else {
					mPwdChangeLogin = editTextPwd.getText().toString();
					mPwdChangeLoginNew = editTextPwdNew.getText().toString();
					new Thread(runnableSetLoginPwd).start();
				}
			}
		});
		
		Button btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mCtx holds this activity, so the back button finishes the activity itself.
				Activity activity_this = (Activity)mCtx;
				activity_this.finish();
			}
		});
    }
    
    /**
     * Created on the UI thread, so the toasts run there; no case finishes the activity, so a
     * successful change leaves the screen open.
     */
    Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case MSG_PWD_OLD_EQUAL_NEW:
				Toast.makeText(mCtx, "新旧密码相同！", Toast.LENGTH_LONG).show();
				break;
			case MSG_PWD_NEW_NO_EQUAL_CONFIRM:
				Toast.makeText(mCtx, "新密码不等于确认密码！", Toast.LENGTH_LONG).show();
				break;
			case MSG_PWD_CHANGE_LOGIN_OK:
				Toast.makeText(mCtx, "登入密码修改成功！", Toast.LENGTH_LONG).show();
				break;
			case MSG_PWD_CHANGE_LOGIN_FAILED:
				Toast.makeText(mCtx, "登入密码修改失败！", Toast.LENGTH_LONG).show();
				break;
			default:
				XjUtility.DbgToast(mCtx, "mHandler: get msg valuse = " + msg.what);
				break;
			}
		}    	
    };
    
    Runnable runnableSetLoginPwd = new Runnable() {

		@Override
		public void run() {
			// Starts as failed, and any return code other than RET_PWD_CHANGED_OK maps to failure.
			int nValue = MSG_PWD_CHANGE_LOGIN_FAILED;

			XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
			int nXjErrResult = xjHttpPhpJson.xjHttpSetLoginPwd("http://203.0.113.10/xj/upload/user/", mLoginName, mPwdChangeLogin, mPwdChangeLoginNew);
			if (nXjErrResult == XjHttpPhpJson.RET_PWD_CHANGED_OK) {
				nValue = MSG_PWD_CHANGE_LOGIN_OK;
			} else {
				nValue = MSG_PWD_CHANGE_LOGIN_FAILED;
			}
			
			// This runs off the UI thread, so the outcome is posted to mHandler for display.
			Message msg = new Message();
			msg.what = nValue;
			mHandler.sendMessage(msg);
		}
    };
}
