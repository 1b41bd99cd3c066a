package com.cisco.sensor.reporting.hpm.model;

/**
 * An item of the HPM memory reply: {"fields":{"total":...,"used":...}}
 */
public class HpmMemoryEntity {
	private MemoryFields fields;

	public MemoryFields getFields() {
		return fields;
	}

	public static class MemoryFields {
		private String total;
		private String used;

		public String getTotal() {
			return total;
		}

		public String getUsed() {
			return used;
		}
	}
}
