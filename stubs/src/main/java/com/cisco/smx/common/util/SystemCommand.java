// Stand-in for the framework's SystemCommand: the report store takes one; nothing here runs shell commands.
package com.cisco.smx.common.util;

public class SystemCommand {
}
