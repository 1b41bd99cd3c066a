// Stand-in for the framework's ItemSetDescriptor: which fields an item must carry for a query to count it.
package com.cisco.smx.reporting.topn.itemset;

import java.util.ArrayList;
import java.util.List;

public class ItemSetDescriptor {

	/** An item must carry every group-by field; none when the query groups by nothing. */
	public static List<String> mustOccurFields(List<String> groupBy) {
		return groupBy == null ? new ArrayList<String>() : new ArrayList<String>(groupBy);
	}
}
