/*
 * Builds a protocol-number-to-name cache by reading a file in the /etc/protocols layout line by
 * line. loadCache opens the file and hands each line to parseALine. That method strips '#'
 * comments, splits on whitespace and stores the first token (the name) under the second (the
 * number). A reverse map from lower-cased name to key is filled only when some translator is
 * configured to need one. The new maps replace valueMap and reverseValueMap only after the whole
 * file has been read, so a failed load leaves the earlier contents in place.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProtocolMapCache extends EventIdFieldCacheSingleMap {
    protected static final String clazz = ProtocolMapCache.class.getName();

    /**
     * Default path, kept when no path or a null path is given.
     */
    private String protocolsFile = "/etc/protocols";

    public static final char COMMENT_CHAR = '#';

    /*
     * Cache for /etc/protocols file
     */
    public ProtocolMapCache(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap) {
        // Reads the path from the protocols.file system property; when the property is unset, the
        // null passed on keeps the /etc/protocols default.
        this(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap, System.getProperty("protocols.file"));
    }

    public ProtocolMapCache(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap, String protocolsFile) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap);
        if (protocolsFile != null) {
            this.protocolsFile = protocolsFile;
        }
    }

    /**
     * Synchronized on this instance, so concurrent loads of the same cache run one at a time.
     */
    @Override
    public synchronized void loadCache() throws LoadCacheException {
        LogUtil.info(this.getClass().getName(), "loadCache() - starts");

        FileInputStream fis = null;
        BufferedReader br = null;

        Map<CompositeKeyValue, Object> resultMap = new HashMap<>();
        Map<Object, CompositeKeyValue> resultReverseMap = null;

        // With no reverse-map translators, reverseValueMap ends up null after the load.
        if (translatorNamesWithReverseMap.size() > 0) {
            resultReverseMap = new HashMap<>();
        }

        try {
            fis = new FileInputStream(new File(protocolsFile));

            br = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
            // readLine returns null at end of file, which ends the loop.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                parseALine(resultMap, resultReverseMap, line);
            }

            // Both maps are swapped in together only after every line has parsed; an IOException
            // part way through skips this and keeps the old maps.
            valueMap = resultMap;
            reverseValueMap = resultReverseMap;
        } catch (FileNotFoundException e) {
            LogUtil.error(clazz, e);
            throw new LoadCacheException(e);
        } catch (IOException e) {
            LogUtil.error(clazz, e);
            throw new LoadCacheException(e);
        } finally {
            // Closing the reader also closes the wrapped FileInputStream; a close failure is only
            // logged, so it never replaces the load's own result or exception.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    LogUtil.error(clazz, ioe);
                }
            }
        }
        LogUtil.info(this.getClass().getName(), "loadCache() - ends. Number of entries found in protocols file: " + valueMap.size());
    }

    private void parseALine(Map<CompositeKeyValue, Object> resultMap, Map<Object, CompositeKeyValue> resultReverseMap, String line) {
        // Everything from the first '#' on is dropped, so "tcp 6 TCP # comment" becomes "tcp 6 TCP
        // ", and a line that starts with '#' becomes blank and is skipped.
        int idxOfComment = line.indexOf(COMMENT_CHAR);
        if (idxOfComment >= 0) {
            line = line.substring(0, idxOfComment);
        }

        line = line.trim();
        if (line.length() == 0) {
            return;
        }

        // After trimming there is no leading empty token, so "tcp 6 TCP" gives [tcp, 6, TCP];
        // tokens after the second (aliases) are ignored.
        String[] toks = line.split("\\s+");
        if (toks.length < 2) {
            LogUtil.error(clazz, "Failed to recognize line pattern - less than 2 tokens: " + line);
            return;
        }

        String name = toks[0];
        Integer intKey = null;
        try {
            // A non-numeric second token, as in "ip x", is logged and the line skipped.
            intKey = new Integer(toks[1]);
        } catch (NumberFormatException e) {
            LogUtil.error(clazz, "Failed to recognize line pattern - number format exception: " + line);
            return;
        }

        // The key is a one-element composite holding the Integer; a later line with the same
        // number overwrites the earlier name.
        CompositeKeyValue comKey = new CompositeKeyValue(new Object[] { intKey });
        resultMap.put(comKey, name);
        if (resultReverseMap != null) {
            // Reverse keys are stored lower-cased, and a repeated name points at the key of its
            // last line.
            String lowerCaseName = (name == null) ? name : name.toLowerCase();
            resultReverseMap.put(lowerCaseName, comKey);
        }
    }

}
