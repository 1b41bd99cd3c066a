// Stand-in for the eventing framework's event type catalog: event types and virtual fields read from an XML file.
package com.cisco.smx.eventing.event.typecatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;

/**
 * Reads {@code <EventType name=".." evType="SENSOR_EVENT" subType="210"/>} and
 * {@code <VirtualField name=".." translator=".." arguments="A,B" values="x,y"/>} elements from a file, else
 * from the classpath resource of that path.
 */
public class XMLEventTypeCatalog {
	private final Map<String, Long> eventTypeIds = new HashMap<String, Long>();
	private final Map<String, EventVirtualFieldType> virtualFields = new LinkedHashMap<String, EventVirtualFieldType>();

	public XMLEventTypeCatalog(String path) throws Exception {
		File file = new File(path);
		try (InputStream in = file.exists() ? new FileInputStream(file)
				: XMLEventTypeCatalog.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalArgumentException("Event type catalog not found: " + path);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			NodeList types = root.getElementsByTagName("EventType");
			for (int i = 0; i < types.getLength(); i++) {
				Element e = (Element) types.item(i);
				eventTypeIds.put(e.getAttribute("name"), EvTypeIdUtils.getEvTypeId(EvType.valueOf(e.getAttribute("evType")),
						Integer.parseInt(e.getAttribute("subType"))));
			}
			NodeList fields = root.getElementsByTagName("VirtualField");
			for (int i = 0; i < fields.getLength(); i++) {
				Element e = (Element) fields.item(i);
				virtualFields.put(e.getAttribute("name"), new EventVirtualFieldType(e.getAttribute("name"),
						e.getAttribute("translator"), list(e.getAttribute("arguments")), list(e.getAttribute("values"))));
			}
		}
	}

	private static List<String> list(String commaSeparated) {
		return commaSeparated.isEmpty() ? new ArrayList<String>()
				: Arrays.asList(commaSeparated.trim().split("\\s*,\\s*"));
	}

	/** The event type id of the named event type. */
	public long getFalconEventTypeId(String eventTypeName) {
		Long id = eventTypeIds.get(eventTypeName);
		if (id == null) {
			throw new IllegalArgumentException("Unknown event type: " + eventTypeName);
		}
		return id;
	}

	/** The virtual field of this name, or null. */
	public EventVirtualFieldType getVirtualFieldType(String name) {
		return virtualFields.get(name);
	}

	public Collection<EventVirtualFieldType> getVirtualFieldTypes() {
		return Collections.unmodifiableCollection(virtualFields.values());
	}
}
