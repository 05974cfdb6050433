package com.zalvilor.xj.mw;

/**
 * Checks of the text typed into the login forms. Each check returns 1 when the text is valid and
 * a negative code otherwise.
 */
public class XjInputCheck
{
	/**
	 * 1 for 11 digits starting with 1, -1 when the text is not 11 digits (null and "" included),
	 * -2 for 11 digits not starting with 1.
	 */
	public static int isPhoneNumberValid(String s)
	{
		if (!isDigits(s, 11, 11))
		{
			return -1;
		}
		if (s.charAt(0) != '1')
		{
			return -2;
		}
		return 1;
	}

	/**
	 * 1 for exactly 4 digits, else -1.
	 */
	public static int isVerifyCodeValid(String s)
	{
		return isDigits(s, 4, 4) ? 1 : -1;
	}

	/**
	 * 1 for 6 to 10 digits, else -1.
	 */
	public static int isPwdValid(String s)
	{
		return isDigits(s, 6, 10) ? 1 : -1;
	}

	private static boolean isDigits(String s, int nMinLen, int nMaxLen)
	{
		if (s == null || s.length() < nMinLen || s.length() > nMaxLen)
		{
			return false;
		}
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < '0' || c > '9')
			{
				return false;
			}
		}
		return true;
	}
}
