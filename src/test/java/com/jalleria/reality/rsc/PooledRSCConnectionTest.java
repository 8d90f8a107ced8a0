/*
 * Checks PooledRSCConnection: calls made one after another share the one pooled connection, and a
 * required server that the server side refuses ends in AuthenticationException.
 * ClearConnectionPool runs before each test so the counts start from an empty pool.
 */
package com.jalleria.reality.rsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalleria.comms.dda.DDARuntimeStandIn;
import com.jalleria.comms.dda.DDATcp;
import com.jalleria.comms.pooledconnections.AuthenticationException;
import com.jalleria.comms.pooledconnections.PooledConnectionManager;

import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PooledRSCConnectionTest {

	@BeforeClass
	public static void startStandIn() throws IOException {
		DDARuntimeStandIn.start(DDATcp.DEFAULT_PORT);
	}

	@Before
	public void newPool() {
		PooledRSCConnection.ClearConnectionPool();
	}

	/**
	 * Calls ADD by parameter name; the server adds A and B as whole numbers and puts the result in
	 * SUM, so 1 and 2 give 3.
	 */
	private static String add(RSCConnection con, String a, String b) throws IOException {
		RSC add = new RSC("ADD", con);
		add.getParam("A").setValue(a);
		add.getParam("B").setValue(b);
		add.execute();
		return add.getParam("SUM").getString();
	}

	@Test
	public void callsInTurnShareOnePooledConnection() throws IOException {
		PooledConnectionManager m = PooledConnectionManager.GetPoolManager();
		PooledRSCConnection con = new PooledRSCConnection("localhost", "pdb", "SYSMAN", "SYSMAN");
		assertEquals("3", add(con, "1", "2"));
		assertEquals(DDARuntimeStandIn.VERSION, con.getServerVersion());
		con.disconnect();
		// The test expects disconnect to leave the connection idle in the pool, counted as 1; the
		// next constructor takes it, bringing the count back to 0.
		assertEquals(1, m.pooledConnectionCount());

		con = new PooledRSCConnection("localhost", "pdb", "SYSMAN", "SYSMAN");
		assertEquals(0, m.pooledConnectionCount());
		assertEquals("7", add(con, "3", "4"));
		con.disconnect();
		assertEquals(1, m.pooledConnectionCount());
	}

	@Test
	public void serverThatRefusesEndsInAuthenticationException() throws IOException {
		// The authenticate request carries this server name; the server allows only RBSRVR and
		// answers any other with a message containing is not allowed.
		PooledRSCConnection.setRequiredServer("RWSRVR");
		try {
			new PooledRSCConnection("localhost", "pdb", "SYSMAN", "SYSMAN");
			fail("the refused server gave a connection");
		} catch (AuthenticationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is not allowed"));
		} finally {
			// Restored in finally because the required server is set statically and later tests
			// need RBSRVR.
			PooledRSCConnection.setRequiredServer("RBSRVR");
		}
	}
}
