/*
 * Runs SocketRequest.sendRequest and sendReq against a one-connection local peer, run as a
 * FutureTask on its own thread, that writes its reply in parts. peer.get() waits for the peer and
 * gives its final read, so -1 there shows that the client closed its socket. A failure or timeout
 * in the peer comes out of peer.get() as an exception.
 */
package com.brinofen.qpay.cmbc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;

//Both clients against one connection that writes its reply in parts, 200 ms apart
public class SocketRequestTest {
	
	private final Logger log = HiLog.getLogger("SOCKET_TEST.trc");
	
	/**
	 * Set by each call to serve, which replaces the previous one; the tests read its port once
	 * serve returns.
	 */
	private ServerSocket server;
	
	// reads the request, writes the parts, then resets the connection or ends its output and
	// answers the client's next read: -1 once the client has closed its socket, a timeout when it has not
	private FutureTask<Integer> serve(final boolean reset, final String... parts) throws Exception {
		// The socket is bound before the thread starts, so the client's connection can queue even
		// before accept runs.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		FutureTask<Integer> peer = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() throws Exception {
				try (Socket socket = server.accept()) {
					// The timeout bounds the final read, so a client that never closes makes
					// peer.get() throw instead of hanging.
					socket.setSoTimeout(5000);
					socket.getInputStream().read(new byte[100]);
					for (String part : parts) {
						socket.getOutputStream().write(part.getBytes("UTF-8"));
						Thread.sleep(200);
					}
					if (reset) {
						// A linger time of 0 makes the close at the end of the try send a reset
						// instead of a normal end of stream.
						socket.setSoLinger(true, 0);
						return 0;
					}
					socket.shutdownOutput();
					return socket.getInputStream().read();
				} finally {
					server.close();
				}
			}
		});
		new Thread(peer).start();
		return peer;
	}
	
	@Test
	public void sendRequest() throws Exception {
		FutureTask<Integer> peer = serve(false, "000012", "1001<A>1</A>");
		// The length "000012" counts the 12 characters of "1001<A>1</A>"; the returned text is
		// every part joined, prefix included.
		assertEquals("0000121001<A>1</A>", SocketRequest.sendRequest("ask".getBytes("UTF-8"), "127.0.0.1", String.valueOf(server.getLocalPort()), "UTF-8", log));
		assertEquals(-1, (int) peer.get());
		
		peer = serve(true, "000012100");
		// Only 3 of the 12 announced bytes arrive before the reset, and the test expects an empty
		// string.
		assertEquals("", SocketRequest.sendRequest("ask".getBytes("UTF-8"), "127.0.0.1", String.valueOf(server.getLocalPort()), "UTF-8", log));
		peer.get();
	}
	
	@Test
	public void sendReq() throws Exception {
		// Frame: length 31, then 16 characters of company id and service code, then sign length
		// "0004", "sign" split across the two writes, and 7 bytes of "crypted", so 16 + 4 + 4 + 7
		// = 31.
		FutureTask<Integer> peer = serve(false, "00000031   12344    10030004si", "gncrypted");
		Map<String, Object> map = SocketRequest.sendReq("ask".getBytes("UTF-8"), "127.0.0.1", String.valueOf(server.getLocalPort()), "UTF-8", log);
		assertArrayEquals("sign".getBytes("UTF-8"), (byte[]) map.get("sigByte"));
		assertArrayEquals("crypted".getBytes("UTF-8"), (byte[]) map.get("cryByte"));
		assertEquals(-1, (int) peer.get());
	}
}
