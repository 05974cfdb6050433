/*
 * Tests for XjHttpPhpJson that call its methods against mServer directly and check the RET_
 * constant each server reply is turned into, in a set order of server states. code encrypts the
 * server's current verify code for a phone so it can be passed as a correct code. noJsonReply
 * points requests elsewhere by setting the system property xj.server while URL is passed
 * unchanged, and checks the values the methods return when the reply is unusable.
 */
package com.zalvilor.xj.ui;

import static com.zalvilor.xj.mw.XjHttpPhpJson.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.zalvilor.xj.mw.XjEncrypt;
import com.zalvilor.xj.mw.XjHttpPhpJson;

import java.net.InetSocketAddress;

import org.junit.Test;

public class XjHttpPhpJsonTest extends XjTestBase {
	/**
	 * Phone used by every test here.
	 */
	static final String PHONE = "13800002222";
	/**
	 * One client object serves all calls in a test.
	 */
	XjHttpPhpJson mHttp = new XjHttpPhpJson();

	/**
	 * Wraps the server's last code for phone with VerifyCodeEncrypt, so the register and retrieval
	 * calls get the form they are expected to send.
	 */
	String code(String phone) {
		return XjEncrypt.VerifyCodeEncrypt("1", mServer.getVerifyCode(phone));
	}

	/** Rule: indepthRegister statuses 0-3 map to RET_INDEPTH_REGISTER_. */
	@Test
	public void indepthRegister() {
		// Quick-registering "dev_1" and sending it a register code sets up the four checks that
		// follow: wrong code, other device, success, then a repeat.
		mHttp.xjHttpQuickRegister(URL, "dev_1", 257);
		mHttp.xjHttpVerifyCodeSend(URL, VERIFY_CODE_SEND_TYPE_INDEPTH_REGISTERING, "dev_1", PHONE);
		assertEquals(RET_INDEPTH_REGISTER_FAILED_VERIFY_CODE_ERR, mHttp.xjHttpIndepthRegister(URL, "dev_1", PHONE, "111111", "x"));
		// "dev_2" has the right code but no code was sent to it, and this gives plain FAILED
		// rather than the code error.
		assertEquals(RET_INDEPTH_REGISTER_FAILED, mHttp.xjHttpIndepthRegister(URL, "dev_2", PHONE, "111111", code(PHONE)));
		assertEquals(RET_INDEPTH_REGISTER_OK, mHttp.xjHttpIndepthRegister(URL, "dev_1", PHONE, "111111", code(PHONE)));
		// Registering the same phone a second time must report that the login name exists.
		assertEquals(RET_INDEPTH_REGISTER_FAILED_LOGIN_NAME_EXIST, mHttp.xjHttpIndepthRegister(URL, "dev_1", PHONE, "111111", code(PHONE)));
	}

	/** Rule: retrievePwd statuses 0-4 and login statuses 0-3 map to their RET_ codes. */
	@Test
	public void retrievePwdAndLogin() {
		registerPhone("dev_1", PHONE, "111111");
		// An unknown phone fails as not existing before any retrieval code is sent.
		assertEquals(RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_EXIST, mHttp.xjHttpRetrievePwd(URL, "13900000000", "222222", code(PHONE)));
		// With no retrieval code sent yet, the known phone gets LOGIN_NAME_NO_MATCH.
		assertEquals(RET_RETRIEVE_PWD_FAILED_LOGIN_NAME_NO_MATCH, mHttp.xjHttpRetrievePwd(URL, PHONE, "222222", code(PHONE)));
		mHttp.xjHttpVerifyCodeSend(URL, VERIFY_CODE_SEND_TYPE_RETRIEVING_PWD, "", PHONE);
		assertEquals(RET_RETRIEVE_PWD_FAILED_VERIFY_CODE_ERR, mHttp.xjHttpRetrievePwd(URL, PHONE, "222222", "x"));
		// An empty new password with the right code gives plain FAILED.
		assertEquals(RET_RETRIEVE_PWD_FAILED, mHttp.xjHttpRetrievePwd(URL, PHONE, "", code(PHONE)));
		assertEquals(RET_RETRIEVE_PWD_OK, mHttp.xjHttpRetrievePwd(URL, PHONE, "222222", code(PHONE)));
		// The password is now "222222", so an unknown phone, the old password and another device
		// each fail in their own way before the right login succeeds.
		assertEquals(RET_LOGIN_FAILED, mHttp.xjHttpLogin(URL, "13900000000", "222222", "dev_1"));
		assertEquals(RET_LOGIN_FAILED_NAME_PWD_NO_MATCH, mHttp.xjHttpLogin(URL, PHONE, "111111", "dev_1"));
		assertEquals(RET_LOGIN_FAILED_NAME_UUID_NO_MATCH, mHttp.xjHttpLogin(URL, PHONE, "222222", "dev_2"));
		assertEquals(RET_LOGIN_OK, mHttp.xjHttpLogin(URL, PHONE, "222222", "dev_1"));
	}

	/** Rule: an empty reply (server stopped), a non-JSON reply (404 page) and a reply without the status key fall back to the defaults. */
	@Test
	public void noJsonReply() throws Exception {
		// Port 0 lets the system pick a free port, and the handler answers every path with the
		// two-byte body "{}", a reply without the status key.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> {
			// The declared length 2 matches the bytes of "{}" written next.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		empty.start();
		// Requests now go to this server instead of mServer.
		System.setProperty("xj.server", "http://127.0.0.1:" + empty.getAddress().getPort() + "/xj/");
		assertEquals(RET_INDEPTH_REGISTER_FAILED, mHttp.xjHttpIndepthRegister(URL, "dev_1", PHONE, "111111", "x"));
		assertEquals(RET_RETRIEVE_PWD_FAILED, mHttp.xjHttpRetrievePwd(URL, PHONE, "222222", "x"));
		// Restoring the property to mServer's base lets registerPhone below reach the real server.
		empty.stop(0);
		System.setProperty("xj.server", mServer.getBase());
		registerPhone("dev_1", PHONE, "111111");
		String uid = mServer.getAccount(PHONE).get("user_id");
		// The first base is an unknown path on mServer, giving a non-JSON reply; the second is
		// mServer's own address, used after it is stopped.
		String[] bases = { mServer.getBase() + "none/", "http://127.0.0.1:" + mServer.getPort() + "/xj/" };
		// xjHttpIsLogged is the only call whose fallback differs between the two cases.
		int[] logged = { RET_IS_LOGGED_FAILSE, RET_HTTP_REQUEST_TIME_OUT };
		for (int i = 0; i < 2; i++) {
			System.setProperty("xj.server", bases[i]);
			// The server is stopped only in the second round, so the first round still gets its
			// non-JSON reply.
			if (i == 1)
				mServer.stop();
			assertEquals(logged[i], mHttp.xjHttpIsLogged(URL, PHONE, "dev_1"));
			assertEquals(RET_LOGIN_FAILED, mHttp.xjHttpLogin(URL, PHONE, "111111", "dev_1"));
			// Account info falls back to null and the user id to "" in both rounds.
			assertNull(mHttp.xjHttpGetAccountInfo(URL, uid));
			assertEquals("", mHttp.xjHttpGetUserIdFromLoginName(URL, PHONE));
		}
	}
}
