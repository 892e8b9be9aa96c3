package com.brinofen.hilog4j;

//Plain stand-in of the transaction platform: its trace loggers
public class HiLog {
	
	public static Logger getLogger(String traceName) {
		return new Logger(traceName);
	}
}
