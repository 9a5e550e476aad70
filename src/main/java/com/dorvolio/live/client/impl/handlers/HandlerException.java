package com.dorvolio.live.client.impl.handlers;

/**
 * A message a channel handler cannot handle.
 */
public class HandlerException extends RuntimeException {

	/**
	 * It is unchecked, so handlers can throw it without declaring it.
	 */
	public HandlerException(String message) {
		super(message);
	}

	public HandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
