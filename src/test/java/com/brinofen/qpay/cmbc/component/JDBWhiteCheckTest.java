/*
 * Starts a WhiteListServer on a free port with one listed id and reads the whiteFlg that
 * JDBWhiteCheck writes for a listed id, an unlisted id, a wrong key, and a server that has
 * stopped.
 */
package com.brinofen.qpay.cmbc.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;
import com.sun.net.httpserver.HttpServer;

import jdb.WhiteListServer;

import org.junit.Test;

//JDB whitelist check against the stand-in of the JDB whitelist server
public class JDBWhiteCheckTest {
	
	private static String whiteFlg(String jdbUrl, String usrNo, String md5Key) throws Exception {
		HiATLParam atlParam = new HiATLParam();
		atlParam.put("jdbUrl", jdbUrl);
		atlParam.put("usrNo", usrNo);
		atlParam.put("md5Key", md5Key);
		HiMessageContext ctx = new HiMessageContext();
		// execute must return 0 in every case, even with the server down, so each outcome shows
		// only in whiteFlg.
		assertEquals(0, new JDBWhiteCheck().execute(atlParam, ctx));
		return ctx.getCurrentMsg().getETFBody().get("whiteFlg");
	}
	
	@Test
	public void whiteFlgComesFromTheServer() throws Exception {
		HttpServer server = WhiteListServer.start(0, "key", "JBS001");
		String jdbUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/user/is-jbsid-white";
		try {
			assertEquals("0", whiteFlg(jdbUrl, "JBS001", "key"));
			// An unlisted id and a wrong md5Key must each give a flag other than "0".
			assertNotEquals("0", whiteFlg(jdbUrl, "JBS002", "key"));
			assertNotEquals("0", whiteFlg(jdbUrl, "JBS001", "wrong"));
		} finally {
			server.stop(0);
		}
		// After stop nothing answers at jdbUrl, and the expected flag is then "1".
		assertEquals("1", whiteFlg(jdbUrl, "JBS001", "key"));
	}
}
