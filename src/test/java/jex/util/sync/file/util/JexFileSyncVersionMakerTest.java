/*
 * Builds a temporary tree of groups, each with a ROOT folder and optional items/<id>/ROOT folders,
 * runs JexFileSyncVersionMaker on one group and then on the whole tree, and reads the resulting
 * version.prop files. Each entry maps a path relative to ROOT, with forward slashes, to the
 * lowercase hex MD5 of that file's content.
 */
package jex.util.sync.file.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JexFileSyncVersionMakerTest {

	@TempDir
	Path root;

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static Properties load(Path file) throws Exception {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(file.toFile())) {
			prop.load(in);
		}
		return prop;
	}

	/**
	 * Lowercase hex MD5 of the platform-default bytes of text, the form version.prop entries are
	 * compared against.
	 */
	private static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
	}

	@Test
	void writesGroupAndItemVersionFiles() throws Exception {
		write(root.resolve("G1/ROOT/a.txt"), "group a");
		write(root.resolve("G1/ROOT/sub/b.txt"), "group b");
		write(root.resolve("G1/items/I1/ROOT/a.txt"), "item a");
		write(root.resolve("G2/ROOT/c.txt"), "other");

		// The string overload works only on the named group, so G2 stays without a version file.
		assertTrue(new JexFileSyncVersionMaker().makeVersion(root.toString(), "G1"));
		assertTrue(root.resolve("G1/version.prop").toFile().exists());
		assertFalse(root.resolve("G2/version.prop").toFile().exists());

		assertTrue(new JexFileSyncVersionMaker().makeVersion(root.toFile()));
		Properties group = load(root.resolve("G1/version.prop"));
		// Only the two files under G1/ROOT count; the items folder is kept out of the group file.
		assertEquals(2, group.size());
		assertEquals(md5("group a"), group.getProperty("a.txt"));
		assertEquals(md5("group b"), group.getProperty("sub/b.txt"));

		Properties item = load(root.resolve("G1/items/I1/version.prop"));
		assertEquals(1, item.size());
		assertEquals(md5("item a"), item.getProperty("a.txt"));
		assertEquals(md5("other"), load(root.resolve("G2/version.prop")).getProperty("c.txt"));
	}
}
