package com.cisco.sensor.eventing.fields.translators;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;

import java.util.List;

/**
 * Derived class from UuidStringFieldToNameTranslator that takes
 * the UUID in byte array format and passes it down as a string.
 */
public class UuidBytesFieldToNameTranslator extends UuidStringFieldToNameTranslator {

	public UuidBytesFieldToNameTranslator() {
		super();
	}

	@Override
	public String getName() {
		return "NGFW_Uuid_Bytes_to_Name";
	}

	/**
	 * Converts the first argument's bytes to UUID text for the parent lookup. A null value and a
	 * conversion failure both yield the same fixed UUID string.
	 */
	@Override
	protected String getUuidValueToTranslate(List<QueryField> args) {
		
		//We should get a byte array from this arg, since it is a bytes field
		Object objValue = args.get(0).getValue();
		
		// Return a null uuid when there is no value.
		if (objValue == null) {
			return NOT_AVAILABLE_UUID_STR;
		}
		String uuidStr = null;
		
		// If it isn't byte array, we'll return that as is.
		if (objValue instanceof byte []) {
			
			try {
				uuidStr = UUIDEvField.getUUIDStringFromBytes((byte[])objValue);
			} catch (Exception e) {
				LogUtil.error(UuidBytesFieldToNameTranslator.class.getName(), e);
				uuidStr = NOT_AVAILABLE_UUID_STR;
			}
				
		}
		else {
			// Not a byte array, so print warning.
			LogUtil.warn(UuidBytesFieldToNameTranslator.class.getName(), "Object value is not byte[]: " + objValue.toString());
			// Values other than byte arrays are passed through as their toString text.
			uuidStr = objValue.toString();
		}
		
		return uuidStr;
	}

}
