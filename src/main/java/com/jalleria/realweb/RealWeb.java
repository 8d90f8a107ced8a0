package com.jalleria.realweb;

import com.jalleria.comms.dda.DDAConnectionSpec;
import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCConnection;
import com.jalleria.reality.rsc.RSCException;
import com.jalleria.reality.util.Properties;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>RealWeb</b> - creates, manages and disconnects RealWeb connections to
 *                  a Reality server.
 *<p>
 * Connection descriptions are read from realweb.ini, one section per system.
 * When a connection is requested RealWeb looks up the requested section.
 * If a persistent connection is to be used a cookie containing the session id
 * is checked and, if a connection exists for it, the existing connection is used. This connection
 * is flagged busy until the holder finishes with it.<br>
 * Otherwise a new connection is made, a cookie containing its session id is created and the
 * connection is added to the table of persistent connections.<br>
 * Non-persistent connections are grouped in a second pool.<br>
 * <i>Note:</i> <b>RealWeb</b> does not need to check the realweb.ini file because it
 * is accessed from the <b>RwDatabase</b> class that handles this.
 * <p>
 * The class is extended with static methods to get a connection and
 * an instance method to release a connection when finished with. For compatibility
 * between persistent and pooled connections the release is performed through the
 * RealWeb.setAvailable() method.
 * <p>
 * A timer thread disconnects timed out persistent and pooled connections. The pool
 * is locked while it is being modified.
 * <p>
 * There are a range of static methods to retrieve a connection depending what has
 * been passed into them.
 * <p>
 * If the user is set to BLANK then the user is forced to log on.
 */
public class RealWeb extends RSCConnection implements Runnable
{
	static final int TICK		= 10;	// seconds

	static final int CON_LIMIT 	= 10;	// default max pooled connections
	static final int CON_RETRY	= 2;	// for pooled connection retrieval

	public static final String AM = "þ";
	public static final String VM = "ý";

	public static final String NL = "<BR>\n";

	private long endTime;
	private int  timeout;

	private boolean	busy;
	private boolean isPooled;

	private String onDisconnect;

	private String sessionId;

	private String cookiePath;
	Cookie persistent = null;

	// static vars
	private static Hashtable persistentConns;
	private static Hashtable pooledConns;

	private static int numPooled;
	private static int maxPooled = CON_LIMIT;

	private static Thread timer;

	private static final SecureRandom RANDOM = new SecureRandom();

	// report debug messages
	private static boolean debug = false;

//	for persistent connection server thread
	static boolean active = true;

//	static to synchronise init and destroy statics
	static Integer singleThread = new Integer(0);

///////////////////////////////////////////////////////////////////////////////
// static init() method. Initialise the hash table and start the server thread
///////////////////////////////////////////////////////////////////////////////

	public static void init()
	{
		synchronized(singleThread)
		{
			if(timer == null)
			{
				persistentConns = new Hashtable();
				pooledConns = new Hashtable();

				active = true;
				timer = new Thread(new RealWeb());
				timer.setPriority(Thread.MIN_PRIORITY);
				timer.start();

				try
				{
					loadProperties();
				}
				catch(IOException e)
				{
					System.err.println("Can't find reality.properties");
				}
			}
		}
	}
	
///////////////////////////////////////////////////////////////////////////////
// server thread polls for expired persistent and pooled connections
///////////////////////////////////////////////////////////////////////////////

	public void run()
	{
		while(active)
		{
			try { Thread.sleep(TICK * 1000); } catch (InterruptedException ie) {}

			timeoutConnections(false);
		}
	}

	private RealWeb(DDAConnectionSpec spec, String sid, int to, String od)
	{
		super(spec);

		sessionId = sid;

		timeout = to;
		onDisconnect = od;

		busy = true;

		isPooled = false;
	}

	private RealWeb()
	{
	}

///////////////////////////////////////////////////////////////////////////////
// find and clean up any timed out connections
// only non-busy persistent connections are cleaned up unless forced
///////////////////////////////////////////////////////////////////////////////

	private static void timeoutConnections(boolean force)
	{
		long current = new Date().getTime();

		Vector v = new Vector();
		Enumeration e;

		synchronized(persistentConns)
		{
			e = persistentConns.keys();

			while(e.hasMoreElements())
			{
				String key = (String) e.nextElement();

				RealWeb con = (RealWeb) persistentConns.get(key);
				if(con == null) continue;

				synchronized(con)
				{
					if(force || ( !con.busy && current >= con.endTime))
					{
						con.busy = true;
						v.add(key);
					}
				}
			}
		}

		e = v.elements();

		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();

			RealWeb con = (RealWeb) persistentConns.get(key);
			if(con == null) continue;

			synchronized(con)
			{
				if(con.onDisconnect.length() > 0)
				{
					try
					{
						RSC sub = new RSC(con, con.onDisconnect);
						sub.execute();
						sub = null;
					}
					catch(IOException ioe)
					{
					}
				}

				con.disconnect();
				persistentConns.remove(key);
				con.notify();

				con = null;
			}
		}

		// timeout pooled connections
		synchronized(pooledConns)
		{
			e = pooledConns.keys();

			while(e.hasMoreElements())
			{
				String key = (String) e.nextElement();

				LinkedList list = (LinkedList) pooledConns.get(key);

				synchronized(list)
				{
					ListIterator iter = list.listIterator();
					while(iter.hasNext())
					{
						RealWeb con = (RealWeb) iter.next();
						if(force || current >= con.endTime)
						{
							con.disconnect();
							iter.remove();
							numPooled--;
						}
						else
						{
							break;
						}
					}

					if(list.size() == 0)
					{
						pooledConns.remove(key);
					}
				}
			}
		}

		e = null;
	}

///////////////////////////////////////////////////////////////////////////////
// public methods to get connection based on parameters
///////////////////////////////////////////////////////////////////////////////

	public static RealWeb getConnection(HttpServletRequest req,
						HttpServletResponse res)
		throws RealWebException, IOException
	{
		return getConnection(new RealWebParams(req, res,
									new RealWebUrl(req)));
	}

	public static RealWeb getConnection(HttpServletRequest req,
						HttpServletResponse res,
						RealWebUrl URL)
		throws RealWebException, IOException
	{
		return getConnection(new RealWebParams(req, res, URL));
	}

	public static RealWeb getConnection(HttpServletRequest req,
						HttpServletResponse res,
						String section)
		throws RealWebException, IOException
	{
		return getConnection(new RealWebParams(req, res,
									new RealWebUrl(section)));
	}

///////////////////////////////////////////////////////////////////////////////
// get connection
///////////////////////////////////////////////////////////////////////////////

	private static RealWeb getConnection(RealWebParams param)
		throws RealWebException, IOException
	{
		String sessionId = null;	// cookie value
		PrintWriter out = null;
		RealWeb connection = null;

		// if debugging string passed from the url then password entries for
		// server are included in the connection string so can be checked.
		// output messages
		if(param.URL.debug)
		{
			out = param.res.getWriter();

			out.println("System=" + htmlEncode(param.URL.section) +
				", Command=" + htmlEncode(param.URL.command) +
				", Page=" + htmlEncode(param.URL.page) + NL);
		}

		RwDatabase spec = RwDatabase.getIniVars(param.URL.section);

		param.connectionId = createConnectionId(spec);

		if(spec.persistent)
		{
			int i = 0;

			Cookie[] cookies = param.req.getCookies();
			if(cookies != null)
			{
				for(i = 0; i < cookies.length; i++)
				{
					if(cookies[i].getName().equals(param.connectionId))
					{
						sessionId = cookies[i].getValue();
						break;
					}
				}
			}

			if(sessionId != null)
			{
				if(param.URL.debug)
				{
					out.println("SessionId: " + htmlEncode(sessionId) + NL);
				}

				if(param.URL.reqNo != 0)
				{
					System.err.println(param.URL.reqNo + ": Cookie " +
						cookies[i].getName() + "=" + sessionId);
				}

				connection = getPersistentConnection(sessionId);

				if(connection == null)
				{
					if(param.URL.reqNo != 0)
					{
						System.err.println(param.URL.reqNo + ": No connection");
					}

					// cookie present, but no connection, no user & timeout page
					if(param.req.getParameterValues("__user") == null &&
						spec.timeoutPage.length() > 0)
					{
if(param.URL.reqNo != 0) System.err.println(param.URL.reqNo + ": Deleting cookie");

						cookies[i].setMaxAge(0);
						cookies[i].setValue(null);

						String path = param.req.getContextPath() +
													param.req.getServletPath();

						path = path.substring(0, path.lastIndexOf('/'));

						cookies[i].setPath(path);

						param.res.addCookie(cookies[i]);

						// invoke timeout page
						setRedirect(spec.timeoutPage, param);
						throw new RealWebException("connection timed out");
					}
				}
				else // add cookie to connection for later timeout
				{
					connection.persistent = cookies[i];
				}
			}
			else if(param.URL.reqNo != 0)
			{
				System.err.println(param.URL.reqNo + ": No cookie");
			}
		}
		else // not persistent, use the pool
		{
			if(spec.noUser)
			{
				// the request's whole login, passwords and all, keys the pool, so a pooled connection
				// goes only to the login that made it; marks keep it apart from any other id
				getSecureDetails(param, spec);
				param.connectionId += AM + spec.user + AM + spec.account;
			}

			connection = getPooledConnection(param.connectionId);
		}

		if(connection == null)
		{
			if(param.URL.debug)
			{
				out.println("Connecting to: '" +
					htmlEncode(spec.host) + "' '" + spec.port +
					"' '" + htmlEncode(spec.database) + "' '" +
					htmlEncode(spec.user) + "' '" + htmlEncode(spec.account) + "'" + NL);
			}

			// set up a new connection
			connection = getNewConnection(param, spec);
		}

		// initialise timeout
		connection.timeout = spec.timeout;
		connection.setEndTime();

		return connection;
	}

///////////////////////////////////////////////////////////////////////////////
// getPooledConnection - tries to retrieve a connection from the pool if
// there is one, if it removes one from the pool it returns it, otherwise it
// returns null so that a new connection can be made.
///////////////////////////////////////////////////////////////////////////////

	private static RealWeb getPooledConnection(String connectionId)
	{
		RealWeb con = null;
		LinkedList pc;

		int attempt = 0;

		do
		{
			pc = (LinkedList) pooledConns.get(connectionId);
			if(pc == null)
			{
				break;
			}

			synchronized(pc)
			{
				if(pc.size() > 0) // grab any one
				{
					con = (RealWeb) pc.removeLast();
					break;
				}

				if(numPooled < maxPooled)	// ok to create a new one
				{
					break;
				}

				// pool limit reached, wait for a connection to be released
				try
				{
					if(debug)
					{
						System.err.println("Num pooled (" + numPooled +
							") exceeds connection limit (" + maxPooled + ")");
					}

					pc.wait(100);
				}
				catch(InterruptedException ie) { }
			}

		} while(++attempt < CON_RETRY);

		return con;
	}

///////////////////////////////////////////////////////////////////////////////
// getPersistentConnection
///////////////////////////////////////////////////////////////////////////////

	private static RealWeb getPersistentConnection(String sessionId)
	{
		RealWeb con;

		while(true)
		{
			con = (RealWeb) persistentConns.get(sessionId);

			if(con == null)
			{
				break;
			}

			synchronized(con)
			{
				// if connection is present but busy, wait for it to become available.
				if(con.busy)
				{
					try
					{
						con.wait(); // waiting for someone to setAvailable()
					}
					catch(InterruptedException ie)
					{
						continue;
					}
					
					if(con.busy)
					{
						continue;
					}
				}

				con.busy = true;
			}

			break;
		}

		return con;
	}

///////////////////////////////////////////////////////////////////////////////
// getNewConnection - set up a new connection
///////////////////////////////////////////////////////////////////////////////

	private static RealWeb getNewConnection(RealWebParams param, RwDatabase spec)
				throws RSCException, RealWebException, IOException
	{
		if(spec.noUser && spec.persistent)	// a pooled section read the login for its pool's key
    	{
			getSecureDetails(param, spec);
		}

		RealWeb con = new RealWeb(spec, param.connectionId, spec.timeout, spec.onDisconnect);

con.setServer("RWSRVR");

		try
		{
			con.connect();
		}
		catch(IOException ioe)
		{
			con = null;
			// invoke failed login page if it exists
			setRedirect(spec.loginFailed, param);
			throw ioe;
		}

		if(spec.persistent)
		{
			if(spec.onConnect.length() > 0)
			{
				RSC sub = new RSC(con, spec.onConnect);
				try
				{
					sub.execute();
				}
				catch(IOException ioe)
				{
					con.disconnect();	// kept nowhere, so closed here
					throw ioe;
				}
				sub = null;
			}

			String newid = con.generateSessionId();

			Cookie c = new Cookie(param.connectionId, newid);

			// cookie path is kept in the con so the cookie can be expired later
			con.cookiePath = param.req.getContextPath() + param.req.getServletPath();
			con.cookiePath = con.cookiePath.substring(0, con.cookiePath.lastIndexOf('/'));

			c.setPath(con.cookiePath);
			con.persistent = c;

			param.res.addCookie(c);

			if(param.URL.reqNo != 0)
			{
				System.err.println(param.URL.reqNo + ": New cookie " +
					param.connectionId + "=" + newid);
			}

			persistentConns.put(newid, con);
		}
		else
		{
			if(param.URL.reqNo != 0)
			{
				System.err.println(param.URL.reqNo + ": New pooled connection");
			}

			con.isPooled = true;
			synchronized(pooledConns)
			{
				numPooled++;
			}
		}

		return con;
	}

///////////////////////////////////////////////////////////////////////////////
// check incoming user and account id and password
///////////////////////////////////////////////////////////////////////////////

	private static void getSecureDetails(RealWebParams param, RwDatabase spec)
						throws RealWebException, IOException
	{
		String[] userValues = param.req.getParameterValues("__user");
		String[] userPwdValues = param.req.getParameterValues("__userpwd");

		if(userValues != null)
		{
			if(userValues[0].length() > 0)
			{
				spec.user = userValues[0];
			}
			else
			{
				spec.user = "'#@!";		// must be something
			}

			if(userPwdValues != null)
			{
				spec.user += ("," + userPwdValues[0]);
			}

			if(spec.noAccount)
			{
				String[] accountValues = param.req.getParameterValues("__account");
				String[] accountPwdValues = param.req.getParameterValues("__accountpwd");

				if(accountValues != null && accountValues[0].length() > 0)
				{
					spec.account = accountValues[0];
					if(accountPwdValues != null)
					{
						spec.account += ("," + accountPwdValues[0]);
					}
				}
				else
				{
					spec.account = "";
				}
			}
		}
		else
		{
			spec.user = "";
			// invoke login page if it exists
			setRedirect(spec.loginPage, param);
			throw new RealWebException("attempt to access a secure server");
		}
	}

///////////////////////////////////////////////////////////////////////////////
// generate connection id
// if spec.user or spec.account has a password in it then it is stripped out.
///////////////////////////////////////////////////////////////////////////////

	private static String createConnectionId(DDAConnectionSpec spec)
	{
		return spec.host + "." + spec.database + "." +
			noPassword(spec.user) + "." + noPassword(spec.account);
	}

///////////////////////////////////////////////////////////////////////////////
// strip out password from string if required
///////////////////////////////////////////////////////////////////////////////

	private static String noPassword(String s)
	{
		int i = s.indexOf(",");

		if(i >= 0)
		{
			return s.substring(0, i);
		}

		return s;
	}

///////////////////////////////////////////////////////////////////////////////
// public method to set the timeout value. Updates persistent cookie.
// if set to 0 the connection is disconnected.
///////////////////////////////////////////////////////////////////////////////

	public void setTimeout(HttpServletResponse res, int tmo)
	{
		timeout = tmo;

		setEndTime();

		if(tmo == 0)
		{
			System.err.println("Removing connection " + toString());

			if(persistent != null)
			{
				// set for expire now on the client
				persistent.setMaxAge(0);
				persistent.setValue(null);
				persistent.setPath(cookiePath);
				res.addCookie(persistent);
			}

			timer.interrupt(); // ready to disconnect
		}
	}

///////////////////////////////////////////////////////////////////////////////
// private method to set the endTime value.
///////////////////////////////////////////////////////////////////////////////

	private void setEndTime()
	{
		endTime = new Date().getTime() + (timeout * 1000); // timeout secs
	}

///////////////////////////////////////////////////////////////////////////////
// encode text for inclusion in html output
///////////////////////////////////////////////////////////////////////////////

	private static String htmlEncode(String s)
	{
		if(s == null)
		{
			return "null";
		}

		StringBuffer sb = new StringBuffer(s.length());

		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			switch(c)
			{
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '&':  sb.append("&amp;");  break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}

		return sb.toString();
	}

///////////////////////////////////////////////////////////////////////////////
// public static method to replace AM's with html line terminator
///////////////////////////////////////////////////////////////////////////////

	public static String AMtoNL(String s)
	{
		StringTokenizer st = new StringTokenizer(s, AM);

		StringBuffer sb = new StringBuffer();

		while(st.hasMoreTokens())
		{
			sb.append(st.nextToken() + NL);
		}

		return sb.toString().replace(VM.charAt(0), '~');
	}

///////////////////////////////////////////////////////////////////////////////
// set redirect page to "path" on the error event. Append the requested page
// as a parameter.
///////////////////////////////////////////////////////////////////////////////

	private static void setRedirect(String path, RealWebParams param)
			throws IOException
	{
		if(path.length() != 0)
		{
			String redirect = path + "?" + param.req.getRequestURL();
			param.res.sendRedirect(redirect);
		}
	}

///////////////////////////////////////////////////////////////////////////////
// generate session id
///////////////////////////////////////////////////////////////////////////////

	private String generateSessionId()
	{
		long time = new Date().getTime();

		String uid = toString();

		// random part makes the id hard to guess
		uid = uid.substring(uid.indexOf("@") + 1) + time + Long.toHexString(RANDOM.nextLong());

		return uid;
	}

///////////////////////////////////////////////////////////////////////////////
// public method to release the connection. If the connection is pooled it is
// put back in the pool, or closed if its timeout is 0. If it is a persistent
// connection then the busy flag is turned off and any waiting thread is
// notified.
///////////////////////////////////////////////////////////////////////////////

	public void setAvailable()
	{
		if(isPooled)
		{
			if(timeout == 0)
			{
				synchronized(pooledConns)
				{
					disconnect();	// 1 off requirement
					numPooled--;
				}
			}
			else
			{
				// under the pool's lock, so the timer can't drop the list in between
				synchronized(pooledConns)
				{
					LinkedList pc = (LinkedList) pooledConns.get(sessionId);
					if(pc == null)
					{
						pooledConns.put(sessionId, pc = new LinkedList());
					}

					synchronized(pc)
					{
						pc.addLast(this);

						// trigger any blocked requests
						pc.notify();
					}
				}
			}
		}
		else
		{
			synchronized(this)
			{
				busy = false;
				notify();
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// intercept toString() to make log files tidier and quicker
///////////////////////////////////////////////////////////////////////////////

	public String toString()
	{
		String s = super.toString();		// com.jalleria.realweb.RealWeb@215cd
		return s.substring(s.indexOf('@') + 1);
	}

///////////////////////////////////////////////////////////////////////////////
// load class properties from property file
///////////////////////////////////////////////////////////////////////////////

	private static void loadProperties() throws IOException
	{
		Properties properties = new Properties();

		String debugProp = properties.getProperty("realweb.debug");

		System.err.println("realweb.debug='" + debugProp + "'");

		if(debugProp != null)
		{
			debugProp = debugProp.trim();
			if(debugProp.equalsIgnoreCase("true") ||
				debugProp.equalsIgnoreCase("yes") ||
				debugProp.equalsIgnoreCase("on"))
			{
				System.err.println("Setting RealWeb.debug");
				debug = true;
			}
		}

		String maxPooled = properties.getProperty("realweb.max.pooled", 
													String.valueOf(CON_LIMIT));

		RealWeb.maxPooled = Integer.parseInt(maxPooled);

		properties = null;
	}

///////////////////////////////////////////////////////////////////////////////
// accessors
///////////////////////////////////////////////////////////////////////////////

	public static boolean debugOn()
	{
		return debug;
	}

///////////////////////////////////////////////////////////////////////////////
// static destroy() method. Close down the timer thread, disconnect all
// connections and clear the static tables.
///////////////////////////////////////////////////////////////////////////////

	public static void destroy()
	{
		System.err.println("destroying RealWeb");

		synchronized(singleThread)
		{
			if(timer != null)
			{
				active = false;

				timer.interrupt();

				try { timer.join(); } catch (InterruptedException ie) { }
				timer = null;
				timeoutConnections(true); // disconnect connections

				persistentConns.clear();
				pooledConns.clear();

				persistentConns = null;
				pooledConns = null;

				numPooled = 0;

				RwDatabase.destroy();
			}
		}
	}

}
