/*
 * Describes a subroutine's parameters and hands out RSCParam objects by 1-based position or by
 * name. The format string is parsed on first need into a name-to-position table and a list of
 * parameter slots. get(int) fills empty slots with unnamed params and keeps them. The descriptor
 * is its own Enumeration through elements(), with one shared cursor.
 */
package com.jalleria.reality.rsc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class RSCDescriptor implements Enumeration {

	public int reference;

	protected int paramCount;

	protected String format;

	/**
	 * 1-based cursor, shared by every enumeration that elements() returns.
	 */
	private int index;

	private String subName;

	private Hashtable table;

	private Vector params;

	public RSCDescriptor(String name, int reference, int paramCount,
			String format) {
		this.subName = name;
		this.reference = reference;
		this.paramCount = paramCount;
		this.format = format;
		this.params = new Vector();
		params.setSize(this.paramCount);
	}

	public RSCDescriptor(String name) {
		this.subName = name;
		this.reference = -1;
		// -1 marks an unknown count, so hasMoreElements and getNumParams fall back to
		// params.size().
		this.paramCount = -1;
		this.format = null;
		this.params = new Vector();
	}

	public String getName() {
		return this.subName;
	}

	void parseFormat() throws RSCException {

		if (format == null) {
			throw new RSCException("subroutine '" + subName
					+ "' not described");
		}

		table = new Hashtable();

		// parameter list between the brackets, comma separated
		StringTokenizer tokenizer = new StringTokenizer(format.substring(format
				.indexOf("(") + 1, format.indexOf(")")), ",", false);
		
		// Positions are 1-based and advance by each parameter's size, so "(a,b[3],c[2:4])" puts a
		// at 1, b at 2 and c at 5, leaving nextPosition at 13.
		int nextPosition = 1;
		while (tokenizer.hasMoreTokens()) {
			
			RSCParam param = null;
			
			String paramDescriptor = tokenizer.nextToken();
			
			int openBracket = paramDescriptor.indexOf('[');
			int size;
			String paramName;
			
			if (openBracket != -1) {
				// array
				String paramDimension = paramDescriptor.substring(
						openBracket + 1, paramDescriptor.length() - 1);

				// The dimension text drops the token's last character, taken as the closing ']'.
				paramName = paramDescriptor.substring(0, openBracket);
				int colon = paramDimension.indexOf(":");

				// "2:4" takes rows*cols = 8 slots, while a single size n becomes a 1-row, n-column
				// param.
				if (colon != -1) {
					int rows = Integer.parseInt(paramDimension.substring(0,
							colon));
					int cols = Integer.parseInt(paramDimension
							.substring(colon + 1));
					size = rows * cols;
					param = new RSCParam(paramName, nextPosition, rows, cols);
				} else {
					size = Integer.parseInt(paramDimension);
					param = new RSCParam(paramName, nextPosition, size);
				}

			} else {
				// simple
				paramName = paramDescriptor;
				size = 1;
				param = new RSCParam(paramName, nextPosition);
			}

			Integer position = new Integer(nextPosition);
			table.put(paramName, position);
			
			// make sure that params is large enough.
			if (nextPosition >= params.size()) {
				params.setSize(nextPosition);
			}
			// Only the start slot of an array is set. The slots it spans stay null until get(int)
			// fills them, and nextElement hands out an unnamed parameter for each until then.
			params.set(nextPosition - 1, param);
				
			nextPosition += size;
		}

	}

	// Enumeration methods
	public Enumeration elements() {
		// Resetting the cursor restarts any enumeration already handed out, since all of them are
		// this object.
		index = 1;
		return this;
	}

	public boolean hasMoreElements() {
		// A parse failure is swallowed and table stays null, so the next call retries and the
		// count comes from the stored slots.
		try {
			if (table == null)
				parseFormat();
		} catch (RSCException e) {
		}
		
		return index <= (paramCount >= 0 ? paramCount : params.size());
	}

	public Object nextElement() {
		RSCParam p;

		if (index <= params.size() && params.get(index - 1) != null) {
			p = (RSCParam) params.get(index - 1);
		} else {
			// Past the stored slots, or for a slot still empty, an unnamed parameter is returned
			// but not kept.
			p = new RSCParam("", index);
		}
		index++;
		return p;
	}

	public RSCParam get(String name) throws RSCException {

		if (table == null)
			parseFormat();

		Integer position = (Integer) table.get(name);
		if (position == null)
			throw new RSCException("no such parameter '" + name + "'");

		return get(position.intValue());
	}

	public RSCParam get(int index) throws RSCException {

		// Only a positive paramCount caps the index; 0 or -1 leave it open, and the list grows to
		// fit.
		if (paramCount > 0 && index > paramCount)
			throw new RSCException("subroutine only takes " + paramCount
					+ " params");

		if (index < 1)
			throw new RSCException("parameter index starts at 1");
		index--;

		if (index >= params.size()) {
			params.setSize(index + 1);
		}

		RSCParam p = (RSCParam) params.get(index);
		// Empty slots, including those an array spans, get an unnamed param that is stored, so
		// later calls return the same object.
		if (p == null) {
			p = new RSCParam("", index + 1);
			params.set(index, p);
		}
		
		return p;
	}

	public int getNumParams() {

		// Unlike hasMoreElements, a paramCount of 0 falls through to the slot count here.
		if (paramCount > 0)
			return paramCount;

		return params.size();
	}

}
