/*
 * Checks PooledConnectionManager against the DDARuntimeStandIn server: a freed connection goes
 * back to the pool and is handed out again, a request past the limit times out, and destroy closes
 * idle connections. GetPoolManager returns one shared manager, so newPool destroys it before each
 * test to start with an empty pool.
 */
package com.jalleria.comms.pooledconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalleria.comms.dda.DDARuntimeStandIn;
import com.jalleria.comms.dda.DDATcp;

import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PooledConnectionManagerTest {

	@BeforeClass
	public static void startStandIn() throws IOException {
		DDARuntimeStandIn.start(DDATcp.DEFAULT_PORT);
	}

	@Before
	public void newPool() {
		PooledConnectionManager.GetPoolManager().destroy();
	}

	private static DDATcp get(PooledConnectionManager m) throws IOException {
		// SYSMAN has no password as user or as account, and server RBSRVR makes the server side
		// act as the RSC server.
		return m.getPooledDDAConnection("localhost", "pdb", "SYSMAN", "SYSMAN", "RBSRVR");
	}

	@Test
	public void freedConnectionIsReused() throws IOException {
		PooledConnectionManager m = PooledConnectionManager.GetPoolManager();
		DDATcp first = get(m);
		m.freePooledConnection(first);
		// The test expects pooledConnectionCount to count idle connections: 1 after the free, 0
		// once the same connection is handed out again.
		assertEquals(1, m.pooledConnectionCount());
		String status = m.getPooledConnectionsStatus();
		assertTrue(status, status.contains("system|database localhost|pdb\n  busy=false"));

		DDATcp second = get(m);
		assertSame(first, second);
		assertEquals(0, m.pooledConnectionCount());
		m.freePooledConnection(second);
	}

	@Test
	public void requestPastTheLimitTimesOut() throws IOException {
		// With a limit of one connection and a timeout of 1, the second get can only wait for the
		// held connection, which is not freed until after it, so it must end in
		// AuthenticationException.
		System.setProperty("JREAL_POOLING_CONNECTION_LIMIT", "1");
		System.setProperty("JREAL_POOLING_GLOBAL_TIMEOUT", "1");
		try {
			PooledConnectionManager m = PooledConnectionManager.GetPoolManager();
			DDATcp held = get(m);
			try {
				get(m);
				fail("a second connection was opened past the limit");
			} catch (AuthenticationException e) {
				assertEquals("Connection timeout", e.getMessage());
			}
			m.freePooledConnection(held);
		} finally {
			// Cleared in finally so the limit and timeout do not carry into later tests that build
			// the pool again.
			System.clearProperty("JREAL_POOLING_CONNECTION_LIMIT");
			System.clearProperty("JREAL_POOLING_GLOBAL_TIMEOUT");
		}
	}

	@Test
	public void destroyClosesIdleConnections() throws Exception {
		PooledConnectionManager m = PooledConnectionManager.GetPoolManager();
		m.freePooledConnection(get(m));
		// Read right after the get, this is the id of the pooled connection, the newest one the
		// server has logged.
		String id = DDARuntimeStandIn.newestConnection();

		m.destroy();
		// await polls the server log for up to 15 seconds for the closed line of that connection.
		assertTrue(DDARuntimeStandIn.await(id + " closed"));
	}
}
