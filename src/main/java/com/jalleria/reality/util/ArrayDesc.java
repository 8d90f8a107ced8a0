/*
 * Offset and length of one delimited segment, with lazily built child segments.
 */
package com.jalleria.reality.util;

import java.util.Vector;

class ArrayDesc {
	int start;
	int len;
	Vector sub;

	protected ArrayDesc(int s, int l) {
		start = s;
		len = l;
		sub = null;
	}
}
