// Stand-in for the eventing framework's unchecked exception of a failed translation.
package com.cisco.smx.eventing.event.fields.translators;

public class TranslateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TranslateException(String message) {
		super(message);
	}
}
