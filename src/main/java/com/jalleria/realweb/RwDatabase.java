package com.jalleria.realweb;

import com.jalleria.comms.dda.DDAConnectionSpec;
import com.jalleria.reality.util.Properties;
import com.jalleria.util.IniFiles;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

/**
 * <b>RwDatabase</b> - extends <b>DDAConnectionSpec</b>.
 *
 *<p>
 * configurable connection info read from ini file.
 */

public class RwDatabase extends DDAConnectionSpec implements Cloneable
{
	public static final String iniFile = "realweb.ini";
	private static String iniFilePath;	// in properties file

	static IniFiles INI = null;
	static long updateTime = 0;

	static Hashtable table = new Hashtable();
	static boolean updated = true;

	int timeout;
	boolean persistent, noUser, noAccount;

	String onConnect;
	String onDisconnect;
	String loginPage;
	String timeoutPage;
	String loginFailed;

///////////////////////////////////////////////////////////////////////////////

	private String section;
	private long readTime;

///////////////////////////////////////////////////////////////////////////////
// constructor, passed a section name
///////////////////////////////////////////////////////////////////////////////

	private RwDatabase(String name) throws RealWebException
	{
		section = name;
		loadSection();
	}

///////////////////////////////////////////////////////////////////////////////
// save and set flags to reload
///////////////////////////////////////////////////////////////////////////////

	public static void saveIni(IniFiles I) throws IOException
	{
		synchronized(iniFile)
		{
			updateTime = new Date().getTime();
			updated = true;

			I.saveIni();
		}
	}

///////////////////////////////////////////////////////////////////////////////
// accessor to return file path and name from properties file
///////////////////////////////////////////////////////////////////////////////

	public static String getIniFilePath()
	{
		if(iniFilePath == null)
		{
			String iniPath = "."; // default directory

			try
			{
				Properties properties = new Properties();
				iniPath = properties.getProperty("realweb.ini.path", ".");
				properties = null;
			}
			catch(IOException e)
			{
				System.err.println(e);
			}

			iniFilePath = iniPath + System.getProperty("file.separator") + iniFile;
			System.err.println("iniFilePath='" + iniFilePath + "'");
		}

		return iniFilePath;
	}

///////////////////////////////////////////////////////////////////////////////
// load section, if.ini file updated then reload it.
///////////////////////////////////////////////////////////////////////////////

	private void loadSection() throws RealWebException
	{
		synchronized(iniFile)
		{
			if(INI == null)
			{
				INI = new IniFiles(getIniFilePath());
			}

			if(updated)
			{
				if(!INI.loadIni())
				{
					throw new RealWebException(
						"Cannot open ini file " + iniFilePath);
				}

				updated = false;
			}

			loadIniVars();
			readTime = updateTime + 1;
		}
	}

///////////////////////////////////////////////////////////////////////////////
// static builder method to get section, check if it has been read before
// if it has, then reload it if the ini file has been saved since.
// Each caller gets its own copy, which it may fill with a request's login.
///////////////////////////////////////////////////////////////////////////////

	public static RwDatabase getIniVars(String section) throws RealWebException
	{
		if(table == null)
		{
			table = new Hashtable();
			updated = true;
			updateTime = 0;
		}

		RwDatabase db = (RwDatabase) table.get(section);
		if(db != null)
		{
			if(db.readTime <= updateTime)
			{
				db.loadSection();
			}

			return db.copy();
		}

		db = new RwDatabase(section);
		table.put(section, db);

		return db.copy();
	}

///////////////////////////////////////////////////////////////////////////////
// copy taken while no reload rewrites the section
///////////////////////////////////////////////////////////////////////////////

	private RwDatabase copy()
	{
		synchronized(iniFile)
		{
			try
			{
				return (RwDatabase) clone();
			}
			catch(CloneNotSupportedException e)
			{
				throw new InternalError(e.toString());
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// read the connection details of the section, database and host are required
///////////////////////////////////////////////////////////////////////////////

	private void loadIniVars() throws RealWebException
	{
		database = INI.getValue(section, "Database");
		user = INI.getValue(section, "User");

		String s = INI.getValue(section, "UserPwd");
		if(s.length() != 0) user += ("," + s);

		account = INI.getValue(section, "Account");

		s = INI.getValue(section, "AccountPwd");
		if(s.length() != 0) account += ("," + s);

		host = INI.getValue(section, "Host");
		port = INI.getIntValue(section, "Port");

		if(database.length() == 0 ||
			host.length() == 0)
				throw new RealWebException("Missing entry in ini file");

		timeout = INI.getIntValue(section, "Timeout");

		persistent = INI.getValue(section, "Persistent").equals("on");

		// these values are retrieved here to save return trips to the ini file
		// in the RealWeb subroutines

		onConnect = INI.getValue(section, "ConnectNot");
		onDisconnect = INI.getValue(section, "DisconnectNot");

		loginPage = INI.getValue(section, "LoginPage");
		timeoutPage = INI.getValue(section, "TimeoutPage");
		loginFailed = INI.getValue(section, "LoginFailed");

		noUser = user.length() == 0;
		noAccount = account.length() == 0;
	}

	public static void destroy()
	{
		table.clear();
		table = null;
		iniFilePath = null;
		INI = null;
	}

}
