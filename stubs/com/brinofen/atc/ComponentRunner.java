package com.brinofen.atc;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

//Plain stand-in of the transaction platform's part in calling a component:
//  ComponentRunner <component class> [name=value ...]
//builds the arguments and a message, calls execute, and prints the return code and the ETF fields.
public class ComponentRunner {
	
	public static void main(String[] args) throws Throwable {
		HiATLParam atlParam = new HiATLParam();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			atlParam.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		HiMessageContext ctx = new HiMessageContext();
		Class<?> component = Class.forName(args[0]);
		Object ret;
		try {
			ret = component.getMethod("execute", HiATLParam.class, HiMessageContext.class)
					.invoke(component.newInstance(), atlParam, ctx);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		System.out.println("return code: " + ret);
		for (Map.Entry<String, String> field : ctx.getCurrentMsg().getETFBody().entrySet()) {
			System.out.println(field.getKey() + "=" + field.getValue());
		}
	}
}
