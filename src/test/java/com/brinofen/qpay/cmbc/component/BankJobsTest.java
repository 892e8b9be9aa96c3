/*
 * Runs the QuickBenPay, QuickOrdQuery and QuickKuaPay components end to end against a FrontServer
 * that each test starts on a free local port in its own thread. The MAC-form tests expect
 * RESP_TYPE S and echoed request fields when the SecretKey matches, E when it does not, and a
 * return of -1 once the server is closed. The RSA test writes fresh merchant and bank key pairs as
 * PEM files and sends a remark long enough to need several RSA blocks.
 */
package com.brinofen.qpay.cmbc.component;

import static org.junit.Assert.assertEquals;

import bank.FrontServer;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.qpay.cmbc.util.RSAHelper;
import com.brinofen.qpay.cmbc.util.TestKeys;

import java.io.FileInputStream;
import java.security.KeyPair;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//B2B quick pay, order query and B2C quick pay against the stand-in of the bank's front server
public class BankJobsTest {
	
	/**
	 * COMPANY_ID and TRAN_AMT are the fields the tests expect to find echoed in the server's
	 * reply.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TRAN_REQ><COMPANY_ID>12344</COMPANY_ID><TRAN_AMT>100.00</TRAN_AMT></TRAN_REQ>";
	
	/**
	 * The folder and the PEM files written into it are deleted after each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	
	private FrontServer server;
	
	private Thread thread;
	
	@After
	public void stop() throws Exception {
		server.close();
		thread.join();
	}
	
	private String start(String secretKey, RSAHelper rsa) throws Exception {
		// Port 0 lets the system pick a free port. A non-null rsa selects the RSA form, and
		// secretKey is then unused.
		server = new FrontServer(0, secretKey, rsa);
		thread = new Thread(server);
		thread.start();
		return String.valueOf(server.getPort());
	}
	
	/**
	 * more holds name and value pairs, so its length must be even; a pair can replace one of the
	 * four default arguments.
	 */
	private static HiATLParam args(String xml, String port, String... more) {
		HiATLParam atlParam = new HiATLParam();
		atlParam.put("xmlMsg", xml);
		atlParam.put("IP", "127.0.0.1");
		atlParam.put("port", port);
		atlParam.put("encoding", "UTF-8");
		for (int i = 0; i < more.length; i += 2) {
			atlParam.put(more[i], more[i + 1]);
		}
		return atlParam;
	}
	
	@Test
	public void quickBenPay() throws Exception {
		String port = start("secret", null);
		HiMessageContext ctx = new HiMessageContext();
		// The SecretKey matches the server's "secret", so the MAC check passes and TRAN_AMT comes
		// back from the request.
		assertEquals(0, new QuickBenPay().execute(args(XML, port, "sevcode", "130071001", "SecretKey", "secret"), ctx));
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		assertEquals("S", etf.get("RESP_TYPE"));
		assertEquals("100.00", etf.get("TRAN_AMT"));
		
		ctx = new HiMessageContext();
		// With the wrong key, execute still returns 0; the failure shows only as RESP_TYPE E in
		// the reply.
		assertEquals(0, new QuickBenPay().execute(args(XML, port, "sevcode", "130071001", "SecretKey", "wrong"), ctx));
		assertEquals("E", ctx.getCurrentMsg().getETFBody().get("RESP_TYPE"));
		
		stop();
		// Nothing listens on the port any more, and the component reports this with -1.
		assertEquals(-1, new QuickBenPay().execute(args(XML, port, "sevcode", "130071001", "SecretKey", "secret"), new HiMessageContext()));
	}
	
	@Test
	public void quickOrdQuery() throws Exception {
		String port = start("secret", null);
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(0, new QuickOrdQuery().execute(args(XML, port, "sevcode", "1001", "SecretKey", "secret"), ctx));
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		assertEquals("S", etf.get("RESP_TYPE"));
		assertEquals("12344", etf.get("COMPANY_ID"));
		
		stop();
		assertEquals(-1, new QuickOrdQuery().execute(args(XML, port, "sevcode", "1001", "SecretKey", "secret"), new HiMessageContext()));
	}
	
	@Test
	public void quickKuaPay() throws Exception {
		KeyPair merchant = TestKeys.generate(2048);
		KeyPair bank = TestKeys.generate(2048);
		String merchantPriv = TestKeys.write(dir.getRoot(), "merchant.pem", "PRIVATE KEY", merchant.getPrivate().getEncoded());
		String merchantPub = TestKeys.write(dir.getRoot(), "merchant_pub.pem", "PUBLIC KEY", merchant.getPublic().getEncoded());
		String bankPub = TestKeys.write(dir.getRoot(), "bank_pub.pem", "PUBLIC KEY", bank.getPublic().getEncoded());
		RSAHelper bankRsa = new RSAHelper();
		// The bank side holds the bank's private key and the merchant's public key, and the
		// component is given the opposite two, so each side can decrypt and verify what the other
		// sends.
		bankRsa.initKeyFile(new FileInputStream(TestKeys.write(dir.getRoot(), "bank.pem", "PRIVATE KEY", bank.getPrivate().getEncoded())),
				new FileInputStream(merchantPub), 2048);
		String port = start(null, bankRsa);
		
		StringBuffer remark = new StringBuffer();
		// Each append adds two characters, so the loop stops at exactly 300 characters, 900 UTF-8
		// bytes, which is several 245-byte blocks for a 2048-bit key.
		while (remark.length() < 300) {
			remark.append("备注");
		}
		String xml = XML.replace("</TRAN_REQ>", "<REMARK>" + remark + "</REMARK></TRAN_REQ>");
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(0, new QuickKuaPay().execute(args(xml, port, "COMPANY_ID", "12344", "sevcode", "1003",
				"privKey", merchantPriv, "pubKey", bankPub, "keysize", "2048"), ctx));
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		assertEquals("S", etf.get("RESP_TYPE"));
		assertEquals(remark.toString(), etf.get("REMARK"));
		
		// Here the component gets the merchant's public key in place of the bank's, so the keys no
		// longer pair up with the bank side's keys, and the test expects -1.
		assertEquals(-1, new QuickKuaPay().execute(args(xml, port, "COMPANY_ID", "12344", "sevcode", "1003",
				"privKey", merchantPriv, "pubKey", merchantPub, "keysize", "2048"), new HiMessageContext()));
	}
}
