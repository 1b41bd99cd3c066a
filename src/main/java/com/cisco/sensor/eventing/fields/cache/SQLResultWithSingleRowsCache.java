/*
 * Extends the SQL query cache with per-key fallback queries for keys the bulk load did not return.
 * getMappedValue first asks the inherited lookup, and only a null result falls through to
 * getMappedValueFromSingleRowCache. That method serves from a bounded map or runs the
 * parameterised singleRowQuery, binding each input value by its key column's type. It stores the
 * answer, null included, and evicts the oldest inserted key once maxSingleRowCount entries are
 * held. A blank bulk query is allowed; the bulk maps then start empty and every lookup goes
 * through the single-row path.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Based on SQLResultCache - use for caching result of an SQL query (with or without dependencies) and adding custom queries to find mapping
 * for additional key values
 * 
 *
 */
public class SQLResultWithSingleRowsCache extends SQLResultCache {
    /**
     * Parameterised SQL with one '?' per key column, bound in keyColumns order; required to be
     * non-blank.
     */
    protected String singleRowQuery = null;
    /**
     * Upper bound on fallback entries; the constructor rejects values of zero or less.
     */
    protected int maxSingleRowCount = -1;

    /**
     * Also holds null results, so a key the query did not find is not queried again until it is
     * evicted.
     */
    protected Map<CompositeKeyValue, Object> limitedSingleRowsMap = null;
    /**
     * Keys in insertion order for eviction; reads do not reorder it. With a limit of 2, inserting
     * A and B, reading A, then inserting C evicts A.
     */
    protected List<CompositeKeyValue> cachedSingleRowKeys = null;

    public SQLResultWithSingleRowsCache(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap, String sqlStatement, 
            List<XmlKeyColumn> keyColumns, XmlValueColumn valueColumn, ISQLConnectionProvider sqlConnProvider, 
            String singleRowQuery, int maxSingleRowCount) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap, sqlStatement, keyColumns, valueColumn, sqlConnProvider);

        if (singleRowQuery == null || singleRowQuery.trim().isEmpty()) {
            throw new IllegalArgumentException("singleRowQuery cannot be null or empty!");
        }
        if (maxSingleRowCount <= 0) {
            throw new IllegalArgumentException("maxSingleRowsCount cannot be <= 0: " + maxSingleRowCount);
        }

        this.singleRowQuery = singleRowQuery;
        this.maxSingleRowCount = maxSingleRowCount;

        this.limitedSingleRowsMap = new HashMap<>();
        this.cachedSingleRowKeys = new ArrayList<>();
    }

    @Override
    public synchronized void loadCache() throws LoadCacheException {
        if (sqlQuery == null || sqlQuery.trim().isEmpty()) {
            // Based on the way the base class logic expects the cache to look,
            // initialize the cache with empty valueMap. Base class logic works when there is a map and it's empty but not when map is null (NPEx).
            valueMap = new HashMap<>();
            // The reverse map follows shouldCreateReverseMap just as in the base load.
            if (this.shouldCreateReverseMap()) {
                reverseValueMap = new HashMap<>();
            } else {
                reverseValueMap = null;
            }
        } else {
            // A non-blank query runs the normal bulk load.
            super.loadCache();
        }
    }

    @Override
    public Object getMappedValue(String translatorName, Object... inputKeyFieldValues) throws LoadCacheException {
        // Any non-null bulk result is returned without touching the single-row cache or the
        // database.
        Object mappedValue = super.getMappedValue(translatorName, inputKeyFieldValues);
        if (mappedValue != null) {
            return mappedValue;
        }
        return getMappedValueFromSingleRowCache(translatorName, inputKeyFieldValues);
    }

    /**
     * Synchronized, so the check, the query and the insertion happen as one step per instance; a
     * slow query blocks other fallback lookups on this cache.
     */
    protected synchronized Object getMappedValueFromSingleRowCache(String translatorName, Object... inputKeyFieldValues) throws LoadCacheException {
        // First, check cache...
        CompositeKeyValue key = makeCompositeKey(translatorName, inputKeyFieldValues);
        if (limitedSingleRowsMap.containsKey(key)) {
            return limitedSingleRowsMap.get(key);
        }

        // Not in cache - use query to find the single row
        Object value = null;
        try {
            // On SQLException nothing is stored, so the next lookup for the same key queries
            // again.
            value = performSingleRowQuery(inputKeyFieldValues);
        } catch (SQLException seq) {
            LogUtil.error(this.getClass().getName(), "Got exception: ", seq);
            throw new LoadCacheException(seq);
        }

        // Store into cache...
        if (limitedSingleRowsMap.size() == maxSingleRowCount) {
            // make room
            CompositeKeyValue oldestKey = cachedSingleRowKeys.remove(0);
            // The key is known to be absent here, so after evicting one entry the put below keeps
            // the map at or under the limit and the list and map holding the same keys.
            limitedSingleRowsMap.remove(oldestKey);
        }

        limitedSingleRowsMap.put(key, value);
        cachedSingleRowKeys.add(key);

        return value;
    }

    /**
     * Binds the first keyColumns.length input values; fewer values than key columns throws
     * ArrayIndexOutOfBoundsException. Only the first result row is read, and no row gives null.
     */
    protected Object performSingleRowQuery(Object... inputKeyFieldValues) throws SQLException {
        Object value = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            connection = sqlConnProvider.getConnection();
            statement = connection.prepareStatement(singleRowQuery);
            // Set the key values
            for (int i = 0; i < keyColumns.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1.
                setStatementParameter(statement, i + 1, inputKeyFieldValues[i], keyColumns[i]);
            }
            rs = statement.executeQuery();

            if (rs.next()) {
                value = getColumnValue(rs, valueColumn);
            }

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    LogUtil.error(this.getClass().getName(), "Got exception", se);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException se) {
                    LogUtil.error(this.getClass().getName(), "Got exception", se);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException se) {
                    LogUtil.error(this.getClass().getName(), "Got exception", se);
                }
            }
        }

        return value;
    }

    /**
     * Mirrors getColumnValue. An int or long key must be a Number, or the cast throws
     * ClassCastException; a null numeric key throws NullPointerException.
     */
    protected void setStatementParameter(PreparedStatement statement, int paramIndex, Object keyValue, XmlColumnBase col) throws SQLException {
        String colName = col.name;
        String colType = col.columnType;
        if ("int".equalsIgnoreCase(colType) || "integer".equalsIgnoreCase(colType)) {
            statement.setInt(paramIndex, ((Number) keyValue).intValue());
        } else if ("long".equalsIgnoreCase(colType)) {
            statement.setLong(paramIndex, ((Number) keyValue).longValue());
        } else if ("string".equalsIgnoreCase(colType)) {
            statement.setString(paramIndex, (keyValue == null) ? null : keyValue.toString());
        } else if ("UUID_String".equalsIgnoreCase(colType) && keyValue instanceof byte[]) {
            String uuidStr = UUIDEvField.getUUIDFromBytes(((byte[]) keyValue)).toString();
            statement.setString(paramIndex, uuidStr);
        } else {
            if (!"object".equalsIgnoreCase(colType)) {
                LogUtil.warn(this.getClass().getName(), "Un-handled column type " + colType + " for column name " + colName);
            }
            statement.setObject(paramIndex, keyValue);
        }
    }

}
