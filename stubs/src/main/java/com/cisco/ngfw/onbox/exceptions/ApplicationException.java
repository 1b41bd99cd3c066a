// Stand-in for the device framework's ApplicationException: an unchecked error carrying a message key and its arguments.
package com.cisco.ngfw.onbox.exceptions;

import java.util.Arrays;

public class ApplicationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String messageKey, String[] args) {
		super(args == null || args.length == 0 ? messageKey : messageKey + " " + Arrays.toString(args));
	}
}
