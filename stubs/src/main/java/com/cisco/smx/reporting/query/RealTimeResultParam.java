// Stand-in for the framework's RealTimeResultParam: the open buckets a query may add, and the rotation interval that dates them.
package com.cisco.smx.reporting.query;

import java.util.List;

import com.cisco.smx.reporting.topn.TopNReportEngine;

public class RealTimeResultParam {
	final IncludeRealTimeResult option;
	final List<TopNReportEngine> engines;
	final long rotationInterval;

	public RealTimeResultParam(IncludeRealTimeResult option, List<TopNReportEngine> engines, long rotationInterval) {
		this.option = option;
		this.engines = engines;
		this.rotationInterval = rotationInterval;
	}
}
