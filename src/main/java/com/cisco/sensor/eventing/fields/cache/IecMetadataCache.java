package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements a cache that loads intrusion classification descriptions and signature
 * messages from the detection engine's config file (IecMetadata.conf). The actual fields's
 * value can be changed by simply modifying the file and without the need for code change.
 *
 */
public class IecMetadataCache extends EventIdFieldCacheMultiMaps {

    /**
     * These are not final, so the directory and file name can be replaced before a load.
     * parseConfFiles reads them on every load.
     */
    public static String ROOT_DIR = System.getProperty("iec.metadata.root.dir", "/var/sf/detection_engines/");
    public static String CONF_FILE_NAME = "IecMetadata.conf";


    /**
     * Translator names, used as the keys under which loadCache stages the two value maps.
     */
    public static final String CLASSIFICATION_ID_TO_DESCR = "classificationIdToDescription";
    public static final String SIG_ID_GEN_ID_REV_TO_MESSAGE = "signatureIdGeneratorIdRevToMessage";
    
    
    private static final String KEY_CLASSIFICATION = "classification";
    private static final String KEY_MESSAGE = "message";
    
    /**
     * Each prefix includes its trailing space, so a key matches only as a whole word. "id 1;"
     * matches, "identity 1;" does not.
     */
    private static final String KEY_ID_PREFIX = "id ";
    private static final String KEY_DESCRIPTION_PREFIX = "description ";
    
    private static final String KEY_SID_PREFIX = "sid ";
    private static final String KEY_REV_PREFIX = "rev ";
    private static final String KEY_GID_PREFIX = "gid ";
    private static final String KEY_MESSAGE_PREFIX = "message ";


    /**
     * Only a line that trims to exactly "}" ends a block.
     */
    private static final String KEY_END_OF_BLOCK_LINE = "}";


    public IecMetadataCache(String name,
                            boolean lazy,
                            Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
                            Collection<String> translatorNamesWithoutReverseMap,
                            Collection<String> translatorNamesWithReverseMap) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap,
              translatorNamesWithReverseMap);
    }

    /**
     * Loads the cache from the config file.
     * 
     * @throws LoadCacheException
     */
    @Override
    public synchronized void loadCache() throws LoadCacheException {

        // first load the data into temp structures. One for the value map and one for the reverse
        // value map. Each will be loaded into a temp MAP (field name to the value map (or reverse
        // value map)
        Map<String, Map<CompositeKeyValue, Object>> translatorNameToValueMapMapStaged =
                new HashMap<String, Map<CompositeKeyValue, Object>>();
        // No reverse maps are built by the parsers, so this stays empty.
        Map<String, Map<Object, CompositeKeyValue>> translatorNameToReverseValueMapMapStaged =
                new HashMap<String, Map<Object, CompositeKeyValue>>();

        // Both maps must exist before parsing, because the block parsers fetch them by name and
        // put entries into them directly.
        translatorNameToValueMapMapStaged.put(CLASSIFICATION_ID_TO_DESCR, new HashMap<CompositeKeyValue, Object>());
        translatorNameToValueMapMapStaged.put(SIG_ID_GEN_ID_REV_TO_MESSAGE,
                                              new HashMap<CompositeKeyValue, Object>());
        parseConfFiles(translatorNameToValueMapMapStaged, translatorNameToReverseValueMapMapStaged);

        // once it's all successfully loaded into staging maps, set the final references.

        this.translatorNameToValueMapMap = translatorNameToValueMapMapStaged;
        // The fields are assigned only after parsing succeeds. A LoadCacheException from parsing
        // leaves the previously loaded maps in place.
        this.translatorNameToReverseValueMapMap = translatorNameToReverseValueMapMapStaged;
    }

    /**
     * Parses the first IecMetadata.conf file found under the detection engines directory, loads the
     * classification_id -> classification_description and (sid, gid, rev) -> message maps.
     *
     * @param translatorNameToValueMapMapStaged
     * @param translatorNameToReverseValueMapMapStaged
     * @throws LoadCacheException
     */
    protected void parseConfFiles(Map<String, Map<CompositeKeyValue, Object>> translatorNameToValueMapMapStaged,
                                  Map<String, Map<Object, CompositeKeyValue>> translatorNameToReverseValueMapMapStaged)
            throws LoadCacheException {

        File rootDir = new File(ROOT_DIR);
        // A missing root directory fails the load. A root with no conf file in any subdirectory
        // still succeeds, with empty maps.
        if (!rootDir.isDirectory()) {
            throw new LoadCacheException("Invalid root directory: " + ROOT_DIR);
        }
        
        // iterate over the subdirectories to find any IecMetadata.conf file in it
        File[] subFiles = rootDir.listFiles();

        int numFilesParsed = 0;
        // java.io.File does not guarantee the order of listFiles, so which file counts as "first"
        // follows that order.
        for (File subFile : subFiles) {
            // only parse the first conf file you find
            if (numFilesParsed > 0) {
                break;
            }
            
            // Plain files directly under the root are skipped. Only
            // ROOT_DIR/<subdir>/IecMetadata.conf is considered.
            if (!subFile.isDirectory()) {
                continue;
            }
            
            File confFile = new File(subFile, CONF_FILE_NAME);
            if (confFile.exists()) {
                parseConfFile(confFile, translatorNameToValueMapMapStaged, translatorNameToReverseValueMapMapStaged);
                
                // This counts only files that exist, so subdirectories without the conf file do
                // not stop the search.
                numFilesParsed += 1;
            }
        }
    }

    protected void parseConfFile(File confFile,
                                 Map<String, Map<CompositeKeyValue, Object>> translatorNameToValueMapMapStaged,
                                 Map<String, Map<Object, CompositeKeyValue>> translatorNameToReverseValueMapMapStaged)
            throws LoadCacheException {

        LogUtil.info(this.getClass().getName(),
                     "Start parsing config file: " + confFile.getAbsolutePath());
        FileInputStream fis = null;
        BufferedReader br = null;
        
        int numClassifications = 0;
        int numSigEntries = 0;

        try {
            fis = new FileInputStream(confFile);
            // The file is read as UTF-8.
            br = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));

            String line = br.readLine();
            while (line != null) {
                line = line.trim(); //if there are leading spaces
                // the block's opening brace may stand on the keyword's line: "classification {"
                if (line.endsWith("{")) {
                    line = line.substring(0, line.length() - 1).trim();
                }
                
                //check if it's a line for classification; parse the block if it is
                if (KEY_CLASSIFICATION.equals(line)) {
                    boolean result = parseClassificationBlock(br, translatorNameToValueMapMapStaged, translatorNameToReverseValueMapMapStaged);
                    if (result) {
                        // This counts only blocks that produced a stored entry.
                        numClassifications +=1;
                    }
                } else if (KEY_MESSAGE.equals(line))  {
                    //check if it's a line for message block; parse the block if it is
                    boolean result = parseMessageBlock(br, translatorNameToValueMapMapStaged, translatorNameToReverseValueMapMapStaged);
                    if (result) {
                        numSigEntries += 1;
                    }
                
                } 
                
                //move to next line
                line = br.readLine();
            }
            
        } catch (IOException e) {
            // Any read error aborts the whole load, so the staged maps never replace the current
            // ones.
            LogUtil.error(this.getClass().getName(), "", e);
            throw new LoadCacheException(e);
        } finally {
            if (br != null) {
                try {
                    // Closing the BufferedReader also closes the wrapped FileInputStream.
                    br.close();
                } catch (IOException ioe) {
                    LogUtil.error(this.getClass().getName(), "", ioe);
                }
            }
        }

        LogUtil.info(this.getClass().getName(), "End parsing config file: " + confFile.getAbsolutePath()
                 + ", Number of classification entries=" + numClassifications
                 + ", number of Sig message entries=" + numSigEntries);

    }

    /**
     * This method parses a block containing information on the "classification"
     * The following is an example of the block:
     * 
     * classification {
     *   id 1;
     *   description "Classification Not Suspicious Traffic";
     * } 
     * @param in_br
     * @param translatorNameToValueMapMapStaged
     * @param translatorNameToReverseValueMapMapStaged
     * @return true if the block is parsed successfully, indicating a valid entry was found in it
     * @throws IOException
     */
    protected boolean parseClassificationBlock(BufferedReader in_br,
                                            Map<String, Map<CompositeKeyValue, Object>> translatorNameToValueMapMapStaged,
                                            Map<String, Map<Object, CompositeKeyValue>> translatorNameToReverseValueMapMapStaged)
            throws IOException {
        
        String id = null;
        String description = null;

        String line = in_br.readLine();
        // Reading stops once both fields are set, at "}", or at end of file. If both fields come
        // before "}", the "}" line is left to the outer loop, which ignores it.
        while (line != null && (id == null || description == null)) {
            line = line.trim(); //if there are leading spaces
            
            if (line.startsWith(KEY_ID_PREFIX)) {
                // A repeated id line overwrites the earlier one.
                id = stripPrefix(line, KEY_ID_PREFIX);

            } else if (line.startsWith(KEY_DESCRIPTION_PREFIX)) {
                description = stripPrefix(line, KEY_DESCRIPTION_PREFIX);
                
            } else if (KEY_END_OF_BLOCK_LINE.equals(line)) {            
                break; //end of block definition
            }
            
            line = in_br.readLine();
        }
       
        //now add this new pair of id and description in the map
        if (id != null && description != null) {
            try {
                // The id must parse as an int. For example, "id 1;" becomes key
                // CompositeKeyValue(1).
                int idInt = Integer.parseInt(id);
                Map<CompositeKeyValue, Object> compositeKeyValueMap = 
                    translatorNameToValueMapMapStaged.get(CLASSIFICATION_ID_TO_DESCR);
                
                // A later block with the same id replaces the earlier description.
                compositeKeyValueMap.put(new CompositeKeyValue(idInt), description);
                return true;
                
            } catch (NumberFormatException nex) {
                // A bad id is logged and only this block is skipped. Parsing of the file
                // continues.
                LogUtil.error(this.getClass().getName(), "Invalid id value: " + id);
                return false;
            }
        }
        // A block missing id or description stores nothing.
        return false;
    }


    
    /**
     * This method parses a block containing information on the "message". The info is for
     * signature. 
     * The following is an example of the block:
     * 
     * message {
     *    sid 29932;
     *    gid 1;
     *    rev 5;
     *    message "MALWARE-CNC Win.Trojan.SimpleLoader variant outbound connection";
     * }
     * 
     * Note that if the message contains ";" then it needs to be enclosed in double-quotation
     * 
     * @param in_br
     * @param translatorNameToValueMapMapStaged
     * @param translatorNameToReverseValueMapMapStaged
     * @return true if the block is parsed successfully, indicating a valid entry was found in it
     * @throws IOException
     */
    protected boolean parseMessageBlock(BufferedReader in_br,
                                     Map<String, Map<CompositeKeyValue, Object>> translatorNameToValueMapMapStaged,
                                     Map<String, Map<Object, CompositeKeyValue>> translatorNameToReverseValueMapMapStaged)
            throws IOException {
        
        String sid = null;
        String gid = null;
        String rev = null;
        String message = null;

        String line = in_br.readLine();
        // As with classifications, reading stops when all four fields are set, at "}", or at end
        // of file.
        while (line != null && (sid == null || gid == null || rev == null || message == null)) {
            line = line.trim(); //if there are leading spaces
            
            if (line.startsWith(KEY_SID_PREFIX)) {
                sid = stripPrefix(line, KEY_SID_PREFIX);
            } else if (line.startsWith(KEY_GID_PREFIX)) {
                gid = stripPrefix(line, KEY_GID_PREFIX);
                
            } else if (line.startsWith(KEY_REV_PREFIX)) {
                rev = stripPrefix(line, KEY_REV_PREFIX);                
                
            } else if (line.startsWith(KEY_MESSAGE_PREFIX)) {
                message = stripPrefix(line, KEY_MESSAGE_PREFIX);                
                
            } else if (KEY_END_OF_BLOCK_LINE.equals(line)) {            
                break; //end of block definition
            }
            
            line = in_br.readLine();
        }
       
        //now add this new entry in the map
        if (sid != null && gid != null && rev != null && message != null) {
            try {
                int sidInt = Integer.parseInt(sid);
                
                int gidInt = Integer.parseInt(gid);
                int revInt = Integer.parseInt(rev);
                 
                Map<CompositeKeyValue, Object> compositeKeyValueMap = 
                    translatorNameToValueMapMapStaged.get(SIG_ID_GEN_ID_REV_TO_MESSAGE);
                
                // The key order is (sid, gid, rev), so the example block gives (29932, 1, 5).
                // Lookups must supply the values in the same order. A duplicate triple keeps the
                // last message.
                compositeKeyValueMap.put(new CompositeKeyValue(sidInt, gidInt, revInt), message);
                return true;
                
            } catch (NumberFormatException nex) {
                // Any one non-numeric value skips the whole block.
                LogUtil.error(this.getClass().getName(), "Invalid id value(s): sid=" + sid + ", gid=" + gid + ", rev=" + rev);
                return false;
            }
        }
        return false;
    }
    

   /**
    * Worked example: description "A; B"; becomes "A; B"; after the prefix, then "A; B" after the
    * semicolon, then A; B after the quotes. "id 1;" becomes "1".
    */
   private String stripPrefix(String line, String prefix) {
       String result = line.substring(prefix.length());
       result = result.trim();
       
       //strip the ending ";"
       if (result.endsWith(";")) {
           // Only one trailing semicolon is removed.
           result = result.substring(0, result.length() - 1); 
           result = result.trim();
       }
       
       //if there is ";" in the string, then configuration will encose it in quotation marks
       if (result.startsWith("\"") && result.endsWith("\"")) {
           // Quotes are removed only as a pair at both ends. Inner quotes are kept.
           result = result.substring(1, result.length() - 1);
       }
       return result;
   }
}
