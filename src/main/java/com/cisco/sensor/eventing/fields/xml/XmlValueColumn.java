/*
 * Declares a value column type that adds nothing to its base.
 */
package com.cisco.sensor.eventing.fields.xml;

public class XmlValueColumn extends XmlColumnBase{

}
