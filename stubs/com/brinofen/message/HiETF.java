package com.brinofen.message;

import java.util.LinkedHashMap;

//Plain stand-in of the transaction platform: a message's ETF body, its fields in the order they are set
public class HiETF extends LinkedHashMap<String, String> {
	
	private static final long serialVersionUID = 1L;

	public void setChildValue(String name, String value) {
		put(name, value);
	}
}
