/*
 * Wraps account, advertising, position and debug-log actions of a remote server as blocking
 * requests, turning each JSON reply into a result code, a string or an AccountInfo. Each public
 * xjHttp method except the bitmap loader takes the same three steps. A packing method builds a
 * form list whose first pair is a route field naming the server action. makeHttpRequest POSTs that
 * list to the caller's URL and returns the body as text, and a parsing method reads one key from
 * the JSON object. No fields are kept between calls, so instances share no state and calls need no
 * set order. Network and parse errors are caught and logged, and each method maps them to its
 * default or failure result.
 */
package com.zalvilor.xj.mw;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class XjHttpPhpJson
{
	/**
	 * Selects the request kind in makeHttpRequest; any value other than METHOD_REQUEST_TYPE_POST
	 * falls through to a plain GET, and every method here passes POST.
	 */
	private static final int METHOD_REQUEST_TYPE_POST = 1;
	private static final int METHOD_REQUEST_TYPE_GET = 2;
	
	/**
	 * Result codes returned by the public int methods. All values in this group are distinct, so a
	 * code can be compared or logged without knowing which call produced it; for example 12 is
	 * returned only by xjHttpQuickRegister.
	 */
	public static final int RET_IS_QUICK_REGISTER_ACCOUNT_NOT_EXIST = 1;
	public static final int RET_IS_QUICK_REGISTER_ACCOUNT_EXIST = 2;
	public static final int RET_QUICK_REGISTER_ACCOUNT_EXIST = 11;
	public static final int RET_QUICK_REGISTER_ACCOUNT_ADDED = 12;
	public static final int RET_IS_INDEPTH_REGISTERED_TRUE = 3;
	public static final int RET_IS_INDEPTH_REGISTERED_FAILSE = 4;
	public static final int RET_INDEPTH_REGISTER_FAILED = 13;
	public static final int RET_INDEPTH_REGISTER_FAILED_VERIFY_CODE_ERR = 14;
	public static final int RET_INDEPTH_REGISTER_FAILED_LOGIN_NAME_EXIST = 15;
	public static final int RET_INDEPTH_REGISTER_OK = 16;
	public static final int RET_RETRIEVE_PWD_FAILED = 17;
	public static final int RET_RETRIEVE_PWD_FAILED_VERIFY_CODE_ERR = 18;
	public static final int RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_EXIST = 19;
	public static final int RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_MATCH = 20;
	public static final int RET_RETRIEVE_PWD_OK = 21;
	public static final int RET_VERIFY_CODE_FAILED = 7;
	public static final int RET_VERIFY_CODE_OK = 8;
	public static final int RET_IS_LOGGED_TRUE = 5;
	public static final int RET_IS_LOGGED_FAILSE = 6;
	/**
	 * Returned only by xjHttpIsLogged, when the reply body is empty; makeHttpRequest produces an
	 * empty body for any caught transport error or an empty server response, not only for
	 * timeouts.
	 */
	public static final int RET_HTTP_REQUEST_TIME_OUT = 50;
	public static final int RET_LOGIN_FAILED = 30;
	public static final int RET_LOGIN_FAILED_NAME_PWD_NO_MATCH = 31;
	public static final int RET_LOGIN_FAILED_NAME_UUID_NO_MATCH = 32;
	public static final int RET_LOGIN_OK = 33;
	public static final int RET_LOGOUT_FAILED = 35;
	public static final int RET_LOGOUT_OK = 36;
	public static final int RET_PWD_CHANGED_FAILED = 40;
	public static final int RET_PWD_CHANGED_OK = 41;
	public static final int RET_SET_FEEDBACK_FAILED = 42;
	public static final int RET_SET_FEEDBACK_OK = 43;
	public static final int RET_SET_ACCOUNT_INFO_FAILED = 44;
	public static final int RET_SET_ACCOUNT_INFO_OK = 45;
	public static final int RET_SET_POSITION_FAILED = 46;
	public static final int RET_SET_POSITION_OK = 47;
	public static final int RET_ADD_DBG_LOG_FAILED = 48;
	public static final int RET_ADD_DBG_LOG_OK = 49;
	
	/**
	 * Form key carrying the server action; each packing method adds it first with one of the
	 * ROUTE_PATH_ values, so the server receives, for example, the pair route and
	 * account/user/login alongside the action's own fields.
	 */
	private static final String NAME_ROUTE = "route";
	/**
	 * Form keys sent with requests. NAME_ACCOUNT_ADDRESS and NAME_DEVICE_ADDRESS share the text
	 * address, which does not clash because SetAccountInfo and SetPosition each send only one of
	 * them.
	 */
	private static final String NAME_ACCOUNT_USER_ID = "user_id";
	private static final String NAME_ACCOUNT_LOGIN_NAME = "login_name";
	private static final String NAME_ACCOUNT_LOGIN_PWD = "login_pwd";
	private static final String NAME_ACCOUNT_LOGIN_PWD_NEW = "login_pwd_new";
	private static final String NAME_ACCOUNT_TERMINAL_TYPE = "terminal_type";
	private static final String NAME_ACCOUNT_VERIFY_CODE = "verify_code";
	private static final String NAME_AD_ID = "ad_id";
	private static final String NAME_ACCOUNT_VERIFY_CODE_SEND_TYPE = "verify_code_send_type";
	private static final String NAME_ACCOUNT_NICK_NAME = "nick_name";
	private static final String NAME_ACCOUNT_EMAIL = "email";
	private static final String NAME_ACCOUNT_ADDRESS = "address";
	private static final String NAME_ACCOUNT_FEEDBACK = "feedback";
	private static final String NAME_LOG_DBG_ID = "dbg_id";
	private static final String NAME_LOG_DBG_INFO = "dbg_info";
	private static final String NAME_UUID = "uuid";
	private static final String NAME_DEVICE_LONGTITUDE = "longtitude";
	private static final String NAME_DEVICE_LATITUDE = "latitude";
	private static final String NAME_DEVICE_COUNTRY = "country";
	private static final String NAME_DEVICE_PROVINCE = "province";
	private static final String NAME_DEVICE_CITY = "city";
	private static final String NAME_DEVICE_COUNTY = "county";
	private static final String NAME_DEVICE_ROAD = "road";
	private static final String NAME_DEVICE_POI = "poi";
	private static final String NAME_DEVICE_CITY_CODE = "city_code";
	private static final String NAME_DEVICE_ADDRESS_CODE = "address_code";
	private static final String NAME_DEVICE_ADDRESS = "address";
	
	/**
	 * Keys read from the JSON reply. register_status is read by both the IsQuickRegistered and the
	 * IsIndepthRegistered parsers, while quick_register_status is read only after a QuickRegister.
	 */
	private static final String NAME_RET_REIGSTER_STATUS = "register_status";
	private static final String NAME_RET_QUICK_REGISTER_STATUS = "quick_register_status";
	private static final String NAME_RET_INDEPTH_REGISTER_STATUS = "indepth_register_status";
	private static final String NAME_RET_RETRIEVE_PWD_STATUS = "retrieve_pwd_status";
	private static final String NAME_RET_VERIFY_CODE_SEND_STATUS = "verify_code_send_status";
	private static final String NAME_RET_LOG_IN_OUT_STATUS = "log_in_out_status";
	private static final String NAME_RET_PWD_CHANGED_STATUS = "pwd_changed_status";
	private static final String NAME_RET_FEEDBACK_STATUS = "feedback_status";
	private static final String NAME_RET_SET_ACCOUNT_INFO_STATUS = "set_account_info_status";
	private static final String NAME_RET_SET_POSITION_STATUS = "set_position_status";
	private static final String NAME_RET_ADD_DBG_LOG_STATUS = "add_dbg_log_status";
	private static final String NAME_RET_LOGIN_NAME = "login_name";
	private static final String NAME_RET_USER_ID = "user_id";
	private static final String NAME_RET_NICK_NAME = "nick_name";
	private static final String NAME_RET_EMAIL = "email";
	private static final String NAME_RET_ADDRESS = "address";
	private static final String NAME_RET_AD_TITLE = "ad_title";
	private static final String NAME_RET_AD_SUMMARY = "ad_summary";
	
	/**
	 * route path definitions
	 */
	private static final String ROUTE_PATH_IS_QUICK_REGISTERED = "account/user/isQuickRegistered";
	private static final String ROUTE_PATH_QUICK_REGISTER = "account/user/quickRegister";
	private static final String ROUTE_PATH_IS_LOGGED = "account/user/islogged";
	private static final String ROUTE_PATH_IS_INDEPTH_REGISTERED = "account/user/isIndepthRegistered";
	private static final String ROUTE_PATH_INDEPTH_REGISTER = "account/user/indepthRegister";
	private static final String ROUTE_PATH_VERIFY_CODE_SEND = "account/user/verifyCodeSend";
	private static final String ROUTE_PATH_RETRIEVE_PWD = "account/user/retrievePwd";
	private static final String ROUTE_PATH_LOGIN = "account/user/login";
	private static final String ROUTE_PATH_LOGOUT = "account/user/logout";
	private static final String ROUTE_PATH_SET_FEEDBACK = "account/user/setFeedback";
	private static final String ROUTE_PATH_SET_ACCOUNT_INFO = "account/user/setAccountInfo";
	private static final String ROUTE_PATH_SET_POSITION = "account/user/setPosition";
	private static final String ROUTE_PATH_ADD_DBG_LOG = "account/user/addDbgLog";
	private static final String ROUTE_PATH_GET_ACCOUNT_INFO = "account/user/getAccountInfo";
	private static final String ROUTE_PATH_GET_USER_ID_FROM_LOGIN_NAME = "account/user/getUserIdFromLoginName";
	private static final String ROUTE_PATH_GET_USER_ID_FROM_UUID = "account/user/getUserIdFromUuid";
	private static final String ROUTE_PATH_LOAD_LOGIN_NAME = "account/user/loadLoginName";
	private static final String ROUTE_PATH_SET_LOGIN_PWD = "account/user/setLoginPwd";
	/**
	 * The advertising routes go to the same caller-supplied URL as the account routes; only the
	 * route value tells the server which action is meant.
	 */
	private static final String ROUTE_PATH_GET_AD_TITLE = "account/user/getAdTitle";
	private static final String ROUTE_PATH_GET_AD_SUMMARY = "account/user/getAdSummary";
	
	/**
	 * Values for the verify_code_send_type form field, sent as decimal text by
	 * packingPostRequestParamsForVerifyCodeSend, so VERIFY_CODE_SEND_TYPE_RETRIEVING_PWD goes out
	 * as 1. The int parameter is not checked against these two values.
	 */
	public static final int VERIFY_CODE_SEND_TYPE_INDEPTH_REGISTERING = 0;
	public static final int VERIFY_CODE_SEND_TYPE_RETRIEVING_PWD = 1;

	/**
	 * Holder for the three profile strings exchanged by xjHttpGetAccountInfo and
	 * xjHttpSetAccountInfo; a field missing from a reply stays null, and a null field is passed
	 * into the form list as a null value.
	 */
	public static class AccountInfo 
	{
		public String sNickName;
		public String sEmail;
		public String sAddress;
	}

	/**
	 * Device location sent by xjHttpSetPostion. Coordinates and place names travel as the strings
	 * held here, while the two int codes are turned into decimal text, so an unset code goes out
	 * as 0.
	 */
	public static class PositionInfo
	{
		public String sLongtitude;
		public String sLatitude;
		public String sCountry;
		public String sProvince;
		public String sCity;
		public String sCounty;
		public String sRoad;
		public String sPoi;
		public int nCityCode;
		public int nAddressCode;
		public String sAddress;
	}

	/**
	 * Sends one request and returns the whole response body as text, or an empty string when
	 * nothing could be read. POST sends params as a UTF-8 url-encoded form; GET ignores params.
	 * When execute fails, is stays null, building the reader throws, the second catch logs it and
	 * json keeps its empty value, which is how every caller sees a transport failure.
	 */
	private String makeHttpRequest(String url, int method, List<NameValuePair> params)
	{
	    // Every request, POST or GET, goes to the string XjUtility.getServerUrl returns for the
	    // caller's url.
	    url = XjUtility.getServerUrl(url);
	    InputStream is = null;
	    String json = "";
	    try{
	        // A new client is built on each call, so no connection or cookie state carries over
	        // between requests.
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpResponse httpResponse;
	        if (method == METHOD_REQUEST_TYPE_POST)
	        {
	            HttpPost httpPost = new HttpPost(url);
	            // A null params list sends a POST with no body; otherwise the pairs are encoded as
	            // UTF-8 form data in list order.
	            if(params != null)
		            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	            httpResponse = httpClient.execute(httpPost);
	        }
	        else
	        {
	            HttpGet httpGet = new HttpGet(url);
	            httpResponse = httpClient.execute(httpGet);
	        }
	        // Only the body is used; the status code is not checked, so an error page from the
	        // server comes back as text and is left for the JSON parser to reject.
	        HttpEntity httpEntity = httpResponse.getEntity();
	        is = httpEntity.getContent();
	    }
	    catch(UnsupportedEncodingException e){
	        e.printStackTrace();
	    }
	    catch(ClientProtocolException e){
	        e.printStackTrace();
	    }
	    catch(IOException e)
	    {
	        e.printStackTrace();
	    }
	    try
	    {
	        // Decodes the body as UTF-8 whatever charset the response declares.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while((line = reader.readLine()) != null){
	            // Each line gets a trailing newline, so a one-line body abc comes back as abc plus
	            // a newline; JSONObject stops after the closing brace, so the extra newline does
	            // not disturb parsing.
	            sb.append(line + "\n");
	        }
	        is.close();
	        json = sb.toString();
	        Log.i("Test", "return json = " + json);
	    }
	    catch(Exception e)
	    {
	        // Reached both on a transport failure, through the null stream, and on a read error
	        // partway; json is only assigned after the loop completes, so either case returns the
	        // empty string.
	        Log.e("Buffer Error", "Error converting result " + e.toString());
	    }
	    finally
	    {
	        // Closing the stream also hands the connection back when the read failed midway.
	        try
	        {
	            if (is != null)
	                is.close();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    return json;
	}

	/**
		IsQuickRegistered
	*/
	private List<NameValuePair> packingPostRequestParamsForIsQuickRegistered(String uuid)
	{
		// Pairs are sent in list order, with route first as in every packing method.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_IS_QUICK_REGISTERED));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		return params;
	}
	
	/**
	 * Returns the register_status boolean from the reply. An unparseable body returns false at
	 * once, and a missing or non-boolean key is only printed and also leaves false.
	 */
	private boolean parsingReturnForIsQuickRegistered(String strJson)
	{
		boolean bRegisterStatus = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        // The empty body from a failed request takes this path, because an empty string is not
	        // a JSON object.
	        return false;
	    }

        try
        {
           bRegisterStatus = object.getBoolean(XjHttpPhpJson.NAME_RET_REIGSTER_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bRegisterStatus;
	}
	
	/**
	 * Maps register_status true to RET_IS_QUICK_REGISTER_ACCOUNT_EXIST and everything else,
	 * including a failed request, to RET_IS_QUICK_REGISTER_ACCOUNT_NOT_EXIST, so the result does
	 * not tell a missing account from an unreachable server.
	 */
	public int xjHttpIsQuickRegistered(String url, String uuid)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForIsQuickRegistered(uuid);
        // makeHttpRequest catches its own checked exceptions; this guard catches runtime ones that
        // escape it, such as an unparseable url rejected by the HttpPost constructor, and leaves
        // strJson empty.
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        if (parsingReturnForIsQuickRegistered(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_IS_QUICK_REGISTER_ACCOUNT_EXIST;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_IS_QUICK_REGISTER_ACCOUNT_NOT_EXIST;
        }
	    return nRet;		
	}

	/**
		QuickRegister
	*/
	private List<NameValuePair> packingPostRequestParamsForQuickRegister(String uuid, int terminal_type)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_QUICK_REGISTER));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_TERMINAL_TYPE, String.valueOf(terminal_type)));
		return params;
	}
	
	/**
	 * Reads quick_register_status, not the register_status key used by the IsQuickRegistered
	 * parser, and defaults to false on any parse problem.
	 */
	private boolean parsingReturnForQuickRegister(String strJson)
	{
		boolean bRegisterStatus = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bRegisterStatus = object.getBoolean(XjHttpPhpJson.NAME_RET_QUICK_REGISTER_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bRegisterStatus;
	}
	
	/**
	 * A true status gives RET_QUICK_REGISTER_ACCOUNT_ADDED; false, an unparseable reply and a
	 * failed request all give RET_QUICK_REGISTER_ACCOUNT_EXIST.
	 */
	public int xjHttpQuickRegister(String url, String uuid, int nTerminalType)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForQuickRegister(uuid, nTerminalType);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        if (parsingReturnForQuickRegister(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_QUICK_REGISTER_ACCOUNT_ADDED;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_QUICK_REGISTER_ACCOUNT_EXIST;
        }
	    return nRet;
	}


	/**
		IsIndepthRegistered
	*/
	private List<NameValuePair> packingPostRequestParamsForIsIndepthRegistered(String loginName)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_IS_INDEPTH_REGISTERED));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		return params;
	}
	
	/**
	 * Reads the same register_status key as the IsQuickRegistered parser, with the same false
	 * default.
	 */
	private boolean parsingReturnForIsIndepthRegistered(String strJson)
	{
		boolean bRegisterStatus = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bRegisterStatus = object.getBoolean(XjHttpPhpJson.NAME_RET_REIGSTER_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bRegisterStatus;
	}
	
	/**
	 * RET_IS_INDEPTH_REGISTERED_TRUE only for an explicit true status; a failed request reads as
	 * not registered.
	 */
	public int xjHttpIsIndepthRegistered(String url, String loginName)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForIsIndepthRegistered(loginName);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        if (parsingReturnForIsIndepthRegistered(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_IS_INDEPTH_REGISTERED_TRUE;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_IS_INDEPTH_REGISTERED_FAILSE;
        }
	    return nRet;
	}


	/**
		IndepthRegister
	*/
	private List<NameValuePair> packingPostRequestParamsForIndepthRegister(String uuid, String loginName, String loginPwd, String verifyCode)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_INDEPTH_REGISTER));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_PWD, loginPwd));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_VERIFY_CODE, verifyCode));
		Log.i("Test", "Packing uuid = " + uuid + ", name = " + loginName);
		return params;
	}
	
	/**
	 * Returns the raw indepth_register_status. For a body that is not a JSON object, or one that
	 * lacks the key, it returns -1, which matches no case and lands in the caller's default branch.
	 */
	private int parsingReturnForIndepthRegister(String strJson)
	{
		int nRegisterStatus = -1;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return -1;
	    }

        try
        {
           nRegisterStatus = object.getInt(XjHttpPhpJson.NAME_RET_INDEPTH_REGISTER_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return nRegisterStatus;
	}
	
	/**
	 * Server status 0 to 3 maps onto the RET_INDEPTH_REGISTER_ codes. Any other value, including
	 * the -1 from an unparseable reply or a missing key, gives RET_INDEPTH_REGISTER_FAILED.
	 */
	public int xjHttpIndepthRegister(String url, String uuid, String loginName, String loginPwd, String verifyCode)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForIndepthRegister(uuid, loginName, loginPwd, verifyCode);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        // Trace: a reply whose indepth_register_status is 2 gives
        // RET_INDEPTH_REGISTER_FAILED_VERIFY_CODE_ERR, which is 14; an empty reply parses to -1
        // and so gives RET_INDEPTH_REGISTER_FAILED, 13, the same code as server status 1.
        switch (parsingReturnForIndepthRegister(strJson))
        {
        case 0:
        	nRet = XjHttpPhpJson.RET_INDEPTH_REGISTER_OK;
        	break;
        case 1:
        	nRet = XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED;
        	break;
        case 2:
        	nRet = XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED_VERIFY_CODE_ERR;
        	break;
        case 3:
        	nRet = XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED_LOGIN_NAME_EXIST;
        	break;
        default:
        	nRet = XjHttpPhpJson.RET_INDEPTH_REGISTER_FAILED;
        	break;
        }
	    return nRet;
	}


	/**
		VerifyCodeSend
	*/
	private List<NameValuePair> packingPostRequestParamsForVerifyCodeSend(int type, String uuid, String loginName)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_VERIFY_CODE_SEND));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_VERIFY_CODE_SEND_TYPE, String.valueOf(type)));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		Log.i("Test", "Packing uuid = " + uuid + ", name = " + loginName);
		return params;
	}
	
	/**
	 * Reads verify_code_send_status as a boolean, defaulting to false when the body or the key is
	 * unusable.
	 */
	private boolean parsingReturnForVerifyCodeSend(String strJson)
	{
		boolean bVerifyCodeStatus = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bVerifyCodeStatus = object.getBoolean(XjHttpPhpJson.NAME_RET_VERIFY_CODE_SEND_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bVerifyCodeStatus;
	}
	
	/**
	 * Returns RET_VERIFY_CODE_OK only for a true status; any failure, including an unreachable
	 * server, gives RET_VERIFY_CODE_FAILED.
	 */
	public int xjHttpVerifyCodeSend(String url, int nSendType, String uuid, String loginName)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForVerifyCodeSend(nSendType, uuid, loginName);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        if (parsingReturnForVerifyCodeSend(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_VERIFY_CODE_OK;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_VERIFY_CODE_FAILED;
        }
	    return nRet;
	}


	/**
		RetrievePwd
	*/
	private List<NameValuePair> packingPostRequestParamsForRetrievePwd(String loginName, String loginPwd, String verifyCode)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_RETRIEVE_PWD));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_PWD, loginPwd));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_VERIFY_CODE, verifyCode));
		Log.i("Test", "Packing name = " + loginName);
		return params;
	}
	
	/**
	 * Follows the IndepthRegister parser: returns the raw retrieve_pwd_status, or -1 when the body
	 * is not a JSON object or lacks the key.
	 */
	private int parsingReturnForRetrievePwd(String strJson)
	{
		int nRetrievePwdStatus = -1;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return -1;
	    }

        try
        {
           nRetrievePwdStatus = object.getInt(XjHttpPhpJson.NAME_RET_RETRIEVE_PWD_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return nRetrievePwdStatus;
	}
	
	/**
	 * Server status 0 to 4 maps onto the five RET_RETRIEVE_PWD_ codes; the parser's -1 and any
	 * other number give RET_RETRIEVE_PWD_FAILED, so status 1 and a failed request produce the same
	 * code.
	 */
	public int xjHttpRetrievePwd(String url, String loginName, String loginPwd, String verifyCode)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForRetrievePwd(loginName, loginPwd, verifyCode);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        // Example: a reply whose retrieve_pwd_status is 4 gives
        // RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_MATCH, which is 20; a reply of 7 falls to the
        // default and gives 17.
        switch (parsingReturnForRetrievePwd(strJson))
        {
        case 0:
        	nRet = XjHttpPhpJson.RET_RETRIEVE_PWD_OK;
        	break;
        case 1:
        	nRet = XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED;
        	break;
        case 2:
        	nRet = XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED_VERIFY_CODE_ERR;
        	break;
        case 3:
        	nRet = XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_EXIST;
        	break;
        case 4:
        	nRet = XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_MATCH;
        	break;
        default:
        	nRet = XjHttpPhpJson.RET_RETRIEVE_PWD_FAILED;
        	break;
        }
	    return nRet;
	}


	/**
		IsLogged
	*/
	private List<NameValuePair> packingPostRequestParamsForIsLogged(String loginName, String uuid)
	{
		// Checks a login name together with the device uuid.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_IS_LOGGED));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		return params;
	}
	
	/**
	 * Reads log_in_out_status as a boolean; parsingReturnForLogin reads the same key with getInt,
	 * and parsingReturnForLogout with getBoolean.
	 */
	private boolean parsingReturnForIsLogged(String strJson)
	{
		boolean bStatus = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bStatus = object.getBoolean(XjHttpPhpJson.NAME_RET_LOG_IN_OUT_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bStatus;
	}
	
	/**
	 * Inspects the raw body before parsing: an empty string gives RET_HTTP_REQUEST_TIME_OUT, so a
	 * transport failure is reported apart from a false status.
	 */
	public int xjHttpIsLogged(String url, String loginName, String uuid)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForIsLogged(loginName, uuid);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        // Only the exact empty string counts; a body made of one blank line arrives as a single
        // newline, fails JSON parsing and yields RET_IS_LOGGED_FAILSE instead.
        if(strJson.equals(""))
        {
        	nRet = XjHttpPhpJson.RET_HTTP_REQUEST_TIME_OUT;
        }
        else
        {
	        if (parsingReturnForIsLogged(strJson) == true)
	        {
	        	nRet = XjHttpPhpJson.RET_IS_LOGGED_TRUE;
	        }
	        else
	        {
	        	nRet = XjHttpPhpJson.RET_IS_LOGGED_FAILSE;
	        }
        }
	    return nRet;
	}


	/**
		Login
	*/
	private List<NameValuePair> packingPostRequestParamsForLogin(String loginName, String loginPwd, String uuid)
	{
		// Sends login name, password and uuid after the route.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_LOGIN));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_PWD, loginPwd));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		return params;
	}
	
	/**
	 * Reads log_in_out_status as an int. Both defaults are 1, so an unparseable body or a missing
	 * key lands on the same RET_LOGIN_FAILED as server status 1.
	 */
	private int parsingReturnForLogin(String strJson)
	{
		int nStatus = 1;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return 1;
	    }

        try
        {
           nStatus = object.getInt(XjHttpPhpJson.NAME_RET_LOG_IN_OUT_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return nStatus;
	}
	
	public int xjHttpLogin(String url, String loginName, String loginPwd, String uuid)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForLogin(loginName, loginPwd, uuid);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        // Trace: status 0 gives RET_LOGIN_OK, 33; status 3 gives
        // RET_LOGIN_FAILED_NAME_UUID_NO_MATCH, 32; an empty reply parses to 1 and gives
        // RET_LOGIN_FAILED, 30.
        switch(parsingReturnForLogin(strJson))
        {
        case 0:
        	nRet = XjHttpPhpJson.RET_LOGIN_OK;
        	break;
        case 1:
        	nRet = XjHttpPhpJson.RET_LOGIN_FAILED;
        	break;
        case 2:
        	nRet = XjHttpPhpJson.RET_LOGIN_FAILED_NAME_PWD_NO_MATCH;
        	break;
        case 3:
        	nRet = XjHttpPhpJson.RET_LOGIN_FAILED_NAME_UUID_NO_MATCH;
        	break;
        default:
        	nRet = XjHttpPhpJson.RET_LOGIN_FAILED;
        	break;
        }
	    return nRet;
	}


	/**
		Logout
	*/
	private List<NameValuePair> packingPostRequestParamsForLogout(String loginName)
	{
		// Sends only the login name; no uuid or password goes with a logout.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_LOGOUT));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		return params;
	}
	
	/**
	 * Same key as IsLogged and Login, read as a boolean with a false default.
	 */
	private boolean parsingReturnForLogout(String strJson)
	{
		boolean bStatus = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bStatus = object.getBoolean(XjHttpPhpJson.NAME_RET_LOG_IN_OUT_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bStatus;
	}
	
	/**
	 * RET_LOGOUT_OK only for a true status; a failed request reports RET_LOGOUT_FAILED.
	 */
	public int xjHttpLogout(String url, String loginName)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForLogout(loginName);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        if (parsingReturnForLogout(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_LOGOUT_OK;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_LOGOUT_FAILED;
        }
	    return nRet;
	}


	/**
		SetLoginPwd
	*/
	private List<NameValuePair> packingPostRequestParamsForSetLoginPwd(String loginName, String loginPwd, String loginPwdNew)
	{
		// Carries the current password under login_pwd and the new one under login_pwd_new, both
		// as the caller gives them.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_SET_LOGIN_PWD));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_PWD, loginPwd));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_PWD_NEW, loginPwdNew));
		return params;
	}
	
	/**
	 * Reads pwd_changed_status, defaulting to false.
	 */
	private boolean parsingReturnForSetLoginPwd(String strJson)
	{
		boolean bRet = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bRet = object.getBoolean(XjHttpPhpJson.NAME_RET_PWD_CHANGED_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bRet;
	}
	
	/**
	 * Sends to the setLoginPwd route but answers with the RET_PWD_CHANGED_ codes; only a true
	 * status gives RET_PWD_CHANGED_OK.
	 */
	public int xjHttpSetLoginPwd(String url, String loginName, String loginPwd, String loginPwdNew)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForSetLoginPwd(loginName, loginPwd, loginPwdNew);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
        int nRet;
        if (parsingReturnForSetLoginPwd(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_PWD_CHANGED_OK;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_PWD_CHANGED_FAILED;
        }
	    return nRet;
	}


	/**
		GetAccountInfo
	*/
	private List<NameValuePair> packingPostRequestParamsForGetAccountInfo(String uid)
	{
		// Identifies the account by user_id, sent as the given string.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_GET_ACCOUNT_INFO));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_USER_ID, uid));
		return params;
	}
	
	/**
	 * Returns null only when the body is not a JSON object. Otherwise a new AccountInfo is
	 * returned even if keys are missing: the three getString calls run in order, and the first
	 * missing key stops the rest.
	 */
	private AccountInfo parsingReturnForGetAccountInfo(String strJson)
	{
		AccountInfo accountInfo = new AccountInfo();
		JSONObject jObj;
	    try 
	    {
	        jObj = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return null;
	    }

        try
        {
           // Order matters for partial replies: with only nick_name present, sNickName is set and
           // sAddress and sEmail stay null; with only email present, all three stay null.
           accountInfo.sNickName = jObj.getString(XjHttpPhpJson.NAME_RET_NICK_NAME);
           accountInfo.sAddress = jObj.getString(XjHttpPhpJson.NAME_RET_ADDRESS);
           accountInfo.sEmail = jObj.getString(XjHttpPhpJson.NAME_RET_EMAIL);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return accountInfo;
	}
	
	/**
	 * Callers get null for an unreachable server or a non-JSON reply, and an object with null
	 * fields for a partial one.
	 */
	public AccountInfo xjHttpGetAccountInfo(String url, String uid)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForGetAccountInfo(uid);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return parsingReturnForGetAccountInfo(strJson);
	}


	/**
		SetAccountInfo
	*/
	private List<NameValuePair> packingPostRequestParamsForSetAccountInfo(String uid, AccountInfo accountInfo)
	{
		// Reads all three fields of accountInfo, so a null accountInfo throws here, before the try
		// block around the request in xjHttpSetAccountInfo.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_SET_ACCOUNT_INFO));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_USER_ID, uid));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_NICK_NAME, accountInfo.sNickName));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_ADDRESS, accountInfo.sAddress));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_EMAIL, accountInfo.sEmail));
		return params;
	}
	
	/**
	 * Reads set_account_info_status, defaulting to false.
	 */
	private boolean parsingReturnForSetAccountInfo(String strJson)
	{
		boolean bRet = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bRet = object.getBoolean(XjHttpPhpJson.NAME_RET_SET_ACCOUNT_INFO_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bRet;
	}
	
	/**
	 * Only a true status gives RET_SET_ACCOUNT_INFO_OK; the accountInfo object is only read, never
	 * written.
	 */
	public int xjHttpSetAccountInfo(String url, String uid, AccountInfo accountInfo)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForSetAccountInfo(uid, accountInfo);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
		int nRet;
        if (parsingReturnForSetAccountInfo(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_SET_ACCOUNT_INFO_OK;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_SET_ACCOUNT_INFO_FAILED;
        }
	    return nRet;		
	}


	/**
		SetFeedback
	*/
	private List<NameValuePair> packingPostRequestParamsForSetFeedback(String uid, String feedback)
	{
		// Sends the feedback text as one form field next to the user id; the UTF-8 form encoding
		// in makeHttpRequest carries non-ASCII text.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_SET_FEEDBACK));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_USER_ID, uid));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_FEEDBACK, feedback));
		return params;
	}
	
	/**
	 * Reads feedback_status, defaulting to false.
	 */
	private boolean parsingReturnForSetFeedback(String strJson)
	{
		boolean bRet = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bRet = object.getBoolean(XjHttpPhpJson.NAME_RET_FEEDBACK_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bRet;
	}
	
	/**
	 * RET_SET_FEEDBACK_OK only for a true feedback_status; anything else gives
	 * RET_SET_FEEDBACK_FAILED.
	 */
	public int xjHttpSetFeedback(String url, String uid, String feedBack)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForSetFeedback(uid, feedBack);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
		int nRet;
        if (parsingReturnForSetFeedback(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_SET_FEEDBACK_OK;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_SET_FEEDBACK_FAILED;
        }
	    return nRet;		
	}


	/**
		GetAdTitle
	*/
	private List<NameValuePair> packingPostRequestParamsForGetAdTitle(String ad_id)
	{
		// Identifies the ad by ad_id; title and summary are fetched by separate requests.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_GET_AD_TITLE));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_AD_ID, ad_id));
		return params;
	}
	
	/**
	 * Returns ad_title as a string; an unparseable body and a missing key both give the empty
	 * string, so an empty result cannot be told apart from an empty title.
	 */
	private String parsingReturnForGetAdTitle(String strJson)
	{
		String strAdTitle = "";
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return "";
	    }

        try
        {
           strAdTitle = object.getString(XjHttpPhpJson.NAME_RET_AD_TITLE);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return strAdTitle;
	}
	
	/**
	 * Blocks for the request and returns the title text or an empty string.
	 */
	public String xjHttpGetAdTitle(String url, String ad_id)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForGetAdTitle(ad_id);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
	    return parsingReturnForGetAdTitle(strJson);		
	}


	/**
		GetAdSummary
	*/
	private List<NameValuePair> packingPostRequestParamsForGetAdSummary(String ad_id)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_GET_AD_SUMMARY));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_AD_ID, ad_id));
		return params;
	}
	
	/**
	 * Same pattern as the title parser, under the ad_summary key.
	 */
	private String parsingReturnForGetAdSummary(String strJson)
	{
		String strAdSummary = "";
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return "";
	    }

        try
        {
        	strAdSummary = object.getString(XjHttpPhpJson.NAME_RET_AD_SUMMARY);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return strAdSummary;
	}
	
	/**
	 * Returns the summary text, or an empty string when the request or the parsing fails.
	 */
	public String xjHttpGetAdSummary(String url, String ad_id)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForGetAdSummary(ad_id);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
	    return parsingReturnForGetAdSummary(strJson);		
	}


	/**
		GetAdImage
	*/
	public static Bitmap xjHttpGetBitmapFromUrl(String imgUrl)
	{
		Bitmap bReturn = null;
		try
		{
        	URL url = new URL(XjUtility.getServerUrl(imgUrl));
        	// Performs a request with URLConnection defaults; no form pairs or route field are
        	// sent for images.
        	InputStream is = url.openConnection().getInputStream();
        	bReturn = XjUtility.convertPng2Bmp(is);
        } 
        catch (MalformedURLException e)
		{
            e.printStackTrace();
        } 
        catch (IOException e)
		{
            e.printStackTrace();
        }
		
		return bReturn;
	}
	
	/**
		parses the user id returned by the GetUserId requests
	*/
	private String parsingReturnForGetUserId(String strJson)
	{
		String strUserId = "";
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return "";
	    }

        try
        {
           // getString coerces a numeric value, so a user_id of 42 in the reply yields the text
           // 42; a missing key leaves the empty string.
           strUserId = object.getString(XjHttpPhpJson.NAME_RET_USER_ID);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return strUserId;		
	}

	/**
		GetUserIdFromUuid
	*/
	private List<NameValuePair> packingPostRequestParamsForGetUserIdFromUuid(String uuid)
	{
		// Looks up the user id for a device uuid; the reply is read by the shared user id parser.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_GET_USER_ID_FROM_UUID));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		return params;
	}
	
	/**
	 * Returns the user id text, or an empty string when the request fails or the reply lacks
	 * user_id.
	 */
	public String xjHttpGetUserIdFromUuid(String url, String uuid)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForGetUserIdFromUuid(uuid);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
	    return parsingReturnForGetUserId(strJson);
	}

	/**
		GetUserIdFromLoginName
	*/
	private List<NameValuePair> packingPostRequestParamsForGetUserIdFromLoginName(String loginName)
	{
		// Same lookup keyed by login name instead of uuid.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_GET_USER_ID_FROM_LOGIN_NAME));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_LOGIN_NAME, loginName));
		return params;
	}
	
	/**
	 * Shares parsingReturnForGetUserId with the uuid lookup, so both give the empty string on
	 * failure.
	 */
	public String xjHttpGetUserIdFromLoginName(String url, String loginName)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForGetUserIdFromLoginName(loginName);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
	    return parsingReturnForGetUserId(strJson);
	}

	/**
		LoadLoginName
	*/
	private List<NameValuePair> packingPostRequestParamsForLoadLoginName(String uuid)
	{
		// Sends only the route and the device uuid.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_LOAD_LOGIN_NAME));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		return params;
	}
	
	/**
	 * Reads login_name from the reply, with the empty string for an unparseable body or a missing
	 * key.
	 */
	private String parsingReturnForLoadLoginName(String strJson)
	{
		String strLoginName = "";
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return "";
	    }

        try
        {
           strLoginName = object.getString(XjHttpPhpJson.NAME_RET_LOGIN_NAME);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return strLoginName;		
	}
	
	/**
	 * Resolves the login name for a device uuid; an empty result covers both an absent name and a
	 * failed request.
	 */
	public String xjHttpLoadLoginName(String url, String uuid)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForLoadLoginName(uuid);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }        
	    return parsingReturnForLoadLoginName(strJson);
	}

	/**
		SetPosition
	*/
	private List<NameValuePair> packingPostRequestParamsForSetPosition(String uuid, PositionInfo positionInfo)
	{
		// Builds thirteen pairs: route, uuid, then all eleven PositionInfo fields in declaration
		// order; a null positionInfo throws here, before the request guard in xjHttpSetPostion.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_SET_POSITION));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_LONGTITUDE, positionInfo.sLongtitude));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_LATITUDE, positionInfo.sLatitude));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_COUNTRY,positionInfo.sCountry));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_PROVINCE, positionInfo.sProvince));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_CITY, positionInfo.sCity));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_COUNTY, positionInfo.sCounty));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_ROAD, positionInfo.sRoad));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_POI, positionInfo.sPoi));
		// The two codes are ints, so they become decimal text; for example an nCityCode of 131 is
		// sent as 131.
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_CITY_CODE, String.valueOf(positionInfo.nCityCode)));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_ADDRESS_CODE, String.valueOf(positionInfo.nAddressCode)));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_DEVICE_ADDRESS, positionInfo.sAddress));
		return params;
	}
	
	/**
	 * Reads set_position_status, defaulting to false.
	 */
	private boolean parsingReturnForSetPosition(String strJson)
	{
		boolean bRet = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bRet = object.getBoolean(XjHttpPhpJson.NAME_RET_SET_POSITION_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bRet;			
	}
	
	/**
	 * RET_SET_POSITION_OK only for a true status; any failure gives RET_SET_POSITION_FAILED.
	 */
	public int xjHttpSetPostion(String url, String uuid, PositionInfo positionInfo)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForSetPosition(uuid, positionInfo);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
		int nRet;
        if (parsingReturnForSetPosition(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_SET_POSITION_OK;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_SET_POSITION_FAILED;
        }
	    return nRet;				
	}

	/**
		AddDbgLog
	*/
	private List<NameValuePair> packingPostRequestParamsForAddDbgLog(String uuid, String user_id, int dbg_id, String dbg_info)
	{
		// Packs uuid, user id, the debug id as decimal text and the free-form debug info.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ROUTE, XjHttpPhpJson.ROUTE_PATH_ADD_DBG_LOG));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_UUID, uuid));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_ACCOUNT_USER_ID, user_id));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_LOG_DBG_ID, String.valueOf(dbg_id)));
		params.add(new BasicNameValuePair(XjHttpPhpJson.NAME_LOG_DBG_INFO, dbg_info));
		return params;
	}
	
	/**
	 * Reads add_dbg_log_status, defaulting to false.
	 */
	private boolean parsingReturnForAddDbgLog(String strJson)
	{
		boolean bRet = false;
		JSONObject object;
	    try 
	    {
	        object = new JSONObject(strJson);
	    } 
	    catch (JSONException e)
	    {
	        Log.e("JSON Parser", "Error parsing data " + e.toString());
	        return false;
	    }

        try
        {
           bRet = object.getBoolean(XjHttpPhpJson.NAME_RET_ADD_DBG_LOG_STATUS);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return bRet;			
	}
	
	/**
	 * Returns RET_ADD_DBG_LOG_OK only for a true status; a failed request gives
	 * RET_ADD_DBG_LOG_FAILED without raising anything.
	 */
	public int xjHttpAddDbgLog(String url, String uuid, String user_id, int dbg_id, String dbg_info)
	{
		String strJson = "";
		List<NameValuePair> params = packingPostRequestParamsForAddDbgLog(uuid, user_id, dbg_id, dbg_info);
        try 
        {
	    	strJson = makeHttpRequest(url, METHOD_REQUEST_TYPE_POST, params);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
		int nRet;
        if (parsingReturnForAddDbgLog(strJson) == true)
        {
        	nRet = XjHttpPhpJson.RET_ADD_DBG_LOG_OK;
        }
        else
        {
        	nRet = XjHttpPhpJson.RET_ADD_DBG_LOG_FAILED;
        }
	    return nRet;		
	}
}
