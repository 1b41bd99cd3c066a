package com.cisco.sensor.reporting.hpm;

/**
 * A field of the HPM event: the catalog name it is sent under and how its value is fetched
 */
public abstract class HPMEventField {

	/**
	 * @return name of the field in the EvFieldCatalog
	 */
	public abstract String getFieldName();

	/**
	 * Fetch the current value of the field. Must not return null.
	 * 
	 * @return the value, sent as its toString()
	 */
	protected abstract Object fetchFieldValue();
}
