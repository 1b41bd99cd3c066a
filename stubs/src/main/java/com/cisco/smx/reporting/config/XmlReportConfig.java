// Stand-in for the framework's XmlReportConfig: one top-N report of the report config XML (JAXB).
package com.cisco.smx.reporting.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlReportConfig {
	@XmlAttribute(name = "name")
	public String name;
	@XmlAttribute(name = "description")
	public String description;
	/** Event types counted, as EvType name and sub-type, e.g. SENSOR_EVENT:1. */
	@XmlElement(name = "EventType")
	public List<String> eventTypes = new ArrayList<String>();
	/** Catalog field names the records are grouped by. */
	@XmlElement(name = "GroupBy")
	public List<String> groupBy = new ArrayList<String>();
	/** Catalog field names whose values are summed. */
	@XmlElement(name = "Count")
	public List<String> countFields = new ArrayList<String>();
	/** Filter (ConstraintHelper syntax) a record must match to be counted; none when absent. */
	@XmlElement(name = "Filter")
	public String filter;

	@XmlRootElement(name = "ReportConfigs")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Configs {
		@XmlElement(name = "ReportConfig")
		public List<XmlReportConfig> reports = new ArrayList<XmlReportConfig>();

		/** Reads the configs from a classpath resource, or from a file of that name. */
		public static Configs load(String resource) throws JAXBException, java.io.IOException {
			InputStream in = XmlReportConfig.class.getClassLoader().getResourceAsStream(resource);
			if (in == null) {
				in = new java.io.FileInputStream(resource);
			}
			try (InputStream is = in) {
				return (Configs) JAXBContext.newInstance(Configs.class).createUnmarshaller().unmarshal(is);
			}
		}
	}
}
