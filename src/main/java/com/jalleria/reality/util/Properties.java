package com.jalleria.reality.util;

import com.jalleria.util.Util;

import java.io.IOException;

/**
 * The settings of the library, read from reality.properties, which is
 * looked for where Util.locateFile looks.
 */
public class Properties extends java.util.Properties
{
	public static final long serialVersionUID = 0L;

	/**
	 * Loads reality.properties.
	 *@throws IOException when the file is not found or can not be read.
	 */
	public Properties() throws IOException
	{
		super(Util.loadPropertyFile("reality.properties"));
	}
}
