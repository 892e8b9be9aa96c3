/*
 * Prints two DuXMLDoc.addStr results separated by --- to inspect width-8, space-filled output by
 * eye.
 */
package com.brinofen.qpay.cmbc.component;

import com.brinofen.qpay.cmbc.util.DuXMLDoc;

public class Text {
	
	public static void main(String[] args) {

		String COMPANY_ID 	= DuXMLDoc.addStr("dk_jbs", 8, " ", 0);
		String sevcode 	 	= DuXMLDoc.addStr("1003", 8, " ", 0);
		
		
		System.out.println(COMPANY_ID+"---"+sevcode);
	}
}
