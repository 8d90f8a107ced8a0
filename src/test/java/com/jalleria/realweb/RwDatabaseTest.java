/*
 * Checks that RwDatabase keeps the ini values it has read until saveIni writes the file, and reads
 * the section again after that.
 */
package com.jalleria.realweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalleria.util.IniFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class RwDatabaseTest {

	@Test
	public void sectionIsReadAgainAfterSave() throws IOException {
		String path = RwDatabase.getIniFilePath();
		IniFiles original = new IniFiles(path);
		assertTrue(original.loadIni());
		// The test expects the Pooled section's Timeout to be 60 before any change.
		assertEquals(60, RwDatabase.getIniVars("Pooled").timeout);

		Path file = Paths.get(path);
		String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		try {
			Files.write(file, text.replace("Timeout=60", "Timeout=61").getBytes(StandardCharsets.ISO_8859_1));
			// The file was changed directly, not through saveIni, so the value read before is
			// still used.
			assertEquals(60, RwDatabase.getIniVars("Pooled").timeout);

			IniFiles edited = new IniFiles(path);
			assertTrue(edited.loadIni());
			// saveIni writes edited's lines, which hold the changed text, and the section read
			// afterwards gives 61.
			RwDatabase.saveIni(edited);
			assertEquals(61, RwDatabase.getIniVars("Pooled").timeout);
		} finally {
			// original holds the lines read first, so saving it puts Timeout=60 back even when an
			// assertion fails.
			RwDatabase.saveIni(original);
		}
	}
}
