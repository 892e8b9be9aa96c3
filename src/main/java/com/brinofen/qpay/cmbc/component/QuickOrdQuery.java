/*
 * Sends an order-query XML request over a socket and copies the parsed reply fields into the
 * message body. The request is framed as in the payment components: encoded byte length, service
 * code, XML, then an uppercase MD5 MAC of the XML plus a secret key. Here sevcode is used exactly
 * as configured, and the whole reply string goes to DuXMLDoc.xmlElements without trimming. A null
 * or empty reply returns -1; encoding errors propagate as IOException.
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

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

//订单查询接口
public class QuickOrdQuery {
	
	public int execute(HiATLParam atlParam, HiMessageContext ctx) throws HiException, IOException  {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF etf = msg.getETFBody();
		Logger log = HiLog.getLogger("CMBC_QUERY.trc");
			
		//读取组件参数
		String xmlMsg 	=  HiArgUtils.getStringNotNull(atlParam, "xmlMsg");
		String IP 		=  HiArgUtils.getStringNotNull(atlParam, "IP");
		String port 	=  HiArgUtils.getStringNotNull(atlParam, "port");
		String encoding = HiArgUtils.getStringNotNull(atlParam, "encoding");
		String sevcode 	=  HiArgUtils.getStringNotNull(atlParam, "sevcode");
		String SecretKey = HiArgUtils.getStringNotNull(atlParam, "SecretKey");
		
		log.info("下面打印输入参数。。。");
		log.info("["+IP+" : "+  IP+"]");
		log.info("["+port+" : "+port+"]");
		log.info("["+encoding+" : "+encoding+"]");
		log.info("["+sevcode+" : "+sevcode+"]");
		log.info("[SecretKey : ******]");
		log.info("**********************************************");
		 	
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
		
		String outMessage = SocketRequest.sendRequest(xmlMsg.getBytes(encoding),IP, port,encoding,log);
		
		if(outMessage == null ||outMessage.equals("")) return -1;
			
		Map<String, String> map =DuXMLDoc.xmlElements(outMessage,log);
		Iterator<String> i =  map.keySet().iterator();
		String key;
		String val;
		
		System.out.println("下面输出银行返回信息。。。");
		while (i.hasNext()) {	
			key = i.next();				
			val = map.get(key);
			// Each reply element becomes an ETF child of the same name, set in the map's key
			// iteration order.
			etf.setChildValue(key, val);
			System.out.println("["+key+" : "+val+"]");
		}
		
		
		return 0;
	}
}
