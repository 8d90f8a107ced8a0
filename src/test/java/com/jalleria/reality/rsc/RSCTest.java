/*
 * Calls the ADD, TOTAL and UPCASE subroutines of the RSC server through one RSCConnection logged
 * in as CLERK with account ACCOUNTS, opened once for the class and closed after it. The cases
 * cover calls by parameter name and by index, output-only parameters, a step-by-step prepare,
 * send, execute and fetch, failing calls, and the server's version and function list.
 */
package com.jalleria.reality.rsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalleria.comms.dda.DDARuntimeStandIn;
import com.jalleria.comms.dda.DDATcp;
import com.jalleria.util.Util;

import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RSCTest {

	private static RSCConnection con;

	@BeforeClass
	public static void connect() throws IOException {
		DDARuntimeStandIn.start(DDATcp.DEFAULT_PORT);
		// User and account each carry name,password; the server encodes its own copy of each
		// password and compares the two.
		con = new RSCConnection("localhost", "pdb", "CLERK,Pa55word", "ACCOUNTS,books");
		con.connect();
	}

	@AfterClass
	public static void disconnect() {
		con.disconnect();
	}

	@Test
	public void callsSubroutineByName() throws IOException {
		RSC add = new RSC("ADD", con);
		add.getParam("A").setValue("2");
		add.getParam("B").setValue("40");
		add.execute();

		assertEquals("42", add.getParam("SUM").getString());
	}

	@Test
	public void executeReturnsOutputsInCallersArray() throws IOException {
		// The third element is SUM; execute writes the outputs back into the caller's array, so
		// params[2] becomes 2 plus 3.
		String[] params = { "2", "3", "" };
		new RSC(con, "ADD").execute(params);
		assertEquals("5", params[2]);

		byte[][] text = { Util.getBytes("mixed Case") };
		new RSC(con, "UPCASE").execute(text);
		assertEquals("MIXED CASE", Util.toString(text[0]));
	}

	@Test
	public void arrayElementsAreSetByIndex() throws IOException {
		// TOTAL(N[3],SUM) has four positions: N takes 1 to 3 and SUM is 4.
		RSC total = new RSC("TOTAL", con);
		total.getParam(1).setValue("5");
		// The server counts values never sent as 0, so the sum is just 5.
		total.execute(); // elements 2 and 3 never set
		assertEquals("5", total.getParam("SUM").getString());

		total.getParam(2).setValue("6");
		total.getParam(3).setValue("7");
		total.execute();
		// 5 + 6 + 7 = 18, read by position 4, the same parameter as SUM.
		assertEquals("18", total.getParam(4).getString());
	}

	@Test
	public void outputOnlyRecordsPastTheFirstKilobyte() throws IOException {
		RSC total = new RSC("TOTAL", con);
		// 1001 spaces before the 5 push the input past a kilobyte; the server trims it before
		// parsing, so it still counts as 5.
		total.getParam(1).setValue(" ".repeat(1001) + "5");
		for (int i = 2; i <= 4; i++)
			total.getParam(i).setDirection(RSCParam.OUT);
		total.execute();
		assertEquals("5", total.getParam(4).getString());
	}

	@Test
	public void twoPartArrayIsFoundByName() throws IOException {
		// B[2:3] holds 2 times 3 = 6 positions, 2 to 7, after A at 1, so C comes at 8.
		RSCDescriptor grid = new RSCDescriptor("GRID", 1, 8, "GRID(A,B[2:3],C)");
		assertEquals("B[2,3]", grid.get("B").toString());
		assertEquals(8, grid.get("C").getPosition());
	}

	@Test(expected = RSCException.class)
	public void unknownSubroutineFails() throws IOException {
		new RSC("NOSUCH", con);
	}

	@Test(expected = RSCException.class)
	public void addOfNoNumberFails() throws IOException {
		RSC add = new RSC("ADD", con);
		add.getParam("A").setValue("two");
		// The server parses A as a number; two fails with a runtime error that the test expects
		// execute to report as RSCException.
		add.execute();
	}

	@Test
	public void stepByStepCall() throws IOException {
		RSCDescriptor desc = new RSCDescriptor("ADD");
		con.prepare(desc);
		// desc.reference is the handle prepare got back; parameters go by position, 1 and 2 for A
		// and B, and SUM is fetched from 3.
		con.sendParam(desc.reference, 1, Util.getBytes("4"));
		con.sendParam(desc.reference, 2, Util.getBytes("5"));
		con.execute(desc.reference);
		assertEquals("9", Util.toString(con.getParam(desc.reference, 3)));

		// The test expects the released reference to be unknown to the server afterwards, so
		// executing it must throw RSCException.
		con.releaseSubroutine(desc.reference);
		try {
			con.execute(desc.reference);
			fail("a released subroutine ran");
		} catch (RSCException expected) {
		}
	}

	@Test
	public void serverLivenessFunctionsAndVersion() throws IOException {
		con.verifyConnection();
		// The server lists the names of its subroutines in the order it holds them.
		assertEquals(Arrays.asList("ADD", "TOTAL", "UPCASE"), con.listFunctions());
		assertEquals(DDARuntimeStandIn.VERSION, con.getServerVersion());
	}
}
