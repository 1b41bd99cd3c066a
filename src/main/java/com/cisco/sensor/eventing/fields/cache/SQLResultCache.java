/*
 * Caches the result of one SQL query as a map from composite keys, built from the configured key
 * columns, to a single value column. loadCache runs the query on a connection from the provider
 * and turns each row into a key and value through readARow and getColumnValue. It installs the
 * staged maps only after all rows are read. A reverse map from value (lower-cased when it is a
 * String) to key is built when shouldCreateReverseMap allows it. Subclasses reuse loadCache,
 * readARow and getColumnValue.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.sensor.eventing.fields.xml.XmlColumnBase;
import com.cisco.sensor.eventing.fields.xml.XmlKeyColumn;
import com.cisco.sensor.eventing.fields.xml.XmlValueColumn;
import com.cisco.smx.common.sql.ISQLConnectionProvider;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.UUIDEvField;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLResultCache extends EventIdFieldCacheSingleMap {
    /**
     * A connection is fetched for each load and closed in the finally block.
     */
    protected ISQLConnectionProvider sqlConnProvider = null;
    /**
     * Run as-is through a plain Statement, so it cannot take parameters.
     */
    protected String sqlQuery = null;
    // Assuming one value column
    protected XmlKeyColumn[] keyColumns = null;
    protected XmlValueColumn valueColumn = null;

    public SQLResultCache(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap, String sqlStatement, List<XmlKeyColumn> keyColumns,
            XmlValueColumn valueColumn, ISQLConnectionProvider sqlConnProvider) {
        // Delegates with reload-on-miss off and no default value for unknown keys.
        this(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap, sqlStatement, keyColumns, valueColumn, sqlConnProvider, false, null);
    }

    public SQLResultCache(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap, String sqlStatement, List<XmlKeyColumn> keyColumns,
            XmlValueColumn valueColumn, ISQLConnectionProvider sqlConnProvider, boolean realoadCacheOnMiss, String defaultUnknownValue) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap, realoadCacheOnMiss, defaultUnknownValue);
        this.sqlQuery = sqlStatement;
        // The list order fixes the position of each column's value inside every composite key
        // built from a row.
        this.keyColumns = keyColumns.toArray(new XmlKeyColumn[keyColumns.size()]);
        this.valueColumn = valueColumn;

        this.sqlConnProvider = sqlConnProvider;
    }

    /**
     * Synchronized on this instance, so concurrent loads of the same cache run one at a time.
     */
    @Override
    public synchronized void loadCache() throws LoadCacheException {
        LogUtil.info(this.getClass().getName(), "loadCache() - starts, sqlQuery: " + sqlQuery);

        Connection conn = null;
        Statement stm = null;
        ResultSet rs = null;
        int count = 0;
        try {
            conn = sqlConnProvider.getConnection();
            stm = conn.createStatement();

            Map<CompositeKeyValue, Object> valueMapStaged = new HashMap<>();
            Map<Object, CompositeKeyValue> reverseValueMapStaged = null;
            if (shouldCreateReverseMap()) {
                reverseValueMapStaged = new HashMap<>();
            }
            rs = stm.executeQuery(sqlQuery);
            while (rs.next()) {
                // A failure while reading one row, including an SQLException from a column read,
                // is logged and that row skipped; count only counts stored rows.
                try {
                    readARow(rs, valueMapStaged, reverseValueMapStaged);
                    count++;
                } catch (Exception ex) {
                    LogUtil.error(this.getClass().getName(), "Got exception while processing a row: ", ex);
                }
            }

            // Swapping in the maps only after the loop means readers never see a half-filled map,
            // and a failed query keeps the previous maps.
            valueMap = valueMapStaged;
            reverseValueMap = reverseValueMapStaged;

        } catch (SQLException e) {
            // A failure to connect, create the statement, run the query or advance the cursor
            // aborts the load and leaves the old maps in place.
            LogUtil.error(this.getClass().getName(), "Got Exception", e);
            throw new LoadCacheException(e);
        } finally {
            // Resources close in reverse order of opening, each in its own try, so one failed
            // close does not stop the others.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    LogUtil.error(this.getClass().getName(), "Got Exception", se);
                }
            }
            if (stm != null) {
                try {
                    stm.close();
                } catch (SQLException se) {
                    LogUtil.error(this.getClass().getName(), "Got Exception", se);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException se) {
                    LogUtil.error(this.getClass().getName(), "Got Exception", se);
                }
            }
        }
        LogUtil.info(this.getClass().getName(), "loadCache() - ends. Number of records found: " + count);
    }

    /**
     * Builds the key values in keyColumns order; a later row with the same key overwrites the
     * earlier value.
     */
    protected void readARow(final ResultSet rs, Map<CompositeKeyValue, Object> valueMapStaged, Map<Object, CompositeKeyValue> reverseValueMapStaged)
            throws SQLException {
        Object[] keyValues = new Object[keyColumns.length];
        int i = 0;
        for (XmlKeyColumn keyCol : keyColumns) {
            keyValues[i++] = getColumnValue(rs, keyCol);
        }
        CompositeKeyValue comKey = new CompositeKeyValue(keyValues);

        Object value = getColumnValue(rs, valueColumn);
        valueMapStaged.put(comKey, value);

        // In the reverse map a repeated value points at the last row's key: rows (1,'TCP') then
        // (2,'tcp') leave 'tcp' mapped to key 2.
        if (reverseValueMapStaged != null) {
            if (value instanceof String) {
                value = ((String) value).toLowerCase();
            }
            reverseValueMapStaged.put(value, comKey);
        }
    }

    /**
     * Column types are matched case-insensitively. For int and long columns JDBC returns 0, not
     * null, when the column is SQL NULL.
     */
    protected Object getColumnValue(ResultSet rs, XmlColumnBase col) throws SQLException {
        String colName = col.name;
        String colType = col.columnType;
        if ("int".equalsIgnoreCase(colType) || "integer".equalsIgnoreCase(colType)) {
            return rs.getInt(colName);
        } else if ("long".equalsIgnoreCase(colType)) {
            return rs.getLong(colName);
        } else if ("string".equalsIgnoreCase(colType)) {
            return rs.getString(colName);
        } else if ("UUID_String".equalsIgnoreCase(colType)) {
            // Converted to bytes[] here
            return UUIDEvField.getBytesFromUUIDString(rs.getString(colName));
        } else {
            // An unknown type logs a warning and falls back to getObject; "object" takes the same
            // path without the warning.
            if (!"object".equalsIgnoreCase(colType)) {
                LogUtil.warn(this.getClass().getName(), "Un-handled column type " + colType + " for column name " + colName);
            }
            return rs.getObject(colName);
        }
    }

}
