// Stand-in for the framework's exception raised when a field cache cannot be loaded.
package com.cisco.smx.eventing.event.fields.cache;

public class LoadCacheException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoadCacheException(String message) {
		super(message);
	}

	public LoadCacheException(Throwable cause) {
		super(cause);
	}
}
