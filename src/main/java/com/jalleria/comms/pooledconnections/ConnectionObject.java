package com.jalleria.comms.pooledconnections;

import com.jalleria.comms.dda.DDATcp;

import java.util.Calendar;

/**
 * Class to store the information for a single pooled connection to JWEB.
 * An instance of this class remains attached to a DDATcp connection from the time
 * it is created until the DDATcp connection is closed.
 * It records the connection parameters, status, and the database to which it was opened.
 *
 */
class ConnectionObject extends DDATcp {
	///The connection id identifying the connection to JWEB
	private String connectionId;
	///The unique key that identifies this connections parent database
	private String databaseKey;
	///The lifetime of this connection as specified by the connection pool manager
	private int lifetimeSecs;
	///The current expiry time of the connection in milliseconds
	private long expiryTimeMillis;
	///True if the connection is in use
	private boolean busy;

	/**
	 * Create a new Object to hold the information for a pooled JWEB connection
	 * Time for this connection will expire as time now + time to expire
	 * The connection expiry time is the interval between the connection expiring once it is returned to the pool
	 * @param host The IP address or host name to be passed to the DDATcp class.
     * @param port The port number to be passed to the DDATcp class.
     * @param database The database name to be passed to the DDATcp class.
     * @param user The user id to be passed to the DDATcp class.
     * @param account The account name to be passed to the DDATcp class.
     * @param server The server name or JWEB db to be passed to the DDATcp class.
     * @param expiryTime The time in seconds after which an unused connection should be expired and disconnected
	 */
	public ConnectionObject(String host, int port, String database, String user, 
            String account, String server, int expiryTime) {
		super.Init(host, port, database, user, account, server);
		// The id joins port, user, account and server with "|", for example "1203|u|a|s". Host and
		// database are left out because they form databaseKey, so a pooled connection is reused
		// only when both keys match.
		connectionId = port + "|" + user + "|" + account + "|" + server;
		databaseKey = host + "|" + database;
		// The expiry time stays 0 until resetExpiry runs, so a new connection reports hasExpired
		// true until it is first returned to the pool. Keep expiryTime at or below 2147483
		// seconds, because resetExpiry multiplies it by 1000 in int arithmetic.
		lifetimeSecs = expiryTime;
	}

	/**
	 * Accessor to return the connection id that identifies this connection uniquely
	 * @return The connection id
	 */
	public String getConnectionId() {
		return connectionId;
	}

	/**
	 * Accessor to return the unique key for this connections parent database
	 * The database key is the host name and database name concatenated
	 * with a | separator
	 * @return The database key
	 */
	public String getDatabaseKey() {
		return databaseKey;
	}

	/**
	 * Set the busy state for this connection indicating whether the connection is
	 * schedulable or not.
	 * @param state The busy state to set
	 */
	public void setBusy(boolean state ) {
		this.busy = state;
	}

	/**
	 * Return the connection busy state. A busy connection is unavailable and can not
	 * be returned to the pooled connections manager until the operation in progress is
	 * complete.
	 * @return The current busy state of this connection
	 */
	public boolean isBusy() {
		return busy;
	}
	/**
	 * Returns true If this connection has expired and should be destroyed
	 * @return True if this connection is expired.
	 */
	public boolean hasExpired() {
		//Create a new time object
		Calendar cal = Calendar.getInstance();
		//Check if current time is less than the connections expiry time
		if (cal.getTimeInMillis() < expiryTimeMillis) {
			//Current time is less so return not expired
			return false;
		}
		//Connection has expired
		return true;
	}

	/**
	 * Returns the current expiry time for this connections as a string
	 * @return A string representation of the time this connection will expire
	 */
	public String getExpiryTime() {
		Calendar cal = Calendar.getInstance();
		// Before the first resetExpiry the value is 0, so this shows the epoch in the local time
		// zone.
		cal.setTimeInMillis(expiryTimeMillis);
		return cal.getTime().toString();
	}


	/**
	 * Set this connections expiry time. The connection expiry time is the interval between the
	 * connection expiring after it is returned to the pool. It is reset when the connection is
	 * returned to the pool meaning that a continuously used connection will not expire.
	 *
	 */
	public void resetExpiry() {
		//Create a new Calendar object
		Calendar cal = Calendar.getInstance();
		//Increment it by the expiry time in milliseconds
		cal.add(Calendar.MILLISECOND, lifetimeSecs * 1000);
		//Record the expiry time in milliseconds returned from the calendar object
		expiryTimeMillis = cal.getTimeInMillis();
	}
}
