// Stand-in for the framework's ReportStore: report partitions under <location>/<day>/<time dir>/, each with its
// properties file and one JSON records file per report; the time directory names of a day are cached.
package com.cisco.smx.reporting.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.common.util.SystemCommand;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ReportStore {
	private static final String clazz = ReportStore.class.getName();

	/** Time directories being removed; queries skip them. */
	public static class PartitionQuarantine {
		private final Set<File> pending = Collections.synchronizedSet(new HashSet<File>());

		public boolean isTimeDirPendingDeletion(File timeDir) {
			return pending.contains(timeDir);
		}
	}

	private final String name;
	private final String location;
	private final long interval;
	protected final PartitionQuarantine _pQuarantine = new PartitionQuarantine();
	private final Map<String, String[]> timeDirCache = new ConcurrentHashMap<String, String[]>();

	/**
	 * @param rotationList the first entry is the partition interval in milliseconds
	 * @param sc, dataCompress, objectType, offsetList and selfSpaceChecking are taken as the configuration gives them;
	 *        records are kept as plain JSON
	 */
	public ReportStore(String name, String location, SystemCommand sc, boolean dataCompress, QueryRecord.Type objectType,
			Vector<Long> rotationList, Vector<Long> offsetList, boolean selfSpaceChecking) {
		this.name = name;
		this.location = location;
		this.interval = rotationList.get(0);
		new File(location).mkdirs();
	}

	public String getLocation() {
		return location;
	}

	/** The time a partition spans, in milliseconds. */
	public long getInterval() {
		return interval;
	}

	/** Partitions are readable when written with the catalog version in use now. */
	protected boolean isFieldCatalogVersionSupported(Integer version) {
		return version != null && version == EvFieldCatalog.getInstance().getVersion();
	}

	/**
	 * The day's partitions that overlap [start, end] (ms) and whose properties hold every one of includeProps.
	 */
	public List<Partition> getPartitionInADay(String day, Properties includeProps, long start, long end) {
		List<Partition> ret = new ArrayList<Partition>();
		File dayDir = new File(location, day);
		for (String timeDir : getTimeDirectoryNamesInADay(day)) {
			if (!Partition.isPartition(location, day, timeDir) || _pQuarantine.isTimeDirPendingDeletion(new File(dayDir, timeDir))) {
				continue;
			}
			Partition p = new Partition(location, day, timeDir);
			long pStart = p.getPartitionTimeStamp();
			if (pStart > end || pStart + interval < start) {
				continue;
			}
			Properties props = p.getProperties();
			boolean match = true;
			if (includeProps != null) {
				for (String key : includeProps.stringPropertyNames()) {
					match &= includeProps.getProperty(key).equals(props.getProperty(key));
				}
			}
			if (match) {
				ret.add(p);
			}
		}
		return ret;
	}

	/** The time directory names of a day, sorted; cached until the day or one of its partitions changes. */
	protected String[] getTimeDirectoryNamesInADay(String day) {
		String[] names = timeDirCache.get(day);
		if (names == null) {
			names = new File(location, day).list();
			names = names == null ? new String[0] : names;
			Arrays.sort(names);
			timeDirCache.put(day, names);
		}
		return names;
	}

	protected void updateCacheForDay(String day) {
		timeDirCache.remove(day);
	}

	protected void updateCacheForPartition(String day, String timeDir) {
		timeDirCache.remove(day);
	}

	/**
	 * Writes a new partition starting at partitionTime (ms) with each report's items and the field catalog
	 * version; a partition that can't be written whole is removed.
	 */
	public Partition writePartition(long partitionTime, Map<String, List<Map<String, Object>>> reports) throws IOException {
		String[] dayTime = Partition.getDayAndTimeDir(partitionTime);
		File dir = new File(new File(location, dayTime[0]), dayTime[1]);
		Gson gson = new Gson();
		try {
			Files.createDirectories(dir.toPath());
			for (Map.Entry<String, List<Map<String, Object>>> e : reports.entrySet()) {
				try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, e.getKey() + ".json")),
						StandardCharsets.UTF_8)) {
					gson.toJson(e.getValue(), w);
				}
			}
			Properties props = new Properties();
			props.setProperty(Partition.FIELD_CATALOG_VERSION, String.valueOf(EvFieldCatalog.getInstance().getVersion()));
			try (OutputStream out = new FileOutputStream(new File(dir, Partition.PROPERTIES_FILE))) {
				props.store(out, name);
			}
		} catch (IOException e) {
			_pQuarantine.pending.add(dir);
			for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
			_pQuarantine.pending.remove(dir);
			throw e;
		} finally {
			updateCacheForPartition(dayTime[0], dayTime[1]);
		}
		return new Partition(location, dayTime[0], dayTime[1]);
	}

	/** The items a partition holds for a report (numbers as Long); none when the report has no file there. */
	public List<Map<String, Object>> readRecords(Partition partition, String reportName) {
		File f = new File(partition.getFullPath(), reportName + ".json");
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if (!f.isFile()) {
			return items;
		}
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			List<Map<String, Object>> read = new Gson().fromJson(r, new TypeToken<List<LinkedHashMap<String, Object>>>() {
			}.getType());
			for (Map<String, Object> item : read) {
				for (Map.Entry<String, Object> e : item.entrySet()) {
					if (e.getValue() instanceof Number) {
						e.setValue(((Number) e.getValue()).longValue());
					}
				}
				items.add(item);
			}
		} catch (IOException | RuntimeException e) {
			LogUtil.error(clazz, "Could not read " + f, e);
		}
		return items;
	}
}
