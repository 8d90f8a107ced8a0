package com.jalleria.comms.pooledconnections;

import com.jalleria.comms.dda.DDAMsg;
import com.jalleria.comms.dda.DDATcp;
import com.jalleria.jreal.VersionInfo;
import com.jalleria.util.Diag;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The PooledConnectionManager maintains a pool of open DDATcp connections
 * connections can be allocated to users and returned to the pool
 * The idea is to maintain a pool of open JWEB connections that are
 * quickly deployed to servlet and session requests
 * PooledConnectionManager allows for expiry of the connections based on their
 * time free
 */

public class PooledConnectionManager implements Runnable {

	///The standard JREAL segment mark
	public static final String SM = "\u00ff";
	///The standard JREAL attribute mark
	public static final String AM = "\u00fe";
	///The standard JReal value mark
	public static final String VM = "\u00fd";	
        
	///The connection pools one entry per database
	private static Hashtable<String, DatabaseObject> DatabaseConnectionPools;
	/**
	 * The single manager per JVM. It is created and cleared under managerLock.
	 */
	private static PooledConnectionManager manager = null;
	///The default expiry time for connections in seconds
	private static int defaultPooledconnectionExpireTime;
	///The default database pooled connection limit
	private static int defaultDatabasePooledConnectionLimit;
	///If set to true debug messages will be written to standard error
	private static boolean debug = false;
	/**
	 * Enable low level DDATcp debugging
	 * Set this to true to enable low level packet debugging in the DDATcp layer
	 */
	private static boolean connectionDebug = false;
	private static boolean verboseDump = false;
	/**
	 * Housekeeping debug flag
	 * Set to true to enable low level housekeeping thread debug
	 */
	private static boolean HousekeepingDebug = false;
	/**
	 * The global connection timeout in seconds.
	 * Maximum time to wait for a connection before throwing connection timeout
	 */
	private static int GlobalConnectionTimeout = 0;
	/**
	 * The lock object to control synchronized access to the connection pools
	 */
	private static Object connectionPoolLock = new String("PoolLock");
	private static Object managerLock = new String("ManagerLock");
	private static boolean active = true;
	private static Thread timer;
	/**
	 * Housekeeping interval in seconds. run sleeps TICK * 1000 ms between passes.
	 */
	private static final int TICK = 10;
	private static int RetryTick = 100; //time in milliseconds between connect retries
	private static int MaxRetryCount = 0;
	/**
	 * Holds the version from the most recent accepted authentication. It is copied into a
	 * DatabaseObject the first time that database authenticates.
	 */
	private static String ServerVersion;

	/**
	 * The authenticate command code sent to the jWEB server
	 */
	private static final int RSC_AUTHENTICATE = 32838;
	/**
	 * Reply function meaning the server does not know the authenticate command.
	 * authenticateConnection treats it as accepted.
	 */
	private static final int RSC_ERR_BADCOMMAND = 1774;	


        /**
	 * Set the default expiry time in seconds for pooled connections
	 * @param expirySecs The time in seconds after which unused connections will expire
	 */
	public void setDefaultExpirySecs(int expirySecs) {
		// Applies only to databases added after this call. Existing DatabaseObjects keep the
		// expiry time they were created with.
		defaultPooledconnectionExpireTime = expirySecs;	
	}
        
        public void setDatabasePooledConnectionLimit(int maxConnections) {
            // Like the expiry default, this applies only to databases added later. 0 means no
            // limit.
            defaultDatabasePooledConnectionLimit = maxConnections;
        }            

	/**
	 * Enable debugging.
	 * set to true to enable logging here and in the DDATcp class
	 * @param state true to enable debug, false to disable
	 */
	public void setDebug(boolean state) {
		debug = state;		
		// The manager flag is passed to the low level layer too. setConnectionDebug only records
		// its flag, and DDATcp.debug reads that flag only during GetPoolManager.
		DDATcp.debug(state);
	}

	/**
	 * Set the connection debug flag.
	 * @param state true to enable debug, false to disable
	 */
	public void setConnectionDebug(boolean state) {
		connectionDebug = state;
	}

	/**
	 * Destroy the pooled connection manager and tidy up active connections.
	 * Make sure that the pool can be reloaded at some stage
	 */
	public void destroy() {
		if (debug) System.err.println("PooledConnectionManager.destroy() called active=" + active);
		// Does nothing unless a housekeeping thread exists. active is cleared before the interrupt
		// so the loop ends after its current pass.
		if (timer != null) {
			active = false;
			timer.interrupt();
			try {
				timer.join();
			} catch (InterruptedException ex) {}
			timer = null;
			// A forced pass disconnects every idle connection. Connections handed out are not in
			// the free vectors and are left alone.
			discardExpiredConnections(true);
			// Clearing the manager lets a later GetPoolManager build a new manager and
			// housekeeping thread.
			manager = null;
		}
	}

	/**
	* This thread manages the periodic housekeeping of the pooled connections
	* At a set interval, the thread wakes and checks for expired connections in the pool
	* Expired connections are removed from the pool and disconnected
	*/
	public void run() {
		if (debug) System.err.println("HK::House keeping thread started active=" + active);
		while (active) {
			//Sleep for the housekeeping interval
			try {
				if (HousekeepingDebug) System.err.println("HK::House keeping thread sleeping for 10 seconds");
				// An interrupt ends the sleep early. One more housekeeping pass runs before active
				// is checked again.
				Thread.sleep(TICK * 1000);
			} catch(InterruptedException e) {
				//Sleep interrupted
			}
			if (HousekeepingDebug) System.err.println("HK::House keeping thread woken up");

			//Now check for expired entries
			if (HousekeepingDebug) System.err.println("HK::");
			if (HousekeepingDebug) System.err.println(
					"HK::******************  start Housekeeping");
			if (HousekeepingDebug) System.err.println("HK::");

			discardExpiredConnections(false);

			if (HousekeepingDebug) System.err.println(
					"HK::******************  End Housekeeping");
		}
	}

	/**
	 * System properties are read only when no manager exists. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static PooledConnectionManager GetPoolManager() {
		//Only one pool manager per JVM
		synchronized (managerLock) {
			if(manager == null) {
				//Get some of the debug options from the properties
				int iDebugOptions = Integer.parseInt(System.getProperty("JREAL_POOLING_DEBUG_OPTIONS", "0"));
                                defaultDatabasePooledConnectionLimit = Integer.parseInt(System.getProperty("JREAL_POOLING_CONNECTION_LIMIT", "0"));
                                defaultPooledconnectionExpireTime = Integer.parseInt(System.getProperty("JREAL_POOLING_CONNECTION_TIMEOUT", "30"));
                                GlobalConnectionTimeout = Integer.parseInt(System.getProperty("JREAL_POOLING_GLOBAL_TIMEOUT", "60"));
				// Any value ending in "true" enables logging, and the match is case sensitive.
				debug = System.getProperty("JREAL_POOLING_CONNECTION_LOGGING", "false").endsWith("true");
				System.err.println("Logging = " + System.getProperty("JREAL_POOLING_CONNECTION_LOGGING", "false"));
				// Example: the default 60 second global timeout at 100 ms per retry gives 600
				// passes. A timeout of 0 gives 0 passes, so every request ends with "Connection
				// timeout".
				MaxRetryCount = (GlobalConnectionTimeout * 1000) / RetryTick;
				//Apply the debug option flags
				if (iDebugOptions > 0) {
					System.err.println("Debug options value is " + iDebugOptions);
					if ((iDebugOptions & 1) != 0) connectionDebug = true;
					if ((iDebugOptions & 2) != 0) debug = true;
					if ((iDebugOptions & 4) != 0) HousekeepingDebug = true;
					if ((iDebugOptions & 8) != 0) verboseDump = true;
					//Set the options in the DDA and diag classes
					DDATcp.debug(connectionDebug);
					Diag.verboseDebug(verboseDump);
					System.err.println("Connection debug state is " + connectionDebug);
					System.err.println("connection Manager state is " + debug);
					System.err.println("Housekeeping debug state is " + HousekeepingDebug);
					System.err.println("Verbose Dump state is " + verboseDump);
				}

				manager = new PooledConnectionManager();
			    //Create a thread here to track housekeeping to discard expired connections
			    timer = new Thread(new PooledConnectionManager());
			    // active must be true again before start, because destroy leaves it false and the
			    // loop would exit at once.
			    active = true;
			    timer.start();
			}
		}
		return manager;
	}

	/**
	 * Create an instance of the PooledConnectionManager with an empty set of connection pools.
	 */
	public PooledConnectionManager() {
		//Init the connection pool
		DatabaseConnectionPools = new Hashtable<String, DatabaseObject>();
    }
	/**
	 * Get a pooled connection to a jWEB server on port 1203 
	 * on a specific system and database with user logged on with ID user to account.
	 * @param host     The IP address or host name of the JWEB server
	 * @param database The JWEB DB name on which the connection is opened
	 * @param user     The user id on whose behalf the JWEB connection is opened
	 * @param account  The JWEB account for connection
	 * @param server  The JWEB system name
	 * @return The allocated connection
	 * @exception IOException on connection failure
	 * @exception AuthenticationException on authentication failure
	 */
        public DDATcp getPooledDDAConnection(String host, String database, 
            String user, String account, String server) throws IOException, AuthenticationException {
        	return getPooledDDAConnection(host, DDATcp.DEFAULT_PORT, database, user, account, server);
        }
	/**
	 * Get a pooled connection to a jWEB server on a specific system and database with
	 * user logged on with ID user to account.
	 * A free jWEB connection in the pool for the same host and database matching port, user,
     * account and server will be returned, otherwise a new jWEB connection shall be opened
	 * If the number of allocated connections is greater than the connection 
	 * pool limit, wait for a connection to be freed (connections are freed when returned 
	 * to the pooled connection manager.
	 * A retry interval of 100ms is used to prevent excessive polling
	 * @param host The IP address or host name to be passed to the DDATcp class.
     * @param port The port number to be passed to the DDATcp class.
     * @param database The database name to be passed to the DDATcp class.
	 * @param user The user id to be passed to the DDATcp class.
     * @param account The account name to be passed to the DDATcp class.
     * @param server The server name or URI to be passed to the DDATcp class.
	 * @return The allocated connection
	 * @exception IOException on connection failure
	 * @exception AuthenticationException on authentication failure
	 */
        public DDATcp getPooledDDAConnection(String host, int port, String database, 
            String user, String account, String server) throws IOException, AuthenticationException {
		//Get the default expiry time in seconds from the connection pool manager
		int pooledConnectionExpireTime = defaultPooledconnectionExpireTime;

		if (debug) log("entering getPooledConnection");
		ConnectionObject connection = null;

		// Built first so its keys can be derived. If a pooled match is found this object is
		// dropped without ever being connected.
		connection = new ConnectionObject(host, port, database, user, account, server, pooledConnectionExpireTime);
		String connectionId = connection.getConnectionId();

		String databaseKey = connection.getDatabaseKey();
                DatabaseObject dbObj = null;
                Vector<ConnectionObject> freeConnections;
		boolean connectionAllocated;
		boolean limitReached = false;
                int retryCount;
		//Check if an existing connection for this host and database is available
		synchronized (connectionPoolLock) {
                    // look for a database object
                    if (DatabaseConnectionPools.containsKey(databaseKey)) {
                        // Found the database entry
                        dbObj = DatabaseConnectionPools.get(databaseKey);
                        freeConnections = dbObj.getConnections();
			//Use the expire time recorded for this database
                        pooledConnectionExpireTime = dbObj.getConnectionExpireTime();
                    } else {
                        // not found so create a new database object and store in the hash table
                        freeConnections = new Vector<ConnectionObject>();
                        dbObj = new DatabaseObject(freeConnections, databaseKey,
                                defaultPooledconnectionExpireTime, defaultDatabasePooledConnectionLimit );
                        pooledConnectionExpireTime = defaultPooledconnectionExpireTime;
                        // Database entries are added here and never removed from the table.
                        DatabaseConnectionPools.put(databaseKey, dbObj);
                        if (debug) log("Added database " + databaseKey);
                    }
                    //If connection found allocated will be set true and we will retrieve the connection below
                    connectionAllocated = false;
                    retryCount = 0;
                }
                // Each pass holds the lock only while scanning. Connecting, authenticating and
                // waiting happen outside it.
                while(!connectionAllocated && retryCount++ < MaxRetryCount) {
        		synchronized (connectionPoolLock) {
        			if(debug) log("in sync getPooledConnection " + DatabaseConnectionPools.size() );
                                    if (debug) log("database found, looking for a match "
                                        	+ " for " + connectionId + ", current count=" 
                                        	+ freeConnections.size());
                                //Loop through the connections looking for a free connection that matches our connection string
                                for (int i=0; i < freeConnections.size(); i++ ) {
                                	// A match needs the same connection id under the same database
                                	// key. It must also be neither busy nor failed.
                                	ConnectionObject freeConnection = freeConnections.get(i);
                                    String currentConnectionId = freeConnection.getConnectionId();
                                    //Skip connections already allocated or that have failed but not been cleaned up
                                    if (currentConnectionId.equals(connectionId) 
                                		&& freeConnection.isBusy() == false 
                                		&& freeConnection.isFailedConnection() == false) {
                                    	//Free pooled connection found at i, remove from the free pool
                                    	if (debug) log("Free pooled connection found at " + i + ", removing");
                                    	// Handed-out connections are kept out of the free vector
                                    	// until freePooledConnection adds them back.
                                    	freeConnections.remove(i);
                                    	//Set the found connection as our new connection
                                    	freeConnection.setBusy(true);
                                    	connection = freeConnection;
                                    	connectionAllocated = true;
                                    	break;
                                    }
                                }
                                if (!connectionAllocated) {
                                	// The slot is claimed before connecting so concurrent callers
                                	// see it taken. Each failure path below releases it again. At
                                	// the limit nothing is claimed; that is read under this lock, so
                                	// no other caller's claim or release comes between.
                                	dbObj.incNumConnections();
                                	limitReached = dbObj.connectionLimitReached();
                                    if (debug) log("Num connections now " + dbObj.numConnections);
                                }
        		}
                        if (connectionAllocated)
                            break;
        		//Connection not found in the pool so need to authenticate
        		//Firstly check we haven't exceeded the limit on number of 
        		//concurrent connections to this database
        		if (!limitReached) {
                            if (debug) log("No free freeConnections found, creating for " + connectionId);
                            //Try to allocate a new connection
                            //Open the new connection
                            //Set attributes and allocate to calling thread
                            String authenticationResponse;
                            try {
                                // A connect failure releases the slot and is rethrown at once,
                                // with no retry.
                                connection.connect();
                            } catch (IOException ex) {
                                String err = "DDA Connection failure: " + ex.getMessage();
                                System.err.print(err);
                                synchronized(connectionPoolLock) {
                                    dbObj.decNumConnections();
                                    if (debug) log("Num connections now " + dbObj.numConnections);
                                }
                                throw new IOException(err);
                            }

                            // A null response means accepted. Any other string is the reason the
                            // server refused.
                            if ((authenticationResponse = authenticateConnection(connection, server)) == null) {
                                //Authentication succeeded so allocate
                                //Save the serverVersion if it's not set already
                                if (dbObj.getServerVersion() == null)
                                	dbObj.setServerVersion(ServerVersion);

                                connection.setBusy(true);
                                connectionAllocated = true;
                            } else {
                                //Authentication failed so close this connection and throw
                                //authentication error
                                String errmsg = "Connection to " + database + " on server "
                                        + server + " failed. " + authenticationResponse;
                                if (debug) log(errmsg);
                                // Closed before throwing so a refused connection is never pooled.
                                connection.disconnect();
                                //Decrement database connection count
                                synchronized(connectionPoolLock) {
                                    dbObj.decNumConnections();
                                    if (debug) log("Num connections now " + dbObj.numConnections);
                                }
                                //Throw an error indicating authentication fail
                                throw new AuthenticationException(errmsg);
                            }
       		} else {
                        if (debug) log("Max connects exceeded, waiting");
                        try {
                            // Waits 100 ms before rescanning. A slot opens when housekeeping
                            // discards a connection, or a free connection appears when one is
                            // returned.
                            Thread.sleep(RetryTick);
                        } catch(InterruptedException ex) {}
       		}
    	} // while state = not allocated
        // A timeout is reported as AuthenticationException, not IOException.
        if (!connectionAllocated)
            throw new AuthenticationException("Connection timeout");

        if (debug) log("leaving getPooledConnection with con=" + connection );
        // The connection is busy and outside the free list. The caller must hand it back through
        // freePooledConnection.
        return connection;
	}

	//Log a string to standard error prepending the log header
	private void log (String msg) {
		System.err.println(Calendar.getInstance().getTime().toString() + " " + Thread.currentThread() + ": " + msg);
	}

	/**
	 * Return to the pool a pooled connection that is no longer required.
	 * The pooled connection that is being returned must have been allocated 
	 * using the getPooledConnection method.
	 * Once returned to the pool the connection can be allocated again
	 * @param con The connection to free
	 */
	public void freePooledConnection(DDATcp con) {
		if (debug) log("entering freePooledConnection with con=" + con );
		// Only connections from getPooledDDAConnection are accepted. Any other DDATcp makes this
		// cast throw ClassCastException.
		ConnectionObject connection = (ConnectionObject) con;
		// Idle time is counted from the moment of return, so a connection in steady use does not
		// expire.
		connection.resetExpiry();
		connection.setBusy(false);

		String databaseKey = connection.getDatabaseKey();
		DatabaseObject dbObj = null;

		synchronized (connectionPoolLock) {
			if (DatabaseConnectionPools.containsKey(databaseKey)) {
				dbObj = DatabaseConnectionPools.get(databaseKey);
			}	
		}
		// With no entry for its database, the connection is neither pooled nor disconnected here.
		if (dbObj != null ) {
			if (debug) log("Freeing connection " + con.toString());
                	synchronized (connectionPoolLock) {
				// Returning the same connection twice adds it to the free list twice.
				dbObj.getConnections().add(connection);
                	}
		}
	}

	/**
	 * Return the total number of pooled connections in the pool.
	 * Used to check for excessive numbers of orphaned connections in the pool
	 * @return The total number of free pooled connections
	 */
	public int pooledConnectionCount() {
		// Empty system and database strings select the total over all databases.
		return pooledConnectionCount("", "");
	}

	/**
	 * Return the total number of pooled connections in the pool for the 
	 * specified system and database having idle connections available for re-use.
	 * Only the total over all systems and databases is supported, any other
	 * request returns 0.
	 * @param system The system for which to return the number of free pooled connections
	 * @param database The database for which to return the number of free pooled connections
	 * @return The total number of free pooled connections
	 */
	public int pooledConnectionCount(String system, String database) {

		// Passing null for either argument throws NullPointerException.
		if ( (!(system.equals("")) || !(database.equals("")))) {
			//Return the number of connections for the specific system and database
			//not yet implemented
			return 0;
		}
		//Return the total number of connections in the pool
		int count=0;
		synchronized (connectionPoolLock) {
			//Sum the free connections of each database
			Enumeration<DatabaseObject> dbEnum = DatabaseConnectionPools.elements();
			while(dbEnum.hasMoreElements()) {
				DatabaseObject dbo = dbEnum.nextElement();
				// Counts only idle connections. Handed-out ones are not in the vectors.
				count += dbo.getConnections().size();
			}
		}
		return count;
	}

	/**
	 * Return as a string a report on the current connection pool status
	 * @return The Connection pool status
	 */
	public String getPooledConnectionsStatus() {
		String result = "Pooled freeConnections as of " + Calendar.getInstance().getTime().toString();
		if (debug) log("entering listPooledConnections");
			synchronized (connectionPoolLock) {
			// for each database in the hash table
			Enumeration<DatabaseObject> dbEnum = DatabaseConnectionPools.elements();
			while (dbEnum.hasMoreElements()) {
				DatabaseObject dbo = dbEnum.nextElement();
				Vector<?> freeConnections = dbo.getConnections();
				// Lists only the free vectors, so handed-out connections do not appear.
				result = result.concat("\nConnections for system|database " + dbo.getDatabaseKey());
				if (debug) log("Scanning pooled freeConnections for items, count=" + freeConnections.size() );
				//Report each connection of this database
				Enumeration<?> e = freeConnections.elements();
				while(e.hasMoreElements()) {
					ConnectionObject connection = (ConnectionObject)e.nextElement();
					if (debug) System.err.println(">>>con= " + connection + ", busy=" 
						+ connection.isBusy() + ", expired=" + connection.hasExpired() );
					result = result.concat("\n  busy=" + connection.isBusy() +", expiry time=" 
						+ connection.getExpiryTime() + ", expired=" + connection.hasExpired());
				}
			}
		}
		if (debug) System.err.println("Thread=" +  Thread.currentThread() + ": leaving listPooledConnections");
		return result;
	}

	/**
	 * Scan the pooled connections and destroy all idle connections that are past their expiry date
	 * and all failed connections
	 * @param force Set to true to remove all pooled connections regardless of expiry
	 */
	private void discardExpiredConnections(boolean force) {
		if (HousekeepingDebug) System.err.println("HK::Thread=" +  Thread.currentThread()
				+ ": entering discardExpiredConnections force=" + force);
		Vector<DDATcp> DisconnectList = new Vector<DDATcp>();
		synchronized (connectionPoolLock) {
			Enumeration<DatabaseObject> dbEnum = DatabaseConnectionPools.elements();
			while (dbEnum.hasMoreElements()) {
				DatabaseObject dbo = dbEnum.nextElement();
				Vector<ConnectionObject> freeConnections = dbo.getConnections();
				if (HousekeepingDebug) System.err.println("HK::Thread=" +  Thread.currentThread()
						+ ": Scanning pooled freeConnections for expireditems ("
						+ freeConnections.size() + ") " + connectionPoolLock);
				// Iterates backwards so removing an entry by index does not shift entries still to
				// be visited.
				for (int connectionIndex=freeConnections.size() - 1; connectionIndex >= 0; connectionIndex--) {
					ConnectionObject connection = freeConnections.get(connectionIndex);
					if (HousekeepingDebug) System.err.println("HK::connection=" + connection + ", busy=" 
							+ connection.isBusy() + ", expired=" + connection.hasExpired() 
							+ ", failedConnection=" + connection.isFailedConnection());
					if (HousekeepingDebug) System.err.println();
					// Failed connections are removed even before they expire. force removes every
					// entry.
					if ( (connection.hasExpired()
							&& (connection.isBusy() == false) )
							|| connection.isFailedConnection()
							|| force ) {
						if (HousekeepingDebug) {
							if (connection.isFailedConnection()) {
								System.err.println("HK::Removing aborted connection");
							} else {
								System.err.println("HK::Removing expired connection");
							}
						}
						if (HousekeepingDebug) System.err.println("HK::Closing connection " 
								+ connection.getConnectionId());

						//Remember the connection so it is disconnected outside the lock
						DisconnectList.add(connection);
						//Remove from the connection pool
						freeConnections.remove(connectionIndex);
						//Decrement database connection count
						dbo.decNumConnections();
						if (debug) log("Num connections now " + dbo.numConnections);
					}
				}
			}
		}
		//Disconnect any expired connections
		for (int connectionIndex=DisconnectList.size() - 1; connectionIndex >= 0; connectionIndex--) {
			// Disconnects run after the lock is released, so a slow close does not block
			// allocation or return.
			DDATcp connection = DisconnectList.get(connectionIndex);
			connection.disconnect();
		}
		if (HousekeepingDebug) System.err.println("HK::Thread=" +  Thread.currentThread()
				+ ": leaving discardExpiredConnections");
	}

	@Override
	protected void finalize() {
		// Only logs and releases no connections. destroy does the cleanup.
		if (debug) System.err.println("Running finalise, manager=" + manager);
	}

        /**
         * Returns null when the server accepts, or when it does not know the command. Otherwise it
         * returns a message that getPooledDDAConnection puts into its AuthenticationException.
         */
        private String authenticateConnection(DDATcp con, String server) {
            String result = null;
            String data = server; // pass the server name to the server
            // The qualifier is "JReal", the attribute mark and the library version. The data is
            // the server name.
            String qual = "JReal" + AM + VersionInfo.getVersion();
            DDAMsg m = new DDAMsg(RSC_AUTHENTICATE, 0, qual.getBytes(), data.getBytes());
            try {
                con.send(m);
                m = con.receive();
                switch(m.getFunction()) {
                case 0:
                    // The reply qualifier carries the server version.
                    ServerVersion = new String(m.getQualifier());
                    data = new String(m.getData());
                    if (debug) System.err.println("The authenticate command accepted qual="
                            + qual + ", data=" + data);
                    // On function 0, non-empty data is the server's refusal text.
                    if (!data.equals(""))
                            result = data;
                    break;
                case RSC_ERR_BADCOMMAND: //command not recognised
                    if (debug) System.err.println("The server does not recognise the authenticate command,"
                            + " assuming allowed!");
                    break;
                default:
                    if (debug) System.err.println("Unknown response " + m.getFunction() + ", assuming failed!");
                    result = "Unknown error " + m.getFunction()
                            + " returned from the server";
                }
            } catch(IOException ex) {
               ex.printStackTrace();
               // A failed send or receive counts as a refused authentication, so the caller
               // disconnects and throws AuthenticationException.
               result = "Authentication exchange with the server failed: " + ex.getMessage();
            }
            return result;
        }

        /**
         * The key has the form host|database, as built in ConnectionObject. An unknown key or no
         * recorded version returns the placeholder text.
         */
        public String getServerVersion(String databaseKey) {
            String version = null;
            DatabaseObject dbObj = null;
            if (DatabaseConnectionPools.containsKey(databaseKey)) {
                // Found the database entry
                dbObj = DatabaseConnectionPools.get(databaseKey);
                version = dbObj.getServerVersion();
            }
            if (version == null)
                version = "No version available!";
            return version;

        }
}
