/*
 * Checks for and installs an app update using two Runnables that report their results to the
 * caller's Handler. The check task fetches update info with an HTTP GET, compares its version
 * string with mVersionName and posts a "no update", "update" or connect-error message. The
 * download task downloads the APK from the URL found by that check, installs it and dismisses the
 * progress dialog. The download task reads mAppUpdateInfo, so the check must finish first.
 */
package com.zalvilor.xj.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalvilor.xj.mw.XjAppUpdate;
import com.zalvilor.xj.mw.XjUtility;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XjRunableAppUpdate
{
	/**
	 * Values placed in Message.what; the caller's Handler tells outcomes apart only by these
	 * codes.
	 */
	final static int MSG_APP_UPDATE_NO  			= 0x101;
	final static int MSG_APP_UPDATE_YES 			= 0x102;
	final static int MSG_APP_UPDATE_CANCEL          = 0x103;
	final static int MSG_APP_UPDATE_DOWNLOAD_FAILED = 0x104;
	final static int MSG_APP_UPDATE_CONNECT_ERR 	= 0x105;
	/**
	 * Connect timeout in milliseconds, passed to setConnectTimeout.
	 */
	final static int CONNECTTING_TIME_OUT 			= 5000;	
	   
	Context      mCtx = null;
	Handler      mHandler = null;
    /**
     * Null until the check task parses the server reply; the download task reads its URL.
     */
    XjAppUpdate.XjAppUpdateInfo mAppUpdateInfo =null;
	String       mVersionName="";
	ProgressDialog  mProgressDialog = null;
	
	XjRunableAppUpdate(Context ctx, Handler handler, ProgressDialog progressDialog,String versionName)
	{
		this.mCtx              = ctx;
		this.mHandler          = handler;
		this.mProgressDialog   = progressDialog;
		this.mVersionName      = versionName;
	}
	
	Runnable runnableCheckVersionTask = new Runnable()
	{
		@Override
		public void run()
		{			
			InputStream is = null;
			HttpURLConnection conn = null;
			try 
		    {
				//1.获取服务器上的版本信息
				Log.i("Test", "runnableCheckVersionTask!");
				
				String path = "http://203.0.113.10/xj/database/user/apk/update.xml";
				
				// The fixed path goes through XjUtility.getServerUrl before a URL is built from
				// it.
				URL url = new URL(XjUtility.getServerUrl(path));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(CONNECTTING_TIME_OUT);
				conn.setRequestMethod("GET");
				// For any status other than 200, is stays null and is passed to getUpdataInfo as
				// it is.
				if (conn.getResponseCode() == 200)
		   		{ 	      
				     is = conn.getInputStream();	
		   		}  
				 mAppUpdateInfo = XjAppUpdate.getUpdataInfo(is);
				 Log.i("Test", "Version = "+mAppUpdateInfo.getVersion());
				 
				// An exact string comparison, so any difference, even a lower server version,
				// posts MSG_APP_UPDATE_YES.
				if (mAppUpdateInfo.getVersion().equals(mVersionName)) 
				{
					Log.i("Test", "版本号相同 get Version = "+mAppUpdateInfo.getVersion());
					Message msg = new Message();
					msg.what = MSG_APP_UPDATE_NO;
					mHandler.sendMessage(msg);
				}
				else
				{
					Log.i("Test", "版本号不相同 Version = "+mAppUpdateInfo.getVersion());
					Message msg = new Message();
					msg.what = MSG_APP_UPDATE_YES;
					mHandler.sendMessage(msg);	 
				}
			} 
			catch (Exception e) 
			{
				// Any exception in the try block, including a failure while parsing or reading the
				// version, is reported as MSG_APP_UPDATE_CONNECT_ERR.
				Log.i("Test", "CONNECT Error!");
				e.printStackTrace();
			    Message msg = new Message();
			    msg.what = MSG_APP_UPDATE_CONNECT_ERR;
				mHandler.sendMessage(msg);
			}
			finally
			{
				// The connection is closed on success and on error; conn is null only when the
				// failure happens before openConnection.
				if (conn != null)
					conn.disconnect();
			}
		}
	};
	  
	
	Runnable  runnableApkDownloadInstallTask=new Runnable() {
		
		@Override
		public void run() {
		   try {
			         Log.i("Test", "getFileFromServer Start!");
					 File file = XjAppUpdate.getFileFromServer(mAppUpdateInfo.getUrl(), mProgressDialog);
			         // A fixed pause of 3000 ms comes between the end of the download and the
			         // start of the install.
			         Thread.sleep(3000);
			         //3.1  开始安装
			         Log.i("Test", "installApk Start!");
			         XjAppUpdate.installApk(file,mCtx);
			         mProgressDialog.dismiss(); // 结束掉进度条对话框
			         
				} catch (Exception e) 
				{
					e.printStackTrace();
					// The dialog is dismissed before the failure message is posted, so the handler
					// does not find it still showing.
					mProgressDialog.dismiss();
					Message msg = new Message();
					msg.what = MSG_APP_UPDATE_DOWNLOAD_FAILED;
					mHandler.sendMessage(msg);
				}
		}
		};
}
