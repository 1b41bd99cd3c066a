// Stand-in for the eventing framework's base class of field translators.
package com.cisco.smx.eventing.event.fields.translators;

import java.util.List;

import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;

public abstract class FieldTranslatorBase implements FieldTranslator {
	public FieldTranslatorBase() {
	}

	@Override
	public abstract AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values);

	public abstract String getName();
}
