package com.jalleria.reality.rsc;

import com.jalleria.util.Util;

/**
 * Handles parameter objects.
 * 
 */
public class RSCParam {
	
	/**
	 * Only IN, OUT and INOUT can be set. UNKNOWN is never accepted by setDirection.
	 */
	public static final int	IN = 0;
	public static final int	OUT = 1;
	public static final int	INOUT = 2;
	public static final int	UNKNOWN = 3;
	
	private int direction = INOUT;

	/**
	 * A rows x columns grid of byte arrays. Every cell starts as an empty array, not null, so a
	 * value that was never set reads back as zero bytes.
	 */
	private byte[][][] value;
	private String name;
	private int startPosition;
	private int elementCount;
	private int elementIndex;
	private int rows;
	private int columns;
	
	public RSCParam(String name, int position) {
		this(name, position, 1, 1);
	}
	
	/**
	 * Public constructors always give one row. An array of size n becomes 1 x n.
	 */
	public RSCParam(String name, int position, int size) {
		this(name, position, 1, size);
	}
	
	RSCParam(String name, int position, int rows, int columns) {
		this.name = name;
		this.rows = rows;
		this.columns = columns;
		this.startPosition = position;
		value = new byte[rows][columns][];
		for (int i=0;i<rows;i++) {
			for (int j=0;j<columns;j++) {
				value[i][j] = new byte[0];
			}
		}
	}
	
	/**
	 * @return The parameter name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return The parameter position.
	 */
	public int getPosition() {
		return startPosition;
	}

	/**
	 * Set the direction must be either IN, OUT or INOUT.
	 */
	public void setDirection(int direction) {
		// Values outside 0..2 are silently ignored and the previous direction is kept.
		if (direction >= 0 && direction <=2) {
			this.direction = direction;
		}
	}

	/**
	 * Get the direction, must be either IN, OUT or INOUT.
	 */
	public int getDirection() {
		return direction;
	}
	
	/**
	 * Get the parameter value.
	 * @return The parameter value.
	 */
	public byte[] getValue() {
		return getValue(0,0);
	}

	/**
	 * Get the parameter value as a String.
	 * @return The parameter value.
	 * @see #getValue()
	 */
	public String getString() {
		return Util.toString(getValue(0,0));
	}

	/**
	 * Set the parameter value.
	 * @param value The value as a String.
	 * @see #setValue(byte[] value)
	 */
	public void setValue(String value) {
		setValue(0,0,Util.getBytes(value));
	}

	/**
	 * Set the parameter value.
	 * @param value The value as a byte array.
	 * @see #setValue(String value)
	 */
	public void setValue(byte[] value) {
		// Stores the caller's array itself, so later changes to it show through.
		setValue(0,0,value);
	}

	/**
	 * Get the parameter value for an array parameter.
	 * @param v The row in the array.
	 * @param s The column in the array.
	 * @return The parameter value, or null if out of range.
	 * @see #getValue()
	 */
	private byte[] getValue(int v, int s) {
		// Only the upper bounds are checked here.
		if (v >= rows || s >= columns) return null;
		
		return value[v][s];
	}

	/**
	 * Set the parameter value.
	 * @param value The value as a byte array.
	 * @param start The start byte position in the specified array.
	 * @param length The length of the bytes to be used from the specified array.
	 * @see #setValue(byte[] value)
	 */
	public void setValue(byte[] value, int start, int length) {
		// Copies the slice, so the caller's array can be reused afterwards. For example, start 2
		// and length 3 take bytes 2..4.
		byte[] bytes = new byte[length];
		System.arraycopy(value, start, bytes, 0, length);
		setValue(0,0,bytes);
	}

	/**
	 * Set the parameter value for this array parameter.
	 * @param v The row in the array.
	 * @param s The column in the array.
	 * @param value The value to assign.
	 * @see #setValue(byte[] value)
	 */
	private void setValue(int v, int s, byte[] value) {
		if (v >= rows || s >= columns) return;

		this.value[v][s] = value;
	}

	public String toString() {
		// For a 3-element array named B this gives "B[1,3]".
		return name+"["+rows+","+columns+"]";
	}

}
