/*
 * An IOException carrying an error code and a description; toString shows only the description,
 * after "RealWeb error: ".
 */
package com.jalleria.realweb;

import java.io.IOException;

/**
 * <b>RealWebException</b> - RealWeb exception
 */

public class RealWebException extends IOException
{
	int errCode;
	String description;

	public RealWebException(int e, String s)
	{
		errCode = e;
		description = s;
	}

	/**
	 * Leaves errCode at its default of 0.
	 */
	public RealWebException(String s)
	{
		description = s;
	}

	public String toString()
	{
		String s = "RealWeb error: ";
		s += description;
		return s;
	}
}
