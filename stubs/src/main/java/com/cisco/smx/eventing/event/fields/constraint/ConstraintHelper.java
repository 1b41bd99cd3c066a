// Stand-in for the eventing framework's ConstraintHelper: parses a filter text into FieldConstraints.
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.fields.translators.ReverseTransalationNotSupportedException;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter syntax: {@code FIELD OP VALUE} terms joined by {@code AND}; OP is one of = != < <= > >=; a
 * value is bare or double-quoted (a backslash escapes a quote in it). An empty filter or {@code *}
 * matches every record.
 */
public class ConstraintHelper {

	private static final Pattern TERM = Pattern.compile(
			"\\s*([A-Za-z_][\\w.]*)\\s*(!=|<=|>=|=|<|>)\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^\\s\"]+)\\s*");
	private static final Pattern AND = Pattern.compile("(?i)AND\\s");

	/**
	 * @param condition the filter text
	 * @param caseSensitive whether text values compare case-sensitively
	 * @throws IllegalArgumentException when the filter does not parse or names an unknown field
	 */
	public static FieldConstraints getFilter(String condition, boolean caseSensitive) {
		FieldConstraints constraints = new FieldConstraints(caseSensitive);
		if (condition == null || condition.trim().isEmpty() || condition.trim().equals("*")) {
			return constraints;
		}
		Matcher term = TERM.matcher(condition);
		Matcher and = AND.matcher(condition);
		int pos = 0;
		while (true) {
			if (!term.find(pos) || term.start() != pos) {
				throw new IllegalArgumentException("Invalid filter at position " + pos + ": " + condition);
			}
			String name = term.group(1);
			FieldConstraints.Op op = FieldConstraints.Op.of(term.group(2));
			String value = term.group(4) != null ? term.group(4).replaceAll("\\\\(.)", "$1") : term.group(3);
			constraints.add(makeTerm(name, op, value));
			pos = term.end();
			if (pos == condition.length()) {
				return constraints;
			}
			if (!and.find(pos) || and.start() != pos) {
				throw new IllegalArgumentException("Expected AND at position " + pos + ": " + condition);
			}
			pos = and.end();
		}
	}

	private static FieldConstraints.Term makeTerm(String name, FieldConstraints.Op op, String value) {
		FieldConstraints.Term virtual = reverseTranslateVirtualFieldTerm(name, op, value);
		if (virtual != null) {
			return virtual;
		}
		EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDefByName(name);
		if (def == null) {
			throw new IllegalArgumentException("Unknown field in filter: " + name);
		}
		return new FieldConstraints.Term(def.getId(), op, value);
	}

	/**
	 * A term on a virtual field becomes a term on its argument field through the
	 * translator's reverseTranslate. Returns null when the name is not a virtual field.
	 */
	private static FieldConstraints.Term reverseTranslateVirtualFieldTerm(String name, FieldConstraints.Op op, String value) {
		VirtualFieldPopulator populator = (VirtualFieldPopulator) EvEventSystem.getInstance()
				.getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
		EventVirtualFieldType virtualField = populator == null ? null : populator.getCatalog().getVirtualFieldType(name);
		if (virtualField == null) {
			return null;
		}
		FieldTranslator translator = populator.getTranslatorFactory().getTranslator(virtualField.getTranslatorName());
		if (!(translator instanceof ReverseFieldTranslator)) {
			throw new IllegalArgumentException("Cannot filter on virtual field " + name);
		}
		// the caches' reverse maps hold lower-case names; "Unknown(..)" forms are tried as typed
		String original = reverseTranslate((ReverseFieldTranslator) translator, virtualField, value.toLowerCase());
		if (original == null) {
			original = reverseTranslate((ReverseFieldTranslator) translator, virtualField, value);
		}
		if (original == null) {
			throw new IllegalArgumentException("No value of " + name + " is named " + value);
		}
		EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDefByName(virtualField.getArgumentFieldNames().get(0));
		return new FieldConstraints.Term(def.getId(), op, original);
	}

	private static String reverseTranslate(ReverseFieldTranslator translator, EventVirtualFieldType virtualField, String value) {
		try {
			ReverseFieldTranslationResult result = translator.reverseTranslate(virtualField, Collections.singleton(value));
			return result == null ? null : result.getOrginalValueToTranslatedValueMap().get(value);
		} catch (ReverseTransalationNotSupportedException e) {
			throw new IllegalArgumentException("Cannot filter on virtual field " + virtualField.getName() + ": " + e.getMessage());
		}
	}
}
