package com.zalvilor.xj.mw;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hides the verify code before it is sent to the server.
 */
public class XjEncrypt
{
	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes of key + code, the form the server
	 * compares against.
	 */
	public static String VerifyCodeEncrypt(String key, String code)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((key + code).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("Test", "VerifyCodeEncrypt: " + e.toString());
			throw new IllegalStateException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("Test", "VerifyCodeEncrypt: " + e.toString());
			throw new IllegalStateException(e);
		}
	}
}
