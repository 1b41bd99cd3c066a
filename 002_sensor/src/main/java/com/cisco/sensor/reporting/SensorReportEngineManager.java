package com.cisco.sensor.reporting;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.reporting.BucketRotator;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.config.XmlReportConfig;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.TopNReportEngine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * SensorEngines Manager, which manages all sensor report engines.
 */
public class SensorReportEngineManager extends ReportEngineManager {

	/**
	 * Set only by createTopNBucketRotator, so setStop depends on that having run first.
	 */
	private SensorTopNBucketRotator sensorTopNBucketRotator;

	/**
	 * Constructor. All parameters are passed to the constructor of
	 * {@link ReportEngineManager#ReportEngineManager}.
	 */
	public SensorReportEngineManager(String name, List<ReportStore> stores, List<Long> intervals, List<Long> delays,
			boolean autoGC, ReportEngineParameters params, String reportConfigXml,
			VirtualFieldPopulator virtualFieldPopulator) {
		super(name, stores, intervals, delays, autoGC, params, reportConfigXml, virtualFieldPopulator);
	}

	protected BucketRotator createTopNBucketRotator() {
		sensorTopNBucketRotator = new SensorTopNBucketRotator(this, _rotatorParams);
		return sensorTopNBucketRotator;
	}

	@Override
	public void setStop() {
		System.out.println("Inside the setStop for SensorReportEngine");
		super.setStop();
		sensorTopNBucketRotator.stop();
	}

	/*********************************************************************************************************
	 * Enabling/disabling of specific report engines
	 *********************************************************************************************************/

	public void disableReportEngines(String reportEngineNames) {
		// Null is treated as empty, which splits to a single "" name that matches no engine, so
		// every engine ends up enabled.
		if (reportEngineNames == null) {
			reportEngineNames = "";
		}
		Set<String> names = new HashSet<String>();
		String namesArr[] = reportEngineNames.split(",");
		for (String name : namesArr) {
			names.add(name.trim());
		}
		this.disableReportEngines(names);
	}

	/**
	 * Every engine's state is set on each call, so engines left out of the set are re-enabled.
	 * Names in never.disable.reports stay enabled even when listed.
	 */
	public synchronized void disableReportEngines(Set<String> reportEngineNames) {
		Set<String> neverDisableReportNames = getNeverDisableReportNames();
		for (String reportEngineName : _reportEngines.keySet()) {
			TopNReportEngine reportEngine = (TopNReportEngine) _reportEngines.get(reportEngineName);
			boolean disable = reportEngineNames.contains(reportEngineName)
					&& !neverDisableReportNames.contains(reportEngineName);
			LogUtil.info(this.getClass().getName(),
					"Setting disabled state: report engine name=" + reportEngineName + ", disable=" + disable);
			reportEngine.setDisabled(disable);
		}
	}

	/**
	 * The system property is read on every call, so a change is seen on the next disable. Blank
	 * entries from ",," or trailing commas are skipped.
	 */
	public Set<String> getNeverDisableReportNames() {
		String neverDisableReports = System.getProperty("never.disable.reports");
		Set<String> neverDisableReportNames = new HashSet<String>();
		if (neverDisableReports != null) {
			for (String name : neverDisableReports.split(",")) {
				if (!name.trim().isEmpty()) {
					neverDisableReportNames.add(name.trim());
				}
			}
		}

		return neverDisableReportNames;
	}

	/**
	 * Expects every config to have an engine registered under its name.
	 */
	public void getReportEngineConfigs(Collection<XmlReportConfig> enabledConfigs,
			Collection<XmlReportConfig> disabledConfigs) {
		for (XmlReportConfig xmlConfig : _reportConfigs) {
			TopNReportEngine reportEngine = (TopNReportEngine) _reportEngines.get(xmlConfig.name);
			if (reportEngine.isDisabled()) {
				disabledConfigs.add(xmlConfig);
			} else {
				enabledConfigs.add(xmlConfig);
			}
		}
	}

	/**
	 * Disables the report engines listed in the report configuration file.
	 */
	public void disableReportEnginesFromConfig() {
		Properties prop = getReportConfProperties();
		disableReportEngines(prop.getProperty("disable.report.engines"));
	}

	/**
	 * Disables the given report engines and saves them to the report
	 * configuration file.
	 */
	public void disableReportEnginesAndSaveToConfig(String reportEngineNamesToDisable) throws IOException {
		disableReportEngines(reportEngineNamesToDisable);

		Properties prop = getReportConfProperties();
		prop.setProperty("disable.report.engines", reportEngineNamesToDisable);

		try (OutputStream out = new FileOutputStream(System.getProperty("report.conf.file"), false)) {
			prop.store(out, "");
		}

	}

	/**
	 * Returns null when report.conf.file is unset. A missing or unreadable file gives an empty
	 * Properties instead.
	 */
	public Properties getReportConfProperties() {
		String reportConfigFile = System.getProperty("report.conf.file");
		if (reportConfigFile == null || reportConfigFile.trim().isEmpty()) {
			LogUtil.error(this.getClass().getName(), "System property report.conf.file is not defined");
			return null;
		}

		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(reportConfigFile)) {
			prop.load(in);
		} catch (FileNotFoundException e) {
			// ignore this
		} catch (IOException e) {
			// ignore this
		}

		return prop;
	}

}
