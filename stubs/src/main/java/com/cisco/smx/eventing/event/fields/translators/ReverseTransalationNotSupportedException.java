// Stand-in for the eventing framework's exception of a translator that cannot translate names back to ids.
package com.cisco.smx.eventing.event.fields.translators;

public class ReverseTransalationNotSupportedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReverseTransalationNotSupportedException(String message) {
		super(message);
	}
}
