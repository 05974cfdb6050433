/*
 * Registers a phone number and password against the device's stored uuid, then logs in with them.
 * onCreate needs a stored uuid; without one it returns before wiring any button. The verify button
 * checks the phone number, then starts a 60-second CountDownTask that locks the button and runs
 * runnableVerifyCode. The register button validates phone, code, password and the terms checkbox
 * before starting runnableIndepthRegisterLogin. Buttons and runnables report only by sending a
 * code to mHandler, which shows a toast, opens the service terms, or sets a result code and
 * finishes.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjEncrypt;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjInputCheck;
import com.zalvilor.xj.mw.XjUtility;

public class XjActivityUserIndepthRegister extends Activity
{
    /**
     * Message codes switched on by mHandler. INDEPTH_REGISTER_MSG_OK and INDEPTH_REGISTER_MSG_QUIT
     * are also passed to setResult, so the calling activity receives them as result codes.
     */
    final static int INDEPTH_REGISTER_MSG_OK = 1537;
    final static int INDEPTH_REGISTER_MSG_REG_FAILED = 1538;
    final static int INDPETH_REGISTER_MSG_REG_FAILED_VERIFY_CODE_ERR = 1539;
    final static int INDEPTH_REGISTER_MSG_REG_FAILED_LOGIN_NAME_EXIST = 1540;
    final static int INDEPTH_REGISTER_MSG_LOGIN_FAILED = 1541;
    final static int INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH = 1542;
    final static int INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH = 1543;
    final static int INDEPTH_REGISTER_MSG_REGISTERING = 1544;
    final static int INDEPTH_REGISTER_MSG_QUIT = 1545;
    final static int INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_INPUT_NUM = 1552;
    final static int INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_HEAD = 1553;
    final static int INDEPTH_REGISTER_MSG_VERIFY_SENDING = 1568;
    final static int INDEPTH_REGISTER_MSG_VERIFY_SEND_FAILED = 1569;
    final static int INDEPTH_REGISTER_MSG_VERIFY_SEND_OK = 1570;
    final static int INDEPTH_REGISTER_MSG_VERIFY_CODE_ERR_INPUT_NUM = 1571;
    final static int INDEPTH_REGISTER_MSG_PWD_ERR_INPUT_NUM = 1584;
    final static int INDEPTH_REGISTER_MSG_SERVICETERM_UNCHECKED = 1600;
    final static int INDEPTH_REGISTER_MSG_SERVICE_TERMS = 1601;

    Context mCtx = null;

    /**
     * Shared between the click listeners, which fill them from the inputs, and the worker
     * runnables, which read them for the HTTP calls.
     */
    String mUuid = "";
    String mLoginName = "";
    String mUserId = "";
    String mLoginPwd = "";

    String mVerifyCode = "";
    Button mBtnVerifyCode = null;
    CheckBox mServiceTermCheckbox = null;
    /**
     * Mirrors the terms checkbox; it starts false and changes only when the checkbox's listener
     * fires.
     */
    boolean mServiceTermChecked = false;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.layout_user_indepth_register);

        mCtx = this;
        // Without a uuid neither code sending nor registration can be requested, so onCreate stops
        // here and the screen shows with no listeners attached.
        mUuid = XjUtility.loadSharedPreferencesString("uuid", this);
        if (mUuid.equals(""))
        {
            Log.e("Test", "XjActivitySettingFeedback mUuid get failed!");
            return;
        }

        mBtnVerifyCode = (Button) findViewById (R.id.btn_verify);
        // When isVmWareVersion is true no code is sent. The verify button gets no listener and the
        // code field is prefilled with a fixed value, so registration goes ahead with that value.
        if (!XjUtility.isVmWareVersion())
        {
            mBtnVerifyCode.setOnClickListener (new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    EditText editTextLoginName = (EditText) findViewById (R.id.editText_phone);
                    mLoginName = editTextLoginName.getText().toString();

                    // Starts as the sending code and is replaced only for the two known
                    // phone-check failures: -1 leads to the digit-count toast and -2 to the
                    // leading-digit toast.
                    int nMsgCode = INDEPTH_REGISTER_MSG_VERIFY_SENDING;
                    int nRet = XjInputCheck.isPhoneNumberValid (mLoginName);
                    if (nRet != 1)
                    {
                        if (nRet == -1)
                        {
                            nMsgCode = INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_INPUT_NUM;
                        }
                        else if (nRet == -2)
                        {
                            nMsgCode = INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_HEAD;
                        }
                    }
                    else
                    {
                        // execute runs onPreExecute at once, so the button is disabled before any
                        // request goes out, and repeated taps cannot send again until the 60 ticks
                        // finish.
                        new CountDownTask().execute (60);
                        new Thread(runnableVerifyCode).start();
                    }

                    // Posted on success as well, so the sending toast appears while
                    // runnableVerifyCode is still waiting on the server.
                    Message msg = new Message();
                    msg.what = nMsgCode;
                    mHandler.sendMessage (msg);
                }
            });
        }
        else
        {
            EditText editTextVerify = (EditText) findViewById (R.id.editText_verify);
            editTextVerify.setText ("9999");
        }

        // The phone number is read again here, since the field may have changed after a code was
        // sent.
        Button btnIndepthRegister = (Button) findViewById (R.id.btn_indepth_register);
        btnIndepthRegister.setOnClickListener (new View.OnClickListener()
        {
            public void onClick(View view)
            {
                EditText editTextLoginName = (EditText) findViewById (R.id.editText_phone);
                mLoginName = editTextLoginName.getText().toString();

                EditText editTextVerifyCode = (EditText) findViewById (R.id.editText_verify);
                mVerifyCode = editTextVerifyCode.getText().toString();

                EditText editTextLoginPwd = (EditText) findViewById (R.id.editText_pwd);
                mLoginPwd = editTextLoginPwd.getText().toString();

                // Checks run in order: phone, verify code, password, terms. The first failure
                // picks the message and the later checks are skipped, so each tap reports one
                // problem.
                int nMsgCode = INDEPTH_REGISTER_MSG_REGISTERING;
                int nRet = XjInputCheck.isPhoneNumberValid (mLoginName);
                if (nRet != 1)
                {
                    if (nRet == -1)
                    {
                        nMsgCode = INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_INPUT_NUM;
                    }
                    else if (nRet == -2)
                    {
                        nMsgCode = INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_HEAD;
                    }
                }
                else if (XjInputCheck.isVerifyCodeValid(mVerifyCode) != 1)
                {
                    nMsgCode = INDEPTH_REGISTER_MSG_VERIFY_CODE_ERR_INPUT_NUM;
                }
                else if (XjInputCheck.isPwdValid(mLoginPwd) != 1)
                {
                    nMsgCode = INDEPTH_REGISTER_MSG_PWD_ERR_INPUT_NUM;
                }
                else if (!mServiceTermChecked)
                {
                    nMsgCode = INDEPTH_REGISTER_MSG_SERVICETERM_UNCHECKED;
                }
                else
                {
                    // mLoginName, mVerifyCode and mLoginPwd are all set above before the thread
                    // starts, so the runnable reads this tap's values.
                    new Thread(runnableIndepthRegisterLogin).start();
                }

                Message msg = new Message();
                msg.what = nMsgCode;
                mHandler.sendMessage (msg);
            }
        });

        Button btnBack = (Button) findViewById (R.id.btn_back);
        btnBack.setOnClickListener (new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Routed through mHandler so that leaving also sets the QUIT result code before
                // finish.
                Message msg = new Message();
                msg.what = INDEPTH_REGISTER_MSG_QUIT;
                mHandler.sendMessage (msg);
            }
        });

        mServiceTermCheckbox = (CheckBox) findViewById (R.id.checkbox_service_terms);
        mServiceTermCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mServiceTermChecked = isChecked;
            }
        });

        Button btnServTerms = (Button) findViewById (R.id.btn_service_terms);
        btnServTerms.setOnClickListener (new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Message msg = new Message();
                msg.what = INDEPTH_REGISTER_MSG_SERVICE_TERMS;
                mHandler.sendMessage (msg);
            }
        });
    }

    /**
     * Asks the server to send a code to mLoginName for the stored uuid. Only
     * RET_VERIFY_CODE_FAILED counts as failure; any other return is shown as sent.
     */
    Runnable runnableVerifyCode = new Runnable()
    {
        public void run()
        {
            XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
            int nRet = xjHttpPhpJson.xjHttpVerifyCodeSend("http://203.0.113.10/xj/upload/user/", XjHttpPhpJson.VERIFY_CODE_SEND_TYPE_INDEPTH_REGISTERING, mUuid, mLoginName);

            int nValue = INDEPTH_REGISTER_MSG_VERIFY_SEND_OK;
            if (nRet == XjHttpPhpJson.RET_VERIFY_CODE_FAILED)
            {
                nValue = INDEPTH_REGISTER_MSG_VERIFY_SEND_FAILED;
            }

            Message msg = new Message();
            msg.what = nValue;
            mHandler.sendMessage (msg);
        }
    };

    /**
     * Registers, then logs in with the same name and password so the user is signed in without a
     * second screen. nValue starts at OK and only the failure branches overwrite it.
     */
    Runnable runnableIndepthRegisterLogin = new Runnable()
    {
        public void run()
        {
            XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();

            int nValue = INDEPTH_REGISTER_MSG_OK;
            int nRet;
            // The verify code reaches the server only in the form returned by
            // XjEncrypt.VerifyCodeEncrypt.
            String strVerifyCode = XjEncrypt.VerifyCodeEncrypt("1", mVerifyCode);
            nRet = xjHttpPhpJson.xjHttpIndepthRegister("http://203.0.113.10/xj/upload/user/", mUuid, mLoginName, mLoginPwd, strVerifyCode);
            if (nRet == XjHttpPhpJson.RET_INDEPTH_REGISTER_OK)
            {
                nRet = xjHttpPhpJson.xjHttpLogin("http://203.0.113.10/xj/upload/user/", mLoginName, mLoginPwd, mUuid);
                // nRet is reused for the login result. Only the three listed login failures are
                // reported; any other value is taken as a successful login.
                if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED)
                {
                    nValue = INDEPTH_REGISTER_MSG_LOGIN_FAILED;
                }
                else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_PWD_NO_MATCH)
                {
                    nValue = INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH;
                }
                else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_UUID_NO_MATCH)
                {
                    nValue = INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH;
                }
                else
                {
                    // Called on the worker thread before the OK message is posted, so these values
                    // are written before mHandler finishes the activity.
                    XjUtility.saveSharedPreferencesBoolean("is_local_terminal_logged", true, mCtx);
                    XjUtility.saveSharedPreferencesString("login_name", mLoginName, mCtx);

                    mUserId = xjHttpPhpJson.xjHttpGetUserIdFromLoginName("http://203.0.113.10/xj/upload/user/", mLoginName);
                    // An empty reply leaves any earlier stored user_id unchanged, and the screen
                    // still reports success.
                    if (!mUserId.equals(""))
                    {
                        XjUtility.saveSharedPreferencesString("user_id", mUserId, mCtx);
                    }
                }
            }
            else if (nRet == XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED)
            {
                nValue = INDEPTH_REGISTER_MSG_REG_FAILED;
            }
            else if (nRet == XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED_VERIFY_CODE_ERR)
            {
                nValue = INDPETH_REGISTER_MSG_REG_FAILED_VERIFY_CODE_ERR;
            }
            else if (nRet == XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED_LOGIN_NAME_EXIST)
            {
                nValue = INDEPTH_REGISTER_MSG_REG_FAILED_LOGIN_NAME_EXIST;
            }

            Message msg = new Message();
            msg.what = nValue;
            mHandler.sendMessage (msg);
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so toasts, startActivity and
     * finish triggered by worker threads run on the main thread.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage (Message msg)
        {
            super.handleMessage (msg);

            switch (msg.what)
            {
                case INDEPTH_REGISTER_MSG_OK:
                {
                    Toast.makeText (mCtx, "注册成功！", Toast.LENGTH_LONG).show();
                    // With null data, the caller tells success apart from the back button only by
                    // this result code.
                    setResult (INDEPTH_REGISTER_MSG_OK, null);
                    finish();
                }
                break;

                case INDEPTH_REGISTER_MSG_REG_FAILED:
                {
                    Toast.makeText (mCtx, "注册失败！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDPETH_REGISTER_MSG_REG_FAILED_VERIFY_CODE_ERR:
                {
                    Toast.makeText (mCtx, "注册失败,验证码不匹配！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_REG_FAILED_LOGIN_NAME_EXIST:
                {
                    Toast.makeText (mCtx, "注册失败,手机号已注册！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_LOGIN_FAILED:
                {
                    Toast.makeText (mCtx, "注册后登陆失败！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH:
                {
                    Toast.makeText (mCtx, "注册后登陆失败,手机号和密码不匹配！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH:
                {
                    Toast.makeText (mCtx, "注册后登陆失败,手机号和设备不匹配！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_REGISTERING:
                {
                    Toast.makeText (mCtx, "注册中！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_QUIT:
                {
                    setResult (INDEPTH_REGISTER_MSG_QUIT, null);
                    finish();
                }
                break;

                case INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_INPUT_NUM:
                {
                    Toast.makeText (mCtx, "手机输入位数不对，请输入11位手机号！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_PHONE_NUMBER_ERR_HEAD:
                {
                    Toast.makeText (mCtx, "手机号首位数字应为1！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_VERIFY_SENDING:
                {
                    Toast.makeText (mCtx, "验证码发送中！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_VERIFY_SEND_FAILED:
                {
                    Toast.makeText (mCtx, "验证码发送失败！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_VERIFY_SEND_OK:
                {
                    Toast.makeText (mCtx, "验证码发送完成，请查看！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_VERIFY_CODE_ERR_INPUT_NUM:
                {
                    Toast.makeText (mCtx, "验证码位数输入错误！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_PWD_ERR_INPUT_NUM:
                {
                    Toast.makeText (mCtx, "密码位数输入错误，请输入6-10位数字！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_SERVICETERM_UNCHECKED:
                {
                    Toast.makeText (mCtx, "注册请勾选上服务条款！", Toast.LENGTH_LONG).show();
                }
                break;

                case INDEPTH_REGISTER_MSG_SERVICE_TERMS:
                {
                    // Opens the terms screen on top of this one. This activity is not finished, so
                    // the entered fields and the checkbox stay as they were.
                    Intent intentServTerms = new Intent (mCtx, XjActivityServiceTerm.class);
                    mCtx.startActivity (intentServTerms);
                }
                break;
            }

        }
    };

    /**
     * Counts down from the given number of seconds on a background thread and shows the remaining
     * time on the verify button. The button stays disabled from onPreExecute until onPostExecute
     * resets its label and enables it again.
     */
    private class CountDownTask extends AsyncTask<Integer, Integer, Void>
    {
        @Override
        protected Void doInBackground (Integer... params)
        {
            // Publishes before sleeping, so execute(60) shows 60, 59, … down to 1, one value per
            // second. The loop ends after the value 1 and its sleep, about 60 seconds in all.
            for (int i = params[0]; i > 0; i--)
            {
                publishProgress (i);

                try
                {
                    Thread.sleep (1000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt only cuts that second short and the loop goes on, so the
                    // countdown ends early by up to that much.
                    e.printStackTrace();
                }
            }

            Log.i("Test", "doInBackground exit");
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Runs on the main thread, which is why the button text may be changed here and not in
            // doInBackground.
            String sRemainTime = "剩余时间: " + progress[0] + "秒";
            mBtnVerifyCode.setText (sRemainTime);
        }

        @Override
        protected void onPreExecute()
        {
            mBtnVerifyCode.setEnabled(false);
            Log.i("Test", "onPreExecute");
        }

        /**
         * Sets the button back to its request-code label and enables it so a new code can be
         * requested.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            mBtnVerifyCode.setText ("获取验证码");
            mBtnVerifyCode.setEnabled(true);
            Log.i("Test", "onPostExecute");
        }
    };
}
