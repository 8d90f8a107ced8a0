/*
 * Holds the pool state for one host|database key: the shared vector of idle connections, the
 * expiry time and connection limit, a count of open connections, an overflow flag and the server
 * version. Under its pool lock the manager calls incNumConnections and then connectionLimitReached
 * before opening a connection, and calls decNumConnections when a connection fails or is
 * discarded.
 */
package com.jalleria.comms.pooledconnections;

import java.util.Vector;

class DatabaseObject {
	private Vector<ConnectionObject> freeConnections;
    private String databaseKey;
    private int connectionExpireTime;
    private int databasePooledConnectionLimit;
    int numConnections=0;
    private String serverVersion;
    int overflow = 0;

    public DatabaseObject(Vector<ConnectionObject> freeConnections, String databaseKey,
    		int connectionExpireTime, int databasePooledConnectionLimit) {
    	this.freeConnections = freeConnections;
        this.connectionExpireTime = connectionExpireTime;
        this.databasePooledConnectionLimit = databasePooledConnectionLimit;
        this.databaseKey = databaseKey;
    }

    public Vector<ConnectionObject> getConnections() {
        return freeConnections;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getDatabaseKey() {
        return databaseKey;
    }

    public int getConnectionExpireTime() {
    	return this.connectionExpireTime;
    }

    /**
     * A limit of 0 means unlimited. With limit 2 and two open connections, incNumConnections sets
     * overflow to 1, so 2 + 1 > 2 reports the limit reached.
     */
    public boolean connectionLimitReached() {
    	if ((numConnections + overflow) > databasePooledConnectionLimit 
    			&& databasePooledConnectionLimit != 0)
    		return true;
    	return false;
    }

    /**
     * At the limit the count stays unchanged and only the overflow flag is raised.
     */
    public void incNumConnections() {
    	if (numConnections >= databasePooledConnectionLimit && databasePooledConnectionLimit != 0) {
    		overflow = 1;
    	} else {
    		numConnections++;
    	}
    }

    /**
     * The count never drops below zero, and any pending overflow is cleared.
     */
    public void decNumConnections() {
    	if (numConnections > 0)
    		numConnections--;
    	overflow = 0;
    }
}
