/*
 * Drives DDATcp against the DDARuntimeStandIn server on DDATcp.DEFAULT_PORT with three logins: one
 * with passwords for user and account, one with a long server name, and one the server refuses.
 * For server CC the server echoes each message back, so each received message must match the one
 * sent, in order.
 */
package com.jalleria.comms.dda;

import static org.junit.Assert.assertEquals;

import com.jalleria.util.Util;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class DDATcpTest {

	@BeforeClass
	public static void startStandIn() throws IOException {
		// start opens the listener only once for the whole process, so every test class can call
		// it.
		DDARuntimeStandIn.start(DDATcp.DEFAULT_PORT);
	}

	@Test
	public void logsInWithPasswordsAndExchangesMessages() throws IOException {
		DDATcp con = new DDATcp("localhost", "pdb", "CLERK,Pa55word", "ACCOUNTS,books", "CC");
		con.connect();

		// All three are sent before any is read; the server answers one message with one reply on
		// the same socket, so replies come back in send order.
		for (int i = 1; i <= 3; i++)
			con.send(new DDAMsg(i, i, Util.getBytes("q" + i), Util.getBytes("data " + i)));
		for (int i = 1; i <= 3; i++) {
			DDAMsg m = con.receive();
			assertEquals(i, m.getFunction());
			assertEquals(i, m.getReference());
			assertEquals("q" + i, Util.toString(m.getQualifier()));
			assertEquals("data " + i, Util.toString(m.getData()));
		}
		con.disconnect();
	}

	@Test
	public void longServerNameAndHighReference() throws IOException {
		// the login of a server name as long as an address does not fit in 128 bytes
		DDATcp con = new DDATcp("localhost", "pdb", "CLERK,Pa55word", "ACCOUNTS,books", "CC".repeat(40));
		con.connect();
		// 200 is above the largest signed byte, 127, so the reference must survive the round trip
		// unchanged.
		con.send(new DDAMsg(1, 200));
		assertEquals(200, con.receive().getReference());
		con.disconnect();
	}

	/**
	 * The server refuses the wrong account password with CONNECT_REFUSED, and the test expects
	 * connect to throw DDAException for it.
	 */
	@Test(expected = DDAException.class)
	public void wrongPasswordIsRefused() throws IOException {
		new DDATcp("localhost", "pdb", "CLERK,Pa55word", "ACCOUNTS,wrong", "CC").connect();
	}
}
