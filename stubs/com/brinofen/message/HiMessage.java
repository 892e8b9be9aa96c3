package com.brinofen.message;

//Plain stand-in of the transaction platform: a message with its ETF body
public class HiMessage {
	
	private final HiETF etfBody = new HiETF();

	public HiETF getETFBody() {
		return etfBody;
	}
}
