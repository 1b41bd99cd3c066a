package com.cisco.sensor.reporting.hpm;

import java.io.File;

/**
 * A class for getting the disk usage of the root file system, in percent
 */
public class HPMDiskUsage extends HPMEventField {
	private static final String DISK_USAGE_FIELD_NAME = "Disk_Usage";
	private static final String ROOT_PATH = "/";

	@Override
	protected Integer fetchFieldValue() {
		File root = new File(ROOT_PATH);
		double total = root.getTotalSpace();
		// 0 when the size can't be read (total is 0): Math.round(NaN) is 0
		return (int) Math.round((total - root.getUsableSpace()) / total * 100);
	}

	@Override
	public String getFieldName() {
		return DISK_USAGE_FIELD_NAME;
	}
}
