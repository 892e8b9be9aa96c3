package jdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

//Stand-in of the JDB whitelist server, on 127.0.0.1 (the JDK's own HTTP server):
//  WhiteListServer PORT MD5KEY JBS_ID...
//For each POST of the form fields jbs_id, ts and sign it answers {"error":{"returnCode":N,"returnMessage":...}}:
//0 when sign is the MD5 hex of "jbs_id|ts|md5Key" and jbs_id is listed, 2 for an unlisted id, 3 for a wrong sign.
public class WhiteListServer implements HttpHandler {
	
	private final String md5Key;
	
	private final Set<String> whiteList;
	
	private WhiteListServer(String md5Key, String... jbsIds) {
		this.md5Key = md5Key;
		this.whiteList = new HashSet<String>(Arrays.asList(jbsIds));
	}
	
	public static HttpServer start(int port, String md5Key, String... jbsIds) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new WhiteListServer(md5Key, jbsIds));
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
	}
	
	public void handle(HttpExchange exchange) throws IOException {
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String jbsId = form.get("jbs_id");
		JSONObject error = new JSONObject();
		if (!DigestUtils.md5Hex(jbsId + "|" + form.get("ts") + "|" + md5Key).equals(form.get("sign"))) {
			error.put("returnCode", 3).put("returnMessage", "wrong sign");
		} else if (!whiteList.contains(jbsId)) {
			error.put("returnCode", 2).put("returnMessage", "not on the whitelist");
		} else {
			error.put("returnCode", 0).put("returnMessage", "on the whitelist");
		}
		byte[] reply = new JSONObject().put("error", error).toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}
}
