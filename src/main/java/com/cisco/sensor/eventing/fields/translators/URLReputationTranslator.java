/*
 * Turns a numeric URL reputation value into its display name through the injected reputation
 * cache. The second entry of values decides whether the number is read as a score or as an index,
 * and the first argument's value supplies the number. A name the cache cannot supply is shown as
 * Unknown(n), and reverse translation is always refused.
 */
package com.cisco.sensor.eventing.fields.translators;

import com.cisco.sensor.eventing.fields.cache.NgfwUrlReputationCacheIntf;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslatorBase;
import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.fields.translators.ReverseTransalationNotSupportedException;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class URLReputationTranslator extends FieldTranslatorBase implements ReverseFieldTranslator {

    /**
     * Set by Spring autowiring under the qualifier name, so the field stays null until Spring
     * injects it.
     */
    @Autowired
	@Qualifier(NgfwUrlReputationCacheIntf.COMPONENT_NAME)
    NgfwUrlReputationCacheIntf ngfwUrlReputationCache;

	protected final static String clazz = URLReputationTranslator.class.getName();
	
	public final static String URL_REP_SCORE_TO_NAME = "urlReputationScoreToName";
	public final static String URL_REP_ID_TO_NAME = "urlReputationIdToName";
	
	private static final String SCORE = "score";
	private static final String ID = "id";


	@Override
	public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) {
				
		// The entry at index 1, not 0, selects the conversion. An unrecognised name is logged and
		// gives an empty-string value.
		String fieldName = values.get(1);
		
		switch (fieldName) {
		case URL_REP_ID_TO_NAME:
			return getNameFrom(ID, args);
		case URL_REP_SCORE_TO_NAME:
			return getNameFrom(SCORE, args);
		default:
			LogUtil.error(clazz, "Invalid field name " + fieldName + " for URLReputationTranslator");
		}
				
		return new AssignableValue("");
	}

	/**
	 * Looks the name up by score or by index, depending on identifier. A blank or missing name
	 * becomes a placeholder, so score 85 with no match gives Unknown(85).
	 */
	private AssignableValue getNameFrom(String identifier, List<QueryField> args) {
		Integer reputationValue = getIntegerFromArgs(args);
		String name = null;
		
		switch (identifier) {
		case SCORE:
			name = ngfwUrlReputationCache.getURLReputationNameFromScore(reputationValue);
			break;
		case ID:
			name = ngfwUrlReputationCache.getURLReputationNameFromIndex(reputationValue);
			break;
		default: 
			LogUtil.error(clazz, String.format("Invalid identifier '%s' for method call.", identifier));
		}
		
		if (StringUtils.isBlank(name)){
			LogUtil.debug(clazz, String.format("Could not translate URL Reputation %s:%d to name", identifier, reputationValue));
			name = "Unknown(" + reputationValue + ")";
		}
		
		return new AssignableValue(name);
	}
	
	/**
	 * Accepts any Number and truncates it with intValue, so 3.9 becomes 3. A null or non-numeric
	 * value is logged and gives null.
	 */
	private Integer getIntegerFromArgs(List<QueryField> args) {
		Object argValue = args.get(0).getValue();
		
		//can't parse for null or not Number type
		if (argValue == null || !(argValue instanceof Number)) {
			LogUtil.error(clazz, "Could not parse integer from arg: "+argValue);
			return null;
		}
		
		return ((Number)argValue).intValue();
	}

	@Override
	public String getName() {
		return "NGFW_URLReputation_Translator";
	}

	@Override
	public ReverseFieldTranslationResult reverseTranslate(EventVirtualFieldType virtualFieldType, Set<String> values)
			throws ReverseTransalationNotSupportedException {
		// The argument field name is read only to build the exception message.
		String translatedFieldName = virtualFieldType.getArgumentFieldNames().get(0);
		throw new ReverseTransalationNotSupportedException(String.format("%s field is not supported for reverse translation by URL Reputation Translator.",translatedFieldName));
	}

}
