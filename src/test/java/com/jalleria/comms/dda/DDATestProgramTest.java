/*
 * Runs the DDATest program end to end and checks that DDAReader's blocking read does not return on
 * a wakeup with nothing queued.
 */
package com.jalleria.comms.dda;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class DDATestProgramTest {

	@BeforeClass
	public static void startStandIn() throws IOException {
		DDARuntimeStandIn.start(DDATcp.DEFAULT_PORT);
	}

	@Test
	public void bufferedConnectionEchoesHundredMessages() throws IOException {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the program's report can be searched; finally puts
		// it back even when main throws.
		System.setOut(new PrintStream(out, true));
		try {
			DDATest.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("Received 100 messages."));
	}

	@Test
	public void readerWokenWithNothingQueuedWaitsOn() throws Exception {
		DDAReader reader = new DDAReader();
		DDAMsg[] read = new DDAMsg[1];
		Thread t = new Thread(() -> {
			try {
				read[0] = reader.DDARead();
			} catch (IOException e) {
			}
		});
		t.start();
		// Polls until the reader thread is parked in WAITING, so the notify below reaches a thread
		// already waiting instead of being lost.
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		synchronized (reader) {
			reader.notify(); // as a spurious wakeup
		}
		// The pause gives a wrongly woken DDARead time to return early; if it did, read[0] would
		// not be m and assertSame fails.
		Thread.sleep(200);
		DDAMsg m = new DDAMsg(1, 0);
		reader.write(m);
		// join waits at most 5 seconds, so a reader that never returns fails the assertion instead
		// of hanging the build.
		t.join(5000);
		assertSame(m, read[0]);
	}
}
