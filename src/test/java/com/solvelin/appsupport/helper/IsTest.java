/*
 * Exercises MH's rounding and decimal counting and IS's stream helpers on the plain JVM. Byte
 * reads use in-memory streams of a generated pattern. They cover reading up to a limit, reading
 * everything, failing on an early end only when asked, and a progress callback that sees the
 * running count and can stop later calls. String decoding is checked in UTF-8 and ISO-8859-1.
 * PostConnection is run against a local HTTP server on a free loopback port that answers with the
 * body it received.
 */
package com.solvelin.appsupport.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solvelin.appsupport.runnables.Function2;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MH's numbers and IS's streams, plain JVM: no Android is involved. */
public class IsTest {
	/**
	 * Test data whose byte i is i*7 truncated to a byte, so neighbouring positions always differ
	 * and a shifted or dropped block fails the array comparison.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7);
		return b;
	}

	@Test
	public void mhRoundsHalfUpToThePlacesAndCountsDecimals() {
		// Traces half-way rounding: 2.345 becomes 2.35 and 2.5 with zero places becomes 3.0.
		// -0.125 becomes -0.12, so a half goes towards positive infinity, not away from zero. A
		// delta of 0 demands the exact double.
		assertEquals(2.35, MH.round(2.345, 2), 0);
		assertEquals(-0.12, MH.round(-0.125, 2), 0);
		assertEquals(3.0, MH.round(2.5, 0), 0);
		try {
			// Negative places must be rejected with IllegalArgumentException; fail() is reached
			// only if no exception was thrown.
			MH.round(1.0, -1);
			fail("negative places accepted");
		} catch (IllegalArgumentException expected) {
		}
		// 27.29 has two decimals, -3.5 has one because the sign does not count, and the int 27
		// widened to double has none.
		assertEquals(2, MH.getDecimalsCount(27.29));
		assertEquals(1, MH.getDecimalsCount(-3.5));
		assertEquals(0, MH.getDecimalsCount(27));
	}

	@Test
	public void boundedReadStopsAtTheLimitOrReadsAll() throws Exception {
		byte[] data = bytes(3000);
		// A limit of 2500 on 3000 bytes returns exactly the first 2500. A limit of -1 reads
		// everything, as does the one-argument overload.
		byte[] limited = IS.getByteArrayFromInputStream(new ByteArrayInputStream(data), 2500, true);
		assertArrayEquals(Arrays.copyOf(data, 2500), limited);
		assertArrayEquals(data, IS.getByteArrayFromInputStream(new ByteArrayInputStream(data), -1, true));
		assertArrayEquals(data, IS.getByteArrayFromInputStream(new ByteArrayInputStream(data)));
	}

	@Test
	public void prematureEndThrowsOnlyWhenAskedAndLimited() throws Exception {
		byte[] data = bytes(100);
		try {
			// The stream holds only 100 bytes against a limit of 200. With the last flag true the
			// early end throws EOFException; with it false the 100 bytes read so far are returned.
			IS.getByteArrayFromInputStream(new ByteArrayInputStream(data), 200, true);
			fail("premature end not reported");
		} catch (EOFException expected) {
		}
		assertArrayEquals(data, IS.getByteArrayFromInputStream(new ByteArrayInputStream(data), 200, false));
	}

	@Test
	public void callbackSeesTheGrowingCountUntilItReturnsFalse() throws Exception {
		byte[] data = bytes(3000);
		final List<Integer> all = new ArrayList<>();
		// The callback receives the buffer and the total byte count read so far, and returning
		// true keeps it being called.
		byte[] read = IS.getByteArrayFromInputStream(new ByteArrayInputStream(data), -1, true, new Function2<Boolean, byte[], Integer>() {
			@Override
			public Boolean run(byte[] buf, Integer count) {
				all.add(count);
				return true;
			}
		});
		assertArrayEquals(data, read);
		// For 3000 bytes the callback runs twice: first after 1024 bytes and then at the end with
		// 3000.
		assertEquals(Arrays.asList(1024, 3000), all);

		final List<Integer> once = new ArrayList<>();
		read = IS.getByteArrayFromInputStream(new ByteArrayInputStream(data), -1, true, new Function2<Boolean, byte[], Integer>() {
			@Override
			public Boolean run(byte[] buf, Integer count) {
				once.add(count);
				// Returning false stops further callbacks but not the read itself, so the whole
				// array still comes back.
				return false;
			}
		});
		assertArrayEquals(data, read);
		assertEquals(Arrays.asList(1024), once);
	}

	@Test
	public void stringReadersDecodeTheCharset() throws Exception {
		// Non-ASCII letters expose a wrong charset. The one-argument reader must decode UTF-8, and
		// the two-argument reader must use the charset it is given.
		String text = "Grüße, ça va";
		assertEquals(text, IS.getStringFromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
		assertEquals(text, IS.getStringFromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1"));
	}

	@Test
	public void postConnectionPostsTheDataAndReadsTheReply() throws Exception {
		final List<String> requests = new ArrayList<>();
		// Port 0 lets the system choose a free port on the loopback address; getAddress() reads it
		// back below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Records the method, path and body of each request and answers "saved " plus the body.
		// The status is 400 for /refused and 200 otherwise, and closing the response stream ends
		// the exchange.
		server.createContext("/", exchange -> {
			String body = IS.getStringFromStream(exchange.getRequestBody());
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
			byte[] reply = ("saved " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/refused") ? 400 : 200, reply.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(reply);
			}
		});
		server.start();
		try {
			InetSocketAddress address = server.getAddress();
			String url = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/translations";
			// non-ASCII text: the fixed length must count bytes, not chars
			IS.PostConnection connection = new IS.PostConnection(url, "lang=de&text=Grüße");
			assertEquals("saved lang=de&text=Grüße", IS.getStringFromStream(connection.getInputStream()));
			connection.close();
			// Exactly one request must have arrived: a POST to the URL's path with the non-ASCII
			// body unchanged.
			assertEquals(Arrays.asList("POST /translations lang=de&text=Grüße"), requests);
			// a refused POST (400 with a body): its answer reads as a successful one does
			connection = new IS.PostConnection(url.replace("/translations", "/refused"), "lang=xx");
			assertEquals("saved lang=xx", IS.getStringFromStream(connection.getInputStream()));
			connection.close();
		} finally {
			// stop(0) closes the server without waiting for open exchanges, and it runs even when
			// an assertion above failed.
			server.stop(0);
		}
	}
}
