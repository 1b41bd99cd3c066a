/*
 * Turns a user identifier of the form key|suffix into suffix:username, looking the key up in the
 * enum choices of the SF_User_Name field. A null value, a wrong number of parts, an unknown or
 * empty name and a load error each return the text Unknown.
 */
package com.cisco.sensor.eventing.fields.translators;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.cache.FieldCacheAPIHelper;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslatorBase;

import java.util.List;
import java.util.Map;

public class UserIdentifierToNameTranslator extends FieldTranslatorBase {
	
	private FieldCacheAPIHelper helper = FieldCacheAPIHelper.getInstance();
	private String USERNAME_FIELD = "SF_User_Name";
	
	@Override
	public String getName() {
		return "userIdentifierToName";
	}

	@Override
	public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) {
		String message = "Unknown";
		String userIdentifier = null;
		
		// Exactly one argument is required; anything else is logged and yields Unknown.
		if(null != args && args.size() == 1){
			try {
				Map<String, String> userIdNameCache = helper.getVirtualFieldEnumChoices(USERNAME_FIELD);
				userIdentifier = (String) args.get(0).getValue();
				if (null == userIdentifier) {
					return new AssignableValue(message);
				}
				// split takes a regex, so the pipe is escaped. 12|ldap gives key 12 and suffix
				// ldap, so a stored name n becomes ldap:n. Because split drops trailing empty
				// strings, 12| has one part and yields Unknown.
				String[] parts = userIdentifier.split("\\|");
				if (parts.length != 2) {
					return new AssignableValue(message);
				}
				
				String username = userIdNameCache.get(parts[0]);
				
				if(null == username || username.length() == 0){
					return new AssignableValue(message);
				}
				message = parts[1] + ":" + username;
			} catch (FieldCacheAPIHelper.LoadDataException e) {
				LogUtil.error(this.getClass().getName(), "something went wrong during user identifer("+args.get(0).getValue()+") to name translation." + e.getMessage());
			}
			
			return new AssignableValue(message);
		}
		
		LogUtil.error(this.getClass().getName(), "Incorrect arguments in the event, cannot translate the user identifer to name. Args contain : "+args);
		return new AssignableValue(message);
	}

}
