/*
 * Checks a CAFipay object that keeps its connection across calls, with each test echoing text
 * through a StandIn server using SEND_MSGAPI and then RECV_MSGAPI. The tests cover the node packet
 * sent once per connection, TLS certificate-name checks, failover through a host list, and
 * SetIPAddress.
 */
package BraleVex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs J6-J9: a kept connection through SEND_MSGAPI and RECV_MSGAPI. */
class ConnectionTest {

	@BeforeAll
	static void trustStandIn() throws Exception {
		// These are set JVM-wide before any test, so the client's TLS handshake trusts the
		// self-signed certificate in the StandIn keystore.
		System.setProperty("javax.net.ssl.trustStore", StandIn.keystore());
		System.setProperty("javax.net.ssl.trustStorePassword", StandIn.PASSWORD);
	}

	@Test
	void severalExchangesOnOneConnection() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "stx", false)) {
			CAFipay conn = new CAFipay("127.0.0.1", server.port);
			assertTrue(conn.SEND_MSGAPI("one"));
			assertEquals("one", conn.RECV_MSGAPI());
			assertTrue(conn.SEND_MSGAPI("two"));
			assertEquals("two", conn.RECV_MSGAPI());
			// With no answer pending, a further receive yields an empty string rather than
			// throwing.
			assertEquals("", conn.RECV_MSGAPI());
		}
	}

	@Test
	void authenticatedFipaySendsNodeIDOnce() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "fipay", true)) {
			CAFipay conn = new CAFipay("127.0.0.1", server.port, "NODE7", 1, "localhost");
			conn.SEND_MSGAPI("one");
			assertEquals("one", conn.RECV_MSGAPI());
			conn.SEND_MSGAPI("two");
			assertEquals("two", conn.RECV_MSGAPI());
			// Only the first message on the connection is preceded by the node packet; the second
			// arrives without one.
			assertTrue(server.saw("fipay node NODE7 text one"));
			assertTrue(server.saw("fipay text two"));
		}
	}

	@Test
	void certificateNameMustMatch() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "fipay", true)) {
			CAFipay conn = new CAFipay("127.0.0.1", server.port, "NODE8", 1, "other");
			// The name other does not match the certificate's CN=localhost, so the send fails with
			// the IO-error code; the same object succeeds once the name is corrected.
			assertEquals(CAFipayException.ACTION_CODE_IO_ERROR, assertThrows(CAFipayNetworkException.class, () -> conn.SEND_MSGAPI("x")).getErrorCode());
			conn.SetCertName("localhost");
			conn.SEND_MSGAPI("y");
			assertEquals("y", conn.RECV_MSGAPI());
		}
	}

	@Test
	void hostListFailsOver() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "stx", false)) {
			CAFipay conn = new CAFipay("127.0.0.2,127.0.0.1", server.port);
			assertEquals(CAFipayException.ACTION_CODE_TCP_ERROR, assertThrows(CAFipayNetworkException.class, () -> conn.SEND_MSGAPI("x")).getErrorCode());
			conn.SEND_MSGAPI("y");
			assertEquals("127.0.0.1", conn.GetCurrentIP());
			assertEquals("y", conn.RECV_MSGAPI());
		}
	}

	@Test
	void setIPAddressReplacesHostList() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "stx", false)) {
			CAFipay conn = new CAFipay("127.0.0.2,127.0.0.1", server.port);
			conn.SetIPAddress("127.0.0.1");
			conn.SEND_MSGAPI("z");
			assertEquals("127.0.0.1", conn.GetCurrentIP());
			assertEquals("z", conn.RECV_MSGAPI());
		}
	}
}
