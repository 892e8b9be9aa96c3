package bank;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.qpay.cmbc.util.DuXMLDoc;
import com.brinofen.qpay.cmbc.util.RSAHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

//Stand-in of the bank's front server, on 127.0.0.1, in one of the two forms that the components speak:
//  FrontServer mac PORT SECRETKEY                           MD5-MAC form (QuickBenPay, QuickOrdQuery)
//  FrontServer rsa PORT BANK_PRIVKEY MERCHANT_PUBKEY KEYSIZE   RSA form (QuickKuaPay), PEM key files
//It checks each request and answers <TRAN_RESP>: RESP_TYPE S when the MAC or signature holds and the
//XML reads, E otherwise, RESP_CODE and RESP_MSG saying which, then the request's own fields. Texts are UTF-8.
public class FrontServer implements Runnable {
	
	private static final String ENCODING = "UTF-8";
	
	private final Logger log = HiLog.getLogger("FRONT_SERVER.trc");
	
	private final ServerSocket server;
	
	private final String secretKey;
	
	private final RSAHelper rsa;
	
	// MAC form when rsa is null, RSA form otherwise
	public FrontServer(int port, String secretKey, RSAHelper rsa) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.secretKey = secretKey;
		this.rsa = rsa;
	}
	
	public static void main(String[] args) throws Exception {
		RSAHelper rsa = null;
		if (args[0].equals("rsa")) {
			rsa = new RSAHelper();
			rsa.initKeyFile(new FileInputStream(args[2]), new FileInputStream(args[3]), Integer.parseInt(args[4]));
		}
		FrontServer front = new FrontServer(Integer.parseInt(args[1]), rsa == null ? args[2] : null, rsa);
		front.log.info("listening on 127.0.0.1:" + front.getPort() + " (" + args[0] + ")");
		front.run();
	}
	
	public int getPort() {
		return server.getLocalPort();
	}
	
	public void close() throws IOException {
		server.close();
	}
	
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					socket.getOutputStream().write(rsa == null ? answerMac(in) : answerRsa(in));
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				log.info("request failed: " + e);
			}
		}
	}
	
	// 6位长度 + 服务码（到XML的第一个'<'为止）+ XML + 32位MAC
	private byte[] answerMac(DataInputStream in) throws Exception {
		int len = Integer.parseInt(new String(readFully(in, 6), ENCODING));
		ByteArrayOutputStream sevcode = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '<') {
			if (b < 0) {
				throw new EOFException();
			}
			sevcode.write(b);
		}
		byte[] xml = new byte[len];
		xml[0] = '<';
		in.readFully(xml, 1, len - 1);
		String xmlText = new String(xml, ENCODING);
		String mac = new String(readFully(in, 32), ENCODING);
		
		String reply = reply(mac.equals(mac(xmlText)), "MAC check", xmlText);
		return (DuXMLDoc.msgLength6(reply.getBytes(ENCODING).length) + DuXMLDoc.addStr(sevcode.toString(ENCODING), 15, " ", 1)
				+ reply + mac(reply)).getBytes(ENCODING);
	}
	
	private String mac(String xml) throws IOException {
		return DigestUtils.md5Hex((xml + secretKey).getBytes(ENCODING)).toUpperCase();
	}
	
	// 8位长度 + COMPANY_ID(8) + 服务码(8) + 签名长度(4) + 签名 + 密文，回复同样格式，一次写出
	private byte[] answerRsa(DataInputStream in) throws Exception {
		int len = Integer.parseInt(new String(readFully(in, 8), ENCODING));
		String companyAndSevcode = new String(readFully(in, 16), ENCODING);
		int signLen = Integer.parseInt(new String(readFully(in, 4), ENCODING));
		byte[] sign = readFully(in, signLen);
		byte[] crypted = readFully(in, len - 20 - signLen);
		
		String reply;
		try {
			byte[] xml = rsa.decryptRSA(crypted, false, ENCODING);
			reply = reply(rsa.verifyRSA(xml, sign, false, ENCODING), "signature check", new String(xml, ENCODING));
		} catch (GeneralSecurityException e) {
			reply = reply(false, "decryption", "");
		}
		byte[] replyBytes = reply.getBytes(ENCODING);
		byte[] replySign = rsa.signRSA(replyBytes, false, ENCODING);
		byte[] replyCrypted = rsa.encryptRSA(replyBytes, false, ENCODING);
		String head = DuXMLDoc.msgLength8(20 + replySign.length + replyCrypted.length) + companyAndSevcode
				+ DuXMLDoc.addStr(String.valueOf(replySign.length), 4, "0", 0);
		return DuXMLDoc.addByte(head.getBytes(ENCODING), replySign, replyCrypted);
	}
	
	private static byte[] readFully(DataInputStream in, int len) throws IOException {
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return bytes;
	}
	
	private String reply(boolean checked, String check, String xml) {
		Map<String, String> request = DuXMLDoc.xmlElements(xml, log);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("RESP_TYPE", checked && !request.isEmpty() ? "S" : "E");
		fields.put("RESP_CODE", !checked ? "E0001" : request.isEmpty() ? "E0002" : "00000000");
		fields.put("RESP_MSG", !checked ? check + " failed" : request.isEmpty() ? "XML does not read" : "OK");
		fields.putAll(request);
		StringBuffer reply = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TRAN_RESP>");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			String value = field.getValue().replace("&", "&amp;").replace("<", "&lt;");
			reply.append("<" + field.getKey() + ">" + value + "</" + field.getKey() + ">");
		}
		return reply.append("</TRAN_RESP>").toString();
	}
}
