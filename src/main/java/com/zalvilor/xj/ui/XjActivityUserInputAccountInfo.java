/*
 * Lets the user edit one account field (nick name, email or address), chosen by an int in the
 * launching intent, and then uploads all three values over HTTP. onCreate reads the stored user id
 * and the three current values from the intent extras, and initLayoutContent fills in the title
 * and hint for the chosen field. The save button writes the edited text back into the matching
 * field and starts runnableSetAccountInfo on a new thread. That thread posts its result to
 * mHandler, which shows a toast and, on success, sets the result MSG_SET_ACCOUNT_INFO_OK and
 * finishes. The back button also goes through mHandler and finishes without setting a result.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;

public class XjActivityUserInputAccountInfo extends Activity {
	/**
	 * Values of the input_type extra, each selecting which field the screen edits;
	 * TYPE_INPUT_DEFAULT matches no case, so the title and hint stay empty.
	 */
	final public static int TYPE_INPUT_DEFAULT = 0;
	final public static int TYPE_INPUT_NICK_NAME = 1;
	final public static int TYPE_INPUT_EMAIL = 2;
	final public static int TYPE_INPUT_ADDRESS = 3;

	final public static String TITLE_INPUT_NICK_NAME = "昵称";
	final public static String TITLE_INPUT_EMAIL = "邮箱";
	final public static String TITLE_INPUT_ADDRESS = "地址";

	/**
	 * Extra keys the caller must fill; the three string extras carry the current values, so the
	 * fields that are not being edited are sent back unchanged.
	 */
	final public static String ACTIVITY_BUNDLE_NAME_TYPE = "input_type";
	final public static String ACTIVITY_BUNDLE_NAME_NICK_NAME = "nick_name";
	final public static String ACTIVITY_BUNDLE_NAME_EMAIL = "email";
	final public static String ACTIVITY_BUNDLE_NAME_ADDRESS = "address";

	/**
	 * Codes posted to mHandler; MSG_SET_ACCOUNT_INFO_OK is also used as the activity result code.
	 */
	final public static int MSG_SET_ACCOUNT_INFO_OK = 1793;
	final public static int MSG_SET_ACCOUNT_INFO_FAILED = 1794;
	final public static int MSG_SET_ACCOUNT_INFO_QUIT = 1795;

	Context mCtx = null;
	
	/**
	 * Shared between the UI thread and the upload thread: the save handler writes these fields
	 * before starting the thread, and the thread only reads them.
	 */
	int mTypeInput = TYPE_INPUT_DEFAULT;
	String mUserId = "";
	String mNickName = "";
	String mEmail = "";
	String mAddress = "";
	
	EditText mEditTextInput = null;

	Runnable runnableSetAccountInfo = new Runnable() {

		@Override
		public void run() {
			// Starts as failure, so any return code other than RET_SET_ACCOUNT_INFO_OK is reported
			// as an error.
			int nValue = MSG_SET_ACCOUNT_INFO_FAILED;
			
			XjHttpPhpJson httpPhp = new XjHttpPhpJson();
			XjHttpPhpJson.AccountInfo accountInfo = new XjHttpPhpJson.AccountInfo();
			// All three fields are sent on every save, not only the edited one, so the other two
			// keep the values passed in through the intent.
			accountInfo.sNickName =  mNickName;
			accountInfo.sAddress =  mAddress;
			accountInfo.sEmail  = mEmail;
			if (httpPhp.xjHttpSetAccountInfo("http://203.0.113.10/xj/upload/user/", mUserId, accountInfo) == XjHttpPhpJson.RET_SET_ACCOUNT_INFO_OK) {
				nValue = MSG_SET_ACCOUNT_INFO_OK;
			}
			
			// This runs off the UI thread, so the outcome goes through mHandler instead of
			// touching views or finishing the activity here.
			Message msg = new Message();
			msg.what = nValue;
			mHandler.sendMessage(msg);
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_user_input_account_info);
        
        mCtx = this;
        // The user id from shared preferences names the account that the upload changes.
        mUserId = XjUtility.loadSharedPreferencesString("user_id", mCtx);

        Bundle bundle = getIntent().getExtras();
        mTypeInput = bundle.getInt(ACTIVITY_BUNDLE_NAME_TYPE);
        mNickName = bundle.getString(ACTIVITY_BUNDLE_NAME_NICK_NAME);
        mEmail = bundle.getString(ACTIVITY_BUNDLE_NAME_EMAIL);
        mAddress = bundle.getString(ACTIVITY_BUNDLE_NAME_ADDRESS);

        initLayoutContent();
    }
    
    private void initLayoutContent() {
        EditText text = (EditText)findViewById(R.id.editText_account_info);
        String sTitle = "";
        String sInput = "";
        switch (mTypeInput) {
        case TYPE_INPUT_NICK_NAME:
        	sTitle = TITLE_INPUT_NICK_NAME;
            // An empty current value shows the placeholder string as the hint, and a non-empty one
            // is shown as the hint itself, so the field starts with no text either way.
            if (mNickName.equals("")) {
            	sInput = getString(R.string.input_hint_nick_name);
            } else {
            	sInput = mNickName;
            }
            break;
        case TYPE_INPUT_EMAIL:
        	sTitle = TITLE_INPUT_EMAIL;
            if (mEmail.equals("")) {
            	sInput = getString(R.string.input_hint_email);
            } else {
            	sInput = mEmail;
            }
            break;
        case TYPE_INPUT_ADDRESS:
        	sTitle = TITLE_INPUT_ADDRESS;
            if (mAddress.equals("")) {
            	sInput = getString(R.string.input_hint_address);
            } else {
            	sInput = mAddress;
            }
            break;
        default:
        	break;
        }
        
        TextView textViewTitle = (TextView)findViewById(R.id.textView_title_input_account_info);
        textViewTitle.setText(sTitle);
        
        mEditTextInput = (EditText)findViewById(R.id.editText_account_info);
        // Only the hint is set, never the text; the save handler relies on this to detect an
        // untouched field.
        mEditTextInput.setHint(sInput);

        Button btnSave = (Button)findViewById(R.id.btn_set_acccount_info);
        btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// an untouched field stands for its hint: the current value or the placeholder
				if (mEditTextInput.getText().toString().equals("")) {
					mEditTextInput.setText(mEditTextInput.getHint());
				}
		        // After the copy above, text equal to the placeholder means nothing was entered,
		        // and the field becomes "". For example, pressing save on an empty email field
		        // with no current email copies the email placeholder in, which then maps back to
		        // mEmail = "". Any other text, including the unchanged current value, is stored as
		        // is.
		        switch (mTypeInput) {
		        case TYPE_INPUT_NICK_NAME:
		            if (mEditTextInput.getText().toString().equals(getString(R.string.input_hint_nick_name))) {
		            	mNickName = "";
		            } else {
		            	mNickName = mEditTextInput.getText().toString();
		            }
		            break;
		        case TYPE_INPUT_EMAIL:
		            if (mEditTextInput.getText().toString().equals(getString(R.string.input_hint_email))) {
		            	mEmail = "";
		            } else {
		            	mEmail = mEditTextInput.getText().toString();
		            }
		            break;
		        case TYPE_INPUT_ADDRESS:
		            if (mEditTextInput.getText().toString().equals(getString(R.string.input_hint_address))) {
		            	mAddress = "";
		            } else {
		            	mAddress = mEditTextInput.getText().toString();
		            }
		            break;
		        default:
		        	break;
		        }
		        
				// The network call runs on its own thread, and each tap starts a new one.
				new Thread(runnableSetAccountInfo).start();
			}
		});
        
        Button btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Back goes through the same handler, so quitting shares the finish path with the
				// result messages.
				Message msg = new Message();
				msg.what = MSG_SET_ACCOUNT_INFO_QUIT;
				mHandler.sendMessage(msg);
			}
		});
    }
    
    /**
     * Created on the UI thread, so handleMessage runs there and can show toasts and finish the
     * activity.
     */
    Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ACCOUNT_INFO_OK:
				Toast.makeText(mCtx, "保存信息成功！", Toast.LENGTH_LONG).show();
				// Success is the only case that sets a result; on failure the screen stays open so
				// the user can retry.
				setResult(MSG_SET_ACCOUNT_INFO_OK, null);
				finish();
				break;
			case MSG_SET_ACCOUNT_INFO_FAILED:
				Toast.makeText(mCtx, "信息设置出错，请重试！", Toast.LENGTH_LONG).show();
				break;
			case MSG_SET_ACCOUNT_INFO_QUIT:
				finish();
				break;
			default:
				// Unknown codes only produce a debug toast.
				XjUtility.DbgToast(mCtx, "mHandler: get msg valuse = " + msg.what);
				break;
			}
		}
    };

}
