package com.zalvilor.xj.mw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Small helpers shared by the ui code: the app's one preferences file, the terminal id, debug
 * toasts, bitmap conversion, the wifi check and the server url switch.
 */
public class XjUtility
{
	private static final String PREFERENCES_NAME = "xj_preferences";

	/**
	 * A terminal id is "randomUUID_creationTimeMillis" and is renewed after this long.
	 */
	public static final long UUID_LIFETIME_MS = 365L * 24 * 60 * 60 * 1000;

	/**
	 * The server the urls in the code point at; the "xj.server" system property replaces it.
	 */
	private static final String DEFAULT_SERVER_URL = "http://203.0.113.10/xj/";
	private static final String SERVER_PROPERTY = "xj.server";

	private static SharedPreferences getPreferences(Context ctx)
	{
		return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String loadSharedPreferencesString(String key, Context ctx)
	{
		return getPreferences(ctx).getString(key, "");
	}

	public static boolean loadSharedPreferencesBoolean(String key, boolean def, Context ctx)
	{
		return getPreferences(ctx).getBoolean(key, def);
	}

	public static void saveSharedPreferencesString(String key, String value, Context ctx)
	{
		getPreferences(ctx).edit().putString(key, value).commit();
	}

	public static void saveSharedPreferencesBoolean(String key, boolean value, Context ctx)
	{
		getPreferences(ctx).edit().putBoolean(key, value).commit();
	}

	/**
	 * Makes a new terminal id; it is not stored here.
	 */
	public static String getUuid(Context ctx)
	{
		String uuid = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
		Log.i("Test", "new uuid = " + uuid);
		return uuid;
	}

	/**
	 * True when the creation time after the last "_" is missing, unparseable or older than
	 * UUID_LIFETIME_MS.
	 */
	public static boolean isUuidExpired(String uuid)
	{
		if (uuid == null)
		{
			return true;
		}
		int nPos = uuid.lastIndexOf('_');
		if (nPos < 0 || nPos == uuid.length() - 1)
		{
			return true;
		}
		long lCreated;
		try
		{
			lCreated = Long.parseLong(uuid.substring(nPos + 1));
		}
		catch (NumberFormatException e)
		{
			return true;
		}
		long lAge = System.currentTimeMillis() - lCreated;
		return lAge > UUID_LIFETIME_MS;
	}

	/**
	 * True only on a VMware virtual device, the debug case.
	 */
	public static boolean isVmWareVersion()
	{
		return containsVmWare(Build.MANUFACTURER)
			|| containsVmWare(Build.MODEL)
			|| containsVmWare(Build.PRODUCT);
	}

	private static boolean containsVmWare(String s)
	{
		return s != null && s.toLowerCase(Locale.US).contains("vmware");
	}

	/**
	 * Shows the text only when the app is debuggable; it is always logged.
	 */
	public static void DbgToast(Context ctx, String text)
	{
		Log.i("Test", "DbgToast: " + text);
		if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the bitmap as PNG bytes, recycling the bitmap when needRecycle is true.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle)
		{
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try
		{
			output.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null for a null stream or data that does not decode.
	 */
	public static Bitmap convertPng2Bmp(InputStream is)
	{
		if (is == null)
		{
			return null;
		}
		return BitmapFactory.decodeStream(is);
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return false;
		}
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * When the "xj.server" system property is set, a url on the default server gets that
	 * property's value in place of the default server prefix; otherwise url is returned as is.
	 */
	public static String getServerUrl(String url)
	{
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.equals("") || url == null || !url.startsWith(DEFAULT_SERVER_URL))
		{
			return url;
		}
		return server + url.substring(DEFAULT_SERVER_URL.length());
	}
}
