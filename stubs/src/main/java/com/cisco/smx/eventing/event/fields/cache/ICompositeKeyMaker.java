// Stand-in for the framework's composite key maker interface: builds a cache key from field values and back.
package com.cisco.smx.eventing.event.fields.cache;

import java.util.List;

public interface ICompositeKeyMaker {
	CompositeKeyValue makeCompositeKey(Object... values);

	List<Object> getValuesFromCompositeKey(CompositeKeyValue compositeKey);
}
