// Stand-in for the eventing framework's field catalog: field ids, names and types read from catalog/EvFieldCatalog.xml on the classpath.
package com.cisco.smx.eventing.event.catalog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.cisco.smx.common.util.LogUtil;

public class EvFieldCatalog {
	private static final String clazz = EvFieldCatalog.class.getName();
	private static final String RESOURCE = "catalog/EvFieldCatalog.xml";
	private static EvFieldCatalog instance;

	private final Map<Integer, EvFieldDef> defsById = new HashMap<Integer, EvFieldDef>();
	private final Map<String, EvFieldDef> defsByName = new HashMap<String, EvFieldDef>();
	private int version;

	public static synchronized EvFieldCatalog getInstance() {
		if (instance == null) {
			instance = new EvFieldCatalog();
		}
		return instance;
	}

	private EvFieldCatalog() {
		try (InputStream in = EvFieldCatalog.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in == null) {
				LogUtil.error(clazz, "Field catalog " + RESOURCE + " not found on the classpath");
				return;
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			version = Integer.parseInt(root.getAttribute("version").trim());
			NodeList nodes = root.getElementsByTagName("EvField");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				EvFieldDef def = new EvFieldDef(Integer.parseInt(e.getAttribute("id").trim()), e.getAttribute("name"),
						EvFieldDef.EvFieldType.valueOf(e.getAttribute("type").trim()));
				defsById.put(def.getId(), def);
				defsByName.put(def.getName(), def);
			}
		} catch (Exception e) {
			LogUtil.error(clazz, "Failed to load field catalog " + RESOURCE, e);
		}
	}

	/** The catalog's version attribute (0 when it could not be read). */
	public int getVersion() {
		return version;
	}

	/** The definition with this id, or null. */
	public EvFieldDef getEvFieldDef(int id) {
		return defsById.get(id);
	}

	/** The definition with this name, or null. */
	public EvFieldDef getEvFieldDefByName(String name) {
		return defsByName.get(name);
	}
}
