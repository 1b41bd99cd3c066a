/*
 * Turns a combined policy-and-rule identifier into a label made of the policy name, " -> " and the
 * rule name. The whole identifier is first looked up in the rule-name cache. The text before its
 * last dash is then taken as a policy UUID and looked up in the policy-name cache. If the rule
 * name, the policy part or the policy name is missing, the result is an Unknown(...) or
 * NotAvailable(...) placeholder built from the full identifier, using the prefixes from
 * SensorIdFieldTranslator.
 */
package com.cisco.sensor.eventing.fields.translators;

import com.cisco.sensor.eventing.fields.cache.IEventIdFieldCacheManager;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslatorBase;

import java.util.List;

public class SensorRuleIdToFwPolicyAndRuleNameTranslator extends FieldTranslatorBase {

	private static final String NAME = "sensorRuleIdToFwPolicyAndRuleName";
	/**
	 * Goes between the two names, e.g. "Policy A -> Rule 1".
	 */
	public static final String connector = " -> ";
	private IEventIdFieldCacheManager cacheManager = null;
	
	public SensorRuleIdToFwPolicyAndRuleNameTranslator(IEventIdFieldCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	
	@Override
	public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) {

		// Only the first argument is read, and it holds the whole identifier.
		QueryField qfield = args.get(0);
		
		String ruleTranslatorName = "firewallPolicyUUIDDashRuleIdToName";
		EventIdFieldCache ruleCache = cacheManager.getEventIdFieldCache(ruleTranslatorName);
		if (ruleCache == null) {
			LogUtil.error(this.getClass().getName(), "No event-id field cache found for translator name: "+ruleTranslatorName);
			return null;
		}
		
		Object policyRuleId;
		if (qfield instanceof TranslatableField) {
			policyRuleId = ((TranslatableField)qfield).getTranslatableValue();
		}
		else {
			policyRuleId = qfield.getValue();
		}
		Object ruleName;
		try {
			ruleName = ruleCache.getMappedValue(ruleTranslatorName, new Object[] {policyRuleId});
			if (ruleName == null) {
				// When the rule name is missing, the placeholder is returned at once and the
				// policy cache is never consulted.
				ruleName = processNullRuleName(ruleTranslatorName, policyRuleId.toString(), ruleCache);
				return new AssignableValue(ruleName);
			}
		}
		catch (LoadCacheException lce) {
			LogUtil.error(this.getClass().getName(), "Got Exception, translatorName="+ruleTranslatorName, lce);
			return null;
		}
		catch (Exception e) {
			LogUtil.error(this.getClass().getName(), "Got Exception, translatorName="+ruleTranslatorName, e);
			return null;
		}
		
		String policyId = getPolicyId(policyRuleId.toString());
		if (policyId == null) {
			LogUtil.error(this.getClass().getName(), "No policy found for rule name: "+ruleName.toString());
			ruleName = processNullRuleName(ruleTranslatorName, policyRuleId.toString(), ruleCache);
			return new AssignableValue(ruleName);
		}
		
		String policyTranslatorName = "policyUUIDToName";
		EventIdFieldCache policyCache = cacheManager.getEventIdFieldCache(policyTranslatorName);
		
		try {
			// The policy part is a UUID string and is converted to bytes before the lookup.
			Object policyName = policyCache.getMappedValue(policyTranslatorName, new Object[] {UUIDEvField.getBytesFromUUIDString(policyId)});
			if (policyName == null) {
				LogUtil.error(this.getClass().getName(), "No policy name found for rule name: "+ruleName.toString());
				ruleName = processNullRuleName(ruleTranslatorName, policyRuleId.toString(), ruleCache);
				return new AssignableValue(ruleName);
			}
			StringBuilder name = new StringBuilder();
			name.append(policyName.toString());
			name.append(connector);
			name.append(ruleName.toString());
			return new AssignableValue(name.toString());
		}
		catch (LoadCacheException lce) {
			LogUtil.error(this.getClass().getName(), "Got Exception, translatorName="+policyTranslatorName, lce);
		}
		catch (Exception e) {
			LogUtil.error(this.getClass().getName(), "Got Exception, translatorName="+policyTranslatorName, e);
		}
		return null;		
	}
	
	/**
	 * Writes NotAvailable when the cache flags the full identifier as invalid, otherwise Unknown,
	 * followed by the identifier in parentheses. For example, an unmapped abc-12 gives
	 * Unknown(abc-12).
	 */
	private String processNullRuleName(String translatorName, String policyRuleId, 
			EventIdFieldCache cache) {

		StringBuilder sb = new StringBuilder();		
		if (cache.isInvalidValue(translatorName, policyRuleId))
			sb.append(SensorIdFieldTranslator.NA_PREFIX);
		else
			sb.append(SensorIdFieldTranslator.UNKNOWN_PREFIX);
		sb.append("(");
		sb.append(policyRuleId);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Splits at the last dash because a UUID string contains dashes of its own: u1-u2-u3-u4-u5-17
	 * gives u1-u2-u3-u4-u5. A string with no dash, a leading dash or a trailing dash gives null,
	 * so both the policy part and the rule part are non-empty.
	 */
	private String getPolicyId(String policyRuleId) {
		int lastDashIndex = policyRuleId.lastIndexOf("-");
		if (lastDashIndex < 1 || lastDashIndex == policyRuleId.length() - 1) {
			return null;
		}
		return policyRuleId.substring(0, lastDashIndex);
	}
	
	@Override
	public String getName() {
		return NAME;
	}
}
