/*
 * Shows the user tab by swapping one of three sub-layouts (login form, logged-in account page or
 * unregistered prompt) into a fixed container. Each server call (status check, login, logout,
 * account info) runs on a new thread from a Runnable field. Each call ends by posting a MSG_ code
 * to mSwitchHandlerUser, which inflates and wires the matching layout or shows a toast.
 * onCreateView must run first, then update() starts the status check, and the login name, user id
 * and account fields are shared between those threads and the click handlers. Login and logout
 * record the logged state in shared preferences, and a successful login also asks the host
 * XjActivityMain to refresh its other content.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjInputCheck;
import com.zalvilor.xj.mw.XjUtility;

public class XjFragmentUser extends Fragment {
    
    // define msg for switch layout_user
    public static final int MSG_SWITCH_TO_LAYOUT_NONE = 769;
    /**
     * Layout-switch codes; after inflating a layout, the handler records the code it applied in
     * mCurrentLayoutUser.
     */
    public static final int MSG_SWITCH_TO_LAYOUT_LOGIN = 770;
    public static final int MSG_SWITCH_TO_LAYOUT_USER_LOGGED = 771;
    public static final int MSG_SWITCH_TO_LAYOUT_USER_UNREGISTERED = 772;
    public static final int MSG_SWITCH_TO_LAYOUT_GIFT = 774;

    /**
     * Refresh-only code, acted on only while the logged-in layout is showing.
     */
    public static final int MSG_UPDATE_LAYOUT_USER_LOGGED = 784;

    /**
     * These codes produce toasts only; MSG_DEFAULT has no case of its own and falls through to the
     * debug toast.
     */
    public static final int MSG_DEFAULT = 801;
    public static final int MSG_LOGIN_FAILED = 802;
    public static final int MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH = 803;
    public static final int MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH = 804;
    public static final int MSG_LOGOUT_FAILED = 805;
    public static final int MSG_LOGOUT_OK = 806;


    /**
     * Starts at NONE, so an account-info refresh that arrives before any layout switch is ignored.
     */
    int mCurrentLayoutUser = MSG_SWITCH_TO_LAYOUT_NONE;
    Context mCtx = null;
    /**
     * Device id loaded in onCreateView and sent with the status, login-state and login requests.
     */
    String mUuid = "";
    String mLoginName = "";
    /**
     * Loaded from preferences in update() and overwritten after a login by the server lookup, even
     * when that lookup returns empty.
     */
    String mUserId = "";        // For nickName/pwd/address query
    /**
     * Set from the password field just before runnableLogin starts, and kept only in memory.
     */
    String mLoginPwd = "";

    // Account info
    String mNickName = ""; 
    /**
     * Written by runnableUpdateLayoutUserLogged on a worker thread and passed to the address
     * editor; empty until that fetch completes.
     */
    String mEmail = "";
    String mAddress = ""; 

    // layout user
    FrameLayout mFrameLayoutUser = null;
    /**
     * Container whose children are replaced on each switch; while it is null, the switch messages
     * change nothing.
     */
    RelativeLayout mLayoutUser = null;
    RelativeLayout mLayoutUserLogged = null;
    RelativeLayout mLayoutUserUnregistered = null;

   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCtx = getActivity();
        mFrameLayoutUser = (FrameLayout) inflater.inflate(R.layout.layout_user, null);
        mLayoutUser = (RelativeLayout) mFrameLayoutUser.findViewById(R.id.layout_user);
        // mUuid must be loaded here, before update() starts a status check that sends it.
        mUuid = XjUtility.loadSharedPreferencesString("uuid", mCtx);

        Log.i("Test", "UserFragment onCreateView");
        return mFrameLayoutUser;
    }
 
    /**
     * Reloads the login name and user id from preferences, then checks the status off the UI
     * thread; it needs onCreateView to have set mCtx and mUuid first.
     */
    public void update(){
        mLoginName = XjUtility.loadSharedPreferencesString("login_name", mCtx);
        mUserId = XjUtility.loadSharedPreferencesString("user_id", mCtx); 
        new Thread(runnableCheckUserStatus).start();
    }

    Runnable runnableCheckUserStatus = new Runnable() {
        @Override
        public void run() {
            // Starts from the logged-in layout and downgrades it. If the quick-register check
            // passes and the account is registered in depth but the server reports it not logged
            // in, the login layout is chosen; if the check passes but there is no in-depth
            // registration, the unregistered layout is chosen.
            int nValue = MSG_SWITCH_TO_LAYOUT_USER_LOGGED;
            XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();    

            if(xjHttpPhpJson.xjHttpIsQuickRegistered("http://203.0.113.10/xj/upload/user/", mUuid) != XjHttpPhpJson.RET_IS_QUICK_REGISTER_ACCOUNT_NOT_EXIST) {
                if(xjHttpPhpJson.xjHttpIsIndepthRegistered("http://203.0.113.10/xj/upload/user/", mLoginName) == XjHttpPhpJson.RET_IS_INDEPTH_REGISTERED_TRUE) {
                    // Login is registered indepth
                    if(xjHttpPhpJson.xjHttpIsLogged("http://203.0.113.10/xj/upload/user/", mLoginName, mUuid) == XjHttpPhpJson.RET_IS_LOGGED_FAILSE) {
                        nValue = MSG_SWITCH_TO_LAYOUT_LOGIN;                         
                    }
                }
                else {
                    nValue = MSG_SWITCH_TO_LAYOUT_USER_UNREGISTERED;
                }
            }

                // Handed to the handler because the layouts are built on the handler's thread, not
                // on this worker.
                Message msg = new Message();
                msg.what = nValue;
                mSwitchHandlerUser.sendMessage(msg);
        }
    };

    // Handler and Runnable for layout_user
    Handler mSwitchHandlerUser = new Handler(){
        // Each switch case clears the container, inflates one layout, makes it fill the container,
        // wires its controls, and only then records the code it applied.
        public void handleMessage(Message msg) { 
            super.handleMessage(msg); 
            
            switch (msg.what) { 
                case MSG_SWITCH_TO_LAYOUT_USER_LOGGED:
                    if(mLayoutUser != null) {
                        // Clearing first keeps exactly one sub-layout in the container.
                        mLayoutUser.removeAllViews();

                        mLayoutUserLogged = (RelativeLayout) View.inflate(mCtx, R.layout.layout_user_logged, null);
                        mLayoutUser.addView(mLayoutUserLogged);
                        // The layout was inflated with no parent, so its root size is not applied;
                        // explicit MATCH_PARENT params make it fill the container.
                        mLayoutUserLogged.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 
                            RelativeLayout.LayoutParams.MATCH_PARENT)); 

                        // This starts the account-info fetch, whose result comes back as
                        // MSG_UPDATE_LAYOUT_USER_LOGGED.
                        initLayoutUserLogged(mLayoutUserLogged); 
                        mCurrentLayoutUser = msg.what;
                    }
                    break;

                case MSG_UPDATE_LAYOUT_USER_LOGGED:
                    // Skipped if the user has switched layouts since the fetch began, so the title
                    // of another layout is not overwritten.
                    if(mCurrentLayoutUser == MSG_SWITCH_TO_LAYOUT_USER_LOGGED) {
                        updateLayoutUserLogged(mLoginName);
                    }
                    break;

                case MSG_SWITCH_TO_LAYOUT_LOGIN:
                    if(mLayoutUser != null) {
                        mLayoutUser.removeAllViews();

                        RelativeLayout layoutLogin = (RelativeLayout) View.inflate(mCtx, R.layout.layout_user_login, null);
                        mLayoutUser.addView(layoutLogin);
                        layoutLogin.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 
                            RelativeLayout.LayoutParams.MATCH_PARENT)); 

                        initLayoutLogin(layoutLogin);
                        mCurrentLayoutUser = msg.what;
                    }
                    break;

                case MSG_SWITCH_TO_LAYOUT_USER_UNREGISTERED:
                    if(mLayoutUser != null) {
                        mLayoutUser.removeAllViews();

                        mLayoutUserUnregistered = (RelativeLayout) View.inflate(mCtx, R.layout.layout_user_unregistered, null);
                        mLayoutUser.addView(mLayoutUserUnregistered);
                        mLayoutUserUnregistered.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                           
                        initLayoutUserUnregistered(mLayoutUserUnregistered);
                        mCurrentLayoutUser = msg.what;
                    }
                    break;

                case MSG_LOGIN_FAILED:
                    Toast.makeText(mCtx, "登入失败！", Toast.LENGTH_LONG).show();
                    break;
                case MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH:
                    Toast.makeText(mCtx, "登入手机号或密码不匹配！", Toast.LENGTH_LONG).show();
                    break; 
                case MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH:
                    Toast.makeText(mCtx, "登入手机号和设备不匹配！", Toast.LENGTH_LONG).show();
                    break; 
                case MSG_LOGOUT_FAILED:
                    Toast.makeText(mCtx, "登出失败！", Toast.LENGTH_LONG).show();
                    break;
                case MSG_LOGOUT_OK:
                    Toast.makeText(mCtx, "登出成功！", Toast.LENGTH_LONG).show();
                    break;
                default:
                    // Any code without a case, MSG_DEFAULT included, ends here with only a debug
                    // toast.
                    XjUtility.DbgToast(mCtx, "mSwithHandler: get msg value = " + msg.what); 
                    break; 
            } 
        } 
    }; 

    Runnable runnableLogin = new Runnable() {
        @Override
        public void run() {
            XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson(); 
            // Uses the mLoginName and mLoginPwd that the login button stored just before starting
            // this thread.
            int nRet = xjHttpPhpJson.xjHttpLogin("http://203.0.113.10/xj/upload/user/", mLoginName, mLoginPwd, mUuid);

            // Any return other than the three failure codes counts as success.
            int nValue = 0;
            if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED) {
                nValue = MSG_LOGIN_FAILED;
            }
            else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_PWD_NO_MATCH) {
                nValue = MSG_LOGIN_FAILED_NAME_PWD_NO_MATCH;
            }
            else if (nRet == XjHttpPhpJson.RET_LOGIN_FAILED_NAME_UUID_NO_MATCH){
                nValue = MSG_LOGIN_FAILED_NAME_UUID_NO_MATCH;
            }
            else {      
                // Save to shared preference 
                XjUtility.saveSharedPreferencesBoolean("is_local_terminal_logged", true, mCtx);
                // Storing the name lets update() and the login hint reuse it on a later visit.
                XjUtility.saveSharedPreferencesString("login_name", mLoginName, mCtx);

                mUserId = xjHttpPhpJson.xjHttpGetUserIdFromLoginName("http://203.0.113.10/xj/upload/user/", mLoginName);
                // An empty id is not saved, so the previously stored id stays in preferences while
                // mUserId itself is now empty.
                if(!mUserId.equals("")) {
                    XjUtility.saveSharedPreferencesString("user_id", mUserId, mCtx);
                }
                
                    
                // Refresh other layout (its WebViews load on the UI thread):
                final XjActivityMain mainActivity = (XjActivityMain)mCtx;
                // The cast requires the host activity to be XjActivityMain.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.RefreshAll();
                    }
                });

                // Switch layout
                nValue = MSG_SWITCH_TO_LAYOUT_USER_LOGGED;
            }

            Message msg = new Message();
            msg.what = nValue;
            mSwitchHandlerUser.sendMessage(msg);
        }
    };

    /**
     * Wires the login form. The last login name is shown only as a hint, so on submit the typed
     * text is read first and the hint is the fallback.
     */
    void initLayoutLogin(RelativeLayout layoutLogin){
        // Load login-name from shared-Preference
        final EditText editTextLoginName = (EditText) layoutLogin.findViewById(R.id.editText_phone);
        if (!mLoginName.equals("")) {
            editTextLoginName.setHint(mLoginName);
        } 

        Button btnLogin = (Button) layoutLogin.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Get login name and password
                String strLoginName = editTextLoginName.getText().toString();
                String strHint = editTextLoginName.getHint().toString();

                // A blank field falls back to the hint only when isPhoneNumberValid returns 1;
                // otherwise mLoginName keeps its earlier value. For example, a blank field whose
                // hint holds a saved valid number logs in with that number.
                if(strLoginName.equals("")) {
                    if (XjInputCheck.isPhoneNumberValid(strHint) == 1){
                        mLoginName = strHint;
                    }
                }
                else {
                    mLoginName = strLoginName;
                }

                EditText editTextLoginPwd = (EditText) layoutLogin.findViewById(R.id.editText_pwd);
                mLoginPwd = editTextLoginPwd.getText().toString();
                
                // Login runs off the UI thread, and its result arrives as a handler message.
                new Thread(runnableLogin).start();
            }
        });

        Button btnRetrievePwd = (Button) layoutLogin.findViewById(R.id.btn_retrieve_pwd);
        btnRetrievePwd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) { 
                Activity activity_this = (Activity)mCtx;
                Intent intentRetrievePwd = new Intent(mCtx, XjActivityRetrievePwd.class);
                // The result goes to the host activity under this request code, not to this
                // fragment.
                activity_this.startActivityForResult(intentRetrievePwd, XjActivityMain.ACTIVITY_REQUEST_CODE_RETRIEVE_PWD);    
            }
        });

        // Set title
        TextView textViewUserTitle = (TextView) mFrameLayoutUser.findViewById(R.id.textView_user_logo_title);
        // The title lives on the outer frame, outside the swapped container, so each layout's init
        // resets it.
        textViewUserTitle.setText("O-CHICK");
    }


    Runnable runnableUpdateLayoutUserLogged = new Runnable() {
        @Override
        public void run() {
            XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
            // Uses mUserId as it stands when the thread starts, and copies the three fields from
            // the returned object.
            XjHttpPhpJson.AccountInfo accountInfo = xjHttpPhpJson.xjHttpGetAccountInfo("http://203.0.113.10/xj/upload/user/", mUserId); 
            mNickName = accountInfo.sNickName;
            mEmail = accountInfo.sEmail;
            mAddress = accountInfo.sAddress;

            Message msg = new Message();
            msg.what = MSG_UPDATE_LAYOUT_USER_LOGGED;
            // The handler applies this only if the logged-in layout is still current.
            mSwitchHandlerUser.sendMessage(msg);
        }
    };

    void initLayoutUserLogged(RelativeLayout layoutUserLogged){
        // The fetch starts before the listeners are wired; the address entry below passes whatever
        // account fields exist when it is clicked, which are empty strings until the fetch
        // completes.
        new Thread(runnableUpdateLayoutUserLogged).start();
        
        // 积分兑换
        RelativeLayout layoutPointsMg = (RelativeLayout) layoutUserLogged.findViewById(R.id.sublayout_points_mg);
        layoutPointsMg.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mCtx, XjActivityUsersettingWebView.class);
                Bundle bundle = new Bundle();
                // The points page is chosen by route, and the current mUserId is appended at click
                // time.
                String loadUrl = "http://203.0.113.10/xj/upload/user/index.php?route=account/user_points&user_id=" + mUserId;
                bundle.putString("title", "积分兑换");
                bundle.putString("url", loadUrl);
                intent.putExtras(bundle);
                
                Activity activity_this = (Activity)mCtx;
                activity_this.startActivity(intent);
            }
        });  

        // 地址管理 
        RelativeLayout layoutAddressMg = (RelativeLayout) layoutUserLogged.findViewById(R.id.sublayout_address_mg);
        layoutAddressMg.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) { 
                Intent intent = new Intent(mCtx, XjActivityUserInputAccountInfo.class);
                Bundle bundle = new Bundle();

                // The address editor receives all three account fields along with the type code
                // that selects address input.
                bundle.putInt("input_type", XjActivityUserInputAccountInfo.TYPE_INPUT_ADDRESS);
                bundle.putString("nick_name", mNickName);
                bundle.putString("email", mEmail);
                bundle.putString("address", mAddress);

                intent.putExtras(bundle);

                Activity activity_this = (Activity)mCtx;
                // The editor's result returns to the host activity under this request code.
                activity_this.startActivityForResult(intent, XjActivityMain.ACTIVITY_REQUEST_CODE_INPUT_ACCOUNT_INFO);
            }
        });

        // 礼物兑换
        RelativeLayout layoutGiftMg = (RelativeLayout) layoutUserLogged.findViewById(R.id.sublayout_gift_mg);
        layoutGiftMg.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mCtx, XjActivityUsersettingWebView.class);
                Bundle bundle = new Bundle();
                String loadUrl = "http://203.0.113.10/xj/upload/user/index.php?route=account/user_gifts&user_id=" + mUserId;
                bundle.putString("title", "礼物兑换");
                bundle.putString("url", loadUrl);
                intent.putExtras(bundle);
                
                Activity activity_this = (Activity)mCtx;
                activity_this.startActivity(intent);
            }
        }); 

        // 密码管理
        RelativeLayout layoutPwdMg = (RelativeLayout) layoutUserLogged.findViewById(R.id.sublayout_pwd_mg);
        layoutPwdMg.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mCtx, XjActivityUserPwdChange.class);

                Activity activity_this = (Activity)mCtx;
                activity_this.startActivity(intent);
            }
        });

        // Logout button
        Button btnLogout = (Button) layoutUserLogged.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) { 
                new Thread(runnableLogout).start();
            }
        });
    }

    Runnable runnableLogout = new Runnable() {
        @Override
        public void run() {
            int nValue = 0;

            XjHttpPhpJson xjHttpPhpJson = new XjHttpPhpJson();
            // Logs out the name held in mLoginName.
            int nRet = xjHttpPhpJson.xjHttpLogout("http://203.0.113.10/xj/upload/user/", mLoginName);
            if(nRet == XjHttpPhpJson.RET_LOGOUT_OK) {
                nValue = MSG_SWITCH_TO_LAYOUT_LOGIN;
                // Only a confirmed logout clears the local logged flag and shows the login form; a
                // failure keeps the current layout and just toasts.
                XjUtility.saveSharedPreferencesBoolean("is_local_terminal_logged", false, mCtx);
            }
            else {
                nValue = MSG_LOGOUT_FAILED;
            }

            Message msg = new Message();
            msg.what = nValue;
            mSwitchHandlerUser.sendMessage(msg);
        }
    }; 

    /**
     * Puts the given login name in the title; only the handler's refresh case calls this.
     */
    private void updateLayoutUserLogged(String phoneNumber) {
        TextView textViewUserTitle = (TextView) mFrameLayoutUser.findViewById(R.id.textView_user_logo_title);
        textViewUserTitle.setText(phoneNumber);
    }

    /**
     * Wires the unregistered prompt, which offers in-depth registration or a switch to the login
     * form.
     */
    void initLayoutUserUnregistered(RelativeLayout layoutUserUnregistered){
        // Set title
        TextView textViewUserTitle = (TextView) mFrameLayoutUser.findViewById(R.id.textView_user_logo_title);
        textViewUserTitle.setText("O-CHICK"); 

        Button btnIndepthRegister = (Button) layoutUserUnregistered.findViewById(R.id.btn_indepth_register);
        btnIndepthRegister.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Activity activity_this = (Activity)mCtx;
                Intent intentIndepthRegister = new Intent(mCtx, XjActivityUserIndepthRegister.class);
                // The registration result returns to the host activity under this request code.
                activity_this.startActivityForResult(intentIndepthRegister, XjActivityMain.ACTIVITY_REQUEST_CODE_INDEPTH_REGISTER);
            }
        });

        Button btnGoLogin = (Button) layoutUserUnregistered.findViewById(R.id.btn_go_login);
        btnGoLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Switches to the login form through the handler directly, with no server call.
                Message msg = new Message();
                msg.what = MSG_SWITCH_TO_LAYOUT_LOGIN;
                mSwitchHandlerUser.sendMessage(msg); 
            }
        });
    }
}
