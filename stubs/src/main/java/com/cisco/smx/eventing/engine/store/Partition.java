// Stand-in for the framework's store Partition: <location>/<day>/<time dir>/ with partition.properties and one records file per report.
package com.cisco.smx.eventing.engine.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import com.cisco.smx.common.util.LogUtil;

public class Partition {
	private static final String clazz = Partition.class.getName();
	public static final String PROPERTIES_FILE = "partition.properties";
	public static final String FIELD_CATALOG_VERSION = "fieldCatalogVersion";

	private final String location;
	private final String day;
	private final String timeDir;

	public Partition(String location, String day, String timeDir) {
		this.location = location;
		this.day = day;
		this.timeDir = timeDir;
	}

	/** A partition is a time directory that holds the properties file. */
	public static boolean isPartition(String location, String day, String timeDir) {
		return new File(new File(new File(location, day), timeDir), PROPERTIES_FILE).isFile();
	}

	/** Day (yyyyMMdd) and time directory (HHmmssSSS) names of a time, UTC. */
	public static String[] getDayAndTimeDir(long timeMillis) {
		String s = format().format(new java.util.Date(timeMillis));
		return new String[] { s.substring(0, 8), s.substring(8) };
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public String getFullPath() {
		return location + File.separator + day + File.separator + timeDir;
	}

	/** Start of the partition's interval, in milliseconds, read from its day and time directory names. */
	public long getPartitionTimeStamp() {
		try {
			return format().parse(day + timeDir).getTime();
		} catch (ParseException e) {
			throw new IllegalStateException("Not a partition directory: " + getFullPath(), e);
		}
	}

	/** The partition's properties; empty when the file can't be read. */
	public Properties getProperties() {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(getFullPath(), PROPERTIES_FILE))) {
			props.load(in);
		} catch (IOException e) {
			LogUtil.error(clazz, "Could not read the properties of partition " + getFullPath(), e);
		}
		return props;
	}

	/** Sets one property and writes the file again. */
	public synchronized void setProperty(String key, String value) throws IOException {
		Properties props = getProperties();
		props.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(new File(getFullPath(), PROPERTIES_FILE))) {
			props.store(out, null);
		}
	}

	/** The version of the field catalog the partition was written with, or null if absent. */
	public static Integer getFieldCatalogVersion(Properties props) {
		String v = props.getProperty(FIELD_CATALOG_VERSION);
		return v == null ? null : Integer.valueOf(v.trim());
	}
}
