// Stand-in for the framework's ReportEngineParameters: passed to the report engine manager; the code reads none of its members.
package com.cisco.smx.reporting;

public class ReportEngineParameters {
}
