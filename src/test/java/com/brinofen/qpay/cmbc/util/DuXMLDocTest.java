/*
 * Checks that xmlElements keeps leaf elements in document order, gives "" for self-closed
 * elements, and ignores a message's length, service-code and MAC framing. It also checks that text
 * without well-formed XML gives an empty map.
 */
package com.brinofen.qpay.cmbc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class DuXMLDocTest {
	
	private static final Logger log = HiLog.getLogger("test.trc");
	
	// QuickBenPay.main 的样例回复
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TRAN_RESP><RESP_TYPE>E</RESP_TYPE><RESP_CODE>APP34018</RESP_CODE><RESP_MSG>数据项[合作方ID]不能为空!</RESP_MSG><COMPANY_ID/><MCHNT_CD/><TRAN_DATE/><TRAN_TIME/></TRAN_RESP>";
	
	@Test
	public void bareAndFramedReplyGiveTheSameLeaves() {
		Map<String, String> bare = DuXMLDoc.xmlElements(XML, log);
		// TRAN_RESP is missing from the keys because it has child elements and so is not a leaf.
		assertEquals(Arrays.asList("RESP_TYPE", "RESP_CODE", "RESP_MSG", "COMPANY_ID", "MCHNT_CD", "TRAN_DATE", "TRAN_TIME"),
				new ArrayList<String>(bare.keySet()));
		assertEquals("数据项[合作方ID]不能为空!", bare.get("RESP_MSG"));
		assertEquals("", bare.get("COMPANY_ID"));
		// The frame adds a 6-digit length, the service code padded to 15 characters, and a
		// 32-character MAC after a line break, and none of these reach the map.
		assertEquals(bare, DuXMLDoc.xmlElements("000305130071001      " + XML + "\r\nEBC3E457E22A1FAB90B716887DF6B3C1", log));
	}
	
	@Test
	public void textWithNoWellFormedXmlGivesEmptyMap() {
		assertTrue(DuXMLDoc.xmlElements("", log).isEmpty());
		// The span "<a><b>1</a>" is cut at the first '<' and the last '>', but it is not
		// well-formed, so parsing fails and the map is cleared.
		assertTrue(DuXMLDoc.xmlElements("000012SVC<a><b>1</a>ABCDEF", log).isEmpty());
	}
}
