// Stand-in for the eventing framework's TranslatableField: the value a translator looks up.
package com.cisco.smx.eventing.event.fields;

public interface TranslatableField {
	Object getTranslatableValue();
}
