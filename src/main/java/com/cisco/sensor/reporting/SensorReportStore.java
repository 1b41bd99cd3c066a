/*
 * Acts as a report store that, for a query filtering only on completed reports, picks a day's
 * partitions by time overlap, completion flag and field catalog version; any other query goes to
 * the base store. Two per-day caches, keyed by day and then by partition directory name, hold each
 * partition's field catalog version and completed flag. loadPartitionProperty fills them lazily
 * from partition properties. The base class's cache update hooks drop a day from both caches, so
 * the next lookup rereads the partition properties.
 */
package com.cisco.sensor.reporting;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.common.util.SystemCommand;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.utils.MaxSizeHashMap;
import com.cisco.smx.reporting.store.ReportStore;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

/**
 * add field catalog version maintenance in order to avoid query on incompatible
 * partitions.
 */
public class SensorReportStore extends ReportStore {

	// the first string is day, the second one is partition directory name and
	// the Integer is field catalog version
	
	private MaxSizeHashMap<String, Map<String, Integer>> _partitionToFieldCatalogVersionMap = new MaxSizeHashMap<String, Map<String, Integer>>(100);

	// day -> set of partition directory names that are completed
	private MaxSizeHashMap<String, Set<String>> _completedReportMap = new MaxSizeHashMap<String, Set<String>>(100);

	public SensorReportStore(String name, String location, SystemCommand sc, boolean dataCompress,
			QueryRecord.Type objectType, Vector<Long> rotationList, Vector<Long> offsetList, boolean selfSpaceChecking) {
		super(name, location, sc, dataCompress, objectType, rotationList, offsetList, selfSpaceChecking);
	}

	public void setFieldCatalogVersionMapMaxSize(int maxSize) {
		_partitionToFieldCatalogVersionMap.setMaxSize(maxSize);
	}

	public void setCompletedReportMapMaxSize(int maxSize) {
		_completedReportMap.setMaxSize(maxSize);
	}

	/**
	 * A miss on the day or on the directory loads the partition's properties and then reads the
	 * cache again. A null version is still stored, so containsKey hits on later calls and a
	 * partition without a version is not reloaded each time.
	 */
	protected Integer getPartitionFieldCatalogVersion(String day, String partitionDirName) {
		Map<String, Integer> partToVerMap = _partitionToFieldCatalogVersionMap.get(day);
		if (partToVerMap == null || !partToVerMap.containsKey(partitionDirName)) {
			loadPartitionProperty(day, partitionDirName);
			partToVerMap = _partitionToFieldCatalogVersionMap.get(day);
		}
		// Null when the directory is not a partition, or the day was dropped since the load.
		return partToVerMap == null ? null : partToVerMap.get(partitionDirName);
	}

	/**
	 * Only a positive cached answer is trusted; a cached "not completed" always reloads the
	 * properties, so a partition whose flag turns true is seen on the next check.
	 */
	protected boolean isCompletedReport(String day, String partitionDirName) {
		Set<String> partDirNames = _completedReportMap.get(day);
		if (partDirNames != null && partDirNames.contains(partitionDirName)) {
			return true;
		} else {
			loadPartitionProperty(day, partitionDirName);
			partDirNames = _completedReportMap.get(day);
			return partDirNames != null && partDirNames.contains(partitionDirName);
		}
	}

	/**
	 * Properties are read outside the lock, then both caches are updated together under the same
	 * monitor the cache-drop overrides use. A directory that is not a partition records nothing,
	 * so callers find no entry and get null or false.
	 */
	protected void loadPartitionProperty(String day, String partitionDirName) {

		if (!Partition.isPartition(this.getLocation(), day, partitionDirName)) {
			return;
		}
		Partition p = new Partition(this.getLocation(), day, partitionDirName);
		Properties props = p.getProperties();
		Integer fieldCatalogVersion = Partition.getFieldCatalogVersion(props);
		if ((fieldCatalogVersion == null) && LogUtil.isLoggable(this.getClass().getName(), Level.FINE)) {
			LogUtil.debug(this.getClass().getName(),
					"Could not get the field catalog version for partition " + p.getFullPath());
		}
		synchronized (this) {
			// populate the fieldCatalogVersionMap with the fieldCatalog version
			// of the partition
			Map<String, Integer> verMap = _partitionToFieldCatalogVersionMap.get(day);
			if (verMap == null) {
				verMap = new HashMap<String, Integer>();
				_partitionToFieldCatalogVersionMap.put(day, verMap);
			}
			verMap.put(partitionDirName, fieldCatalogVersion);
			// populate the reportCompletedMap with the reportCompleted flag of
			// the partition
			Set<String> completedParts = _completedReportMap.get(day);
			if (completedParts == null) {
				completedParts = new HashSet<String>();
				_completedReportMap.put(day, completedParts);
			}
			// The flag counts only when the property equals "true" ignoring case; a missing or
			// other value removes the directory, so a flag cleared on disk is reflected in the
			// cache.
			if ("true".equalsIgnoreCase(props.getProperty("reportCompleted"))) {
				completedParts.add(partitionDirName);
			} else {
				completedParts.remove(partitionDirName);
			}
		}
	}
	@Override
	public List<Partition> getPartitionInADay(String day, Properties includeProps, long startTime, long endTime) {
		if (!isCompletedReportFilter(includeProps)) {
			return super.getPartitionInADay(day, includeProps, startTime, endTime);
		} else {
			return getPartitionInADayForReportQuery(day, includeProps, startTime, endTime);
		}
	}

	private boolean isCompletedReportFilter(Properties includeProps) {
		if (includeProps == null) {
			return false;
		}
		// This route is taken only when reportCompleted is the sole include property and is
		// exactly lowercase "true"; a filter with any extra property goes to the base store.
		return includeProps.size() == 1 && "true".equals(includeProps.getProperty("reportCompleted"));
	}

	protected List<Partition> getPartitionInADayForReportQuery(String day, Properties includeProps, long startTime, long endTime) {
		if (LogUtil.isLoggable(this.getClass().getName(), Level.FINE)) {
			LogUtil.debug(this.getClass().getName(), "getPartitionInADayForReportQuery - Starts, day=" + day);
		}

		List<Partition> ret = new LinkedList<Partition>();
		String[] timeDirectories = getTimeDirectoryNamesInADay(day);
		if (timeDirectories == null || timeDirectories.length == 0) {
			return ret; // empty list
		}
		if (LogUtil.isLoggable(this.getClass().getName(), Level.FINE)) {
			LogUtil.debug(this.getClass().getName(),
					"getPartitionInADayForReportQuery - day=" + day + ", number of timeDirectories=" + timeDirectories.length);
		}

		File dayDirectory = new File(this.getLocation() + File.separator + day);
		for (String timeDirectory : timeDirectories) {
			File timeDirectoryFile = new File(dayDirectory, timeDirectory);
			// Non-partition directories and directories the quarantine marks as pending deletion
			// are skipped before any properties are read.
			if (Partition.isPartition(this.getLocation(), day, timeDirectory)
					&& !_pQuarantine.isTimeDirPendingDeletion(timeDirectoryFile)) {
				Partition p = new Partition(this.getLocation(), day, timeDirectory);
				long pStartTime = p.getPartitionTimeStamp();
				// A partition covers its timestamp plus one interval, and the overlap test is
				// inclusive at both ends. Example: interval 300 and timestamp 1000 give an end of
				// 1300; a query from 1300 to 2000 keeps it, because 1300 < 1300 is false.
				long pEndTime = pStartTime + this.getInterval();
				if (pStartTime > endTime || pEndTime < startTime) {
					continue;
				}
				// The cheap time check runs first; the completion and version checks may load
				// properties from disk on a cache miss.
				if (!isCompletedReport(day, timeDirectory)) {
					if (LogUtil.isLoggable(this.getClass().getName(), Level.FINE)) {
						LogUtil.debug(this.getClass().getName(),
								"getPartitionInADayForReportQuery: partition is not a completed report, skipped- day="
										+ day + ", timeDirectory=" + timeDirectory);
					}
					continue;
				}
				// The version may be null when the partition had no field catalog version or the
				// day was dropped from the cache between load and read.
				Integer catVersion = getPartitionFieldCatalogVersion(day, timeDirectory);
				if (!isFieldCatalogVersionSupported(catVersion)) {
					if (LogUtil.isLoggable(this.getClass().getName(), Level.FINE)) {
						LogUtil.debug(this.getClass().getName(),
								"getPartitionInADayForReportQuery: partition field-cat version is not supported, skipped- day="
										+ day + ", timeDirectory=" + timeDirectory + ", version=" + catVersion);
					}
					continue;
				}
				ret.add(p);
			}
		}
		if (LogUtil.isLoggable(this.getClass().getName(), Level.FINE)) {
			LogUtil.debug(this.getClass().getName(),
					"getPartitionInADayForReportQuery - day=" + day + ", number of returned partitions=" + ret.size());
		}
		return ret;
	}

	/**
	 * Both caches are keyed by day, so the whole day is dropped; its entries reload lazily on the
	 * next lookup.
	 */
	@Override
	protected void updateCacheForDay(String day) {
		super.updateCacheForDay(day);
		synchronized (this) {
			_completedReportMap.remove(day);
			_partitionToFieldCatalogVersionMap.remove(day);
		}
	}

	/**
	 * Even a single partition update drops the whole day from both caches, because entries cannot
	 * be removed per partition without reaching into the day's inner map.
	 */
	@Override
	protected void updateCacheForPartition(String day, String timeDirectory) {
		super.updateCacheForPartition(day, timeDirectory);
		synchronized (this) {
			_completedReportMap.remove(day);
			_partitionToFieldCatalogVersionMap.remove(day);
		}
	}
}
