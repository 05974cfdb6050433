/*
 * Collects free-text feedback and submits it for the stored user id. onCreate reads user_id from
 * shared preferences and wires the back and submit buttons. Submit copies the text into mFeedback
 * and then either posts FEEDBACK_EMPTY straight to mHandler or starts runnableSetFeedback on a new
 * thread. That runnable makes the blocking HTTP call and reports FEEDBACK_SET_OK or
 * FEEDBACK_SET_FAILED through mHandler, which shows the matching toast.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjUtility;

public class XjActivitySettingFeedback extends Activity
{
    /**
     * Message codes for mHandler's switch; any other value reaching it is ignored.
     */
    final static int FEEDBACK_EMPTY = 1281;
    final static int FEEDBACK_SET_OK = 1282;
    final static int FEEDBACK_SET_FAILED = 1283;

    Context mCtx = null;
    EditText mEditTextFeedback = null;
    String mUserId = "";
    String mFeedback = "";

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        requestWindowFeature (Window.FEATURE_NO_TITLE);

        setContentView (R.layout.layout_setting_feedback);
        mCtx = this;

        // Read once at creation, so a user id saved later elsewhere is not seen until this
        // activity is created again.
        mUserId = XjUtility.loadSharedPreferencesString("user_id", mCtx);

        Button btnBack = (Button) findViewById (R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Activity activity = (Activity)mCtx;
                activity.finish();
            }
        });

        mEditTextFeedback = (EditText) findViewById (R.id.editText_feedback);
        Button btnFeedback = (Button) findViewById (R.id.btn_feedback_submit);
        btnFeedback.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                mFeedback = mEditTextFeedback.getText().toString();
                Log.i("Test", "userId = " + mUserId + ", mFeedback = " + mFeedback);

                // Only an exactly empty string is rejected; text made of spaces passes and is
                // sent.
                if (mFeedback.equals(""))
                {
                    Message msg = new Message();
                    msg.what = FEEDBACK_EMPTY;
                    mHandler.sendMessage(msg);
                }
                else
                {
                    // The network call runs off the main thread. mFeedback was set just above,
                    // before the thread starts, so the runnable sends this click's text.
                    new Thread(runnableSetFeedback).start();
                }
            }
        });
    }

    Runnable runnableSetFeedback = new Runnable()
    {
        public void run()
        {
            int nValue = FEEDBACK_SET_FAILED;

            XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
            int nRet = xjHttpPhpJson.xjHttpSetFeedback("http://203.0.113.10/xj/upload/user/", mUserId, mFeedback);

            // Every return other than RET_SET_FEEDBACK_OK, including other error codes, is
            // reported as a failure.
            if (nRet == XjHttpPhpJson.RET_SET_FEEDBACK_OK)
            {
                nValue = FEEDBACK_SET_OK;
            }

            Message msg = new Message();
            msg.what = nValue;
            mHandler.sendMessage (msg);
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its toasts run there even when the message comes from the worker thread.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage (msg);

            switch (msg.what)
            {
                case FEEDBACK_EMPTY:
                {
                    Toast.makeText (mCtx, "反馈信息为空，请输入后发送！", Toast.LENGTH_LONG).show();
                }
                break;

                case FEEDBACK_SET_OK:
                {
                    Toast.makeText (mCtx, "反馈信息提交成功！", Toast.LENGTH_LONG).show();
                }
                break;

                case FEEDBACK_SET_FAILED:
                {
                    Toast.makeText (mCtx, "反馈信息提交失败！", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    };
}
