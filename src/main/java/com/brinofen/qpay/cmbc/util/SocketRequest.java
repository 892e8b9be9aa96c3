/*
 * Sends a byte message over a TCP socket to a host and port given as strings, then reads the reply
 * in one of two ways. sendRequest reads until the peer ends the stream, growing a buffer through
 * readRes and increBuf, and decodes the whole reply as text in the given charset. sendReq parses a
 * framed reply instead: an 8-byte decimal length header, then fixed-width fields and two
 * length-derived byte blocks, which it returns in a map. Both open and close their own socket per
 * call and use a 180-second connect and read timeout. On I/O errors they log the message and
 * return an empty string or null rather than throwing.
 */
package com.brinofen.qpay.cmbc.util;

import com.brinofen.hilog4j.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class SocketRequest {
	
	/**
	 * Milliseconds, so 180 seconds; used both as the connect timeout and as the per-read timeout.
	 */
	private static final int tmout = 180000;
	
	/**
	 * Initial buffer size in readRes and also the step by which increBuf grows it.
	 */
	private static final int BUF_SIZE_FACTOR = 2048;
	
	

	/**
	 * Returns "" when connecting, writing or reading fails with an IOException; a non-numeric port
	 * makes Integer.parseInt throw NumberFormatException before any socket is opened.
	 */
	public static String sendRequest(byte[] msg, String IP,
			String port,String encoding,Logger log) {

		int port1 = Integer.parseInt(port);
		String resString = "";
		try (Socket client = new Socket()) {
			// Set before connecting so each blocking read fails with SocketTimeoutException, an
			// IOException, after 180 seconds of silence.
			client.setSoTimeout(tmout);
			client.connect(new InetSocketAddress(IP, port1), tmout);
			
			System.out.println("Connect to [" + IP + ":" + port
					+ "] success..");
			log.info("Connect to [" + IP + ":" + port + "] success..");
			
			OutputStream out = client.getOutputStream();
			out.write(msg);
			
			System.out.println("Send message to forward[" + IP + ":" + port
					+ "] success..");
			log.info("Send message[" + msg + "] to forward[" + IP + ":" + port
					+ "] success..");

			InputStream in = client.getInputStream();
			byte[] res = readRes(in, log);
			// The reply carries no length framing, so readRes returns only once the peer closes
			// its side of the stream.
			resString = new String(res, encoding);		
		} catch (SocketException e) {
			e.printStackTrace();
			log.info(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			log.info(e.getMessage());
		}
		return resString;
	}
	
	

	private static byte[] readRes(InputStream in, Logger log) throws IOException {

		int onceread = 0;
		int offset = 0;
		byte[] tmp = new byte[BUF_SIZE_FACTOR];
		int resLen = 0;
		boolean close = false;

		try {
			// Reads into the unused tail of tmp until read returns -1 at end of stream. Example: a
			// 2048-byte arrival fills tmp, offset 2048 equals its length, the buffer grows to 4096
			// and the next read starts at index 2048.
			while ((onceread = in.read(tmp, offset, tmp.length - offset)) > 0) {

				offset += onceread;
				if (offset == tmp.length) {
					tmp = increBuf(tmp);
				}

			}
			
			if(onceread==-1&&resLen<=offset) {
				close = true;
				close = false;
			}

			if (close) {
				String res = new String(tmp, 0, offset);
				log.info("The connection may be closed by the remote side! once read "
						+ onceread
						+ " bytes, offset is "
						+ offset
						+ "."
						+ "Response : " + res);
				throw new RuntimeException(
						"The connection may be closed by the remote side! once read "
								+ onceread
								+ " bytes, offset is "
								+ offset
								+ "."
								+ "Response : " + res);
			}
		} catch (IOException e) {
			e.printStackTrace();
			log.info(e.getMessage());
			throw e;
		}

		// Trims to the bytes actually received so callers never see the spare buffer capacity.
		byte[] resMsg = new byte[offset];
		System.arraycopy(tmp, 0, resMsg, 0, offset);
		return resMsg;
	}

	/**
	 * Returns a copy BUF_SIZE_FACTOR bytes larger with the old content at the front; growth is
	 * linear, so an n-byte reply costs about n/2048 copies.
	 */
	private static byte[] increBuf(byte[] buf) {

		byte[] tmp = new byte[buf.length + BUF_SIZE_FACTOR];
		System.arraycopy(buf, 0, tmp, 0, buf.length);
		return tmp;
	}

	/**
	 * Returns a map with keys "sigByte" and "cryByte" for a well-formed reply, and null for a
	 * header of 30 or less, an unparsable header, negative lengths or an I/O failure.
	 */
	public static Map<String, Object> sendReq(byte[] msg, String IP,
			String port,String encoding,Logger log) {
		int port1 = Integer.parseInt(port);
		try (Socket socket = new Socket(InetAddress.getByName(IP), port1)) {
			socket.setSoTimeout(tmout);
			
			System.out.println("Connect to [" + IP + ":" + port
					+ "] success..");
			log.info("Connect to [" + IP + ":" + port
					+ "] success..");
			
			OutputStream wr = socket.getOutputStream();
			wr.write(msg);
			wr.flush();
			
			System.out.println("Send message to forward[" + IP + ":" + port
					+ "] success..");
			log.info("Send message[" + msg + "] to forward[" + IP + ":" + port
					+ "] success..");
			
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] rcvLen = new byte[8]; //报文头
			// Blocks until all 8 bytes arrive, or throws EOFException if the stream ends first.
			in.readFully(rcvLen);
			String sLen = new String(rcvLen);
			int len = 0;
			try {
				// The header is decimal text that may be space-padded; if it cannot be parsed, len
				// stays 0 and the else branch leads to a null result.
				len = Integer.valueOf(sLen.trim());
				log.info("报文头："+len);
			} catch (NumberFormatException e) {
				log.info("报文头格式错误："+sLen);
			}
			
			if(len > 30) {
				byte[] COMPANY_ID= new byte[8];
				byte[] SERVERCODE = new byte[8];
				byte[] SIGNLENGTH = new byte[4];
				
				in.readFully(COMPANY_ID);
				in.readFully(SERVERCODE);
				in.readFully(SIGNLENGTH);

				String COMPANY_IDS = new String(COMPANY_ID,encoding);
				String SERVERCODES = new String(SERVERCODE, encoding);
				String SIGNLENGTHS = new String(SIGNLENGTH, encoding);
				
				log.info("银行返回信息如下。。。");
				log.info("[ XMLLENGTH : "+len+"]");
				log.info("[ COMPANY_ID : "+COMPANY_IDS.trim()+"]");
				log.info("[ SERVERCODE : "+SERVERCODES.trim()+"]");
				
				// A NumberFormatException here is not caught by the IOException handlers, so it
				// reaches the caller.
				int sigSize = Integer.valueOf(SIGNLENGTHS.trim());
				// Subtracting 20 removes the 8 + 8 + 4 bytes of the three fixed fields. Example:
				// len 1000 with SIGNLENGTH "256" gives crySize 1000 - 256 - 20 = 724.
				int crySize = len - sigSize - 20;
				
				log.info("[ SIGNLENGTH : "+sigSize+"]");
				log.info("[ CRYPLENGTH : "+crySize+"]");
				
				// Prevents the array allocations below from throwing NegativeArraySizeException.
				if (sigSize < 0 || crySize < 0) {
					log.info("报文长度格式错误：SIGNLENGTH=" + sigSize + ", CRYPLENGTH=" + crySize);
					wr.close();
					in.close();
					return null;
				}
				
				Map<String,Object> map = new HashMap<String,Object>();
				
				byte[] sigByte = new byte[sigSize];
				byte[] cryByte = new byte[crySize];
				
				// The signature block precedes the other block on the wire, so the read order must
				// stay as is.
				in.readFully(sigByte);
				in.readFully(cryByte);
				
				map.put("sigByte", sigByte);
				map.put("cryByte",cryByte);
				
				return map;
			}else {
				wr.close();
				in.close();
			}

		} catch (SocketException e) {
			e.printStackTrace();
			log.info(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			log.info(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Copies count bytes starting at begin; throws ArrayIndexOutOfBoundsException if begin + count
	 * exceeds src.length.
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {  
	    byte[] bs = new byte[count];  
	    for (int i=begin; i<begin+count; i++) bs[i-begin] = src[i];  
	    return bs;  
	}
	
	/**
	 * Performs the same copy as subBytes.
	 */
	public static byte[] subByten(byte[] src, int begin, int count) {  
	    byte[] bs = new byte[count];  
	    for (int i=begin; i<begin+count; i++) bs[i-begin] = src[i];  
	    return bs;  
	}

	public static void main(String[] args) {  
		String AA = "    0000078";
		
		try {
			byte[] res = AA.getBytes("UTF-8");
			System.out.println(Integer.valueOf(new String(subBytes(res, 0, 2))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * 
	 * @param in
	 * @return 返回读取来自流的byte数据
	 */
	public static byte[] readStream(InputStream in) {
		// Polls available() until it reports bytes, then makes a single read of at most that many;
		// returns null on IOException.
		try {
			int count = 0;
			while (count == 0) {
				count = in.available();
			}
			byte[] b = new byte[count];
			in.read(b);
			return b;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
