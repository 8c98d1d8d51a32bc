/*
 * Tests MyStatics' unit conversions and its form POST against a local HTTP server. doPost sends
 * the JSON as a single URL-encoded form field named by its third argument, to the path named by
 * its second, on the server in the pelvivo.server property.
 */
package com.pelvivo.util;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class MyStaticsTest {

	@Test
	public void conversions() {
		// 12345 m gives 12.3 km and 7.67 miles (12345 / 1609.34 ≈ 7.671); getTwoDouble rounds
		// 1.2351 to 1.24.
		assertEquals(12.3, MyStatics.getOne(12345), 1e-9);
		assertEquals(7.67, MyStatics.getTwo(12345), 1e-9);
		assertEquals(1.24, MyStatics.getTwoDouble(1.2351), 1e-9);
		assertEquals(18.0, MyStatics.getSpeedTwo(5000), 1e-9);
		// 1000 m in 200 s (18 km/h), as the map screens compute it: m / ms * 100000
		assertEquals(11.18, MyStatics.getFootSpeedTwo((int) (1000f / 200000 * 100000)), 1e-9);
		// 3661000 ms is 3661 s, that is one hour, one minute and one second.
		assertEquals("01:01:01", MyStatics.formatTimeToHourAndMinAndSecond(3661000L));
		// One degree of latitude along the meridian measures about 110574 m, checked to within 1
		// m.
		assertEquals(110574, MyStatics.getDistance(new com.google.android.gms.maps.model.LatLng(0, 0),
				new com.google.android.gms.maps.model.LatLng(1, 0)), 1);
	}

	@Test
	public void doPostSendsTheFormFieldAndReturnsTheJson() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Filled on the server's handler thread with the request path and the decoded body, then
		// read after doPost returns.
		final String[] got = new String[2];
		server.createContext("/", exchange -> {
			got[0] = exchange.getRequestURI().getPath();
			got[1] = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
			byte[] body = "{\"err\":1,\"userId\":7}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.setProperty("pelvivo.server", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			JSONObject reply = MyStatics.doPost(new JSONObject().put("accountName", "a@b.c"), "login", "loginString", 0);
			assertEquals(7, reply.getInt("userId"));
			assertEquals("/login", got[0]);
			assertEquals("loginString={\"accountName\":\"a@b.c\"}", got[1]);
			server.stop(0);
			// the server gone: a failure code, never null
			assertEquals(0, MyStatics.doPost2("7", "getUploadToken", "userId", 0).getInt("err"));
		} finally {
			// Cleared so later tests do not inherit this server's address.
			System.clearProperty("pelvivo.server");
			server.stop(0);
		}
	}
}
