// Stand-in for the eventing framework's VirtualFieldPopulator: adds the catalog's virtual fields to a record through their translators.
package com.cisco.smx.eventing.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.IFieldTranslatorFactory;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

public class VirtualFieldPopulator {
	private static final String clazz = VirtualFieldPopulator.class.getName();
	private final XMLEventTypeCatalog catalog;
	private final IFieldTranslatorFactory translatorFactory;

	public VirtualFieldPopulator(XMLEventTypeCatalog catalog, IFieldTranslatorFactory translatorFactory) {
		this.catalog = catalog;
		this.translatorFactory = translatorFactory;
	}

	public XMLEventTypeCatalog getCatalog() {
		return catalog;
	}

	public IFieldTranslatorFactory getTranslatorFactory() {
		return translatorFactory;
	}

	/**
	 * Adds (or replaces) every virtual field whose argument fields the record holds, with the value its
	 * translator gives; a null result or a failing translator leaves that field out.
	 */
	public void populateVirtualFields(QueryRecord record) {
		populateVirtualFields(record, catalog.getVirtualFieldTypes());
	}

	/** As populateVirtualFields(record), for these virtual fields only. */
	public void populateVirtualFields(QueryRecord record, Collection<EventVirtualFieldType> virtualFields) {
		EvFieldCatalog fieldCatalog = EvFieldCatalog.getInstance();
		for (EventVirtualFieldType virtualField : virtualFields) {
			List<QueryField> args = new ArrayList<QueryField>();
			for (String argName : virtualField.getArgumentFieldNames()) {
				EvFieldDef argDef = fieldCatalog.getEvFieldDefByName(argName);
				EvField arg = argDef == null ? null : record.getField(argDef.getId());
				if (arg == null) {
					break;
				}
				args.add(arg);
			}
			if (args.size() < virtualField.getArgumentFieldNames().size()) {
				continue;
			}
			EvFieldDef def = fieldCatalog.getEvFieldDefByName(virtualField.getName());
			FieldTranslator translator = translatorFactory.getTranslator(virtualField.getTranslatorName());
			if (def == null || translator == null) {
				LogUtil.error(clazz, "No field definition or translator for virtual field " + virtualField.getName());
				continue;
			}
			try {
				AssignableValue value = translator.translate((TranslatableField) args.get(0), args, virtualField.getValues());
				if (value != null && value.getValue() != null) {
					record.addField(def.getType().getInstance(def.getId(), value.getValue()));
				}
			} catch (RuntimeException e) {
				LogUtil.error(clazz, "Translation failed for virtual field " + virtualField.getName(), e);
			}
		}
	}
}
