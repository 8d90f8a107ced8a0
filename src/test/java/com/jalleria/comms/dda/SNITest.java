/*
 * Opens an RSCConnection by the name of a winsni.ini section and checks the login line the server
 * logged; an unknown section must fail.
 */
package com.jalleria.comms.dda;

import static org.junit.Assert.assertTrue;

import com.jalleria.reality.rsc.RSCConnection;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SNITest {

	@BeforeClass
	public static void startStandIn() throws IOException {
		DDARuntimeStandIn.start(DDATcp.DEFAULT_PORT);
	}

	@Test
	public void connectsThroughWinsniSection() throws IOException {
		RSCConnection con = new RSCConnection("Local", "SYSMAN", "SYSMAN");
		con.connect();
		con.disconnect();

		// the session number starts at BaseSessionIDJava, after plid.modifier
		assertTrue(DDARuntimeStandIn.log.toString(),
				DDARuntimeStandIn.log.stream().anyMatch(l -> l.endsWith("-java-5000 server=RBSRVR")));
	}

	@Test(expected = DDAException.class)
	public void unknownSectionIsRefused() throws IOException {
		// connect is never called here: the constructor itself is expected to throw DDAException
		// for a section that is not found.
		new RSCConnection("Nowhere", "SYSMAN", "SYSMAN");
	}
}
