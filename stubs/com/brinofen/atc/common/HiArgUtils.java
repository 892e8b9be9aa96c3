package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

//Plain stand-in of the transaction platform: reading a component's arguments
public class HiArgUtils {
	
	public static String getStringNotNull(HiATLParam atlParam, String name) throws HiException {
		String value = atlParam.get(name);
		if (value == null || value.equals("")) {
			throw new HiException("argument [" + name + "] is missing or empty");
		}
		return value;
	}
}
