/*
 * Implements StartHelper.UCPServerInterface for the tests and starts, once per JVM, the server on
 * port 18080 together with PusherStub (ws 16001, HTTP 16002), MergeStub (16003) and a JDK
 * HttpServer on 16004 that serves test documents and collects callbacks. System properties point
 * the server at these local ports. The static helpers let tests post to the servlets, publish
 * events, wait for a Pusher state and find the PDFs written to ~/PDF, while the callbacks and
 * customJobs queues carry back what the server sends.
 */
package com.valdevel.ultradoxcloudprint.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

import com.google.gson.JsonObject;
import com.pusher.client.Authorizer;
import com.pusher.client.connection.ConnectionState;
import com.sun.net.httpserver.HttpServer;
import com.valdevel.ultradoxcloudprint.server.service.PusherService;

import stubs.MergeStub;
import stubs.PusherStub;

/**
 * The embedding application of the tests: starts the server once per test JVM, then the
 * stand-ins, and a small HTTP server for documents and callbacks.
 */
public class TestServer implements StartHelper.UCPServerInterface {

	public static final int PORT = 18080;
	public static final String KEY = "YOUR_PUSHER_APP_KEY";
	public static final File PDF_DIR = new File(System.getProperty("user.home"), "PDF");
	public static final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
	public static final BlockingQueue<JsonObject> customJobs = new LinkedBlockingQueue<>();
	public static PusherStub pusher;
	/**
	 * Checked inside the synchronized start(), so every test class in the JVM can call start() and
	 * only the first sets things up.
	 */
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Set before runServer, so the server is given the local PusherStub and MergeStub
		// addresses.
		System.setProperty("pusher.host", "localhost");
		System.setProperty("pusher.port", "16001");
		System.setProperty("ultradox.url", "http://localhost:16003");
		System.setProperty("doxey.url", "http://localhost:16003/merge");
		// printservice-channel.json is removed both before the start and in the exit hook, so no
		// run begins with one left from another run.
		new File("printservice-channel.json").delete();
		// first, so that StartHelper sets up java.util.logging before the HTTP servers use it
		assertNotNull(StartHelper.runServer(new TestServer()));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			StartHelper.shutdown();
			new File("printservice-channel.json").delete();
		}));
		pusher = new PusherStub(16001, 16002, KEY, "test-secret");
		pusher.start();
		new MergeStub(16003, new File("stubs/templates")).start();
		HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 16004), 0);
		files.createContext("/docs/", exchange -> {
			// substring(6) drops the /docs/ prefix, so /docs/hello.odt reads
			// src/test/resources/hello.odt; every file is served with the ODT content type.
			byte[] body = Files.readAllBytes(new File("src/test/resources", exchange.getRequestURI().getPath().substring(6)).toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.oasis.opendocument.text");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		files.createContext("/callback", exchange -> {
			callbacks.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends status 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		files.start();
		started = true;
	}

	@Override
	public void addContext(List<Handler> handlers) {
		ContextHandler extra = new ContextHandler("/extra");
		extra.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("extra");
				base.setHandled(true);
			}
		});
		handlers.add(extra);
	}

	@Override
	public File getOfficePath() {
		return new File("/usr/lib/libreoffice");
	}

	@Override
	public int getPort() {
		return PORT;
	}

	@Override
	public void customPrintJob(JsonObject ucpPrintJob, JsonObject printJobResponse) {
		printJobResponse.addProperty("done", true);
		customJobs.add(ucpPrintJob);
	}

	@Override
	public Authorizer getPusherAuthorizer() {
		return TestServer::authorize;
	}

	/**
	 * The answer is the key, a colon and the HMAC of "socketId:channelName", the form
	 * PusherStub.subscribe checks; the server and the test's own client both use it.
	 */
	public static String authorize(String channelName, String socketId) {
		return "{\"auth\":\"" + KEY + ":" + pusher.sign(socketId + ":" + channelName) + "\"}";
	}

	/** Posts body to the server and answers the response body (or the status for an error). */
	public static String post(String path, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
		// A null body makes a GET, any other body a POST.
		con.setRequestMethod(body == null ? "GET" : "POST");
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status of 300 or more comes back as "status N" instead of an exception, so tests can
		// compare it as text.
		if (con.getResponseCode() >= 300) {
			return "status " + con.getResponseCode();
		}
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void awaitState(ConnectionState state) throws Exception {
		// Polls every 100 ms for about 10 s, then asserts, so a timeout reports the actual state.
		for (int i = 0; i < 100 && PusherService.getState() != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, PusherService.getState());
	}

	/** Publishes on the service's channel as soon as the service has subscribed to it. */
	public static void publish(String event, String data) throws Exception {
		// publish answers the number of subscribers; while that is 0 it retries every 200 ms, and
		// after 150 tries, about 30 s, it returns without having published.
		for (int i = 0; i < 150 && pusher.publish(PusherService.getChannelname(), event, data) == 0; i++) {
			Thread.sleep(200);
		}
	}

	/** A copy of a test document: printing may delete the file. */
	public static File copy(String name) throws Exception {
		// Keeps the extension, so hello.odt becomes a temporary file ending in .odt.
		File copy = File.createTempFile("test", name.substring(name.lastIndexOf('.')));
		Files.copy(new File("src/test/resources", name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}

	public static Set<String> pdfs() {
		String[] names = PDF_DIR.list();
		// A missing folder gives an empty set instead of null.
		return names == null ? new HashSet<>() : new HashSet<>(List.of(names));
	}

	/** Waits for a PDF from the stand-in printer that is not in before and holds the text. */
	public static File awaitPdf(Set<String> before, String text) throws Exception {
		// 240 rounds of 250 ms give about 60 s; a PDF still being written reads as empty text and
		// is tried again in a later round unless text is null.
		for (int i = 0; i < 240; i++) {
			for (String name : pdfs()) {
				File pdf = new File(PDF_DIR, name);
				if (!before.contains(name) && (text == null || text(pdf).contains(text))) {
					return pdf;
				}
			}
			Thread.sleep(250);
		}
		throw new AssertionError("kein PDF mit " + text);
	}

	public static String text(File pdf) {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc);
		} catch (Exception e) {
			return ""; // still being written
		}
	}

	/** The InputSlot of the CUPS job that printed the PDF, as ipptool reads it. */
	public static String inputSlot(File pdf) throws Exception {
		// The job number comes from a name ending job_N.pdf, e.g. x-job_42.pdf gives 42; null if
		// ipptool's output has no InputSlot.
		Matcher job = Pattern.compile("job_(\\d+)\\.pdf$").matcher(pdf.getName());
		assertTrue(job.find());
		Process p = new ProcessBuilder("ipptool", "-tv", "ipp://localhost/jobs/" + job.group(1), "get-job-attributes.test").start();
		Matcher slot = Pattern.compile("InputSlot \\(\\w+\\) = (\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
		return slot.find() ? slot.group(1) : null;
	}
}
