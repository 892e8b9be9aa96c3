/*
 * Sends a B2B quick-payment XML request over a socket and copies the bank's reply fields into the
 * message body. execute frames the request as a byte length, a padded service code, the XML and an
 * uppercase MD5 MAC of the XML plus a secret key, then sends it through SocketRequest.sendRequest.
 * The reply is stripped of its leading header and trailing MAC before DuXMLDoc.xmlElements turns
 * it into a map whose entries become ETF children. Returns -1 on an empty reply or unsupported
 * encoding, otherwise 0.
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
import com.brinofen.qpay.cmbc.util.SocketRequest;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

//B2B 快速代付业务接口
public class QuickBenPay {
	
	
	public int execute(HiATLParam atlParam, HiMessageContext ctx) throws HiException  {
		
		HiMessage msg = ctx.getCurrentMsg();
		HiETF etf = msg.getETFBody();
		Logger log = HiLog.getLogger("CMBC_BENPAY.trc");
		
		String xmlMsg 	=  HiArgUtils.getStringNotNull(atlParam, "xmlMsg");
		String IP 		=  HiArgUtils.getStringNotNull(atlParam, "IP");
		String port 	=  HiArgUtils.getStringNotNull(atlParam, "port");
		String encoding = HiArgUtils.getStringNotNull(atlParam, "encoding");
		String sevcode 	=  DuXMLDoc.addStr(HiArgUtils.getStringNotNull(atlParam, "sevcode"), 15, " ", 1);
		String SecretKey = HiArgUtils.getStringNotNull(atlParam, "SecretKey");
		
		log.info("下面打印输入参数。。。");
		log.info("[ IP : "+IP+"]");
		log.info("[ port : "+port+"]");
		log.info("[ encoding : "+encoding+"]");
		log.info("[ sevcode : "+sevcode+"]");
		log.info("[ SecretKey : ******]");
		log.info("**********************************************");
		
		try {
			// 根据报文计算报文长度
			String msglen =DuXMLDoc.msgLength6(xmlMsg.getBytes(encoding).length);
			// 根据 xmlMsg+密钥 计算MAC值
			String mac = DigestUtils.md5Hex((xmlMsg + SecretKey).getBytes(encoding)).toUpperCase();
			// 生成报文
			StringBuffer xmlMessage = new StringBuffer();
			xmlMessage.append(msglen);
			xmlMessage.append(sevcode);
			xmlMessage.append(xmlMsg);
			xmlMessage.append(mac);
			xmlMsg = xmlMessage.toString();

			log.info("[" + xmlMsg + "]");
			log.info("**********************************************");
			String outMessage = SocketRequest.sendRequest(xmlMsg.getBytes(encoding), IP, port, encoding, log);
			
			if(outMessage == null ||outMessage.equals("")) return -1;
				
			log.info("银行返回的报文。。。。。。");
			log.info("["+outMessage+"]");
			
			// Drops the 21-character header: in the sample reply in main this is the 6 digits
			// 000305 followed by the 15-character service code 130071001 plus spaces.
			outMessage =outMessage.substring(21);
			// Removes the 32 hex characters of the trailing MD5 MAC, leaving any line break that
			// precedes it.
			outMessage = outMessage.substring(0, outMessage.length()-32);
			
			log.info("**********************************************");
			
			Map<String, String> map =DuXMLDoc.xmlElements(outMessage,log);
			Iterator<String> i =  map.keySet().iterator();
			String key;
			String val;
			log.info("下面输出银行返回信息。。。");
			while (i.hasNext()) {
				key = i.next();				
				val = map.get(key);
				etf.setChildValue(key, val);
				log.info("["+key+" : "+val+"]");
			}			
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			log.info("ERRO: "+e.getMessage());
			return -1;
		}
		return 0;
	}
	
	/**
	 * Replays a captured error reply through the same trimming and parsing steps and prints each
	 * parsed field.
	 */
	public static void main(String[] args) {
		Logger log = HiLog.getLogger("ttttt.trc");

		String YY="000305130071001      <?xml version=\"1.0\" encoding=\"UTF-8\"?><TRAN_RESP><RESP_TYPE>E</RESP_TYPE><RESP_CODE>APP34018</RESP_CODE><RESP_MSG>数据项[合作方ID]不能为空!</RESP_MSG><COMPANY_ID/><MCHNT_CD/><TRAN_DATE/><TRAN_TIME/></TRAN_RESP>\r\nEBC3E457E22A1FAB90B716887DF6B3C1";
		
		YY = YY.substring(21);
		YY =YY.substring(0, YY.length()-32);
		System.out.println(YY);
		
		Map<String, String> map =DuXMLDoc.xmlElements(YY,log);
		Iterator<String> i =  map.keySet().iterator();
		String key;
		String val;
		log.info("下面输出银行返回信息。。。");
		while (i.hasNext()) {
			key = i.next();				
			val = map.get(key);
			System.out.println("["+key+" : "+val+"]");
		}		
	}
	
}
