/*
 * Carries the host, port, database, user and account that DDATcp copies into its session settings
 * when built from a spec. Each constructor without a port argument uses DEFAULT_PORT, and those
 * without a host use localhost.
 */
package com.jalleria.comms.dda;

/**
 *  Maintains the common elements required to establish a link return DDA clients
 * 
 */
 
public class DDAConnectionSpec
{
	public static final int DEFAULT_PORT = 1203;
	/**
	 * Leaves database, user and account null until they are assigned through the public fields.
	 */
	public DDAConnectionSpec ()
	{
		this.host = "localhost";
		this.port = DEFAULT_PORT;
		this.database = null;
		this.user = null;
		this.account = null;
	}
	public DDAConnectionSpec (String host, String database, String user, String account)
	{
		this.host = host;
		this.database = database;
		this.user = user;
		this.account = account;
		this.port = DEFAULT_PORT;
	}
	public DDAConnectionSpec (String database, String user, String account)
	{
		this.host = "localhost";
		this.database = database;
		this.user = user;
		this.account = account;
		this.port = DEFAULT_PORT;
	}

	public DDAConnectionSpec (String host, int port, String database, String user, String account)
	{
		this.host = host;
		this.database = database;
		this.user = user;
		this.account = account;
		this.port = port;
	}

	public String host;
	public int port;
	public String database;
	public String user;
	public String account;
	
}
