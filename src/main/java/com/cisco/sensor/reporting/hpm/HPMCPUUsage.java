/*
 * Fetches CPU usage from the HPM REST service at hpmBaseUrl plus "/cpu", averages the usage of
 * every returned item and reports it as a whole-number field named Cpu_Usage for HPMEventTask to
 * publish.
 */
package com.cisco.sensor.reporting.hpm;

import com.cisco.sensor.reporting.hpm.model.HpmCpuEntity;
import com.cisco.sensor.reporting.hpm.model.HpmResponse;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * A class for getting CPU usage
 */
public class HPMCPUUsage extends HPMEventField{
	private static final String HPM_CPU_USAGE_URL_TAG = "/cpu";
	private static Logger logger = LoggerFactory.getLogger(HPMCPUUsage.class);
	@Value("${eventing.reporting.hpm.baseUrl}")
	private String hpmBaseUrl;
	
	private static final String CPU_USAGE_FIELD_NAME = "Cpu_Usage";

	@Override
	protected Integer fetchFieldValue() {
		// Stays 0 when the fetch or read throws IOException; JSON or number parse failures are not
		// caught here and reach the caller.
		Integer usage = 0;
		String json;
		try {
			json = IOUtils.toString(new URL(hpmBaseUrl + HPM_CPU_USAGE_URL_TAG));
			Type responseType = new TypeToken<HpmResponse<HpmCpuEntity>>() {}.getType();
			HpmResponse<HpmCpuEntity> cpuUsage = new Gson().fromJson(json, responseType);
			double sumUsage = cpuUsage.getItems()
				.stream()
				.mapToDouble(item -> {
					return Double.valueOf(item.getFields().getUsage());
				})
				.sum();
			// The mean is rounded half up: usages "30" and "45" sum to 75, and 75 / 2 = 37.5 gives
			// 38. An empty item list gives NaN, which Math.round turns into 0.
			usage = (int) (Math.round(sumUsage / cpuUsage.getItems().size()));
		} catch (IOException e) {
			logger.error("{}: {}", this.getClass().getName(), e.getMessage());
		}
		return usage;
	}

	@Override
	public String getFieldName() {
		return CPU_USAGE_FIELD_NAME;
	}

}
