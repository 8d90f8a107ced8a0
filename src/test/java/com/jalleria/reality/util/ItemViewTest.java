package com.jalleria.reality.util;

import static org.junit.Assert.assertEquals;

import com.jalleria.util.Util;

import org.junit.Test;

public class ItemViewTest {

	private static ItemView view(String item) {
		return new ItemView(Util.getBytes(item));
	}

	private static String text(byte[] bytes) {
		return Util.toString(bytes);
	}

	@Test
	public void splitsAttributesValuesAndSubvalues() {
		// Attribute 2 is v1, a value mark, then v2 with subvalue s2, so it has 2 values and its
		// value 2 has 2 subvalues.
		ItemView v = view("a1\u00fev1\u00fdv2\u00fcs2\u00fea3");

		assertEquals(3, v.numAttributes());
		assertEquals("a3", text(v.get(3)));
		assertEquals(2, v.numValues(2));
		assertEquals("v1", text(v.get(2, 1)));
		assertEquals(2, v.numSubValues(2, 2));
		assertEquals("s2", text(v.get(2, 2, 2)));
		// An attribute past the last gives an empty array, not an exception.
		assertEquals(0, v.get(4).length);
	}

	@Test
	public void trailingMarksAddNoEmptyElement() {
		assertEquals(3, view("a1\u00fea2\u00fea3\u00fe").numAttributes());

		ItemView v = view("a1\u00fea2\u00fea3\u00ff");
		assertEquals(3, v.numAttributes());
		assertEquals("a3", text(v.get(3)));
	}
}
