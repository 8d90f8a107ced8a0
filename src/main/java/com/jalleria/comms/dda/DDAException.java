/*
 * An IOException that carries a numeric DDA error code along with a description; a code of 0 means
 * no code was given.
 */
package com.jalleria.comms.dda;

import java.io.IOException;

public class DDAException extends IOException
{
	public static final long serialVersionUID = 0L;

	// Pre-defined Error codes
	public static final int INVALID_PSWD = 1001;
	public static final int INVALID_FUNCTION = 1002;
	public static final int INVALID_REFERENCE = 1003;
	public static final int INVALID_QUAL_LEN = 1004;
	public static final int INVALID_REC_MODE = 1004;
	public static final int MESSAGE_OUTSTANDING = 1005;

	public DDAException(int e, String s)
	{
		super();

		errCode = e;
		desc = s;
	}

	public DDAException (String s)
	{
		super();

		errCode = 0;
		desc = s;
	}

	/**
	 * Gives just the description when the code is 0, otherwise prefixes it, so code 1001 yields
	 * "[1001]  " followed by the text.
	 */
	public String toString()
	{
		if (errCode == 0) return desc;

		return "[" + errCode + "]  " + desc;
	}

	public int getErrCode()
	{
		return errCode;
	}

	private String desc;
	private int errCode;
}
