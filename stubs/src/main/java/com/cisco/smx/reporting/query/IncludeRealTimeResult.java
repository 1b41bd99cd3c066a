// Stand-in for the framework's IncludeRealTimeResult: whether a report query adds the engines' open buckets.
package com.cisco.smx.reporting.query;

public enum IncludeRealTimeResult {
	NO(0), YES(1);

	private final int id;

	IncludeRealTimeResult(int id) {
		this.id = id;
	}

	/** The option of this id; NO for an unknown id. */
	public static IncludeRealTimeResult getById(int id) {
		for (IncludeRealTimeResult r : values()) {
			if (r.id == id) {
				return r;
			}
		}
		return NO;
	}
}
