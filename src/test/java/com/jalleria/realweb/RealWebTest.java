/*
 * Runs SubroutineServlet in an embedded Jetty server on a free local port, with RealWeb set up
 * against the DDARuntimeStandIn server, and calls it over HTTP. The path after /web/rw/ names a
 * system, the subroutine and a page. The servlet prints its connection object on the first body
 * line, so equal first lines are taken to mean two requests shared one connection. The tests cover
 * pooled and persistent systems, cookies that lead back to a persistent connection, logins taken
 * from request parameters, and the Debug path.
 */
package com.jalleria.realweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalleria.comms.dda.DDARuntimeStandIn;
import com.jalleria.comms.dda.DDATcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RealWebTest {

	private static Server server;
	private static String base;

	@BeforeClass
	public static void startServers() throws Exception {
		DDARuntimeStandIn.start(DDATcp.DEFAULT_PORT);
		RealWeb.init();

		// Port 0 lets the system pick a free port; the port actually bound is read back from the
		// first connector after start.
		server = new Server(new InetSocketAddress("localhost", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/web");
		context.addServlet(SubroutineServlet.class, "/rw/*");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/web/rw/";
	}

	@AfterClass
	public static void stopServers() throws Exception {
		server.stop();
		RealWeb.destroy();
	}

	@Before
	public void noFailure() {
		// failure is static and keeps the last error, so it is cleared to stop one test from
		// seeing another's.
		SubroutineServlet.failure = null;
	}

	private static HttpURLConnection get(String path, String cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed so the tests can read the 302 status and its Location header.
		c.setInstanceFollowRedirects(false);
		// a new HTTP connection each time: Jetty hands a kept-alive connection's next request the
		// Cookie objects of the one before, which RealWeb may have expired
		c.setRequestProperty("Connection", "close");
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** The failure the servlet met; a redirect can reach the client before the servlet records it. */
	private static IOException failure() throws InterruptedException {
		// Polls up to 50 times at 100 ms, about 5 seconds, and returns null if nothing was
		// recorded by then.
		for (int i = 0; i < 50 && SubroutineServlet.failure == null; i++)
			Thread.sleep(100);
		return SubroutineServlet.failure;
	}

	private static String connection(String body) {
		// The text before the first newline, which is the servlet's connection line.
		return body.substring(0, body.indexOf('\n'));
	}

	@Test
	public void pooledRequestsShareOneConnection() throws IOException {
		// No cookie is sent either time, yet the test expects the Pooled system to hand both
		// requests the same connection from its pool.
		String first = body(get("Pooled/ADD/page?A=2&B=3", null));
		assertTrue(first, first.contains("SUM=5"));

		String second = body(get("Pooled/ADD/page?A=4&B=5", null));
		assertTrue(second, second.contains("SUM=9"));
		assertEquals(connection(first), connection(second));
	}

	@Test
	public void persistentConnectionFollowsItsCookie() throws Exception {
		// as after the web application is stopped and started again
		RealWeb.destroy();
		// The connection for the first request below is then the newest one the server logs, which
		// newestConnection relies on.
		RealWeb.init();

		HttpURLConnection c = get("Persistent/ADD/page?A=1&B=1", null);
		String first = body(c);
		String setCookie = c.getHeaderField("Set-Cookie");
		// The cookie name joins host, database, user and account with dots.
		assertTrue(setCookie, setCookie.startsWith("localhost.pdb.CLERK.ACCOUNTS="));
		// Only name=value is sent back; the attributes after the first semicolon are left off.
		String cookie = setCookie.substring(0, setCookie.indexOf(';'));
		String id = DDARuntimeStandIn.newestConnection();
		// The test expects UPCASE to be run by a do-it-all call on the new persistent connection.
		assertTrue(DDARuntimeStandIn.log.contains(id + " do it all UPCASE"));

		assertEquals(connection(first), connection(body(get("Persistent/ADD/page", cookie))));

		// timeout=0 makes the servlet call setTimeout with 0; the reply expires the cookie with a
		// 1970 date, and the test then expects a do-it-all TOTAL and the close of the connection.
		c = get("Persistent/ADD/page?timeout=0", cookie);
		body(c);
		assertTrue(c.getHeaderField("Set-Cookie"), c.getHeaderField("Set-Cookie").contains("Expires=Thu, 01-Jan-1970"));
		assertTrue(DDARuntimeStandIn.await(id + " do it all TOTAL"));
		assertTrue(DDARuntimeStandIn.await(id + " closed"));

		c = get("Persistent/ADD/page", cookie);
		// The old cookie now leads to no connection, so the request is redirected to timeout.html
		// and the cookie is expired again.
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").contains("/timeout.html?"));
		assertTrue(c.getHeaderField("Set-Cookie"), c.getHeaderField("Set-Cookie").contains("Expires=Thu, 01-Jan-1970"));
	}

	@Test
	public void loginComesFromTheRequest() throws Exception {
		// Secure with neither login parameters nor a cookie redirects to login.html, and the
		// servlet records a RealWebException.
		HttpURLConnection c = get("Secure/ADD/page", null);
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").contains("/login.html?"));
		assertTrue(failure() instanceof RealWebException);

		String login = "__user=CLERK&__userpwd=Pa55word&__account=ACCOUNTS&__accountpwd=books";
		loginKeepsItsConnection(login);

		// The same login with a wrong user password redirects to loginfailed.html.
		c = get("Secure/ADD/page?" + login.replace("Pa55word", "wrong"), null);
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").contains("/loginfailed.html?"));

		// A login with no passwords works because SYSMAN has none as user or account.
		loginKeepsItsConnection("__user=SYSMAN&__account=SYSMAN");
	}

	@Test
	public void pooledLoginIsCheckedEachTime() throws IOException {
		String login = "__user=CLERK&__userpwd=Pa55word&__account=ACCOUNTS&__accountpwd=books";
		// SecurePooled checks the login on every request: a wrong password is refused even after a
		// good one, and a later good login gets the same pooled connection back.
		String first = body(get("SecurePooled/ADD/page?A=1&B=2&" + login, null));
		assertTrue(first, first.contains("SUM=3"));

		HttpURLConnection c = get("SecurePooled/ADD/page?" + login.replace("Pa55word", "wrong"), null);
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").contains("/loginfailed.html?"));

		assertEquals(connection(first), connection(body(get("SecurePooled/ADD/page?" + login, null))));
	}

	/** The login's next request, with no login but the cookie it was given, gets the same connection. */
	private static void loginKeepsItsConnection(String login) throws IOException {
		HttpURLConnection c = get("Secure/ADD/page?A=1&B=2&" + login, null);
		String page = body(c);
		assertTrue(page, page.contains("SUM=3"));
		String setCookie = c.getHeaderField("Set-Cookie");
		// Here the cookie name is localhost.pdb..= with user and account left empty, unlike the
		// Persistent system's cookie.
		assertTrue(setCookie, setCookie.startsWith("localhost.pdb..="));

		String next = body(get("Secure/ADD/page", setCookie.substring(0, setCookie.indexOf(';'))));
		assertEquals(connection(page), connection(next));
	}

	@Test
	public void debugPathWritesDetailsEncoded() throws IOException {
		// %3C and %3E decode to < and >, which the debug page writes back HTML-encoded as &lt; and
		// &gt;.
		String page = body(get("Debug/Persistent/ADD/%3Cpage%3E", null));
		assertTrue(page, page.contains("System=Persistent, Command=ADD, Page=&lt;page&gt;<BR>"));
		// 1203 is DDATcp.DEFAULT_PORT, the port the server was started on.
		assertTrue(page, page.contains("Connecting to: 'localhost' '1203' 'pdb' 'CLERK,Pa55word' 'ACCOUNTS,books'<BR>"));

		// A path with a system but no command fails as an Incomplete URL, reported on the debug
		// page.
		page = body(get("Debug/Pooled", null));
		assertTrue(page, page.contains("RealWeb error: Incomplete URL"));
		assertTrue(SubroutineServlet.failure instanceof RealWebException);
	}

	@Test
	public void marksBecomeLines() {
		assertEquals("a<BR>\nb~c<BR>\n", RealWeb.AMtoNL("a\u00feb\u00fdc\u00fe"));
	}
}
