// Stand-in for the eventing framework's codec manager: only the object type an event is built as.
package com.cisco.smx.eventing.codec;

public class CodecManager {
	public enum ObjectType {
		EV_OBJECT
	}
}
