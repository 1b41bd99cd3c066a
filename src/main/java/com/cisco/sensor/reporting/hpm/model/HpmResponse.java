package com.cisco.sensor.reporting.hpm.model;

import java.util.List;

/**
 * Reply of the HPM REST service: {"items":[ ... ]}
 * 
 * @param <T> type of the items
 */
public class HpmResponse<T> {
	private List<T> items;

	public List<T> getItems() {
		return items;
	}
}
