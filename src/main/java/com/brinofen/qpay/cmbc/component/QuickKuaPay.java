/*
 * Sends a B2C quick-payment XML request protected with RSA and copies the decrypted reply fields
 * into the message body. execute loads private and public key files into an RSAHelper, signs and
 * encrypts the XML, and prefixes both with a header of total length, company id, service code and
 * signature length. SocketRequest.sendReq returns the reply's signature and ciphertext, which are
 * decrypted and then verified against the plaintext before DuXMLDoc.xmlElements maps it into ETF
 * fields. Any exception, a null reply or a failed verification gives -1; success gives 0.
 */
package com.brinofen.qpay.cmbc.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.qpay.cmbc.util.DuXMLDoc;
import com.brinofen.qpay.cmbc.util.RSAHelper;
import com.brinofen.qpay.cmbc.util.SocketRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

//B2C 快速代付业务接口
public class QuickKuaPay {
	public int execute(HiATLParam atlParam, HiMessageContext ctx) throws HiException  {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF etf = msg.getETFBody();
		Logger log = HiLog.getLogger("CMBC_KUAPAY.trc");
		
		String xmlMsg 	=  HiArgUtils.getStringNotNull(atlParam, "xmlMsg");
		String IP 		=  HiArgUtils.getStringNotNull(atlParam, "IP");
		String port 	=  HiArgUtils.getStringNotNull(atlParam, "port");
		String encoding = HiArgUtils.getStringNotNull(atlParam, "encoding");
		String COMPANY_ID 	= DuXMLDoc.addStr(HiArgUtils.getStringNotNull(atlParam, "COMPANY_ID"), 8, " ", 0);
		String sevcode 	 	= DuXMLDoc.addStr(HiArgUtils.getStringNotNull(atlParam, "sevcode"), 8, " ", 0);
		String privKey 	 	= HiArgUtils.getStringNotNull(atlParam, "privKey");
		String pubKey 		= HiArgUtils.getStringNotNull(atlParam, "pubKey");
		String keysize   = HiArgUtils.getStringNotNull(atlParam, "keysize");
		// Signature length as a 4-digit field: an RSA signature is as long as the key modulus, so
		// 2048 bits give 256 bytes and 1024 bits give 128. Only the exact string 1024 selects
		// 0128; every other keysize keeps 0256.
		String signLen = "0256";
		
		if(keysize.equals("1024")) {
			signLen = "0128";
		}
		
		log.info("下面打印输入参数。。。");
		log.info("[ IP : "+IP+"]");
		log.info("[ port :"+port+"]");
		log.info("[ encoding : "+encoding+"]");
		log.info("[ sevcode : "+sevcode	+"]");
		log.info("[ privKey : "+privKey	+"]");
		log.info("[ pubKey : "+pubKey+"]");
		log.info("[ keysize : "+keysize+"]");
		log.info("[ signLen : "+signLen+"]");
		log.info("[ COMPANY_ID : "+COMPANY_ID+"]");
		log.info("[ xmlMsg : "+xmlMsg+"]");
		
		try {
			RSAHelper cipher = new RSAHelper();
			InputStream privKeyIn;
			InputStream pubKeyIn ;
			
			int keysi=Integer.valueOf(keysize);
			
			log.info("=====> init <=====");
			privKeyIn = new FileInputStream(new File(privKey));
			pubKeyIn = new FileInputStream(new File(pubKey));
			// Keys must be loaded before any sign, encrypt, decrypt or verify call on this helper;
			// a non-numeric keysize already fails at Integer.valueOf and is returned as -1.
			cipher.initKeyFile(privKeyIn, pubKeyIn, keysi);
			
			// Signature and ciphertext are both computed over the plaintext XML bytes, not over
			// each other; the reply is handled the same way below.
			byte[] signBytes = cipher.signRSA(xmlMsg.getBytes(encoding), false, encoding);
			log.info("=====> signRSA end<=====");
			byte[] cryptedBytes = cipher.encryptRSA(xmlMsg.getBytes(encoding), false, encoding);
			log.info("=====> encryptRSA end<=====");
			
			StringBuffer xmlMessage = new StringBuffer();			
			xmlMessage.append(COMPANY_ID);
			xmlMessage.append(sevcode);
			xmlMessage.append(signLen);
			
			String mesg =xmlMessage.toString();
			// The length excludes its own 8-digit field: with 8-character COMPANY_ID and sevcode,
			// the 4-digit signLen and a 2048-bit key, the value is 20 + 256 + the ciphertext
			// length.
			String xmlSize =String.valueOf(mesg.getBytes(encoding).length+signBytes.length + cryptedBytes.length);
			//获取报文长度 8长度位
			xmlSize = DuXMLDoc.addStr(xmlSize, 8, "0", 0);
			
			xmlMessage.insert(0, xmlSize);
			mesg =xmlMessage.toString();
			log.info("不包含签名和加密的报文头: ["+mesg+"]");
			// Header, signature and ciphertext are joined in that argument order by addByte.
			byte[] sendMessage = DuXMLDoc.addByte(mesg.getBytes(encoding), signBytes, cryptedBytes);
			
			Map<String, Object> outMap = SocketRequest.sendReq(sendMessage, IP, port, encoding, log);
			
			if(outMap == null ) return -1;
			
			byte[] sigByte =(byte[]) outMap.get("sigByte");
			byte[] cryByte =(byte[]) outMap.get("cryByte");
			
			// Decryption comes first because verifyRSA is given the decrypted plaintext together
			// with the reply's signature.
			byte[] decCryByte = cipher.decryptRSA(cryByte, false,encoding);
			log.info("解密成功。。。");
			
			boolean isValid = cipher.verifyRSA(decCryByte, sigByte, false, encoding);
			// A failed verification returns -1 before any reply field reaches the ETF.
			if(!isValid) {
				log.info("解密失败！");
				return -1;
			}
			log.info("验签成功。。。");
			String outMessage = new String(decCryByte,encoding);
			log.info(outMessage);			
					
			Map<String, String> map =DuXMLDoc.xmlElements(outMessage,log);
			Iterator<String> i =  map.keySet().iterator();
			String key;
			String val;
			
			while (i.hasNext()) {
				key = i.next();				
				val = map.get(key);
				etf.setChildValue(key, val);
			}
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
			log.info(e.getMessage());
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			log.info(e.getMessage());
			return -1;
		}
		log.info("**********************************************");
		return 0;
	}
	
	

	/**
	 * Offline harness: builds the same frame from hard-coded values without sending it, prints it,
	 * then verifies the signature it just made over the same plaintext.
	 */
	public static void main(String[] args) {

		HiLog.getLogger("CMBC_KUAPAY.trc");
		
		String xmlMsg 	= "我是测试  1212";
		String IP 		= "192.168.92.50";
		String port 	= "9006";
		String encoding = "UTF-8";
		String COMPANY_ID 	= "   12344";
		String sevcode 	= "    1003";
		String privKey 	= "C:/CMBCB2BTest/pkcs8_rsa_prv_2048.pem";
		String pubKey 	= "C:/CMBCB2BTest/cmbc_public_2048.pem";
		String keysize	= "2048";
		
		String signLen = "0256";
		
		if(keysize.equals("1024")) {
			signLen = "0128";
		}
		
		try {
			RSAHelper cipher = new RSAHelper();
			InputStream privKeyIn;
			InputStream pubKeyIn ;
			System.out.println("=====> init <=====");
			privKeyIn = new FileInputStream(new File(privKey));
			pubKeyIn = new FileInputStream(new File(pubKey));
			cipher.initKeyFile(privKeyIn, pubKeyIn, Integer.valueOf(keysize));
			
			String xmlMessage = COMPANY_ID + sevcode +signLen;
			System.out.println("xmlMessage="+xmlMessage);
			byte[] merSevSign = xmlMessage.getBytes();
			
			byte[] signBytes = cipher.signRSA(xmlMsg.getBytes(encoding), false, encoding);
			System.out.println("=====> signRSA end<=====");
			byte[] cryptedBytes = cipher.encryptRSA(xmlMsg.getBytes(encoding), false, encoding);
			System.out.println("=====> encryptRSA end<=====");
			// Here the length comes from msgLength8 instead of addStr, and the header bytes use
			// the platform default charset.
			String xmlLeng=DuXMLDoc.msgLength8(merSevSign.length+signBytes.length + cryptedBytes.length);
			
			merSevSign = (xmlLeng+xmlMessage).getBytes();
			byte[] xmlByte = DuXMLDoc.addByte(merSevSign, signBytes, cryptedBytes);
			System.out.println(new String(xmlByte,encoding));
			boolean isValid = cipher.verifyRSA(xmlMsg.getBytes("UTF-8"), signBytes, false, "UTF-8");
			System.out.println("isValid="+isValid);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
