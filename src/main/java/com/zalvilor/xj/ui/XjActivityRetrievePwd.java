/*
 * Runs the password-reset screen: the user enters a phone number as login name, requests an SMS
 * verification code, then submits the code with a new password. Button handlers check input on the
 * UI thread and start worker threads for the server calls. Every outcome is posted as a message
 * code to mHandler, which shows a toast and, for success or quit, sets the activity result and
 * finishes. The stored login name fills the phone field hint, and the stored uuid is sent with the
 * automatic login that follows a successful reset. Between requests a 60-second CountDownTask
 * keeps the verify button disabled.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjEncrypt;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjInputCheck;
import com.zalvilor.xj.mw.XjUtility;

public class XjActivityRetrievePwd extends Activity {
	Context mCtx = null;
	
	/**
	 * mLoginName, mVerifyCode and mLoginPwd are written by click handlers on the UI thread and
	 * read by the worker runnables those handlers start afterwards.
	 */
	String mLoginName = "";
	String mVerifyCode = "";
	String mLoginPwd = "";
	
	String mUuid = "";
	/**
	 * mUserId is set by the login runnable and read by mHandler when it handles success.
	 */
	String mUserId = "";
	
	Button mBtnVerifyCode = null;
	
	/**
	 * Every code carries the 0x800 bit and the codes differ in the low bits. They serve as Handler
	 * message codes, and RETRIEVE_PWD_MSG_OK and RETRIEVE_PWD_MSG_QUIT are also returned to the
	 * caller through setResult.
	 */
	static final int RETRIEVE_PWD_MSG_OK = 0x800 | 0x001; // 2048 + 1 = 2049
	static final int RETRIEVE_PWD_MSG_REG_FAILED = 0x800 | 0x002; // 2048 + 2 = 2050
	static final int RETRIEVE_PWD_MSG_REG_FAILED_VERIFY_CODE_ERR = 0x800 | 0x003; // 2048 + 3 = 2051
	static final int RETRIEVE_PWD_MSG_REG_FAILED_LOGIN_NAME_NO_EXIST = 0x800 | 0x004; // 2048 + 4 = 2052
	static final int RETRIEVE_PWD_MSG_REG_FAILED_LOGIN_NAME_NO_MATCH = 0x800 | 0x005; // 2048 + 5 = 2053
	static final int RETRIEVE_PWD_MSG_LOGIN_FAILED = 0x800 | 0x006; // 2048 + 6 = 2054
	static final int RETRIEVE_PWD_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH = 0x800 | 0x007; // 2048 + 7 = 2055
	static final int RETRIEVE_PWD_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH = 0x800 | 0x008; // 2048 + 8 = 2056
	static final int RETRIEVE_PWD_MSG_REGISTERING = 0x800 | 0x009; // 2048 + 9 = 2057
	static final int RETRIEVE_PWD_MSG_QUIT = 0x800 | 0x010; // 2048 + 16 = 2064	
	static final int RETRIEVE_PWD_MSG_PHONE_NUMBER_ERR_INPUT_NUM = 0x800 | 0x015; // 2048 + 21 = 2069
	static final int RETRIEVE_PWD_MSG_PHONE_NUMBER_ERR_HEAD = 0x800 | 0x016; // 2048 + 22 = 2070
	static final int RETRIEVE_PWD_MSG_VERIFY_SENDING = 0x800 | 0x20; // 2048 + 32 = 2080
	static final int RETRIEVE_PWD_MSG_VERIFY_SEND_FAILED = 0x800 | 0x21; // 2048 + 33 = 2081
	static final int RETRIEVE_PWD_MSG_VERIFY_SEND_OK = 0x800 | 0x22; // 2048 + 34 = 2082
	static final int RETRIEVE_PWD_MSG_VERIFY_CODE_ERR_INPUT_NUM = 0x800 | 0x23; // 2048 + 35 = 2083	
	static final int RETRIEVE_PWD_MSG_PWD_ERR_INPUT_NUM = 0x800 | 0x30; // 2048 + 48 = 2096
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_retrieve_pwd);
		
		mCtx = this;
		
		mLoginName = XjUtility.loadSharedPreferencesString(
				"login_name", 
				mCtx);
		
		mUuid = XjUtility.loadSharedPreferencesString(
				"uuid",
				mCtx);
		
		final EditText editTextLoginName =	(EditText)findViewById(R.id.editText_phone);
		// The stored name is shown only as a hint, so the field text stays empty until the user
		// types, and the click handlers fall back to this hint.
		if (!mLoginName.equals("")) {			
			editTextLoginName.setHint(mLoginName);
		}
		
		mBtnVerifyCode = (Button)findViewById(R.id.btn_verify);
		
		if (!XjUtility.isVmWareVersion()) {
			mBtnVerifyCode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String strLoginName = editTextLoginName.getText().toString();
					String strLoginNameHint = editTextLoginName.getHint().toString();
					
					// Typed text takes precedence. An empty field uses the hint only if the hint
					// passes the phone check; otherwise mLoginName keeps its earlier value and is
					// checked again below.
					if (strLoginName.equals("")) {
						if (XjInputCheck.isPhoneNumberValid(strLoginNameHint) == 1) {
							mLoginName = strLoginNameHint;
						}
						
					} else {
						mLoginName = strLoginName;
						
					}
					
					int nMsgCode = RETRIEVE_PWD_MSG_VERIFY_SENDING;
					
					int nInputCheckRet = XjInputCheck.isPhoneNumberValid(mLoginName);
					// isPhoneNumberValid returns 1 for a valid number. A return of -1 maps to the
					// digit-count message, whose toast asks for 11 digits, and -2 maps to the
					// first-digit message.
					if (nInputCheckRet != 1) {
						if (nInputCheckRet == -1) {
							nMsgCode = RETRIEVE_PWD_MSG_PHONE_NUMBER_ERR_INPUT_NUM;
							
						} else if (nInputCheckRet == -2) {
							nMsgCode = RETRIEVE_PWD_MSG_PHONE_NUMBER_ERR_HEAD;
							
						}

					} else {
						// Only a valid number starts the 60-second countdown and the send thread.
						// The "sending" toast is posted at once, and the send thread posts its own
						// result later.
						new CountDownTask().execute(60);
						new Thread(runnableVerifyCode).start();
					}
					
					Message msg = new Message();
					msg.what = nMsgCode;
					mHandler.sendMessage(msg);	
				}
			});
		
		} else { // VMWare debug version
			final EditText editTextVerifyCode =	(EditText)findViewById(R.id.editText_verify);
			editTextVerifyCode.setText("9999");
		}
		
		Button btnRetrievePwd = (Button)findViewById(R.id.btn_retrieve_pwd);
		btnRetrievePwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strLoginName = editTextLoginName.getText().toString();
				String strLoginNameHint = editTextLoginName.getHint().toString();
				
				if (strLoginName.equals("")) {
					if (XjInputCheck.isPhoneNumberValid(strLoginNameHint) == 1) {
						mLoginName = strLoginNameHint;
					}
					
				} else {
					mLoginName = strLoginName;
					
				}
				
				EditText editTextVerifyCode =	(EditText)findViewById(R.id.editText_verify);
				mVerifyCode = editTextVerifyCode.getText().toString();
				EditText editTextLoginPwd =	(EditText)findViewById(R.id.editText_pwd);
				mLoginPwd = editTextLoginPwd.getText().toString();
				
				// Checks run in the order phone, verification code, password, and the first
				// failure picks the message. The reset thread starts only when all three pass, and
				// RETRIEVE_PWD_MSG_REGISTERING is a no-op in the handler, so nothing shows until
				// the thread reports.
				int nMsgCode = RETRIEVE_PWD_MSG_REGISTERING;			
				
				int nInputCheckRet = XjInputCheck.isPhoneNumberValid(mLoginName);
				if (nInputCheckRet != 1) {
					if (nInputCheckRet == -1) {
						nMsgCode = RETRIEVE_PWD_MSG_PHONE_NUMBER_ERR_INPUT_NUM;
						
					} else if (nInputCheckRet == -2) {
						nMsgCode = RETRIEVE_PWD_MSG_PHONE_NUMBER_ERR_HEAD;
						
					}					
					
				} else {
					if (XjInputCheck.isVerifyCodeValid(mVerifyCode) != 1) nMsgCode = RETRIEVE_PWD_MSG_VERIFY_CODE_ERR_INPUT_NUM;
					
					else if (XjInputCheck.isPwdValid(mLoginPwd) != 1) nMsgCode = RETRIEVE_PWD_MSG_PWD_ERR_INPUT_NUM;
					
					else new Thread(runnableRetrievePwdLogin).start();
				}			
				
				Message msg = new Message();
				msg.what = nMsgCode;
				mHandler.sendMessage(msg);	
			}
		});
		
		// Back goes through mHandler so that quitting also sets the RETRIEVE_PWD_MSG_QUIT result
		// before finishing.
		Button btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = RETRIEVE_PWD_MSG_QUIT;
				mHandler.sendMessage(msg);				
			}		
		});
	}
	
	/**
	 * Asks the server to send a password-retrieval code to mLoginName. Only RET_VERIFY_CODE_FAILED
	 * is reported as a failure, and any other return is reported as sent.
	 */
	Runnable runnableVerifyCode = new Runnable() {
		
		@Override
		public void run() {
			XjHttpPhpJson httpJsonIns = new XjHttpPhpJson();
			
			int nRet = httpJsonIns.xjHttpVerifyCodeSend(
					"http://203.0.113.10/xj/upload/user/", 
					XjHttpPhpJson.VERIFY_CODE_SEND_TYPE_RETRIEVING_PWD, 
					"", 
					mLoginName);
			
			int nMsgCode = RETRIEVE_PWD_MSG_VERIFY_SEND_OK;
			if (nRet == XjHttpPhpJson.RET_VERIFY_CODE_FAILED) { 
				nMsgCode = RETRIEVE_PWD_MSG_VERIFY_SEND_FAILED;
			}
			
			Message msg = new Message();
			msg.what = nMsgCode;
			mHandler.sendMessage(msg);	
		}
	};

	/**
	 * Counts down on a background thread while its callbacks update mBtnVerifyCode on the UI
	 * thread, so the button cannot trigger another request until the count ends.
	 */
	private class CountDownTask extends AsyncTask<Integer, Integer, Void> {

        @Override
        //后台运行的子线程
        protected Void doInBackground(Integer... params) {

            // With execute(60) it publishes 60, 59, ... 1 one second apart, so the label counts
            // down from 60 seconds to 1 before onPostExecute restores it. An interrupt is only
            // logged and the loop continues.
            for (int i = params[0]; i > 0; i--) {
                    //将计时的时间发送给onProgressUpdate()方法
                    publishProgress(i);
                    try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            }
            Log.i("Test", "doInBackground exit");
            return null;
        }
        
        @Override
        //doInBackground方法内部执行前预操作
        protected void onPreExecute() {
        	mBtnVerifyCode.setEnabled(false);
        	Log.i("Test", "onPreExecute");
        }
        
        @Override
        //update the UI
        protected void onProgressUpdate(Integer... progress) {
        	String sRemainTime = "剩余时间: " + progress[0] + "秒";
        	mBtnVerifyCode.setText(sRemainTime);
        }
        
        @Override
        //doInBackground返回时触发，换句话说，就是doInBackground执行完后触发
        //该方法运行在UI线程当中,可以对UI空间进行设置
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mBtnVerifyCode.setText("获取验证码");
            mBtnVerifyCode.setEnabled(true);
            Log.i("Test", "onPostExecute");
        }
    }	
	
	/**
	 * Resets the password using the encrypted verification code. When the server accepts it, the
	 * runnable logs in right away with the new password and the stored uuid.
	 */
	Runnable runnableRetrievePwdLogin = new Runnable() {
		
		@Override
		public void run() {
			XjHttpPhpJson httpJsonIns = new XjHttpPhpJson();
			
			int nMsgCode = RETRIEVE_PWD_MSG_OK;
			
			String strVerifyCodeEncrypted = XjEncrypt.VerifyCodeEncrypt("1", mVerifyCode);
			
			int nRet = httpJsonIns.xjHttpRetrievePwd(
					"http://203.0.113.10/xj/upload/user/", 
					mLoginName, 
					mLoginPwd,
					strVerifyCodeEncrypted);
			
			// Each of the three login failure returns maps to its own code. Any other login result
			// counts as success and leaves nMsgCode at RETRIEVE_PWD_MSG_OK.
			if (nRet == XjHttpPhpJson.RET_RETRIEVE_PWD_OK) {
				nRet = httpJsonIns.xjHttpLogin(
						"http://203.0.113.10/xj/upload/user/", 
						mLoginName, 
						mLoginPwd, 
						mUuid);
				
				if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED) { // New password verify ok but auto login failed				
					nMsgCode = RETRIEVE_PWD_MSG_LOGIN_FAILED;
					
				} else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_PWD_NO_MATCH) {
					nMsgCode = RETRIEVE_PWD_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH;
					
				} else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_UUID_NO_MATCH) {
					nMsgCode = RETRIEVE_PWD_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH;
					
				} else { // login ok
					// On a successful login the logged-in flag and the login name are saved. The
					// user id is then looked up by login name and saved only if it is non-empty.
					XjUtility.saveSharedPreferencesBoolean(
							"is_local_terminal_logged",
							true,
							mCtx);
					
					XjUtility.saveSharedPreferencesString(
							"login_name", 
							mLoginName, 
							mCtx);
					
					mUserId = httpJsonIns.xjHttpGetUserIdFromLoginName(
							"http://203.0.113.10/xj/upload/user/",
							mLoginName);
										
					if (!mUserId.equals("")) {
						XjUtility.saveSharedPreferencesString(
								"user_id",
								mUserId,
								mCtx);					
					}
				}
			
			} else if (nRet == XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED) {
				// Each reset failure returned by the server maps to its own message code.
				nMsgCode = RETRIEVE_PWD_MSG_REG_FAILED;
				
			} else if (nRet == XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED_VERIFY_CODE_ERR) {
				nMsgCode = RETRIEVE_PWD_MSG_REG_FAILED_VERIFY_CODE_ERR;
				
			} else if (nRet == XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_EXIST) {
				nMsgCode = RETRIEVE_PWD_MSG_REG_FAILED_LOGIN_NAME_NO_EXIST;
				
			} else if (nRet == XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_MATCH) {
				nMsgCode = RETRIEVE_PWD_MSG_REG_FAILED_LOGIN_NAME_NO_MATCH;
				
			}
			
			Message msg = new Message();
			msg.what = nMsgCode;
			mHandler.sendMessage(msg);	
		}
	};
	
	/**
	 * The handler is created during construction on the UI thread, so messages sent from the
	 * worker threads are handled there and the toasts and finish() run on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Success saves the login name and user id on the UI thread, returns
			// RETRIEVE_PWD_MSG_OK to the caller and closes the screen.
			case RETRIEVE_PWD_MSG_OK:
				Toast.makeText(mCtx, "密码找回成功！", Toast.LENGTH_LONG).show();
				
				XjUtility.saveSharedPreferencesString(
						"login_name", 
						mLoginName, 
						mCtx);
				
				if (!mUserId.equals("")) {
					XjUtility.saveSharedPreferencesString(
							"user_id",
							mUserId,
							mCtx);
				}
				
				setResult(RETRIEVE_PWD_MSG_OK, null);
				finish();	
				break;

			case RETRIEVE_PWD_MSG_REGISTERING:
				break;

			case RETRIEVE_PWD_MSG_REG_FAILED:
				Toast.makeText(mCtx, "密码找回失败！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_REG_FAILED_VERIFY_CODE_ERR:
				Toast.makeText(mCtx, "密码找回失败,验证码不匹配！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_REG_FAILED_LOGIN_NAME_NO_EXIST:
				Toast.makeText(mCtx, "密码找回失败,电话号码不存在！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_REG_FAILED_LOGIN_NAME_NO_MATCH:
				Toast.makeText(mCtx, "密码找回失败,电话号码不匹配！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_LOGIN_FAILED:
				Toast.makeText(mCtx, "密码找回后登陆失败！", Toast.LENGTH_LONG).show();
				break;
				
			case RETRIEVE_PWD_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH:
				Toast.makeText(mCtx, "密码找回后登陆失败,手机号和密码不匹配 ！", Toast.LENGTH_LONG).show();
				break;
				
			case RETRIEVE_PWD_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH:
				Toast.makeText(mCtx, "密码找回后登陆失败,手机号和设备不匹配！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_QUIT:	
				setResult(RETRIEVE_PWD_MSG_QUIT, null);
				finish();
				break;
				
			case RETRIEVE_PWD_MSG_PHONE_NUMBER_ERR_INPUT_NUM:
				Toast.makeText(mCtx, "手机输入位数不对，请输入11位手机号！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_PHONE_NUMBER_ERR_HEAD:
				Toast.makeText(mCtx, "手机号首位数字应为1！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_VERIFY_SENDING:
				Toast.makeText(mCtx, "验证码发送中！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_VERIFY_SEND_FAILED:
				Toast.makeText(mCtx, "验证码发送失败！", Toast.LENGTH_LONG).show();
				break;

			case RETRIEVE_PWD_MSG_VERIFY_SEND_OK:
				Toast.makeText(mCtx, "验证码发送完成，请查看！", Toast.LENGTH_LONG).show();
				break;
				
			case RETRIEVE_PWD_MSG_VERIFY_CODE_ERR_INPUT_NUM:
				Toast.makeText(mCtx, "验证码位数输入错误！", Toast.LENGTH_LONG).show();
				break;
				
			case RETRIEVE_PWD_MSG_PWD_ERR_INPUT_NUM:
				Toast.makeText(mCtx, "密码位数输入错误，请输入6-10位数字！", Toast.LENGTH_LONG).show();
				break;
				
			default:
				break;
			}
		}
	};
}
