package com.jalleria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void escapeAndUnescapeAreInverse() {
		String text = "a b,c;d\r\n\t100%";
		String escaped = Util.escape(text);

		assertEquals("a%20b%2Cc%3Bd%0D%0A%09100%25", escaped);
		assertEquals(text, Util.unescape(escaped));
	}

	@Test
	public void unescapeKeepsPercentZeroZero() {
		assertEquals("%00", Util.unescape("%00"));
	}
}
