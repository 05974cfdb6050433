package com.zalvilor.xj.mw;

import android.util.Log;

/**
 * Sends debug logs to the server. The call blocks, so use it from a worker thread.
 */
public class XjDbgLog
{
	private static final String DBG_LOG_URL = "http://203.0.113.10/xj/upload/user/";

	public static void addDbgLog(String uuid, String userId, int dbgId, String info)
	{
		int nRet = new XjHttpPhpJson().xjHttpAddDbgLog(DBG_LOG_URL, uuid, userId, dbgId, info);
		Log.i("Test", "addDbgLog: dbgId = " + dbgId + ", ret = " + nRet);
	}
}
