package com.brinofen.hilib;

import java.util.HashMap;

//Plain stand-in of the transaction platform: a component's named arguments
public class HiATLParam extends HashMap<String, String> {
	
	private static final long serialVersionUID = 1L;
}
