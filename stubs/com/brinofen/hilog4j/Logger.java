package com.brinofen.hilog4j;

//Plain stand-in of the transaction platform: a trace logger, writing each line to standard error
public class Logger {
	
	private final String traceName;

	Logger(String traceName) {
		this.traceName = traceName;
	}

	public void info(String line) {
		System.err.println("[" + traceName + "] " + line);
	}
}
