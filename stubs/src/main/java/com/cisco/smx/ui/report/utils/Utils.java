// Stand-in for the UI framework's Utils: reads a POST body.
package com.cisco.smx.ui.report.utils;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class Utils {
	/**
	 * @return the body read line by line, each line ending in '\n'
	 */
	public static String getContentsFromPostRequest(HttpServletRequest request) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = request.getReader();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}
}
