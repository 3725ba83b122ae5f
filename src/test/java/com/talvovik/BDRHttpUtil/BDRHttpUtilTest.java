/*
 * Tests BDRHttpUtil's calls against an in-process JDK HttpServer on a free loopback port, started
 * before each test and stopped after it. The handler records each request and answers 200 with
 * "reply to " plus the request body, so each test can check both what was sent and what the call
 * returned.
 */
package com.talvovik.BDRHttpUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class BDRHttpUtilTest
{
	HttpServer server;
	String base;
	// method, request URI, Proxy-Authorization header, body of each request the server got
	List<String[]> requests = new CopyOnWriteArrayList<>();

	@BeforeEach
	void Start() throws Exception
	{
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(new String[] {exchange.getRequestMethod(), exchange.getRequestURI().toString(),
				exchange.getRequestHeaders().getFirst("Proxy-Authorization"), body});
			byte[] reply = ("reply to " + body).getBytes(StandardCharsets.UTF_8);
			// The length equals the reply, and a request without a body gets "reply to ".
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void Stop()
	{
		server.stop(0);
	}

	@Test
	void JsonKeysArePostedAsParametersAndTheReplyReturned()
	{
		String reply = new BDRHttpUtil().BDRHttpUtilTest(base + "/api", "{\"DataLength\":\"1910\",\"partnerID\":\"p@x\"}", "", "0", "", "", false);

		assertEquals(1, requests.size());
		assertEquals("POST", requests.get(0)[0]);
		assertEquals("/api", requests.get(0)[1]);
		String form = requests.get(0)[3];
		// The contains checks leave the parameter order open; '@' must arrive as %40, and the two
		// pairs must be joined by '&'.
		assertTrue(form.contains("DataLength=1910") && form.contains("partnerID=p%40x") && form.contains("&"), form);
		assertEquals("reply to " + form, reply);
	}

	@Test
	void RequestGoesThroughTheProxyWithItsCredentials()
	{
		String reply = new BDRHttpUtil().BDRHttpUtilTest("backup.example.invalid/api", "{\"a\":\"b\"}", "127.0.0.1",
			String.valueOf(server.getAddress().getPort()), "puser", "ppwd", false);

		assertEquals("reply to a=b", reply);
		assertEquals("http://backup.example.invalid/api", requests.get(0)[1]);
		assertEquals("Basic cHVzZXI6cHB3ZA==", requests.get(0)[2]);
	}

	@Test
	void HitRestApiSendsTheBody()
	{
		String json = "{\"snapshot\":\"s1\"}";
		String reply = new BDRHttpUtil().HitRestApi(base + "/rest", json, "", "0", "", "", false, "5");

		assertEquals("POST", requests.get(0)[0]);
		// The test expects the JSON keys in the query string as well as the unchanged JSON body.
		assertEquals("/rest?snapshot=s1", requests.get(0)[1]);
		assertEquals(json, requests.get(0)[3]);
		assertEquals("reply to " + json, reply);
	}

	@Test
	void DownloadFileFromUrlWritesTheFile() throws Exception
	{
		Path file = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "download").resolve("got.txt");

		assertTrue(new BDRHttpUtil().DownloadFileFromUrl(base + "/file", file.toString()));

		assertEquals("GET", requests.get(0)[0]);
		assertEquals("reply to ", Files.readString(file));
	}

	@Test
	void UnreachableUrlGivesTheExceptionText()
	{
		// With the server stopped, the connection is refused. The test expects the exception text
		// as the return value and false from the download.
		server.stop(0);
		String reply = new BDRHttpUtil().BDRHttpUtilTest(base + "/api", "{\"a\":\"b\"}", "", "0", "", "", false);

		assertTrue(reply.startsWith("Exception occured : java.net.ConnectException"), reply);
		assertFalse(new BDRHttpUtil().DownloadFileFromUrl(base + "/file", "unused.txt"));
	}
}
