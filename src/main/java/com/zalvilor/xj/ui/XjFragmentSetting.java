/*
 * Builds the settings screen, a layout of buttons that open a share pop-up, the about, feedback
 * and help screens, and start an app-update check. The fragment is also the share callback for
 * that pop-up, and sends the app's install page to WeChat or QQ. Update checks and APK downloads
 * run on new threads through the single XjRunableAppUpdate built in onCreateView. They report back
 * through mHandler, which turns each result code into a toast or an update dialog. onCreateView
 * must run before any share, check or download call, since it sets the context, thumbnail,
 * progress dialog and runnable those calls use.
 */
package com.zalvilor.xj.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjAppUpdate;
import com.zalvilor.xj.mw.XjShare;
import com.zalvilor.xj.mw.XjShareCallback;
import com.zalvilor.xj.mw.XjUtility;

public class XjFragmentSetting extends Fragment implements XjShareCallback {
   // 图标
    private byte[] mThumbData = null;

    Context mCtx = null;

    /**
     * Stays empty when XjAppUpdate.getVersionName throws in onCreateView, and is passed as is to
     * the update runnable.
     */
    String mVersionName = "";
    ProgressDialog mProgressDialog = null;  

    XjRunableAppUpdate mRunableAppUpdate = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the toasts and dialog below run there rather than on the worker threads that post the result
     * codes.
     */
    Handler mHandler = new Handler(){
        public void handleMessage(Message msg) { 
            super.handleMessage(msg); 
            
            switch (msg.what) {
                case XjRunableAppUpdate.MSG_APP_UPDATE_YES:     
                    Toast.makeText(mCtx, "新版本，需要更新！", Toast.LENGTH_SHORT).show();
                    // Only a newer version opens a dialog; the other results just toast, and
                    // unknown codes are ignored.
                    Dialog dialogCheckAppUpdate = XjDialogCustom.createCheckDialog(mCtx, XjDialogCustom.DIALOG_ID_APP_UPDATE_MANUAL);  
                    dialogCheckAppUpdate.show();   
                    break; 
                case XjRunableAppUpdate.MSG_APP_UPDATE_NO:  
                    Toast.makeText(mCtx, "不需要更新", Toast.LENGTH_SHORT).show();
                    break; 
                case XjRunableAppUpdate.MSG_APP_UPDATE_CONNECT_ERR:
                    Toast.makeText(mCtx, "获取服务器更新信息失败", Toast.LENGTH_SHORT).show();
                    break; 
                case XjRunableAppUpdate.MSG_APP_UPDATE_DOWNLOAD_FAILED: 
                    Toast.makeText(mCtx, "下载新版本失败", Toast.LENGTH_LONG).show();
                    break;
                default: 
                    break;
            } 
        } 
    };

    @Override
    public void ShareToWxSession() {
        String url = "http://203.0.113.10/xj/database/user/appstore/install.html";
        // Passes the literal scene 0 where ShareToWxTimeline passes XjShare.WX_SCENE_TIMELINE;
        // otherwise both send the same page, title, description and thumbnail bytes.
        XjShare.WxShare(url, mCtx.getString(R.string.shared_msg_title), mCtx.getString(R.string.shared_msg_description), mThumbData, 0, "YOUR_WX_APP_ID", mCtx);
    }

    @Override
    public void ShareToWxTimeline() {
        String url = "http://203.0.113.10/xj/database/user/appstore/install.html";
        XjShare.WxShare(url, mCtx.getString(R.string.shared_msg_title), mCtx.getString(R.string.shared_msg_description), mThumbData, XjShare.WX_SCENE_TIMELINE, "YOUR_WX_APP_ID", mCtx);
    }

    @Override
    public void ShareToQQ() {
        String targetUrl = "http://203.0.113.10/xj/database/user/appstore/install.html";
        String imageUrl = "http://203.0.113.10/xj/database/user/download/common/xj_logo.png";
        String appId = "222222";
        

        // QQ takes an image URL instead of the thumbnail bytes that the WeChat paths send.
        XjShare.QqShare(targetUrl, mCtx.getString(R.string.shared_msg_title), mCtx.getString(R.string.shared_msg_description), imageUrl, appId, mCtx);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCtx = getActivity();
        FrameLayout layoutSetting = (FrameLayout) inflater.inflate(R.layout.layout_setting, null);

        // 预分享 图标
        Bitmap bmpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.xj_logo);
        // Decoded on each view creation, so every later share reuses the same encoded logo.
        mThumbData = XjUtility.bmpToByteArray(bmpIcon, true);


        mProgressDialog = new ProgressDialog(mCtx); 

        try {
            // A failure is only logged, leaving mVersionName as the empty string.
            mVersionName = XjAppUpdate.getVersionName(mCtx);
        } catch(Exception e){
            e.printStackTrace();
        }

        // Receives the same handler and progress dialog as this fragment, so both the check and
        // the download report back here; downloadApk relies on this object existing.
        mRunableAppUpdate = new XjRunableAppUpdate(mCtx, mHandler, mProgressDialog, mVersionName);

        Button btnShare = (Button) layoutSetting.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                XjPopUpWindowShared popWindow = new XjPopUpWindowShared(mCtx, XjFragmentSetting.this);

                // The pop-up gets this fragment as its XjShareCallback and is anchored at the
                // bottom centre of the settings frame.
                popWindow.showAtLocation((View) layoutSetting.findViewById(R.id.frame_setting), Gravity.BOTTOM |Gravity.CENTER, 0, 0);
            }
        });

        Button btnAbout = (Button) layoutSetting.findViewById(R.id.btn_about);
        btnAbout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mCtx, XjActivitySettingAbout.class);
                mCtx.startActivity(intent);
            }
        });

        Button btnFeedback = (Button) layoutSetting.findViewById(R.id.btn_feedback);
        btnFeedback.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mCtx, XjActivitySettingFeedback.class);
                mCtx.startActivity(intent);
            }
        });

        // 使用帮助
        Button btnHelp = (Button) layoutSetting.findViewById(R.id.btn_help);
        btnHelp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mCtx, XjActivityUsersettingWebView.class);
                Bundle bundle = new Bundle();
                String loadUrl = "http://203.0.113.10/xj/database/user/download/common/help/help.html";
                bundle.putString("title", "使用帮助");
                bundle.putString("url", loadUrl);
                intent.putExtras(bundle); 
                mCtx.startActivity(intent); 
            }
        });

        // APP Update
        Button btnAppUpdate = (Button) layoutSetting.findViewById(R.id.btn_check_update);
        btnAppUpdate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The version check runs on a new thread, and its outcome returns as a message to
                // mHandler.
                new Thread(mRunableAppUpdate.runnableCheckVersionTask).start();
            }
        });

        return layoutSetting;
    }

    /**
     * Turns the shared progress dialog into a horizontal bar and shows it before the download
     * thread starts; it must follow onCreateView, which creates both the dialog and
     * mRunableAppUpdate.
     */
    public void downloadApk(){
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
        mProgressDialog.setMessage("downloading!"); 
        mProgressDialog.show();

        new Thread(mRunableAppUpdate.runnableApkDownloadInstallTask).start();
    }

   
    
}
