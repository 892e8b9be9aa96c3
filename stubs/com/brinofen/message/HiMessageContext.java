package com.brinofen.message;

//Plain stand-in of the transaction platform: the context of the message being handled
public class HiMessageContext {
	
	private final HiMessage currentMsg = new HiMessage();

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}
}
