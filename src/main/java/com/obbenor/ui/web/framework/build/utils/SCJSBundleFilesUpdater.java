/*
 * Rebuilds bundle-index property files by replacing numeric index keys with path/class/variable
 * keys taken from the "_bundle.js" files under a source tree. main turns the arguments into an
 * option map and sets the shared static DEBUG and FILTER_REGEX before anything else runs.
 * updateBundleFiles then checks the options, reads the old bundle-index and the optional
 * context-index, and walks the source tree, parsing each bundle file with a JavaScript parser run
 * in Rhino. For each localized index file it calls generateUpdatedBundleFiles, which matches the
 * parsed entries to old indexes and rewrites bundle-index.properties, the localized file, the logs
 * and the duplicate-key map. The shared files in the index directory are truncated on every pass,
 * so after several localized files only the last pass's logs remain, apart from the per-locale
 * update log.
 */
package com.obbenor.ui.web.framework.build.utils;

import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONArray;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class SCJSBundleFilesUpdater {
	/**
	 * Set only by a "-debug" option in main, and read by debug() to decide whether to print.
	 */
	private static boolean DEBUG = false;
	private static final char CHAR_NEWLINE='\n';
	private static final String OPT_KEY_DEBUG="debug";

	/**
	 * Matched against a directory's URL form during the scan, and a matching directory is skipped
	 * with everything below it; "-ignorefilter=regex" replaces it. Because File.toURL ends an
	 * existing directory's URL with a slash, the default also matches a directory named
	 * localization itself.
	 */
	private static String FILTER_REGEX = ".*/localization/.*";
	private static final String SEP = File.separator;
	/**
	 * Option key that collects bare arguments given before any dash option.
	 */
	private static final String OPT_KEY_ANON = "__anonvalues__";
	private static final String OPT_KEY_IGNOREFILTER="ignorefilter";
	private static final String OPT_KEY_SOURCEDIR="sourcedir";
	private static final String OPT_KEY_INDEXDIR="indexdir";
	private static final String OPT_KEY_INDEXFILES="indexfiles";
	private static final String OPT_KEY_WEBCONTENT_DEPTH="webcontentdepth";
	private static final String OPT_KEY_PREFIX="prefix";

	private static final String INDEX_BUNDLE = "bundle-index.properties";
    /**
     * Each line of this file is split on SEP_COMMENT: field 0 is the numeric index, field 1 is
     * matched against the end of the bundle file name and field 3 against the variable name.
     */
    private static final String INDEX_COMMENTED = "context-index";
	private static final String FILE_OPTS= "opts";
	/**
	 * Receives lines of the form "originalKey:dupKey1||__||__||dupKey2" for values that several
	 * keys share.
	 */
	private static final String DUPLICATE_KEYS_MAP = "duplicate-keys-map";
    
	private static final String INDEX_MODE_WARNINGS_FILE="warnings_indexMode.log";
    private static final String UPDATE_WARNINGS_FILE="update_warnings.log";
    private static final String UPDATE_LOG_FILE="update.log";
    private static final String UPDATED_KEYS_FILE="keys_updated";

    private static final String SEP_COMMENT = "::";
    /**
     * Separates key and value in the index files; reads split only on the first one, so values may
     * contain colons.
     */
    private static final String SEP_KEY = ":";
	private static final String SEP_FILE_NAME = "/";
	private static final String SEP_DUPLICATE_KEYS ="||__||__||";
    /**
     * Same separator escaped for String.split, which takes a regular expression.
     */
    private static final String SEP_DUPLICATE_KEYS_FOR_REGEX ="\\|\\|__\\|\\|__\\|\\|";
  
    /**
     * Classpath location of the parser script, also passed to Rhino as the script's source name.
     */
    private static final String BUNDLE_PARSER_JS = "/com/obbenor/ui/web/framework/build/utils/bundle_parser.js";

    /**
     * Only IOException is caught here; an OptionError or other runtime exception ends the run with
     * its own stack trace.
     */
    public static void main(String[] args) {
        try {
            Map<String, ?> opts = parseArguemnts(args);

            // Must run before any debug() call, since those print only once DEBUG is set.
            if(opts.containsKey(OPT_KEY_DEBUG))         DEBUG = true;
            // Replaced here, before updateBundleFiles starts the scan that reads it.
            if(!SCUIUtils.isVoid(opts.get(OPT_KEY_IGNOREFILTER))) {
            	FILTER_REGEX = (String)opts.get(OPT_KEY_IGNOREFILTER);
            	debug("changed FILTER_REGEX to: "+FILTER_REGEX);
            }
            debug("Started updating contents of bundle-index files...");
            updateBundleFiles(opts, args);
            debug("Update completed.");
        } catch(IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * A value joined with "=" is stored as a String, while separate value arguments are always
     * gathered into a list. Example: "-sourcedir=src -indexfiles a.properties b.properties -debug"
     * gives sourcedir "src", indexfiles [a.properties, b.properties] and debug null; "-indexfiles
     * a.properties" alone still gives a one-element list. Each argument must be non-empty, since
     * its first char is read.
     */
    private static Map<String, ?> parseArguemnts(String[] args) {
        Map<String, Object> opts = new HashMap<String,Object>();

        String key = null;
        String value = null;
        for(int i=0, len=args.length; i<len; i++) {
            String arg = args[i];
            // handle "key value" & "key=value" style options.
            // for multiple file/value pass multiple "key value" options.
            if(arg.charAt(0)=='-') { // found a new key
                key = arg.substring(1);
                value = null;
                int indexOfEq = key.indexOf('=');
                if( indexOfEq >=0) {
                    value = key.substring(indexOfEq+1);
                    key = key.substring(0, indexOfEq);
                }
                // Repeating an option replaces its earlier value, including any list gathered for
                // it.
                opts.put(key, value);
                debug("options: "+key+" , "+value);
            } else { // non-key argument
                if(key==null) {
                    key = OPT_KEY_ANON; // anon
                }
                List<String> values = null;
                Object existingValue = opts.get(key); 
                // A "-key=value" String followed by more bare arguments is promoted to a list that
                // keeps the String first.
                if(existingValue instanceof String) {
                    values = new ArrayList<String>();
                    values.add((String) existingValue);
                    opts.put(key, values);
                } else {
                    values = (List<String>) existingValue;
                }
                // Reached for a key stored with a null value, such as "-indexfiles" with no "=".
                if(values==null) {
                    values = new ArrayList<String>();
                    opts.put(key,values);
                }
                values.add(arg);
            }
        }
        return opts;
    }

    static void debug(final String msg) {
        if(DEBUG)
            System.out.println(msg);
    }

    /**
     * sourcedir and indexdir are cast to String, so they must be given as "-key=value"; a separate
     * value argument would have been stored as a list. indexfiles may be either form.
     */
    public static void updateBundleFiles(Map<String, ?> opts, String args[]) throws IOException, OptionError {
        String sourceDirPath = (String) opts.get(OPT_KEY_SOURCEDIR);
        if(sourceDirPath==null)
            throw new OptionError("source directory path not found");
        
        String origIndexDirPath = (String) opts.get(OPT_KEY_INDEXDIR);
        if(origIndexDirPath==null)
            throw new OptionError("index directory path not found");

        Object indexFiles = opts.get(OPT_KEY_INDEXFILES);
        if(indexFiles==null)
            throw new OptionError("index files not found");
        
        File origIndexDir = new File(origIndexDirPath);
        if(origIndexDir.isFile())
            throw new OptionError("Index directory is a *file*! - "+origIndexDirPath);

        // Parsed before any file is read, so a bad depth stops the run early.
        int depth = getDepth(opts);

        String pathprefix = "";
        if(opts.containsKey(OPT_KEY_PREFIX)) {
        	pathprefix = (String) opts.get(OPT_KEY_PREFIX);
        }
//Start - Read original index
        File oldBundleIndexFile = new File(origIndexDirPath+SEP+INDEX_BUNDLE);
        // The comments file is optional, but the bundle-index file is required.
        File oldCommentsIndexFile = new File(origIndexDirPath+SEP+INDEX_COMMENTED);
        Map<String, String[]> commentedIndex = null;
        if(!oldBundleIndexFile.exists()){
        	throw new RuntimeException("File not found: "+oldBundleIndexFile.getAbsolutePath());
        }
        if(!oldCommentsIndexFile.exists()){
        	debug("The comments file was not found: "+oldCommentsIndexFile.getAbsolutePath()+". Assuming no context sensitive comments were present in js bundle files.");
        	commentedIndex = new HashMap<String, String[]>();
        } else {
            commentedIndex = getCommentedBundleIndex(oldCommentsIndexFile);
        }
//End - Read original index

//Start - Read changed JS bundles.
        HashMap<String,SCJSBundleUtil.BundleIndex> bndlIndxMap = new HashMap<String,SCJSBundleUtil.BundleIndex>();

        // The scan starts at -depth and adds one per directory level, and files count only above
        // zero. Example with depth 2: the source dir is at -2 and its grandchildren at 0, so only
        // files three levels down or deeper are indexed; with depth 0 files directly in the source
        // dir are indexed.
        scanAndIndexBundles(new File(sourceDirPath), bndlIndxMap, -depth);
//End - Read changed JS bundles.

        Map<String, String>[] indexValueMaps = getBundleIndexValueMap(oldBundleIndexFile);
        Map<String,String> index2valueMap = indexValueMaps[0];
        Map<String,String> value2indexMap = indexValueMaps[1];
        // A String comes from "-indexfiles=path"; any other form arrives as a list and each path
        // gets a full pass.
        if(indexFiles instanceof String){
        	generateUpdatedBundleFiles(bndlIndxMap, commentedIndex, index2valueMap, value2indexMap, (String)indexFiles,
        			sourceDirPath, origIndexDirPath,  depth, pathprefix);
        } else {
        	List files = (List)indexFiles;
        	Iterator itr = files.iterator();
        	while(itr.hasNext()){
        		String path = (String) itr.next();
        		generateUpdatedBundleFiles(bndlIndxMap, commentedIndex, index2valueMap, value2indexMap, path,
        				sourceDirPath, origIndexDirPath,  depth, pathprefix);
        	}
        }
    }

    /**
     * Turns the parsed bundles into new keyed entries, using the old index for values and the
     * localized file for translations. The locale suffix comes from the file name:
     * "bundle-index_fr_FR.properties" splits into "bundle-index", "fr", "FR.properties", the
     * 11-char ".properties" is cut, and localeString becomes "_fr_FR", naming "update_fr_FR.log".
     * A name with no "_" gives an empty suffix.
     */
    private static void generateUpdatedBundleFiles(HashMap<String,SCJSBundleUtil.BundleIndex> bndlIndxMap, Map<String, String[]> commentedIndexDataMap, Map<String,String> index2valueMap, Map<String,String> valueToIndexMap, 
    		String newIndexFilePath, String sourceDirPath,
    		String origIndexDirPath,
    		int depth, String pathprefix) throws FileNotFoundException, IOException {
        File localizedIndexFile = new File(newIndexFilePath);

        // Read Localized bundle Map
        Map<String, String>[] localizedIndexValueMaps = getBundleIndexValueMap(localizedIndexFile);
        Map<String,String> localizedIndex2valueMap = localizedIndexValueMaps[0];

        String[] parts = localizedIndexFile.getName().split("_");
        int newLength = parts.length-1;
        if (parts[newLength] != null && parts[newLength].endsWith(".properties")){
        	parts[newLength] = parts[newLength].substring(0,parts[newLength].length()-11);
        }
        String[] localePathParts = new String[newLength];
        System.arraycopy(parts, 1, localePathParts, 0, newLength);
        String localeString = "";
        for(int i=0;i<localePathParts.length;i++){
        	localeString+="_"+localePathParts[i];
        }
        
//Start - Write new index
        FileWriter bundleWriter = new FileWriter(origIndexDirPath+SEP+INDEX_BUNDLE);
        FileWriter localized_bundleWriter = new FileWriter(newIndexFilePath);        
        FileWriter updateLogWriter = new FileWriter(origIndexDirPath+SEP+UPDATE_LOG_FILE);
        FileWriter updatedKeysWriter = new FileWriter(origIndexDirPath+SEP+UPDATED_KEYS_FILE);
        FileWriter updateWarningsWriter = new FileWriter(origIndexDirPath+SEP+UPDATE_WARNINGS_FILE);
        FileWriter locale_updateLogWriter = new FileWriter(origIndexDirPath+SEP+UPDATE_LOG_FILE.substring(0, UPDATE_LOG_FILE.indexOf("."))+localeString+".log");
        FileWriter indexWarningsWriter = new FileWriter(origIndexDirPath+SEP+INDEX_MODE_WARNINGS_FILE);
        FileWriter duplicateKeysWriter = new FileWriter(origIndexDirPath+SEP+DUPLICATE_KEYS_MAP);
       
       
        // key_CommentsMap holds the comment for each key written through the comment path, so the
        // output loop can put "#comment" above it.
        HashMap<String, String> key_CommentsMap = new HashMap<String, String>();
        // Maps each value to the first key written for it, so later keys with the same text count
        // as duplicates.
        HashMap<String, String> reverseBundleIndex_keyValueMap = new HashMap<String, String>();
        // originalKey to its duplicate keys joined by SEP_DUPLICATE_KEYS; a TreeMap so the map
        // file comes out sorted.
        TreeMap<String, String> duplicate_keyMap = new TreeMap<String, String>();
        // Duplicate key to its original key, used to take a key back out of duplicate_keyMap.
        HashMap<String, String> reverseDuplicate_keyMap = new HashMap<String, String>();
        // Every key seen so far with its latest value, for duplicate-key warnings.
        HashMap<String, String> unique_keyValueMap = new HashMap<String, String>();
        TreeMap<String, String> bundleIndex_keyValueMap = new TreeMap<String, String>();
       
        Iterator<Map.Entry<String, SCJSBundleUtil.BundleIndex>> itr = bndlIndxMap.entrySet().iterator();
        // For each file in File map
        while(itr.hasNext()) {
            Map.Entry<String, SCJSBundleUtil.BundleIndex> entry = itr.next();
            String fileName = entry.getKey();
            String relativeName = fileName;
            // Backslashes become "/" and then the platform separator, and a matching prefix is
            // stripped. Example on Windows: prefix "C:/web" and file "C:\web\js\a_bundle.js" give
            // relativeName "js\a_bundle.js"; without a prefix the key starts with the absolute
            // path.
            if(pathprefix != null && pathprefix.length() > 0){
            	if(pathprefix.contains("\\")){
            		pathprefix = pathprefix.replace("\\", "/");
            	}
            	pathprefix = pathprefix.replace("/", SEP);
            	if(fileName.startsWith(pathprefix)){
            		relativeName = fileName.substring(pathprefix.length());
            		if(relativeName.startsWith(SEP)){
            			relativeName = relativeName.substring(1);
            		}
            	}
            }
            SCJSBundleUtil.BundleIndex bi = entry.getValue();
            
            Iterator<Map.Entry<String, List<String[]>>> itr2 = bi.getIndex().entrySet().iterator();
            // For each class in Class map
            while(itr2.hasNext()) {
            	Map.Entry<String, List<String[]>> classEntry = itr2.next();
            	String className = classEntry.getKey();
                List<String[]> bundles = classEntry.getValue();
                // For each bundle in bundles array list corresponding to a class
                for(int i=0; i<bundles.size(); i++) {
                	// Each entry is read as comment, variable name and value, in that order.
                	Object[] bundle = bundles.get(i);
                	String comment = ((String)bundle[0]).trim();
                	String varName = (String)bundle[1];
                	String value   = (String)bundle[2];
                	
                	// Example key: "js/a_bundle.js/MyClass/label"; the parts are joined with "/"
                	// whatever the platform separator.
                	String key = relativeName+"/"+className+"/"+varName;
                	String[] data = null;
                	
          // Check if key already present in unique_keyValueMap                	
                	if(unique_keyValueMap.containsKey(key)){            		
                		indexWarningsWriter.append("DUPLICATE_KEY: Duplicate key \""+varName+"\" having value \""+value+
                			"\" found in class \""+className +"\" defined in file \""+ fileName+"\"."+
							" This logged value would replace the previous occurence."+CHAR_NEWLINE);
                	}
                	
                	// Commented values containing "}" are found through the context-index by file
                	// name and variable name, not by their text, and are written without checking
                	// for duplicate values.
                	if(comment.length() > 0 && value.contains("}")){
                		data = findCommentedBundle(fileName, comment, varName, value, commentedIndexDataMap, index2valueMap);
                		if(data != null){
// bundleIndex_keyValueMap keeps the keys of the generated bundle-index file sorted by key

                			String index = data[0];
                			// Null when the context-index has an index that the old bundle-index
                			// lacks.
                			String savedValue = data[1];
                			
                			key_CommentsMap.put(key, comment);
                			bundleIndex_keyValueMap.put(key, savedValue);
                			updateLogWriter.append("Converted INDEX: \""+index+"\" to "+" key \""+key+"\" with value \""+savedValue+"\"."+CHAR_NEWLINE);
                    		updatedKeysWriter.append(index+SEP_KEY+key+CHAR_NEWLINE);
                			
                			// If the localized file lacks this index, no line is written, so map mode
                			// logs the key as MISSING_BUNDLE and keeps the source value.
                			String localizedValue = localizedIndex2valueMap.get(index);
                			if(localizedValue != null){
                				localized_bundleWriter.append("#"+comment+CHAR_NEWLINE).append(key+SEP_KEY+localizedValue+CHAR_NEWLINE);
                			}
                			locale_updateLogWriter.append("Converted INDEX: \""+index+"\" to "+" key \""+key+"\" with value \""+localizedValue+"\"."+CHAR_NEWLINE);
                			
                 		} else {
                			updateWarningsWriter.append("UPDATE_ISSUE: Could not find INDEX for \""+varName+"\" having value \""+value+
                					"\" found in class \""+className +"\" defined in file \""+ fileName+"\"."+CHAR_NEWLINE);                			
                		}
                	} else {
                		// Other entries are matched by exact value text against the old index; for
                		// a value held by several indexes, the last line read wins.
                		String index = valueToIndexMap.get(value);
                		if (index!=null ) {
// If no key has been mapped to this value yet, this key becomes the one written to the bundle-index
                            if(!reverseBundleIndex_keyValueMap.containsKey(value)) {
                                bundleIndex_keyValueMap.put(key, value);
                                reverseBundleIndex_keyValueMap.put(value, key);
                                updateLogWriter.append("Converted INDEX: \""+index+"\" to "+" key \""+key+"\" with value \""+value+"\"."+CHAR_NEWLINE);
                                updatedKeysWriter.append(index+SEP_KEY+key+CHAR_NEWLINE);
                                
                                String localizedValue = localizedIndex2valueMap.get(index);
                                if(localizedValue != null){
                                    localized_bundleWriter.append(key+SEP_KEY+localizedValue+CHAR_NEWLINE);
                                }
                                locale_updateLogWriter.append("Converted INDEX: \""+index+"\" to "+" key \""+key+"\" with value \""+localizedValue+"\"."+CHAR_NEWLINE);
                                
                                // Happens when this key was recorded as a duplicate under one
                                // value and now comes with a new value that no key owns yet.
                                String commonKeyInDuplicateMap = reverseDuplicate_keyMap.get(key);
                				if(commonKeyInDuplicateMap != null){
// The key is earlier flagged as duplicate and is now being added to the 
// bundle-index, so we need to remove it from the duplicateKeys list
                					String oldDuplicateValue = duplicate_keyMap.get(commonKeyInDuplicateMap);
                					String updatedDuplicateKeyValue = "";
                					// Example: "A" mapped to "B||__||__||K" becomes "B" when K is
                					// removed; an entry holding only K is dropped.
                					if(!(oldDuplicateValue.indexOf(SEP_DUPLICATE_KEYS)==-1)){
                						String[] duplicateKeysArray  = oldDuplicateValue.split(SEP_DUPLICATE_KEYS_FOR_REGEX);
                						for(int j = 0; j < duplicateKeysArray.length; j++){
                							String aKey = duplicateKeysArray[j];
                							if(!aKey.equals(key)){
                								updatedDuplicateKeyValue += aKey+SEP_DUPLICATE_KEYS;
                							}
                						}
                						updatedDuplicateKeyValue = updatedDuplicateKeyValue.substring(0,updatedDuplicateKeyValue.lastIndexOf(SEP_DUPLICATE_KEYS));
                						duplicate_keyMap.put(commonKeyInDuplicateMap, updatedDuplicateKeyValue);                						
                					} else {
                						duplicate_keyMap.remove(commonKeyInDuplicateMap);
                					}
                					reverseDuplicate_keyMap.remove(key);
               					}
// If the value is duplicate and already present in reverseBundleIndex_keyValueMap then we should not add it to the 
// bundle-index but the duplicate key to duplicate keys Map for details. The original key is added for duplicate key as well 
// so that during code updating its bundle is available.
                            } else {
                                // Example: keys A then B with value "OK" write only A:OK to the
                                // bundle-index, and the map file gets A:B; a third key C makes it
                                // A:B||__||__||C.
                                String originalKey = reverseBundleIndex_keyValueMap.get(value);
                				// A key already seen is not listed again, so each duplicate
                				// appears at most once.
                				if(!unique_keyValueMap.containsKey(key)){
                					if(duplicate_keyMap.containsKey(originalKey)){
                						String oldDuplicateKeyValue = duplicate_keyMap.get(originalKey);
                						String updatedDuplicateKeyValue = oldDuplicateKeyValue+SEP_DUPLICATE_KEYS+key;
                						duplicate_keyMap.put(originalKey, updatedDuplicateKeyValue);
                					} else {
                        				duplicate_keyMap.put(originalKey, key);                		
                					}
                					reverseDuplicate_keyMap.put( key, originalKey);
                				}
                			}
                		}else{
                			updateWarningsWriter.append("UPDATE_ISSUE: Could not find INDEX for \""+varName+"\" having value \""+value+
                					"\" found in class \""+className +"\" defined in file \""+ fileName+"\"."+CHAR_NEWLINE);
                		}
                	}
                	// Recorded after the checks above, so they see only earlier occurrences of the
                	// key.
                	unique_keyValueMap.put(key, value);
                	// Such values had no comment, so they went through the value-lookup branch.
                	if(value.contains("}") && comment.length()==0){
                		indexWarningsWriter.append("MISSING_COMMENT: Comment not found for variable \""+varName+"\" having value \""+value+
                			"\" in class \""+className +"\" defined in file \""+ fileName+"\"."+CHAR_NEWLINE);
                	}
                }
            }
        }
        
// bundleIndex_keyValueMap contains data sorted by key now.
        for (Iterator<Map.Entry<String, String>> bundleIndex_keyValueMapItr =bundleIndex_keyValueMap.entrySet().iterator() ;  bundleIndex_keyValueMapItr.hasNext();) {
            Map.Entry<String, String> entry = bundleIndex_keyValueMapItr.next();
            String key = entry.getKey();
            String value = entry.getValue();
            
            String comment = key_CommentsMap.get(key);
            if(comment == null) {
            	bundleWriter.append(key+SEP_KEY+value+CHAR_NEWLINE);
            } else {
            	bundleWriter.append("#"+comment+CHAR_NEWLINE).append(key+SEP_KEY+value+CHAR_NEWLINE);
            }
         }

// duplicate_keyMap contains duplicateKeys now.
        for (Iterator<Map.Entry<String, String>> duplicateKeyItr = duplicate_keyMap.entrySet().iterator() ;  duplicateKeyItr.hasNext();) {
           Map.Entry<String, String> entry = duplicateKeyItr.next();
           String key = entry.getKey();
           String value = entry.getValue();
           duplicateKeysWriter.append(key+SEP_KEY+value+CHAR_NEWLINE);
        }
        // Output reaches the files only through these closes at the end of the pass.
        bundleWriter.close();
        localized_bundleWriter.close();
        updateLogWriter.close();
        updatedKeysWriter.close();
        locale_updateLogWriter.close();
        updateWarningsWriter.close();
        indexWarningsWriter.close();
        duplicateKeysWriter.close();
    }
 
    /**
     * Maps field 0 of each line to the whole split line, and a later line with the same index
     * replaces an earlier one.
     */
    private static Map<String,String[]> getCommentedBundleIndex(final File commentsIndexFile)
    		throws FileNotFoundException, IOException {
    	Map<String,String[]> index = new HashMap<String, String[]>();
    	FileReader fr = new FileReader(commentsIndexFile);
        BufferedReader br = new BufferedReader(fr);
        String line = null;
       	while( (line = br.readLine()) != null) {
       		String[] data = line.split(SEP_COMMENT);
       		index.put(data[0], data);
       	}
    	br.close();
    	return index;
    }

    /**
     * Returns two maps, index to value and value to index. Only lines starting with a digit are
     * used, so comments and keys in path form are skipped. Lines are taken raw, without properties
     * escapes or continuations, and a digit line must contain a colon. Example: "12:Save: all"
     * gives index "12" and value "Save: all".
     */
    private static Map<String,String>[] getBundleIndexValueMap(final File bundleIndexFile)
    		throws FileNotFoundException, IOException {
    	Map<String,String> index = new HashMap<String, String>();
    	Map<String,String> reverseIndex = new HashMap<String, String>();
    	FileReader fr = new FileReader(bundleIndexFile);
        BufferedReader br = new BufferedReader(fr);
        String line = null;
       	while( (line = br.readLine()) != null) {
       		if(line.matches("^\\d+.*")) {
           		String[] data = line.split(SEP_KEY, 2); // split only once, some values contain colon in them.
           		index.put(data[0], data[1]);
           		reverseIndex.put(data[1], data[0]);
           	} else {
           		SCJSBundleUtil.verbose("ignored data without index key:"+line);
           	}
       	}
    	br.close();
    	return new Map[]{index, reverseIndex};
    }
    
    /**
     * Matches on the context-index fields alone and returns the first hit in HashMap order, with
     * the value for that index taken from the old bundle-index. Each context-index line needs at
     * least four fields. Returns null when nothing matches.
     */
    private static String[] findCommentedBundle(final String fileName, final String comment, final String varName, final String value,
    				final Map<String, String[]> commentedIndex, final Map<String,String> index2ValueMap) {
    	// Only the last name is compared, against the end of field 1.
    	String fileLastName = fileName.substring(fileName.lastIndexOf(SEP)+1);
    	Iterator<Map.Entry<String, String[]>> itr = commentedIndex.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, String[]> entry = itr.next();
            String index = entry.getKey();
            String[] data = entry.getValue();
            if(data[1].endsWith(fileLastName) && data[3].equals(varName)) {
            	return new String[]{index, index2ValueMap.get(index)};
            }
        }
    	return null;
    }

    /**
     * Fills and returns the same map it is given, keyed by absolute file path, with depth rising
     * by one per directory level. I/O failures while parsing are rethrown as UncheckedIOException.
     */
    private static Map<String,SCJSBundleUtil.BundleIndex>  scanAndIndexBundles(File file, Map<String,SCJSBundleUtil.BundleIndex> index,
    		final int currentDepth) {
        try {
            if(!file.exists() ) {
                debug("file doesnt exist : "+file.getAbsolutePath() +" "+file.getName());
            } else if((currentDepth>0) && file.isFile()) { // files
                // Only files whose names end in "_bundle.js" are parsed; other files are passed
                // over without a message.
                if(file!=null && file.getName().endsWith("_bundle.js")) {
                	debug("indexing file: "+file.getAbsolutePath());
                    index.put(file.getAbsolutePath(), parseBundles(file));
                }
            } else if(file.isDirectory()) { // directory
                // Filtered directories are skipped with all their contents.
                if(file.toURL().toExternalForm().matches(FILTER_REGEX)) {
                    debug("directory filtered from index: "+file.getPath());
                } else {
                    SCJSBundleUtil.verbose("searching for bundle in directory: "+file.getAbsolutePath());
                    int newDepth = currentDepth+1;
                    File[] files = file.listFiles();
                    for(int i=0; i<files.length; i++) {
                        scanAndIndexBundles(files[i], index, newDepth);
                    }
                }
            } else {
                debug("'"+file.getName()+"'is not a file OR currentDepth has reached limit :"+currentDepth);
            }
        } catch(IOException e) {
            throw new UncheckedIOException(e);
        }
        return index;
    }

    /**
     * A fresh Rhino context and scope are set up for every file, and the parser script is
     * evaluated again each time. sci.ide.BundleParser.getClazzBundles is called with the file text
     * and true, and must return a JSON array string, which becomes the BundleIndex.
     */
    private static SCJSBundleUtil.BundleIndex parseBundles(final File file) throws IOException {
        final Context cx = ContextFactory.getGlobal().enterContext();
        try {
            final Scriptable scope = cx.initStandardObjects();
            final Reader reader = getParserReader();
            cx.evaluateReader(scope, reader, BUNDLE_PARSER_JS, 1, null);
            reader.close();
            final Scriptable BundleParser = getJSObject("sci.ide.BundleParser", scope);
            final Function getClazzBundles = (Function) getJSObject("getClazzBundles", BundleParser);
            String bundlesStr = (String) getClazzBundles.call(cx, scope, BundleParser, new Object[]{getContents(file), true});
            JSONArray bundles = JSONArray.fromObject(bundlesStr);
	    return new SCJSBundleUtil.BundleIndex(bundles);
        }  finally {
            // Pairs with enterContext above, so the context is released even when parsing throws.
            Context.exit();
        }
    }

    /**
     * Walks a dotted path one segment at a time. Example: "sci.ide.BundleParser" reads "sci" from
     * the scope, then "ide" from it, then "BundleParser". Every segment must exist and hold a
     * Scriptable, or the cast fails.
     */
    private static Scriptable getJSObject(final String path, final Scriptable scope) {
        final String[] paths = path.split("[.]", 2);
        Scriptable object = (Scriptable) scope.get(paths[0], scope);

        if(paths.length==1)
            return object;
        else
            return getJSObject(paths[1], object);
    }

    private static Reader getParserReader() throws IOException {
        // Reads the script as a classpath resource with the default charset.
        return new InputStreamReader(SCJSBundleFilesUpdater.class.getResourceAsStream(BUNDLE_PARSER_JS));
    }

    private static String getContents(final File file) throws IOException {
        // Reads one char at a time through an unbuffered FileReader.
        final Reader reader = new FileReader(file);
        final StringWriter sw = new StringWriter();

        int c = -1;
        // Reading stops at end of stream or at the first zero char. The file is decoded with the
        // default charset, as the index files are read and written.
        while((c=reader.read())>0) {
            sw.write(c);
        }
        reader.close();
        return sw.getBuffer().toString();
    }
    
    /**
     * Returns 0 when the option is absent. A negative or non-numeric value raises OptionError; the
     * negative case is thrown inside the try, but the catch takes only NumberFormatException, so
     * its message is kept.
     */
    private static int getDepth(Map<String, ?> opts) {
        int depth = 0;
        if(opts.containsKey(OPT_KEY_WEBCONTENT_DEPTH)) {
            try {
                depth = Integer.parseInt((String)opts.get(OPT_KEY_WEBCONTENT_DEPTH));
                if(depth < 0)
                    throw new OptionError("Negative value of "+OPT_KEY_WEBCONTENT_DEPTH+" is not supported.");
            } catch(NumberFormatException e) {
               throw new OptionError("Invalid value passed for option key: "+OPT_KEY_WEBCONTENT_DEPTH);
            }
        }
        return depth;
    }
    
    /**
     * Unchecked, so listing it in updateBundleFiles's throws clause imposes nothing on callers;
     * main does not catch it.
     */
    private static class OptionError extends RuntimeException {
        
		private static final long serialVersionUID = 498523439692339645L;

		public OptionError(final String msg) {
            super(msg);
        }
    }
}
