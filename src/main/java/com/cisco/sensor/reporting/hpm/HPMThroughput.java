package com.cisco.sensor.reporting.hpm;

import com.cisco.sensor.reporting.hpm.model.HpmResponse;
import com.cisco.smx.common.util.LogUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * A class for getting the throughput of each interface, in bytes per second
 */
public class HPMThroughput {
	private static final String clazz = HPMThroughput.class.getName();
	private static final String HPM_INTERFACES_URL_TAG = "/interfaces";
	@Value("${eventing.reporting.hpm.baseUrl}")
	private String hpmBaseUrl;

	// interface name -> {time of the fetch in ms, bytes received and sent}
	private Map<String, long[]> lastCounters = new HashMap<String, long[]>();

	/**
	 * The byte counters of the interfaces are read from the HPM service; the throughput is the
	 * growth of an interface's counter since the last call, per second. An interface seen for the
	 * first time, or whose counter went back, has no entry.
	 * 
	 * @return Map key=interface name, value=throughput
	 */
	public synchronized Map<String, Long> getThroughPutEventFieldMap() {
		Map<String, Long> throughput = new HashMap<String, Long>();
		try {
			String json = IOUtils.toString(new URL(hpmBaseUrl + HPM_INTERFACES_URL_TAG));
			Type responseType = new TypeToken<HpmResponse<InterfaceEntity>>() {}.getType();
			HpmResponse<InterfaceEntity> interfaces = new Gson().fromJson(json, responseType);
			long now = System.currentTimeMillis();
			for (InterfaceEntity item : interfaces.getItems()) {
				long bytes = Long.parseLong(item.fields.rxBytes) + Long.parseLong(item.fields.txBytes);
				long[] last = lastCounters.put(item.fields.name, new long[] { now, bytes });
				if (last != null && now > last[0] && bytes >= last[1]) {
					throughput.put(item.fields.name, (bytes - last[1]) * 1000 / (now - last[0]));
				}
			}
		} catch (IOException e) {
			LogUtil.error(clazz, "Failed to read the interface counters from the HPM service", e);
		}
		return throughput;
	}

	/**
	 * An item of the HPM interfaces reply: {"fields":{"name":...,"rxBytes":...,"txBytes":...}}
	 */
	private static class InterfaceEntity {
		private InterfaceFields fields;
	}

	private static class InterfaceFields {
		private String name;
		private String rxBytes;
		private String txBytes;
	}
}
