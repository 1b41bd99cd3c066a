/*
 * Answers every lookup with one fixed access-policy name, whatever translator or key values are
 * passed, so it never reads or stores mapped data. It still passes the translator and key-maker
 * configuration to the single-map base class, so it can be registered like any other cache.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.Collection;
import java.util.Map;

public class AccessPolicyMapCache extends EventIdFieldCacheSingleMap {
	private static final String ACCESS_CONTROL_POLICY_NAME = "NGFW-Access-Policy";

	public AccessPolicyMapCache(final String name, final boolean lazy,
			final Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
			final Collection<String> translatorNamesWithoutReverseMap,
			final Collection<String> translatorNamesWithReverseMap) {
		super(name, lazy, translatorNameToKeyMakerMap,
				translatorNamesWithoutReverseMap,
				translatorNamesWithReverseMap);

	}

	public void loadCache() throws LoadCacheException {
		// nothing to load; every lookup maps to the fixed policy name
	}

	@Override
	public Object getMappedValue(String translatorName,
			Object... inputKeyFieldValues) throws LoadCacheException {
		// The translator name and key values are ignored, so no key maker is consulted and there
		// is never a miss.
		return ACCESS_CONTROL_POLICY_NAME;
	}

}
