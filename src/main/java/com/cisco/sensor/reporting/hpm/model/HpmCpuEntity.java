package com.cisco.sensor.reporting.hpm.model;

/**
 * An item of the HPM CPU reply: {"fields":{"usage":...}}, usage in percent
 */
public class HpmCpuEntity {
	private CpuFields fields;

	public CpuFields getFields() {
		return fields;
	}

	public static class CpuFields {
		private String usage;

		public String getUsage() {
			return usage;
		}
	}
}
