/*
 * Fetches memory figures from the HPM REST service at hpmBaseUrl plus "/mem" and reports the used
 * share of total memory across all returned items as a whole percentage in the Memory_Usage field.
 */
package com.cisco.sensor.reporting.hpm;

import com.cisco.sensor.reporting.hpm.model.HpmMemoryEntity;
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
 * A class for getting Memory usage
 */
public class HPMMemoryUsage extends HPMEventField {
	private static final String HPM_MEM_USAGE_URL_TAG = "/mem";
	private static Logger logger = LoggerFactory.getLogger(HPMMemoryUsage.class);
	@Value("${eventing.reporting.hpm.baseUrl}")
	private String hpmBaseUrl;
	
	private static final String MEM_USAGE_FIELD_NAME = "Memory_Usage";

	@Override
	protected Integer fetchFieldValue() {
		// Stays 0 when the fetch throws IOException; JSON or number parse failures reach the
		// caller.
		Integer usage = 0;
		String json;
		try {
			json = IOUtils.toString(new URL(hpmBaseUrl + HPM_MEM_USAGE_URL_TAG));
			Type responseType = new TypeToken<HpmResponse<HpmMemoryEntity>>() {}.getType();
			HpmResponse<HpmMemoryEntity> memoryUsage = new Gson().fromJson(json, responseType);
			double totalMemory = memoryUsage.getItems()
				.stream()
				.mapToDouble(item -> {
					return Double.valueOf(item.getFields().getTotal());
				})
				.sum();

			double usedMemory = memoryUsage.getItems()
				.stream()
				.mapToDouble(item -> {
					return Double.valueOf(item.getFields().getUsed());
				})
				.sum();

			// Used and total are summed separately before dividing, so items are weighted by size:
			// used 256 and 768 over totals 1024 and 1024 give 1024 / 2048 = 50.
			usage = (int) (Math.round((usedMemory / totalMemory) * 100));	
		} catch (IOException e) {
			logger.error("{}: {}", this.getClass().getName(), e.getMessage());
		}
		return usage;
	}

	@Override
	public String getFieldName() {
		return MEM_USAGE_FIELD_NAME;
	}

}
