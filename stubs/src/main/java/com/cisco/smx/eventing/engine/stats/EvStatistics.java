// Stand-in for the eventing framework's EvStatistics: how a counter is changed.
package com.cisco.smx.eventing.engine.stats;

public class EvStatistics {
	public enum Op {
		ADD
	}
}
