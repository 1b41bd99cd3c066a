package com.cisco.sensor.reporting.query;

import com.cisco.smx.ui.eventing.view.FilterValueValidationResponse;
import com.google.gson.GsonBuilder;

/**
 * Answer of the filter validation target: the request's target and message, whether the filter is
 * valid, why not, and the validation response itself as data.
 */
public class FilterChoiceValidationUIResponse {
	private final String target;
	private final boolean valid;
	private final String message;
	private final String error;
	private final FilterValueValidationResponse data;

	public FilterChoiceValidationUIResponse(String target, String message, FilterValueValidationResponse validationResponse) {
		this.target = target;
		this.message = message;
		this.valid = validationResponse.isValid();
		this.error = validationResponse.getError();
		this.data = validationResponse;
	}

	public String toJson() {
		return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
	}
}
