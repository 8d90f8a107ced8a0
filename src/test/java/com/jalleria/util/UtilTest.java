/*
 * Checks Util's percent escaping, its lookup of property files, and Diag's text and hex dumps of
 * bytes that hold marks.
 */
package com.jalleria.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class UtilTest {

	@Test
	public void escapeAndUnescapeAreInverse() {
		String text = "a b,c;d\r\n\t100%";
		String escaped = Util.escape(text);

		// Space, comma, semicolon, CR, LF, tab and percent become %XX in upper-case hex; letters
		// and digits stay as they are.
		assertEquals("a%20b%2Cc%3Bd%0D%0A%09100%25", escaped);
		assertEquals(text, Util.unescape(escaped));
	}

	@Test
	public void unescapeKeepsPercentZeroZero() {
		// %00 is left as it is rather than turned into a zero byte.
		assertEquals("%00", Util.unescape("%00"));
	}

	@Test
	public void propertyFilesAreFoundInEtc() throws IOException {
		// locateFile finds reality.properties, whose plid.modifier is java.
		assertEquals("java", Util.loadPropertyFile("reality.properties").getProperty("plid.modifier"));
	}

	@Test(expected = IOException.class)
	public void missingPropertyFileThrows() throws IOException {
		Util.locateFile("no-such.properties");
	}

	@Test
	public void dumpsShowMarksAndHex() {
		byte[] buf = { 'a', -2, -3, -4, -1, 1, -100 };
		// Bytes -2, -3, -4 and -1, which are FE, FD, FC and FF, print as ^, [, ! and ~; 1 and -100
		// print as dots.
		assertEquals("a^[!~..", Diag.bufToString(buf, 0, buf.length));

		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			Diag.Dumper(buf, 0, buf.length);
		} finally {
			System.setErr(stderr);
		}
		String row = "61 FE FD FC FF 01 9C ";
		// The hex part is padded with spaces to 48 columns, then two spaces and the same text
		// bufToString gives; CR is removed so the check holds with either line separator.
		assertEquals("Start 0  Len 7\n" + row + " ".repeat(48 - row.length()) + "  a^[!~..\n",
				err.toString().replace("\r", ""));
	}
}
