// Stand-in for the eventing framework's EvTypeIdUtils: packs the type family (high 32 bits) and sub-type (low 32 bits) in a long.
package com.cisco.smx.eventing.event;

public class EvTypeIdUtils {

	public static long getEvTypeId(EvType type, int subType) {
		return ((long) type.getCode() << 32) | (subType & 0xFFFFFFFFL);
	}
}
