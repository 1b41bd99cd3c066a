// Stand-in for the UI framework's FilterValueValidationResponse: whether a filter is valid, and why not.
package com.cisco.smx.ui.eventing.view;

public class FilterValueValidationResponse {
	private final String filter;
	private final boolean valid;
	private final String error;

	/**
	 * @param error the reason the filter is not valid; null when it is
	 */
	public FilterValueValidationResponse(String filter, boolean valid, String error) {
		this.filter = filter;
		this.valid = valid;
		this.error = error;
	}

	public String getFilter() {
		return filter;
	}

	public boolean isValid() {
		return valid;
	}

	public String getError() {
		return error;
	}
}
