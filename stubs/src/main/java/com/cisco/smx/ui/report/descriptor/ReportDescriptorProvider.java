// Stand-in for the UI framework's ReportDescriptorProvider: the report descriptors of the JSON resource
// reports/ReportDescriptors.json, by id.
package com.cisco.smx.ui.report.descriptor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ReportDescriptorProvider {
	public static final String RESOURCE = "reports/ReportDescriptors.json";
	private static ReportDescriptorProvider instance;
	private final Map<String, ReportDescriptor> descriptors = new HashMap<String, ReportDescriptor>();

	private ReportDescriptorProvider() {
		InputStream in = ReportDescriptorProvider.class.getClassLoader().getResourceAsStream(RESOURCE);
		if (in == null) {
			throw new IllegalStateException("Report descriptors " + RESOURCE + " not found on the classpath");
		}
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			List<ReportDescriptor> list = new Gson().fromJson(r, new TypeToken<List<ReportDescriptor>>() {
			}.getType());
			for (ReportDescriptor d : list) {
				descriptors.put(d.id, d);
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Could not read " + RESOURCE, e);
		}
	}

	public static synchronized ReportDescriptorProvider getInstance() {
		if (instance == null) {
			instance = new ReportDescriptorProvider();
		}
		return instance;
	}

	/** The descriptor of this id, or null. */
	public ReportDescriptor getReportDescriptor(String id) {
		return descriptors.get(id);
	}
}
