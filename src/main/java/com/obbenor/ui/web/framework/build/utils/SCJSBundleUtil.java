/*
 * Builds and applies a localization index for JavaScript bundle files. Index mode walks the source
 * tree with scanAndIndexBundles, which runs a Rhino-hosted parser script over each *_bundle.js and
 * wraps the JSON result in a BundleIndex keyed by absolute path; generateIndex then flattens every
 * entry to a path/class/name key, folds repeated plain values onto one key and writes the index,
 * the duplicate map and warnings into the index directory. Map mode rescans the same tree, reads a
 * translated index plus the duplicate map, and rebuilds each bundle as Ext.override blocks under a
 * locale-specific path. Both modes must be given the same source directory, prefix and depth,
 * because the keys are rebuilt from them. DEBUG and FILTER_REGEX are static state that main sets
 * before either mode runs.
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
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Command-line build tool with two modes. Index mode parses every *_bundle.js under the source
 * directory and writes bundle-index.properties, a duplicate-keys map and a warnings log. Map mode
 * reads localized copies of that index and writes, per bundle file and locale, one file with an
 * Ext.override per bundle class.
 */
public class SCJSBundleUtil
{
	
	/**
	 * Matches a value whose whole text is a double quote plus brackets or braces, such as "[1,2]"
	 * or "{a:1}" with the quotes included; BundleIndex strips that outer pair of quotes.
	 */
	private static final String REGEX_JSON_VALUE_BUG_FILTER = "((^\"\\[).*(\\]\")$)|((^\"\\{).*(\\}\")$)";

	private static final char CHAR_NEWLINE = '\n';

	// we can turn it true with commandline switch -debug
	private static boolean DEBUG = false;
	/**
	 * Gates verbose() output, which goes to stderr rather than stdout.
	 */
	private static boolean VERBOSE = false;

	// This regex is used to filter in and out the folders. It will filter out those directories, whose complete path would match with this regex.
	private static String FILTER_REGEX = ".*/localization/.*";

	private final static String SEP = File.separator;

	private final static String OPT_KEY_HELP = "help";
	private final static String OPT_KEY_OUTDIR = "localizationdir";
	private final static String OPT_KEY_INDEXFILES = "indexfiles";
	private final static String OPT_KEY_SOURCEDIR = "sourcedir";
	private final static String OPT_KEY_INDEXDIR = "indexdir";
	/**
	 * Key under which parseArguemnts files bare arguments that appear before any dash option.
	 */
	private final static String OPT_KEY_ANON = "__anonvalues__";
	/**
	 * The presence of this key alone turns on DEBUG in main; its value is not read.
	 */
	private final static String OPT_KEY_DEBUG = "debug";
	/**
	 * Number of directory levels between sourcedir and the web content root. A file is indexed
	 * only if it sits inside at least this many directories below sourcedir, and map mode inserts
	 * the localization folder after that many path parts.
	 */
	private final static String OPT_KEY_WEBCONTENT_DEPTH = "webcontentdepth";
	private final static String OPT_KEY_IGNOREFILTER = "ignorefilter";
	// this prefix will be removed from the beginning of file path in data and will not attach to the localized file name
	private final static String OPT_KEY_PREFIX = "prefix";

	/**
	 * Mode switches; main checks index before map, so when both are passed, index mode runs.
	 */
	private final static String OPT_MODE_INDEX = "index";
	private final static String OPT_MODE_MAP = "map";
	private final static String FILE_OPTS = "opts";
	private final static String INDEX_COMMENTED = "context-index";
	/**
	 * Name of the index written in index mode. Map mode reads translated copies named like
	 * bundle-index_en_US.properties, and the parts after the first underscore become locale
	 * folders.
	 */
	private final static String INDEX_BUNDLE = "bundle-index.properties";
	/**
	 * Each line holds an index key, a colon, then the keys whose plain values equal it, joined by
	 * SEP_DUPLICATE_KEYS.
	 */
	private final static String DUPLICATE_KEYS_MAP = "duplicate-keys-map";
	private final static String INDEX_MODE_WARNINGS_FILE = "warnings_indexMode.log";
	/**
	 * Map mode appends the locale suffix and .log to this name, giving one warnings file per
	 * localized index, for example warnings_mapMode_en_US.log.
	 */
	private final static String MAP_MODE_WARNINGS_FILE = "warnings_mapMode";

	private final static String SEP_COMMENT = "::";
	/**
	 * Separates key from value in both index files; the readers split only at its first
	 * occurrence.
	 */
	private final static String SEP_KEY = ":";
	/**
	 * Joins relative path, class name and variable name into one index key.
	 */
	private final static String SEP_FILE_NAME = "/";
    private final static String SEP_DUPLICATE_KEYS = "||__||__||";
    /**
     * Same text as SEP_DUPLICATE_KEYS with each | escaped, because String.split takes a regex in
     * which | means alternation.
     */
    private final static String SEP_DUPLICATE_KEYS_FOR_REGEX = "\\|\\|__\\|\\|__\\|\\|";

	/**
	 * Classpath resource path of the Rhino parser script; it is also passed to Rhino as the source
	 * name used in script error reports.
	 */
	private final static String BUNDLE_PARSER_JS = "/com/obbenor/ui/web/framework/build/utils/bundle_parser.js";

	private static final String SPLIT_REGEX = "\\" + SEP;

	public static final String DOC_USAGE = 
			"1. To generate bundle index (index mode):\n"+
					"-index <the mode name>\n"+
					"-sourcedir=<js source dir. it could your webcontent or any of its parent directory.>\n"+
					"-indexdir=<directory to contain generated index meatadata. it required when mapping bundle back to JS source files>\n"+
					"-webcontentdepth=<[OPTIONAL]depth of webcontent directory. defaults to 0>\n"+
					"-ignorefilter=<[OPTIONAL]regular expression to ignore folders which should be skipped from index. defaults to `.*/localization/.*`>\n"+
					"-prefix=<[OPTIONAL] the prefix that should be used to store filepath in data>\n"+
					"-debug <[OPTIONAL]pass 'Y' to run with debug log enabled. defaults to N>\n"+
					"2. To generate JS source files from localized index file (map mode):\n"+
					"-map <the mode name>\n"+
					"-sourcedir=<javascript source dir> \n"+
					"-indexdir=<index metadata directory>\n"+
					"-indexfiles=<one or more localized index files. the localized file name example: `bundle-index_en_US.properties`>\n"+
					"-localizationdir=<[OPTIONAL]localization output directory where localized JavaScript scource files will be generated. if it not provided then <webcontent directory>/localization will be used.>\n" +
					"-webcontentdepth=<[OPTIONAL]depth of webcontent directory. defaults to 0. the localized files will be generated in the webcontent directory>\n"+
					"-ignorefilter=<[OPTIONAL]regular expression to ignore folders which should be skipped from index. defaults to `.*/localization/.*`>\n"+
					"-prefix=<[OPTIONAL] the prefix that should be used to store filepath in data>\n"+
					"-debug <[OPTIONAL]pass 'Y' to run with debug log enabled. defaults to N>\n";


	/**
	 * Parses options, sets DEBUG and FILTER_REGEX, then runs one mode. An OptionError from either
	 * mode or from getDepth is caught here: usage, the raw arguments and the parsed map are
	 * printed, and main returns normally. An IOException is printed and rethrown, so the process
	 * fails.
	 */
	public static void main(String []args)  throws Exception{
		Map<String, ?> opts = parseArguemnts(args);

		try{
		if(opts.containsKey(OPT_KEY_DEBUG)){
			DEBUG = true;
		}

		if(opts.containsKey(SCJSBundleUtil.OPT_KEY_HELP)){
			printUsage();
			return;
		}

		// The filter replaces the default only when SCUIUtils judges the value non-void; a bare
		// -ignorefilter with no '=' stores null under the key.
		if(!SCUIUtils.isVoid(opts.get(SCJSBundleUtil.OPT_KEY_IGNOREFILTER))){
			SCJSBundleUtil.FILTER_REGEX = (String) opts.get(SCJSBundleUtil.OPT_KEY_IGNOREFILTER);
			debug("changed FILTER_REGEX to: "+FILTER_REGEX);
		}

		if(opts.containsKey(OPT_MODE_INDEX)){
			try{
				generateIndex(opts);
			}catch(IOException e){
				e.printStackTrace();
				throw e;
			}
		} else if (opts.containsKey(OPT_MODE_MAP)){
			try{
				generateLocalizedFiles(opts);
			}catch(IOException e){
				e.printStackTrace();
				throw e;
			}
		}else{
			// Reached when neither -index nor -map was given; the handler below prints usage.
			throw new OptionError("unknown mode to work with");
		}
		}catch(OptionError e){
			// handling whenever options error is thrown and printing relevant information about call parameters
			printUsage();
			System.out.println("\nPassed arguments:");
			System.out.println(toString(args));

			System.out.println("\nParsed options:");
			System.out.println(toString(opts));		

			e.printStackTrace();
		}
	}


	private static void printUsage() {
		System.out.println(SCJSBundleUtil.DOC_USAGE);

		return;
	}


	/**
	 * Checks the required options, indexes the source tree as index mode does, then writes one set
	 * of localized bundle files per index file given. indexfiles is a String for -indexfiles=one
	 * and a List when several bare paths follow the option, as parseArguemnts builds it. The tree
	 * is scanned once, and the same BundleIndex map is reused for every locale.
	 */
	public static void generateLocalizedFiles(Map<String, ?> opts)throws IOException, OptionError {
		String sourceDirPath = (String)opts.get(OPT_KEY_SOURCEDIR);
		if(sourceDirPath==null){
			throw new OptionError("source directory path not found");
		}
		
		String origIndexDirPath = (String)opts.get(OPT_KEY_INDEXDIR);
		if(origIndexDirPath==null){
			throw new OptionError("index directory path not found");
		}
		// The duplicate map and the warnings file sit in the index directory that index mode
		// wrote; if the duplicate map is missing, getDuplicateKeysMap throws
		// FileNotFoundException.
		String duplicateKeysMapFilePath = origIndexDirPath + SEP +""+DUPLICATE_KEYS_MAP;
		String mapWarningsFilePath = origIndexDirPath + SEP +""+MAP_MODE_WARNINGS_FILE;
		Object indexFiles = opts.get(OPT_KEY_INDEXFILES);
		if(indexFiles==null){
			throw new OptionError("index files not found");
		}
		// May be null, in which case getNewBundleFilePath puts output under a localization folder
		// inside the source tree.
		String outputDirPath = (String)opts.get(OPT_KEY_OUTDIR);

		File origIndexDir = new File(origIndexDirPath);
		// Only an existing regular file is rejected; a nonexistent directory passes this check and
		// fails later, when the duplicate map is opened.
		if(origIndexDir.isFile()){
			throw new OptionError("Index directory is a *file*! - " + origIndexDirPath);
		}
		int depth = getDepth(opts);
		
		String pathprefix = "";
		if(opts.containsKey(OPT_KEY_PREFIX)){
			pathprefix = (String)opts.get(OPT_KEY_PREFIX);
		}
		
		HashMap<String, BundleIndex> bndlIndxMap = new HashMap<String, BundleIndex>();
		// Starting at -depth puts the root at level -depth, and each directory entered adds one;
		// scanAndIndexBundles indexes a file only when its level is above 0.
		scanAndIndexBundles(new File(sourceDirPath), bndlIndxMap, -depth);
		
		if(indexFiles instanceof String){
			generateLocalizedFilesForALocale(bndlIndxMap, (String)indexFiles, duplicateKeysMapFilePath, mapWarningsFilePath, sourceDirPath, outputDirPath, depth, pathprefix);
		}else{
			// must be List otherwise
			List files = (List)indexFiles;

			// generate source files for each of the localized index files
			Iterator itr = files.iterator();
			while(itr.hasNext()){
				String path = (String)itr.next();
				generateLocalizedFilesForALocale(bndlIndxMap, path, duplicateKeysMapFilePath, mapWarningsFilePath, sourceDirPath, outputDirPath, depth, pathprefix);
			}
		}
	}
	
	/**
	 * Writes the bundles for one translated index. For each source file and each class it rebuilds
	 * every key exactly as generateIndex did and redirects it through the duplicate map to the key
	 * whose translation stands in for it. It then uses the translated value and comment, falling
	 * back to the source value with a MISSING_BUNDLE warning. Each class becomes one Ext.override
	 * block in the output file for that source file and locale.
	 */
	private static void generateLocalizedFilesForALocale(HashMap<String, BundleIndex> bndlIndxMap, String newIndexFilePath,String duplicateKeysMapFilePath, String mapWarningsFilePath, String sourceDirPath, String outputDirPath, int depth, String pathprefix) throws FileNotFoundException, IOException {
		File localizedIndexFile = new File(newIndexFilePath);
		File duplicateKeysMapFile = new File(duplicateKeysMapFilePath);
		
		// convert the files in to key, value pairs
		debug("mapping localized entries from file:" + localizedIndexFile.getName());

		// [0] is Key_Value map. [1] is Key_Comments map.
		Map<String,String>[] bundleIndexKeyValueMaps = getBundleIndexKeyValueMaps(localizedIndexFile);
		Map<String,String> key2ValueMap = bundleIndexKeyValueMaps[0];
		Map<String,String> key2CommentsMap = bundleIndexKeyValueMaps[1];

		Map<String, String> duplicateKeysMap = getDuplicateKeysMap(duplicateKeysMapFile);
		
		// extract localized information out of given file name
		String[] parts = localizedIndexFile.getName().split("_");
		int newLength = parts.length-1;
		if(parts[newLength]!=null && parts[newLength].endsWith(".properties")){
			parts[newLength] = parts[newLength].substring(0, parts[newLength].length()-".properties".length());
		}

		String[] localePathParts = new String[newLength];
		System.arraycopy(parts, 1, localePathParts, 0, newLength);
		String localeString = "";
		for(int i=0;i<localePathParts.length;i++){
			localeString += "_"+localePathParts[i];
		}
		
		// The warnings file is opened without append, so each run replaces that locale's earlier
		// log.
		FileWriter mapWarningsWriter = new FileWriter(mapWarningsFilePath+localeString+".log");
		Iterator<Entry<String,BundleIndex>> itr = bndlIndxMap.entrySet().iterator();
		while(itr.hasNext()){
			Entry<String,BundleIndex> entry = itr.next();
			String fileName = entry.getKey();
			String relativeName = fileName;
			// Same prefix handling as generateIndex, so the keys match. Backslashes become
			// slashes, slashes become the platform separator, and a matching prefix plus one
			// leading separator is cut from the absolute path. A path that does not start with the
			// prefix keeps its full absolute form.
			if(pathprefix!=null && pathprefix.length()>0){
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
			BundleIndex bi = entry.getValue();
			boolean appendToFile = false;
			Iterator<Entry<String,List<String[]>>> itr2 = bi.getIndex().entrySet().iterator();
			while(itr2.hasNext()){
				Entry<String,List<String[]>> classEntry = itr2.next();
				String className = classEntry.getKey();
				List<String[]> bundles = classEntry.getValue();
				List<String[]> localizedBundles = new ArrayList();

				for(int i=0; i<bundles.size(); i++){
					Object[] bundle = bundles.get(i);
					String comment = ((String)bundle[0]).trim();
					String varName = (String)bundle[1];
					String value = (String)bundle[2];

					String key = relativeName + SEP_FILE_NAME + className+ SEP_FILE_NAME +varName;

					// A key that index mode folded onto another key with the same value has no
					// line of its own in the index; the duplicate map gives the key that holds its
					// translation. Keys not in the map are looked up as they are.
					String commonKey = duplicateKeysMap.get(key);
					if(commonKey == null){
						commonKey = key;
					}
					String localizedComment = key2CommentsMap.get(commonKey);
					String localizedValue = key2ValueMap.get(commonKey);

					// check for missing entries w.r.t localized bundle index
					if(localizedValue==null){
						// log the missing key and fall back to the non-localized value
						mapWarningsWriter.append("MISSING_BUNDLE: Localized bundle-index file missing entry for \"" + commonKey + "\". Added non-localized value \"" + value + "\" from file \"" + fileName + "\" in the localized js bundle file." + CHAR_NEWLINE);
						localizedValue = value;
					}
					// A message should appear in the mapping warnings log whenever an object value exists within a Javascript bundle file and is missing comments from the localized bundle-index file. 
					if(localizedValue.contains("}") && (localizedComment==null || localizedComment.length()==0)){
						mapWarningsWriter.append("MISSING_COMMENT: Localized bundle-index file missing comments for \"" + commonKey + "\" having localized value \"" + localizedValue +"\"." + CHAR_NEWLINE);
					}

					// The comment may be null, which the writer below treats as no comment line.
					localizedBundles.add(new String[]{localizedComment, varName, localizedValue});
				}

				if(localizedBundles.size() > 0 ){
					// generate a new JS file
					String newBundleFilePath = getNewBundleFilePath(sourceDirPath, fileName, localePathParts, outputDirPath, depth);

					debug("generating bundle file:" + newBundleFilePath);
					File file = new File(newBundleFilePath);
					File parentFile = file.getParentFile();
					// Creates the locale folder chain the first time a file lands in it.
					if(!parentFile.exists()){
						parentFile.mkdirs();
					}
					if(!file.exists()){
						file.createNewFile();
					}

					// The file's first class overwrites any earlier output; its other classes
					// follow it on a new line. Entries come out as "name":"value" lines,
					// with a leading comma on every entry except the first, between
					// "Ext.override(cls, {" and "});".
					FileWriter fw = new FileWriter(file, appendToFile);
					if(appendToFile){
						fw.append(CHAR_NEWLINE);
					}
					appendToFile = true;
					fw.append("Ext.override(").append(className).append(", {").append(CHAR_NEWLINE);
					Iterator<String[]> itr3 = localizedBundles.iterator();
					boolean addComma = false;
					while(itr3.hasNext()){
						String[] key_value = itr3.next();
						// An entry with no translated comment gets no comment line.
						if(key_value[0]!= null){
							// strip the leading `#` the index file puts in front of comments
							if(key_value[0].startsWith("#")){
								key_value[0] = key_value[0].substring(1);
							}
							fw.append(key_value[0]).append(CHAR_NEWLINE);
						}
						if(addComma){
							fw.append(",");
						}else{
							addComma = true;
						}

						// Name and value go between double quotes exactly as they were read from
						// the translated index.
						fw.append('"').append(key_value[1]).append('"').append(SEP_KEY).append('"').append(key_value[2]).append('"').append(CHAR_NEWLINE);
					}

					fw.append("});");
					fw.close();
				}
			}
		}
		mapWarningsWriter.close();
	}

	/**
	 * Maps a source bundle path to its localized output path. Example with sourceDirPath /src,
	 * file /src/web/app/a_bundle.js, locale parts [en, US] and depth 1: relativePath is
	 * /web/app/a_bundle.js. With output directory /out the result is
	 * /out/en/US/web/app/a_bundle.js. Without one, the first depth parts stay in front, giving
	 * /src/web/localization/en/US/app/a_bundle.js.
	 */
	private static String getNewBundleFilePath(String sourceDirPath, String originalFilePath, String[] localePathParts, String outputDirPath, int depth){
		// originalFilePath is absolute, so the absolute form of sourceDirPath is cut from it.
		String relativePath = originalFilePath.substring(new File(sourceDirPath).getAbsolutePath().length());
		String newBundleFilePath;
		if(outputDirPath!=null){
			newBundleFilePath = outputDirPath;

			for(int i=0;i<localePathParts.length;i++){
				newBundleFilePath += SEP+localePathParts[i];
			}
			newBundleFilePath += relativePath;
		}else{
			newBundleFilePath = sourceDirPath;

			// count starts at 1, so exactly depth leading parts are kept before the localization
			// folder; with depth 0 the folder comes straight after sourceDirPath.
			int count = 1;
			StringTokenizer st = new StringTokenizer(relativePath,SEP);			
			while(st.hasMoreElements() && count <= depth){
				count++;
				String part = (String)st.nextElement();
				newBundleFilePath += SEP+part;
			}

			newBundleFilePath += SEP+"localization";

			for(int i=0;i<localePathParts.length;i++){
				newBundleFilePath += SEP+localePathParts[i];
			}

			// The tokenizer resumes where the first loop stopped, so the remaining parts,
			// including the file name, follow the locale folders.
			while(st.hasMoreElements()){
				String part = (String)st.nextElement();
				newBundleFilePath += SEP+part;
			}
		}

		return newBundleFilePath;
	}

	/**
	 * Reads a translated index into key-to-value and key-to-comment maps. A line starting with #
	 * is held as the pending comment, hash included, and attaches only to the next non-blank line;
	 * a second # line before that replaces it, and blank lines leave it pending. Values keep
	 * everything after the first colon, untrimmed.
	 */
	private static Map<String,String>[] getBundleIndexKeyValueMaps(File bundleIndexFile) throws FileNotFoundException, IOException {
		Map<String,String> keyValueMap = new HashMap<String, String>();
		Map<String,String> keyCommentsMap = new HashMap<String, String>();

		// Decoded with the platform default charset, the same one FileWriter used when index mode
		// wrote the file.
		FileReader fr = new FileReader(bundleIndexFile);
		BufferedReader br = new BufferedReader(fr);

		String line = null;
		String comment = "";
		while((line=br.readLine())!=null){
			if(line.startsWith("#")){
				comment = line;
			}else if(line.trim().length()>0){
				if(comment.equals("")){
					// Split at the first colon only, so values may contain colons but keys may
					// not. Every other non-blank line must contain a colon.
					String[] data = line.split(":", 2);
					keyValueMap.put(data[0], data[1]);
				}else{
					String[] data = line.split(":", 2);
					keyValueMap.put(data[0], data[1]);
					keyCommentsMap.put(data[0], comment);
					comment = "";
				}
			}
		}
		br.close();
		return new Map[]{keyValueMap, keyCommentsMap};
	}
	
	
	/**
	 * Inverts the duplicate-keys file. A line original:dupA||__||__||dupB yields dupA to original
	 * and dupB to original, so map mode can go from any folded key to the key whose translation it
	 * shares. A line with no colon makes data[1] throw ArrayIndexOutOfBoundsException.
	 */
	private static Map<String,String> getDuplicateKeysMap(File duplicateKeysMapFile) throws FileNotFoundException, IOException {
		Map<String,String> duplicateKeysMap = new HashMap<String, String>();

		FileReader fr = new FileReader(duplicateKeysMapFile);
		BufferedReader br = new BufferedReader(fr);

		String line = null;
		while((line=br.readLine())!=null){
			String[] data = line.split(SEP_KEY, 2);
			String key = data[0];
			String value = data[1];
			// The indexOf check looks for the plain separator text, while split needs the escaped
			// regex form.
			if(value.indexOf(SEP_DUPLICATE_KEYS)!=-1){
				String[] duplicateKeysArray = value.split(SEP_DUPLICATE_KEYS_FOR_REGEX);
				for(int i=0; i< duplicateKeysArray.length; i++){
					duplicateKeysMap.put(duplicateKeysArray[i], key);
				}
			}else{
				duplicateKeysMap.put(value, key);
			}
		}
		br.close();
		return duplicateKeysMap;
	}
	
	/**
	 * debug and verbose print only when their flag is set; error always writes to stderr.
	 */
	static void debug(String msg) {
		if (DEBUG) {
			System.out.println(msg);
		}
	}

	static void error(String msg) {
		System.err.println(msg);
	}

	static void verbose(String msg) {
		if (VERBOSE) {
			System.err.println(msg);
		}
	}

	/**
	 * Builds the index from the source tree, flattening every entry to the key
	 * relativePath/className/varName. Entries with a comment and a value containing } are object
	 * values and always get their own index line, with the comment. Any other value is kept only
	 * under the first key seen with it; later keys with the same value go into duplicate_keyMap
	 * under that first key, so translators see each text once. Both output maps are TreeMaps, so
	 * their lines come out sorted by key.
	 */
	public static void generateIndex(Map<String, ?> opts) throws IOException, OptionError {
		String indexDirPath = (String)opts.get(OPT_KEY_INDEXDIR);
		String sourceDir = (String)opts.get(OPT_KEY_SOURCEDIR);
		if(indexDirPath==null || sourceDir == null){
			throw new OptionError("Insufficient number of arguments for generating bundle index.");
		}
		
		File srcDir = new File(sourceDir);
		// Only existence is checked. A regular file given as sourcedir is not indexed, because the
		// root sits at level -depth, which is never above 0.
		if(!srcDir.exists()){
			throw new OptionError("`sourcedir` does not exist: "+sourceDir);
		}
		        File outDir = new File(indexDirPath);
        if(!outDir.exists()){
            debug("creating output directory: " + outDir);
            outDir.mkdirs();
        }
        else if(outDir.isFile()){
            throw new OptionError("Index directory is a *file*! - " + indexDirPath);
        }
				String pathprefix = "";
		if(opts.containsKey(OPT_KEY_PREFIX)){
			pathprefix = (String)opts.get(OPT_KEY_PREFIX);
		}

		debug("Searching *_bundle.js files in directory:" + sourceDir);
		// All three outputs are opened without append before the scan starts, so they replace the
		// files from earlier runs.
		FileWriter bundleWriter = new FileWriter(outDir.getAbsolutePath() + File.separator + INDEX_BUNDLE);
		FileWriter duplicateKeysWriter = new FileWriter(outDir.getAbsolutePath() + File.separator + DUPLICATE_KEYS_MAP);
		FileWriter indexWarningsWriter = new FileWriter(outDir.getAbsolutePath() + File.separator + INDEX_MODE_WARNINGS_FILE);
		int depth = getDepth(opts);
		
		// index holds parsed bundles by absolute path. reverseBundleIndex_keyValueMap maps each
		// plain value to the first key that claimed it, duplicate_keyMap maps such a key to the
		// keys folded onto it, and reverseDuplicate_keyMap maps a folded key back.
		// unique_keyValueMap holds the last value seen for every key and drives the duplicate-key
		// warning.
		HashMap<String, BundleIndex> index = new HashMap<String, BundleIndex>();	
		HashMap<String, String> key_CommentsMap = new HashMap<String, String>();
		HashMap<String, String> reverseBundleIndex_keyValueMap = new HashMap<String, String>();
		TreeMap<String, String> duplicate_keyMap = new TreeMap<String, String>();
		HashMap<String, String> reverseDuplicate_keyMap = new HashMap<String, String>();
		HashMap<String, String> unique_keyValueMap = new HashMap<String, String>();
		TreeMap<String, String> bundleIndex_keyValueMap = new TreeMap<String, String>();
		scanAndIndexBundles(new File(sourceDir), index, -depth);

		Iterator<Entry<String,BundleIndex>> itr = index.entrySet().iterator();
		while(itr.hasNext()){
			Entry<String,BundleIndex> entry = itr.next();
			String fileName = entry.getKey();
			String relativeName = fileName;
			
			if(pathprefix!=null && pathprefix.length()>0){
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
			
			BundleIndex bi = entry.getValue();
			Iterator<Entry<String,List<String[]>>> itr2 = bi.getIndex().entrySet().iterator();
			while(itr2.hasNext()){
				Entry<String,List<String[]>> classEntry = itr2.next();
				String className = classEntry.getKey();
				List<String[]> bundles = classEntry.getValue();
				for(int i=0; i<bundles.size();i++){
					String[] bundle = bundles.get(i);
					String comment = bundle[0].trim();
					String varName = bundle[1];
					String value = bundle[2];
					String key = relativeName + SEP_FILE_NAME + className + SEP_FILE_NAME +varName;
					
					// Duplicate key warning
					if(unique_keyValueMap.containsKey(key)){
					    indexWarningsWriter.append("DUPLICATE_KEY: Duplicate key \"" + varName + "\" having value \"" + value + "\" found in class \"" + className + "\" defined in file \"" + fileName +"\". This logged value would replace the previous occurence." + CHAR_NEWLINE);
					}

					if(comment.length() > 0 && value.contains("}")){
					   // treat `value` as object - individual keys should not be treated for duplicate check.
					   key_CommentsMap.put(key, comment);
					   bundleIndex_keyValueMap.put(key, value);
					}else{
						// Example: A/x with value OK arrives first and becomes the index line for
						// OK. B/y with OK arrives later, is recorded as duplicate_keyMap A/x to
						// B/y, and gets no index line of its own. Which key comes first depends on
						// HashMap iteration order over files and classes, not on path order.
						if(!reverseBundleIndex_keyValueMap.containsKey(value)){
							bundleIndex_keyValueMap.put(key, value);
							reverseBundleIndex_keyValueMap.put(value, key);
							
							// check and delete entry from duplicate_key Map if that entry already exhausted
							String commonKeyInDuplicateMap = reverseDuplicate_keyMap.get(key);
							// This happens when a key was folded onto another key and then
							// reappears with a value that no key owns yet. It now has its own
							// index line, so it is removed from the first key's list, and a list
							// left empty removes the whole entry.
							if(commonKeyInDuplicateMap != null){
								String oldDuplicateValue = duplicate_keyMap.get(commonKeyInDuplicateMap);
								String updatedDuplicateKeyValue = "";
								if(oldDuplicateValue.indexOf(SEP_DUPLICATE_KEYS)!=-1){
									String[] duplicateKeysArray = oldDuplicateValue.split(SEP_DUPLICATE_KEYS_FOR_REGEX);
									for(int j=0; j< duplicateKeysArray.length; j++){
										String aKey = duplicateKeysArray[j];
										if(!aKey.equals(key)){
											updatedDuplicateKeyValue += aKey + SEP_DUPLICATE_KEYS;
										}
									}
									// The loop leaves a separator after the last kept key; this
									// cuts it off.
									updatedDuplicateKeyValue = updatedDuplicateKeyValue.substring(0, updatedDuplicateKeyValue.lastIndexOf(SEP_DUPLICATE_KEYS));
									duplicate_keyMap.put(commonKeyInDuplicateMap, updatedDuplicateKeyValue);
								}else{
									duplicate_keyMap.remove(commonKeyInDuplicateMap);
								}
								reverseDuplicate_keyMap.remove(key);
							}
						}
						else{
							String originalKey = reverseBundleIndex_keyValueMap.get(value);
							// A key seen before keeps whatever place it already has, so a repeated
							// variable is never added twice to a duplicate list.
							if(!unique_keyValueMap.containsKey(key)){
								if(duplicate_keyMap.containsKey(originalKey)){
									String oldDuplicateKeyValue = duplicate_keyMap.get(originalKey);
									String updatedDuplicateKeyValue = oldDuplicateKeyValue + SEP_DUPLICATE_KEYS + key;
									duplicate_keyMap.put(originalKey, updatedDuplicateKeyValue);
								}else{
									duplicate_keyMap.put(originalKey, key);
								}
								reverseDuplicate_keyMap.put(key, originalKey);
							}
					    }
					}
					unique_keyValueMap.put(key, value);
					// detect missing comments for object values
					if (value.contains("}") && comment.length() == 0) {
					    indexWarningsWriter.append("MISSING_COMMENT: Comment not found for variable \"" + varName + "\" having value \"" + value + "\" in class \"" + className + "\" defined in file \"" + fileName + "\"." + CHAR_NEWLINE);
					}
				}
			}
		}
		
		// Each commented key gets its comment line, prefixed with #, just above it; map mode reads
		// that line back and strips the #.
		Iterator<Entry<String, String>> bundleIndex_keyValueMapItr = bundleIndex_keyValueMap.entrySet().iterator();
		while(bundleIndex_keyValueMapItr.hasNext()){
			Entry<String, String> entry = bundleIndex_keyValueMapItr.next();
			String key = entry.getKey();
			String value = entry.getValue();
			String comment = key_CommentsMap.get(key);
			if(comment==null){
				bundleWriter.append(key).append(SEP_KEY).append(value).append(CHAR_NEWLINE);
			}else{
				bundleWriter.append("#").append(comment).append(CHAR_NEWLINE).append(key).append(SEP_KEY).append(value).append(CHAR_NEWLINE);
			}
		}

	// Written sorted by the first key, in the format getDuplicateKeysMap reads.
	Iterator<Entry<String, String>> duplicateKeyItr = duplicate_keyMap.entrySet().iterator();
			while(duplicateKeyItr.hasNext()){
				Entry<String, String> entry = duplicateKeyItr.next();
				String key = entry.getKey();
				String value = entry.getValue();
				duplicateKeysWriter.append(key).append(SEP_KEY).append(value).append(CHAR_NEWLINE);   
	}
		bundleWriter.close();
		duplicateKeysWriter.close();
		indexWarningsWriter.close();
	}

	/**
	 * Reads webcontentdepth, defaulting to 0; a negative or non-numeric value throws OptionError,
	 * which main reports together with the usage text.
	 */
	private static int getDepth(Map<String, ?> opts) {
		int depth = 0;
		// default depth is 0
		if(opts.containsKey(OPT_KEY_WEBCONTENT_DEPTH)){
			try{
				depth = Integer.parseInt((String)opts.get(OPT_KEY_WEBCONTENT_DEPTH));
				if(depth<0){
					throw new OptionError("Non-negative value of "+OPT_KEY_WEBCONTENT_DEPTH+" is not supported.");
				}
			}catch(NumberFormatException e){
				throw new OptionError("Invalid value passed for option key: "+SCJSBundleUtil.OPT_KEY_WEBCONTENT_DEPTH);
			}
		}
		return depth;
	}
	
	/**
	 * Walks the tree recursively and adds a BundleIndex to index for each *_bundle.js file whose
	 * level is above 0. The root starts at level -depth, and each directory entered adds one.
	 * Directories are matched against FILTER_REGEX through their file: URL, which ends with a
	 * slash for an existing directory, so the default pattern skips any folder named localization
	 * along with everything under it. An IOException from URL conversion or parsing is rethrown
	 * unchecked.
	 */
	private static Map<String, BundleIndex> scanAndIndexBundles(File file, Map<String, BundleIndex> index, int currentDepth) {

		try{
			if(!file.exists()){
				debug("file doesnt exist : " + file.getAbsolutePath() + " " + file.getName());
			}else if(currentDepth>0 && file.isFile()){
				if(file != null && file.getName().endsWith("_bundle.js")){
					debug("indexing file: "+file.getAbsolutePath());
					index.put(file.getAbsolutePath(), parseBundles(file));
				}
			}else if(file.isDirectory()){
				if(file.toURL().toExternalForm().matches(FILTER_REGEX)){
					debug("directory filtered from index: "+file.getPath());
				}else{
					verbose("searching for bundle in directory: "+file.getAbsolutePath());
					int newDepth = currentDepth+1;
					File[] files = file.listFiles();
					for(int i=0; i<files.length;i++){
						scanAndIndexBundles(files[i], index, newDepth);
					}
				}
			}else{
				debug("'"+file.getName()+"'is not a file OR currentDepth has reached limit :"+currentDepth);
			}
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
		return index;
	}

	/**
	 * Runs the parser script in a fresh Rhino context for one file. The script is evaluated into
	 * new standard objects, sci.ide.BundleParser.getClazzBundles is called with the file text and
	 * true, and the string result is parsed as a JSON array for BundleIndex. The script is read
	 * and evaluated again for every file. Context.exit in finally pairs with enterContext, so the
	 * thread's context is released even when parsing fails.
	 */
	private static BundleIndex parseBundles(File file) throws IOException {
		Context cx = ContextFactory.getGlobal().enterContext();
		try{


			Scriptable scope = cx.initStandardObjects();
			Reader reader = getParserReader();
			cx.evaluateReader(scope, reader, BUNDLE_PARSER_JS, 1, null);
			reader.close();
			Scriptable BundleParser = getJSObject("sci.ide.BundleParser", scope);
			Function getClazzBundles = (Function)getJSObject("getClazzBundles", BundleParser);
			String bundlesStr = (String) getClazzBundles.call(cx, scope, BundleParser, new Object[]{getContents(file),Boolean.TRUE});
			JSONArray bundles = JSONArray.fromObject(bundlesStr);
			return new BundleIndex(bundles);
		}finally{
			Context.exit();
		}
	}


	/**
	 * Resolves a dotted name one segment at a time: sci.ide.BundleParser becomes scope.get(sci),
	 * then get(ide) on that result, then get(BundleParser).
	 */
	private static Scriptable getJSObject(String path, Scriptable scope){
		String[] paths = path.split("[.]",2);
		Scriptable object = (Scriptable) scope.get(paths[0], scope);
		if(paths.length==1){
			return object;
		}else{
			return getJSObject(paths[1], object);
		}		
	}


	private static Reader getParserReader() throws IOException {
		// The script is loaded from the classpath and decoded with the platform default charset.
		return new InputStreamReader(SCJSBundleUtil.class.getResourceAsStream(BUNDLE_PARSER_JS));
	}

	private static String getContents(File file) throws IOException {
		Reader reader = new FileReader(file);
		StringWriter sw = new StringWriter();
		int c;
		// Decoded with the default charset, as the index files are read and written. Reading ends
		// at end of stream or at the first zero char.
		while( ( c = reader.read() ) > 0 ){
			sw.write(c);
		}
		reader.close();
		return sw.getBuffer().toString();
	}


	/**
	 * main uses this to echo the arguments and options after an OptionError, and
	 * BundleIndex.toString uses it too.
	 */
	public static String toString(Object object){
		return toStringBuffer(object).toString();
	}

	/**
	 * Strings are quoted, lists go in brackets, maps and arrays go in braces, and anything else
	 * goes through StringBuffer.append, so null prints as null.
	 */
	public static StringBuffer toStringBuffer(Object object){
		StringBuffer sb = new StringBuffer();
		if(object instanceof String){
			toStringBuffer((String)object, sb);		
		}else  if(object instanceof List){
			toStringBuffer(sb, (List)object);
		}else  if(object instanceof Map){
			toStringBuffer(sb, (Map)object);
		}else  if(object instanceof Object[]){
			toStringBuffer(sb, (Object[])object);
		}else{
			sb.append(object); 
		}
		return sb;
	}

	private static void toStringBuffer(String object, StringBuffer sb){
		sb.append("\"");
		sb.append(object);
		sb.append("\"");
	}

	/**
	 * Arrays use braces like maps; a BundleIndex entry prints as {"comment","name","value"}.
	 */
	private static void toStringBuffer(StringBuffer sb, Object[] array){
		boolean addComma = false;
		sb.append("{");
		for(int i=0; i<array.length;i++){
			if(addComma){
				sb.append(",");
			}
			addComma = true;
			Object o = array[i];
			sb.append(toStringBuffer(o));
		}
		sb.append("}");
	}

	private static void toStringBuffer(StringBuffer sb, Map<?, ?> map){		
		boolean addComma = false;
		sb.append("{");
		Iterator<?> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			if(addComma){
				sb.append(",");
			}
			addComma = true;
			@SuppressWarnings("unchecked")
			Entry<Object, Object> entry = (Entry<Object, Object>) iterator.next();
			sb.append(toStringBuffer(entry.getKey()));
			sb.append(":");
			sb.append(toStringBuffer(entry.getValue()));
		}
		sb.append("}");
	}

	private static void toStringBuffer(StringBuffer sb, List<?> list) {
		boolean addComma = false;
		sb.append("[");
		Iterator<?> iterator = list.iterator();
		while(iterator.hasNext()){
			if(addComma){
				sb.append(",");
			}
			addComma = true;
			Object o = iterator.next();
			sb.append(toStringBuffer(o));
		}
		sb.append("]");
	}


	/**
	 * Turns arguments into options. -key=value stores the value, and -key alone stores null, which
	 * still counts for containsKey checks. Each argument without a leading dash is added to a List
	 * under the most recent key, and an existing String value becomes the list's first item;
	 * before any dash option the key is OPT_KEY_ANON. Example: -map -indexfiles=a.properties
	 * b.properties gives map to null and indexfiles to [a.properties, b.properties].
	 */
	private static Map<String,?> parseArguemnts(String[] args) {
		Map<String,Object> opts = new HashMap<String, Object>();
		String key = null;
		String value = null;
		int len = args.length;
		for (int i = 0; i < len; i++) {
			String arg = args[i];
			if (arg.charAt(0) == '-'){
				int indexOfEq;
				key = arg.substring(1);
				value = null;
				// Only the first = splits, so a value may itself contain =.
				if((indexOfEq=key.indexOf('='))>=0){
					value = key.substring(indexOfEq+1);
					key= key.substring(0, indexOfEq);
				}
				opts.put(key, value);
				debug("options: " + key + " , "+ value);
			}else{
				if (key == null) {
					key = OPT_KEY_ANON;
				}

				List<String> values = null;
				Object existingValue = opts.get(key);
				if(existingValue instanceof String){
					values = new ArrayList<String>();
					values.add((String)existingValue);
					opts.put(key, values);
				}else if(existingValue instanceof List){
					values = (List)existingValue;
				}else{
					values = new ArrayList<String>();
					opts.put(key, values);
				}
				values.add(arg);
			}
		}
		return opts;
	}

	/**
	 * Unchecked, so option errors pass out of getDepth and the mode methods without throws
	 * clauses; main catches it and prints usage.
	 */
	private static class OptionError extends RuntimeException{
		private static final long serialVersionUID = 498523439692339640L;
		public OptionError(String msg){
			super(msg);
		}		
	}

	/**
	 * Parsed bundles of one file: each class name maps to a list of [comment, name, value] string
	 * arrays.
	 */
	static class BundleIndex implements Serializable {
		private final Map<String, List<String[]>> class2EntriesMap = new HashMap<String, List<String[]>>();

		private static final long serialVersionUID = 1899223830803736598L;

		/**
		 * Expects the parser's JSON: an array of objects, each with className and an entrys array
		 * of three-element arrays. Classes with no entries are left out, and a class name that
		 * appears more than once is merged into one list in arrival order.
		 */
		public BundleIndex(JSONArray bundles){
			ListIterator classIterator = bundles.listIterator();
			while(classIterator.hasNext()){
				JSONObject object = (JSONObject)classIterator.next();
				String className = object.getString("className");
				JSONArray entrys = object.getJSONArray("entrys");
				if(entrys.size()==0){
					//ignore empty entries
					continue;
				}
				List<String[]> classEntries = class2EntriesMap.get(className);
				if(classEntries==null){
					classEntries = new ArrayList<String[]>();
					class2EntriesMap.put(className, classEntries);
				}

				ListIterator entryIterator = entrys.listIterator();
				while(entryIterator.hasNext()){
					JSONArray entryArray = (JSONArray) entryIterator.next();
					// Each entry must hold only strings; both modes read positions 0, 1 and 2 and
					// trim position 0.
					String[] entry = (String[])entryArray.toArray(new String[]{});
					String value = entry[2];
					// json is processing double quotes in javascript bundle value. we are not interested in adding extra quotes, so remove it.
					if(value!=null && value.matches(REGEX_JSON_VALUE_BUG_FILTER)){
						// Example: the text "[1,2]" with its quotes becomes [1,2], while a quoted
						// plain string such as "abc" does not match and is left as it is.
						entry[2] = value.substring(1, value.length()-1);
					}
					classEntries.add(entry);
				}
			}
		}
		/**
		 * Returns the field itself, not a copy; the callers only iterate it.
		 */
		public Map<String, List<String[]>> getIndex() {
			return class2EntriesMap;
		}

		@Override
		public String toString(){
			return SCJSBundleUtil.toStringBuffer(class2EntriesMap).toString();
		}		
	}

}
