// Stand-in for the eventing framework's interface of translators that turn names back into argument field values.
package com.cisco.smx.eventing.event.fields.operators;

import java.util.Set;

import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.fields.translators.ReverseTransalationNotSupportedException;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;

public interface ReverseFieldTranslator {
	ReverseFieldTranslationResult reverseTranslate(EventVirtualFieldType virtualFieldType, Set<String> values)
			throws ReverseTransalationNotSupportedException;
}
