package com.jalleria.comms.pooledconnections;

import java.io.IOException;

/**
 * Thrown when a pooled connection can not be had: the server refused the
 * authentication, or no connection came free in time.
 */
public class AuthenticationException extends IOException
{
	public static final long serialVersionUID = 0L;

	public AuthenticationException(String s)
	{
		super(s);
	}
}
