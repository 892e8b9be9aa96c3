/*
 * Asks a remote HTTP service whether a configured jbs id is whitelisted and stores the answer in
 * the message body. execute reads jdbUrl, usrNo and md5Key from the component parameters and signs
 * them with the current time. It then hands off to connJDB, which posts the form and delegates
 * JSON parsing to jsonRes. Whatever integer connJDB yields, including its failure value 1, is
 * written as the ETF field whiteFlg, and execute itself returns 0.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

//验证JDB白名单
public class JDBWhiteCheck {
	public int execute(HiATLParam atlParam, HiMessageContext ctx) throws HiException, IOException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF etf = msg.getETFBody();
		Logger log = HiLog.getLogger("JDB_WHITE_CHECK.trc");
		
        String jdbUrl = HiArgUtils.getStringNotNull(atlParam, "jdbUrl");
		String jbsId = HiArgUtils.getStringNotNull(atlParam, "usrNo");
		String md5Key = HiArgUtils.getStringNotNull(atlParam, "md5Key");
		// Unix time in whole seconds; the same ts string is both signed and posted, so the
		// receiver can recompute the signature from the posted fields plus its own copy of the
		// key.
		String ts = String.valueOf((int) (System.currentTimeMillis() / 1000));

		log.info("下面打印输入参数。。。");
		log.info("[jdbUrl : " + jdbUrl + "]");
		log.info("[jbsId : " + jbsId + "]" );
		log.info("[ts : " + ts + "]");
		log.info("[md5Key : ******]");
		log.info("**********************************************");
		// 参数排列（jbsId|ts|md5Key）
		StringBuffer signParam = new StringBuffer();
		signParam.append(jbsId).append("|");
		signParam.append(ts).append("|");
		signParam.append(md5Key);
		
		// 获得签名字符串
		String reqParam = signParam.toString();
		// MD5 over the platform-default bytes of jbsId|ts|md5Key, as lowercase hex; for jbsId 42,
		// ts 1000 and key k the hashed input is 42|1000|k. The key itself is not among the posted
		// fields.
		String sign = DigestUtils.md5Hex(reqParam.getBytes());
		log.info("[sign : " + sign + "]");
		// 连接JDB，验证白名单
		int whiteFlg = connJDB(jdbUrl, jbsId, ts, sign, log);
		etf.setChildValue("whiteFlg", String.valueOf(whiteFlg));

		return 0;
	}
	
	/**
	 * Posts jbs_id, ts and sign as form fields and returns the returnCode from the JSON reply. Any
	 * non-200 status, network error or unparsable body collapses to 1, because a JSONException
	 * from jsonRes is caught by the generic handler here.
	 */
	public int connJDB(String reqUrl, String jbsId, String ts, String sign, Logger log) {
		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod(reqUrl);
		// 设置表单参数对
		post.setParameter("jbs_id", jbsId);
		post.setParameter("ts", ts);
		post.setParameter("sign", sign);
		try {
			int statusCode = client.executeMethod(post);
			log.info("http status:" + statusCode);
			if(statusCode == HttpStatus.SC_OK) {
				String res = post.getResponseBodyAsString();
				log.info("http response:" + res);
				System.out.println(res);
				int returnCode = jsonRes(res);
				log.info("returnCode:" + returnCode);
				return returnCode;
			} else {
				log.info("获取JDB白名单失败！！！");
				System.out.println("获取JDB白名单失败！！！");
				return 1;
			}
		} catch (Exception e) {
		    // 打印堆栈信息到字符流
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            log.info("connetion jdb ex:" + sw.toString());
            return 1;
		}

	}

	/**
	 * Expects a body shaped like {"error":{"returnCode":n}} and returns n; a missing error object
	 * or returnCode makes org.json throw JSONException.
	 */
	public int jsonRes(String jsonString) throws JSONException {
		
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONObject errorObject = jsonObject.getJSONObject("error");
        int returnCode = errorObject.getInt("returnCode");
        
        return returnCode;
	}
	
	/**
	 * Manual harness: builds the same signature from inline values, prints the signed string and
	 * calls connJDB, discarding its result.
	 */
	public static void main(String args[]){
		Logger log = HiLog.getLogger("JDB_WHITE_CHECK.trc");
		
		String reqUrl = "http://payapi.example/user/is-jbsid-white";
		String jbsId = "YOUR_JBS_ID";
		String ts = String.valueOf((int) (System.currentTimeMillis() / 1000));
		String md5Key = "YOUR_MD5_KEY";
		
		// 参数排列（jbsId|ts|md5Key）
		StringBuffer signParam = new StringBuffer();
		signParam.append(jbsId).append("|");
		signParam.append(ts).append("|");
		signParam.append(md5Key);
		
		// 获得签名字符串
		String reqParam = signParam.toString();
		String sign = DigestUtils.md5Hex(reqParam.getBytes());
		System.out.println(reqParam);
		JDBWhiteCheck jdbWhiteCheck = new JDBWhiteCheck();
		// 连接JDB，验证白名单
		jdbWhiteCheck.connJDB(reqUrl, jbsId, ts, sign, log);
	}
}
