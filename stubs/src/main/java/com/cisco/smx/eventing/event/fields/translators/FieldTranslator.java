// Stand-in for the eventing framework's field translator interface: computes a virtual field's value from its argument fields.
package com.cisco.smx.eventing.event.fields.translators;

import java.util.List;

import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;

public interface FieldTranslator {
	/** field = the first argument field, args = all argument fields in order, values = the virtual field's values. */
	AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values);
}
