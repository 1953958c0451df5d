/*
 * Tests CloudService against two local servers. A MergeStub on port 16013 is reached through the
 * ultradox.url property. A JDK HttpServer on port 16014 answers every request with the same 100000
 * random bytes and echoes the query string back as Content-Type. Each test checks the file name
 * extension, the byte-for-byte content, or the PrintException message.
 */
package com.valdevel.ultradoxcloudprint.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import javax.print.PrintException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.valdevel.ultradoxcloudprint.server.service.CloudService;

import stubs.MergeStub;

public class CloudServiceTest {

	private static final byte[] DOCUMENT = new byte[100000];

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("ultradox.url", "http://localhost:16013");
		new MergeStub(16013, new File("stubs/templates")).start();
		// The fixed seed makes the bytes the same on every run, so the downloads can be compared
		// exactly.
		new Random(1).nextBytes(DOCUMENT);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 16014), 0);
		server.createContext("/", exchange -> {
			// getQuery returns the decoded query, so each case chooses its own Content-Type; %20
			// arrives as a space.
			exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, DOCUMENT.length);
			exchange.getResponseBody().write(DOCUMENT);
			exchange.close();
		});
		server.start();
	}

	@Test
	public void downloadKeepsEveryByteUnderTheExtensionOfItsType() throws Exception {
		// Only exact types map to an extension. The Google Docs type is expected as .pdf, and
		// application/pdf with a charset parameter falls back to .download.
		String[][] cases = { { "application/pdf", ".pdf" }, { "application/vnd.google-apps.document", ".pdf" },
				{ "application/vnd.oasis.opendocument.text", ".odt" }, { "application/pdf;%20charset=x", ".download" } };
		for (String[] c : cases) {
			File file = CloudService.downloadDoc("http://localhost:16014/doc?" + c[0]);
			assertTrue(c[0] + " " + file, file.getName().endsWith(c[1]));
			assertArrayEquals(DOCUMENT, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void errorStatusGivesPrintExceptionWithTheCode() throws Exception {
		try {
			// The test expects the stub to answer this name with HTTP 404.
			CloudService.runUltradoxGetOutput("gibtsnicht", "{}");
			fail();
		} catch (PrintException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Fehlercode=404"));
		}
	}

	@Test
	public void refusedConnectionGivesPrintException() throws Exception {
		try {
			// Nothing is expected to listen on port 1, so the connection is refused.
			CloudService.downloadDoc("http://localhost:1/doc.pdf");
			fail();
		} catch (PrintException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Verbindungsfehler"));
		}
	}
}
