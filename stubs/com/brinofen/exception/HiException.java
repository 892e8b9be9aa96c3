package com.brinofen.exception;

//Plain stand-in of the transaction platform: its checked exception
public class HiException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public HiException(String message) {
		super(message);
	}
}
