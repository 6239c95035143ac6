/*
 * Tests the bundle tools end to end on files in a temporary folder. SCJSBundleUtil runs in -index
 * mode, which reads the _bundle.js sources into bundle-index.properties plus side files, and in
 * -map mode, which writes localized copies under localization/fr/FR from a translated index.
 * SCJSBundleFilesUpdater converts a numbered index into keyed form. The helpers share the web and
 * idx fields; map() reads the index that index() wrote, so a test must call them in that order.
 */
package com.obbenor.ui.web.framework.build.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SCJSBundleToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Bundle whose values hold braces, a comma inside an object literal, single quotes and a
	 * non-ASCII character, and which has no comment lines at all.
	 */
	private static final String OBJECTS = "Ext.override(sc.items.Bundle, { \"cafeText\":\"Caf\u00e9\",\n\t\"cfg\":{width:100, title:\"Wide, ok\"},"
			+ "\n\t\"idText\":\"{id:'x'}\",\n\t\"titleText\":\"Items\" });\n";

	/**
	 * Source tree root and index output directory; idx is only created by the tools or by a test.
	 */
	private File web, idx;
	/**
	 * Index key prefixes of the form source path, then override target, then a trailing slash, for
	 * the two bundles written in setUp.
	 */
	private String a, b;

	@Before
	public void bundles() throws IOException {
		web = tmp.newFolder("web");
		idx = new File(tmp.getRoot(), "idx");
		// The orders bundle has a comment line before pageText, and okText repeats saveText's
		// value Save, which makes it a duplicate.
		write("js/a/orders_bundle.js", "Ext.override(sc.orders.Bundle, {\n\t\"saveText\":\"Save\",\n\t\"cancelText\":\"Cancel\",\n"
				+ "\t// paging: {0} first row\n\t\"pageText\":\"{0} of {1}\",\n\t\"okText\":\"Save\"\n});\n");
		// The items bundle has escaped quotes inside a value, and no comment before hint.
		write("js/b/items_bundle.js", "Ext.override(sc.items.Bundle, {\n\t\"titleText\":\"Say \\\"hi\\\": now\",\n\t\"hint\":\"{0} items\"\n});\n");
		a = "js/a/orders_bundle.js/sc.orders.Bundle/";
		b = "js/b/items_bundle.js/sc.items.Bundle/";
	}

	@Test
	public void indexWritesEveryEntryDuplicatesAndWarnings() throws Exception {
		write("js/c/cafe_bundle.js", OBJECTS);
		index(web);
		String c = "js/c/cafe_bundle.js/sc.items.Bundle/";
		// Within each file the entries are expected in key order, with the comment written as a
		// '#' line before the entry it preceded; okText does not appear because its value repeats
		// saveText.
		assertEquals(a + "cancelText:Cancel\n#// paging: {0} first row\n" + a + "pageText:{0} of {1}\n" + a + "saveText:Save\n"
				+ b + "hint:{0} items\n" + b + "titleText:Say \\\"hi\\\": now\n" + c + "cafeText:Caf\u00e9\n"
				+ c + "cfg:{width:100, title:\"Wide, ok\"}\n" + c + "idText:{id:'x'}\n" + c + "titleText:Items\n", read(idx, "bundle-index.properties"));
		// The duplicate map records the kept key followed by the dropped one.
		assertEquals(a + "saveText:" + a + "okText\n", read(idx, "duplicate-keys-map"));
		String warnings = read(idx, "warnings_indexMode.log");
		// Every entry without a preceding comment is expected to produce a MISSING_COMMENT
		// warning.
		assertTrue(warnings, warnings.contains("MISSING_COMMENT: Comment not found for variable \"hint\"")
				&& warnings.contains("MISSING_COMMENT: Comment not found for variable \"cfg\""));
	}

	@Test
	public void mapWritesLocalizedBundlesWithSharedAndMissingEntries() throws Exception {
		write("js/c/cafe_bundle.js", OBJECTS);
		// A file with two Ext.override calls is expected to come back with both blocks translated.
		write("js/d/pair_bundle.js", "Ext.override(sc.d.One, {\"oneText\":\"Save\"});\nExt.override(sc.d.Two, {\"twoText\":\"Items\"});\n");
		index(web);
		map(web);
		String pair = read(web, "localization/fr/FR/js/d/pair_bundle.js");
		assertTrue(pair, pair.contains("Ext.override(sc.d.One, {\n\"oneText\":\"Enregistrer\"\n});")
				&& pair.contains("Ext.override(sc.d.Two, {\n\"twoText\":\"Articles\"\n});"));
		String cafe = read(web, "localization/fr/FR/js/c/cafe_bundle.js");
		assertTrue(cafe, cafe.contains("\"cafeText\":\"Caf\u00e9\"") && cafe.contains("{width:100, title:\"Wide, ok\"}")
				&& cafe.contains("\"idText\":\"{id:'x'}\"") && cafe.contains("\"titleText\":\"Articles\""));
		// The mapped file is expected to join entries with leading commas, keep the comment line,
		// and give okText the translation of saveText, whose value it shared.
		assertEquals("Ext.override(sc.orders.Bundle, {\n\"saveText\":\"Enregistrer\"\n,\"cancelText\":\"Annuler\"\n"
				+ "// paging: {0} first row\n,\"pageText\":\"{0} sur {1}\"\n,\"okText\":\"Enregistrer\"\n});", read(web, "localization/fr/FR/js/a/orders_bundle.js"));
		String items = read(web, "localization/fr/FR/js/b/items_bundle.js");
		// map() drops hint from the French index, so the output keeps the source value and the map
		// log reports the missing entry.
		assertTrue(items, items.contains("\"titleText\":\"Dis \\\"salut\\\": maintenant\"") && items.contains("\"hint\":\"{0} items\""));
		assertTrue(read(idx, "warnings_mapMode_fr_FR.log").contains("MISSING_BUNDLE: Localized bundle-index file missing entry for \"" + b + "hint\""));
	}

	@Test
	public void mapOutputReadsBackWithCommentsAndValuesAsWritten() throws Exception {
		index(web);
		map(web);
		// The French output moves to its own tree, so indexing it produces the same relative keys
		// as the source.
		File back = new File(tmp.getRoot(), "back");
		Files.move(new File(web, "localization/fr/FR").toPath(), back.toPath());
		// A new index directory keeps the re-index apart from the files map() used.
		idx = new File(tmp.getRoot(), "idx2");
		index(back);
		assertEquals(a + "cancelText:Annuler\n#// paging: {0} first row\n" + a + "pageText:{0} sur {1}\n" + a + "saveText:Enregistrer\n"
				+ b + "hint:{0} items\n" + b + "titleText:Dis \\\"salut\\\": maintenant\n", read(idx, "bundle-index.properties"));
	}

	@Test
	public void mapTakesRelativeSourceDir() throws Exception {
		// Path of the web folder relative to the working directory, to check the tools resolve a
		// relative -sourcedir.
		File rel = new File("").getAbsoluteFile().toPath().relativize(web.toPath()).toFile();
		index(rel);
		map(rel);
		assertTrue(read(web, "localization/fr/FR/js/a/orders_bundle.js").contains("\"saveText\":\"Enregistrer\""));
	}

	@Test
	public void updaterConvertsNumberedIndexAfterBundleEdit() throws Exception {
		// the updater's input is the numbered index (N:value) with its context-index, not what -index writes
		idx.mkdirs();
		// Numbered base index; number 2 is Cancel, which the edit below makes the value of
		// closeText.
		write(idx, "bundle-index.properties", "1:Save\n2:Cancel\n3:{0} of {1}\n4:Say \\\"hi\\\": now\n5:{0} items\n6:Caf\u00e9\n");
		// The context index places number 3 at a file, override target and key.
		write(idx, "context-index", "3::" + web + "/js/a/orders_bundle.js::sc.orders.Bundle::pageText\n");
		write(idx, "bundle-index_fr_FR.properties", "1:Enregistrer\n2:Annuler\n3:{0} sur {1}\n4:Dis \\\"salut\\\": maintenant\n5:{0} articles\n6:Caf\u00e9 cr\u00e8me\n");
		// The German file has only numbers 1 to 3, so numbers without a translation must not come
		// out as "null".
		write(idx, "bundle-index_de_DE.properties", "1:Speichern\n2:Abbrechen\n3:{0} von {1}\n");
		write("js/c/cafe_bundle.js", "Ext.override(sc.c.Bundle, {\"cafeText\":\"Caf\u00e9\"});\n");
		String edited = read(web, "js/a/orders_bundle.js").replace("cancelText", "closeText");
		write("js/a/orders_bundle.js", edited);

		// -indexfiles takes several files: the first is attached to the flag and the second
		// follows as a separate argument.
		SCJSBundleFilesUpdater.main(new String[] {"-sourcedir=" + web, "-indexdir=" + idx,
				"-indexfiles=" + new File(idx, "bundle-index_fr_FR.properties"), new File(idx, "bundle-index_de_DE.properties").getPath(), "-prefix=" + web});

		String fr = read(idx, "bundle-index_fr_FR.properties");
		// The expectations pair each number with the key whose source value matches that number's
		// base value: 2 becomes closeText with Annuler, 5 becomes hint, and 6 becomes the new cafe
		// bundle's cafeText.
		assertTrue(fr, fr.contains(a + "closeText:Annuler\n") && fr.contains("#// paging: {0} first row\n" + a + "pageText:{0} sur {1}\n")
				&& fr.contains(b + "hint:{0} articles\n") && !fr.contains("cancelText") && fr.contains("sc.c.Bundle/cafeText:Caf\u00e9 cr\u00e8me\n"));
		String de = read(idx, "bundle-index_de_DE.properties");
		assertTrue(de, de.contains(a + "pageText:{0} von {1}\n") && !de.contains("null"));
		String base = read(idx, "bundle-index.properties");
		assertTrue(base, base.startsWith(a + "closeText:Cancel\n") && base.contains(a + "pageText:{0} of {1}\n"));
		assertTrue(read(idx, "keys_updated").contains("2:" + a + "closeText\n"));
		assertTrue(read(idx, "update_fr_FR.log").contains("Converted INDEX: \"2\" to  key \"" + a + "closeText\" with value \"Annuler\"."));
		assertEquals("", read(idx, "update_warnings.log"));
	}

	/**
	 * Uses the source directory as the prefix, so keys start at js/ instead of holding the
	 * temporary path.
	 */
	private void index(File src) throws Exception {
		SCJSBundleUtil.main(new String[] {"-index", "-sourcedir=" + src, "-indexdir=" + idx, "-prefix=" + src});
	}

	private void map(File src) throws Exception {
		// Builds the French index by text replacement over the base index; Save becomes
		// Enregistrer and Cancel becomes Annuler, " of " becomes " sur ", Items becomes Articles,
		// the quoted title is translated, and every hint line is removed.
		String fr = read(idx, "bundle-index.properties").replace(":Save\n", ":Enregistrer\n").replace(":Cancel\n", ":Annuler\n")
				.replace(" of ", " sur ").replace(":Items\n", ":Articles\n").replace("Say \\\"hi\\\": now", "Dis \\\"salut\\\": maintenant").replaceAll(".*hint:.*\n", "");
		write(idx, "bundle-index_fr_FR.properties", fr + "\n"); // the copy comes back with a blank last line
		SCJSBundleUtil.main(new String[] {"-map", "-sourcedir=" + src, "-indexdir=" + idx,
				"-indexfiles=" + new File(idx, "bundle-index_fr_FR.properties"), "-prefix=" + src});
	}

	private void write(String path, String text) throws IOException {
		write(web, path, text);
	}

	/**
	 * Creates the parent directories first, so any relative path can be written.
	 */
	private static void write(File dir, String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the whole file as UTF-8, the charset write() uses.
	 */
	private static String read(File dir, String path) throws IOException {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}
}
