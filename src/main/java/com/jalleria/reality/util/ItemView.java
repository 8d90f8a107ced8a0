/*
 * Splits a byte item into three levels of delimited segments (attributes, values and subvalues)
 * and copies any one segment out by 1-based indices. The constructor scans only the first level.
 * Each deeper level is scanned on first access and cached in the parent ArrayDesc's sub list.
 * Indices past the end resolve to an empty segment, giving a zero-length result.
 */
package com.jalleria.reality.util;

import com.jalleria.util.Diag;
import com.jalleria.util.Util;

import java.util.Vector;

/** 
 * Used to package utility routines for VM separated strings
 *
 */

public class ItemView {
 
	/**
	 * SM also acts as a terminator when it is the last byte of a scanned range.
	 */
	public final static byte SM  = (byte)0xff;
	public final static byte AM  = (byte)0xfe;
	public final static byte VM  = (byte)0xfd;
	public final static byte SVM = (byte)0xfc;

	private byte[] item;
	private Vector desc;
	private byte delim1;
	private byte delim2;
	private byte delim3;
	
	public ItemView(byte[] item) {
		this(item, AM, VM, SVM);
	}

	public ItemView(byte[] item, byte delim1, byte delim2, byte delim3) {

		this.item = item;
		
		// Attributes are split with the delim1 argument, and delim2 and delim3 are kept for the
		// deeper scans.
		desc = populate(0, item.length, delim1);
		
		this.delim2 = delim2;
		this.delim3 = delim3;
	}

	/**
	 * Returns all the bytes in the item
	 */
	public byte[] getAll() {
		return item;
	}

	/**
	 * Returns length of item
	 */
	public int getLength() {
		return item.length;
	}

	private ArrayDesc getAttrDesc(int a) {
		a--;
		// A past-the-end index gets a fresh empty descriptor that caches nothing. An index below 1
		// gives a negative Vector index, which throws.
		if (a >= desc.size()) return new ArrayDesc(0,0);

		return (ArrayDesc)desc.get(a);
	}

	private ArrayDesc getValueDesc(int a, int v) {
		return getDesc(getAttrDesc(a),v,delim2);
	}

	private ArrayDesc getSubValueDesc(int a, int v, int s) {
		return getDesc(getValueDesc(a,v),s,delim3);
	}

	private ArrayDesc getDesc(ArrayDesc vec, int element, byte delim) {

		// Scans the parent range once, and later calls reuse the result.
		if (vec.sub == null) {
			vec.sub = populate(vec.start,vec.len,delim);
		}

		element--;
		if (element >= vec.sub.size()) return new ArrayDesc(0,0);

		return (ArrayDesc)vec.sub.get(element);
	}

	public byte[] get(int a) {
		ArrayDesc attr = getAttrDesc(a);
		byte[] bytes = new byte[attr.len];
		System.arraycopy(item,attr.start,bytes,0,attr.len);
		return bytes;
	}

	public int copy(int a, byte[] buf, int pos) {
		ArrayDesc attr = getAttrDesc(a);
		// arraycopy throws if buf lacks room for the segment from pos.
		System.arraycopy(item, attr.start, buf, pos, attr.len);
		return attr.len;
	}

	public byte[] get(int a, int v) {
		ArrayDesc val = getValueDesc(a,v);
		byte[] bytes = new byte[val.len];
		System.arraycopy(item,val.start,bytes,0,val.len);
		return bytes;
	}

	public int copy(int a, int v, byte[] buf, int pos) {
		ArrayDesc val = getValueDesc(a,v);
		System.arraycopy(item, val.start, buf, pos, val.len);
		return val.len;
	}



	public byte[] get(int a, int v, int s) {
		ArrayDesc subVal = getSubValueDesc(a,v,s);
		byte[] bytes = new byte[subVal.len];
		System.arraycopy(item, subVal.start, bytes, 0, subVal.len);
		return bytes;
	}

	public int copy(int a, int v, int s, byte[] buf, int pos) {
		ArrayDesc subVal = getSubValueDesc(a,v,s);
		System.arraycopy(item, subVal.start, buf, pos, subVal.len);
		return subVal.len;
	}
	public int numAttributes() {
		return desc.size();
	}

	public int numValues(int a) {
		ArrayDesc attr = getAttrDesc(a);
		if (attr.sub == null)
			attr.sub = populate(attr.start, attr.len, delim2);
		return attr.sub.size();
	}

	public int numSubValues(int a, int v) {
		ArrayDesc val = getValueDesc(a,v);
		if (val.sub == null)
			val.sub = populate(val.start, val.len, delim3);
		return val.sub.size();
	}

	/**
	 * delim is an int that receives a byte, and sign extension keeps item[i] == delim matching; AM
	 * arrives as -2.
	 */
	private Vector populate(int pos, int len, int delim) {
		Vector result = new Vector();
		if (len == 0)
			return result;

		int i;
		int j = pos;
		// Each delimiter closes the segment before it, so in "a1 AM a2 AM a3" the AMs at 2 and 5
		// give (0,2) and (3,2).
		for (i=pos;i<pos+len;i++) {
			if (item[i] == delim) {
				result.addElement(new ArrayDesc(j,i-j));
				j = i+1;
			}
		}

		// a trailing segment mark ends the last element
		i--;
		// The last byte decides the tail. A trailing SM is left out, and "a3" then still gives
		// (6,2). A trailing delimiter adds no empty segment.
		if (item[i] == SM) {
			result.addElement(new ArrayDesc(j,i-j));
		}
		else if (item[i] != delim) {
			result.addElement(new ArrayDesc(j,i-j+1));
		}
	
		return result;
	}



	protected void trace(String s) {
		System.out.println(s);
	}

	/**
	 * Prints five sample items. Values are printed only when an attribute has more than one, and
	 * subvalues only for the first value.
	 */
	public static void main(String args[]) {
		
		char SVMC = (char) (SVM&0xff);
		char VMC = (char) (VM&0xff);
		char AMC = (char) (AM&0xff);
		char SMC = (char) (SM&0xff);
		
		String[] items = {
			
			"a1a2a3",
			"a1"+AMC+"a2"+AMC+"a3",
			"a1"+AMC+"a2"+AMC+"a3"+SMC,
			"a1"+AMC+"v1"+VMC+"v2"+VMC+"v3"+AMC+"a3",
			"a1"+AMC+"v1"+SVMC+"v2"+SVMC+"v3"+AMC+"a3"			
		};
		
		for (int i=0;i<items.length;i++) {
			String item = items[i];
			
			System.out.println("Test "+(i+1));
			
			System.out.println("String '"+Diag.bufToString(Util.getBytes(item),0,item.length())+"'");

			ItemView v = new ItemView(Util.getBytes(item));
			
			for (int j=1;j<=v.numAttributes();j++) {
				System.out.println("Attribute "+j+" '"+Util.toString(v.get(j))+"'");
				
				if (v.numValues(j) > 1) {
					System.out.println("Num Values "+v.numValues(j));

					for (int k=1;k<=v.numValues(j);k++) {
						System.out.println("Attribute "+j+" Value "+k+" '"+Util.toString(v.get(j,k))+"'");
					}
				}

				if (v.numSubValues(j,1) > 1) {
					System.out.println("Num Subvalues "+v.numSubValues(j,1));

					for (int k=1;k<=v.numSubValues(j,1);k++) {
						System.out.println("Attribute "+j+" SubValue "+k+" '"+Util.toString(v.get(j,1,k))+"'");
					}
				}
			}
			System.out.println("");
		}
	}

}
