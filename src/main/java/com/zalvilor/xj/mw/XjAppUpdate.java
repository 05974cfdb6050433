package com.zalvilor.xj.mw;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * App self update: the installed version, the server's update.xml, the apk download and the
 * hand-off to the package installer.
 */
public class XjAppUpdate
{
	private static final int CONNECT_TIME_OUT = 5000;
	private static final String APK_FILE_NAME = "xj_update.apk";

	/**
	 * What update.xml describes: the newest version name and where its apk is.
	 */
	public static class XjAppUpdateInfo
	{
		private String mVersion = "";
		private String mUrl = "";

		public String getVersion()
		{
			return mVersion;
		}

		public void setVersion(String version)
		{
			this.mVersion = version;
		}

		public String getUrl()
		{
			return mUrl;
		}

		public void setUrl(String url)
		{
			this.mUrl = url;
		}
	}

	public static String getVersionName(Context ctx) throws Exception
	{
		PackageManager packageManager = ctx.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * Reads the <version> and <url> elements of update.xml. Throws on a null stream or one that
	 * does not parse.
	 */
	public static XjAppUpdateInfo getUpdataInfo(InputStream is) throws Exception
	{
		if (is == null)
		{
			throw new IOException("no update info stream");
		}
		XjAppUpdateInfo info = new XjAppUpdateInfo();
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT)
			{
				if (type == XmlPullParser.START_TAG)
				{
					if ("version".equals(parser.getName()))
					{
						info.setVersion(parser.nextText());
					}
					else if ("url".equals(parser.getName()))
					{
						info.setUrl(parser.nextText());
					}
				}
				type = parser.next();
			}
		}
		finally
		{
			is.close();
		}
		Log.i("Test", "update info: version = " + info.getVersion() + ", url = " + info.getUrl());
		return info;
	}

	/**
	 * Downloads the apk at path to external storage, reporting the progress on pd, and returns
	 * the file. Throws when the response is not 200 or the download fails.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception
	{
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(CONNECT_TIME_OUT);
		int nCode = conn.getResponseCode();
		if (nCode != 200)
		{
			conn.disconnect();
			throw new IOException("apk download failed, response code = " + nCode);
		}
		pd.setMax(conn.getContentLength());
		File file = new File(Environment.getExternalStorageDirectory(), APK_FILE_NAME);
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		FileOutputStream fos = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1)
			{
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
		}
		finally
		{
			fos.close();
			bis.close();
			conn.disconnect();
		}
		Log.i("Test", "apk downloaded to " + file.getPath());
		return file;
	}

	/**
	 * Hands the apk to the package installer.
	 */
	public static void installApk(File file, Context ctx)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
