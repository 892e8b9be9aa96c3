/*
 * Builds the fixed-width text fields of a framed message, joins the frame's byte parts, and turns
 * the XML inside a reply into an ordered map of leaf element names and texts.
 */
package com.brinofen.qpay.cmbc.util;

import com.brinofen.hilog4j.Logger;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

//报文工具：补位、长度位、拼接字节、读取XML
public class DuXMLDoc {
	
	// s 用 fill 补足 len 位：side 0 补在左边，1 补在右边
	public static String addStr(String s, int len, String fill, int side) {
		// Whole copies of fill are added until the length reaches len, and s is never cut when it
		// is already that long; for example addStr("42", 6, "0", 0) gives "000042".
		StringBuffer str = new StringBuffer(s);
		while (str.length() < len) {
			if (side == 0) {
				str.insert(0, fill);
			} else {
				str.append(fill);
			}
		}
		return str.toString();
	}
	
	// 6位长度位，左补0
	public static String msgLength6(int len) {
		// For example a 305-byte body gives "000305"; a length of seven or more digits comes back
		// as its plain digits.
		return addStr(String.valueOf(len), 6, "0", 0);
	}
	
	// 8位长度位，左补0
	public static String msgLength8(int len) {
		return addStr(String.valueOf(len), 8, "0", 0);
	}
	
	public static byte[] addByte(byte[] b1, byte[] b2, byte[] b3) {
		// The parts go in the order b1, b2, b3, and the result's length is the sum of the three
		// lengths.
		byte[] all = new byte[b1.length + b2.length + b3.length];
		System.arraycopy(b1, 0, all, 0, b1.length);
		System.arraycopy(b2, 0, all, b1.length, b2.length);
		System.arraycopy(b3, 0, all, b1.length + b2.length, b3.length);
		return all;
	}
	
	// 读取第一个'<'到最后一个'>'之间的XML，按文档顺序返回每个叶子元素的名字和内容；读不了时返回空Map
	public static Map<String, String> xmlElements(String xml, Logger log) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		int begin = xml.indexOf('<');
		int end = xml.lastIndexOf('>');
		// Text with no '<', or whose last '>' comes before its first '<', returns the empty map
		// without parsing.
		if (begin < 0 || end < begin) {
			log.info("报文中没有XML: [" + xml + "]");
			return map;
		}
		try {
			// Parsing only the span from the first '<' to the last '>' drops a length and
			// service-code prefix and a trailing MAC; "*" lists every element, the root included,
			// in document order.
			NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml.substring(begin, end + 1))))
					.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				// Only elements without child elements are kept, so the root and any parent are
				// skipped; a repeated leaf name keeps its first position but takes the later text.
				if (element.getElementsByTagName("*").getLength() == 0) {
					map.put(element.getTagName(), element.getTextContent());
				}
			}
		} catch (Exception e) {
			log.info("XML解析失败: " + e.getMessage());
			// Clearing means a failure part way through the loop never returns a partly filled
			// map.
			map.clear();
		}
		return map;
	}
}
