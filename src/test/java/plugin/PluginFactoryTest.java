/*
 * Checks PluginFactory's static path rules on plain strings. It covers which prefixes mark a
 * built-in or an embedded sample, how fromPath derives name, path and location, and that only
 * createDefault's placeholder counts as internal.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The path rules the sample pool, the collector and the export folders rest on. */
public class PluginFactoryTest {

	@Test
	public void tellsBuiltInEmbeddedAndFilePathsApart() {
		// A factorysamples: prefix marks a built-in. A :: separator marks a sample inside a .gpp
		// file, which is not a built-in.
		assertTrue(PluginFactory.isBuiltIn("factorysamples:TR-909/kick.wav"));
		assertFalse(PluginFactory.isBuiltIn("/sdcard/samples/kick.wav"));
		assertFalse(PluginFactory.isBuiltIn("/sdcard/a.gpp::kick.wav"));
		assertTrue(PluginFactory.isEmbeddedPath("/sdcard/a.gpp::kick.wav"));
		assertFalse(PluginFactory.isEmbeddedPath("factorysamples:kick.wav"));
	}

	@Test
	public void keyIsThePathAndNameDropsFolderAndExtension() {
		Annotation file = PluginFactory.fromPath("/sdcard/samples/snare.v2.wav");
		assertEquals("/sdcard/samples/snare.v2.wav", file.path);
		assertEquals(file.path, file.location);
		// snare.v2 shows that only the last extension is dropped. The two lines below show the
		// name is also taken after the :: and factorysamples: separators.
		assertEquals("snare.v2", file.name);
		assertEquals("kick", PluginFactory.fromPath("/sdcard/a.gpp::kick.wav").name);
		assertEquals("hat", PluginFactory.fromPath("factorysamples:hat.wav").name);
	}

	@Test
	public void onlyThePlaceholderIsInternal() {
		Annotation placeholder = PluginFactory.createDefault();
		assertTrue(placeholder.placeholder);
		assertTrue(PluginFactory.isInternal(placeholder.path));
		assertFalse(PluginFactory.isInternal("factorysamples:kick.wav"));
		assertFalse(PluginFactory.fromPath("factorysamples:kick.wav").placeholder);
	}
}
