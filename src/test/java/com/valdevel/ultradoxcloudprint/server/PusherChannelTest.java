/*
 * End-to-end tests of the print channel: each test publishes an event through PusherStub on the
 * channel name PusherService currently holds, and then checks what the server did with it, be it a
 * new PDF, a body posted to the callback, a job handed to TestServer.customPrintJob, or a reply on
 * the private channel. The print event downloads a document, while doPrintUltradox and
 * doPrintDoxey have MergeStub fill a template first. Before the class runs, the channel is reset
 * through the printchannel servlet and the Pusher connection must be CONNECTED, so the tests share
 * one known channel.
 */
package com.valdevel.ultradoxcloudprint.server;

import static com.valdevel.ultradoxcloudprint.server.TestServer.awaitPdf;
import static com.valdevel.ultradoxcloudprint.server.TestServer.inputSlot;
import static com.valdevel.ultradoxcloudprint.server.TestServer.pdfs;
import static com.valdevel.ultradoxcloudprint.server.TestServer.post;
import static com.valdevel.ultradoxcloudprint.server.TestServer.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionState;
import com.valdevel.ultradoxcloudprint.server.service.PusherService;

public class PusherChannelTest {

	private static final String PRINTER = "{\"name\":\"PDF\",\"tray\":\"Lower Tray\"}";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		post("/ucpservlets/printchannel", "{\"reset\":true}");
		// a connection replaced while it is still connecting may stay connected
		TestServer.awaitState(ConnectionState.CONNECTED);
	}

	@Test
	public void printEventDownloadsAndPrintsOnTheTray() throws Exception {
		Set<String> before = pdfs();
		// documentUrl points at TestServer's /docs/ handler, which serves hello.odt from
		// src/test/resources.
		publish("print", "{\"printer\":\"PDF\",\"tray\":\"Lower Tray\",\"documentUrl\":\"http://localhost:16004/docs/hello.odt\"}");
		assertEquals("Lower", inputSlot(awaitPdf(before, "Testdokument ODT")));
	}

	@Test
	public void doPrintUltradoxPrintsTheMergedDocument() throws Exception {
		Set<String> before = pdfs();
		// MergeStub fills stubs/templates/brief.xml with the data fields; the PDF is found by the
		// filled name and must carry the filled order number too.
		publish("doPrintUltradox", "{\"printer\":" + PRINTER + ",\"data\":{\"name\":\"Frau Müller\",\"bestellung\":\"4711\"},\"ultradox\":\"brief\"}");
		assertTrue(TestServer.text(awaitPdf(before, "Frau Müller")).contains("Bestellung 4711"));
	}

	@Test
	public void doPrintDoxeyPrintsTheMergedDocument() throws Exception {
		Set<String> before = pdfs();
		// The Doxey form sends model, docId and apiKey instead; MergeStub answers 401 for an empty
		// or missing apiKey, so k1 only has to be non-empty.
		publish("doPrintDoxey", "{\"printer\":" + PRINTER + ",\"model\":{\"name\":\"Herr Schmidt\",\"bestellung\":\"0815\"},\"docId\":\"brief\",\"apiKey\":\"k1\"}");
		assertTrue(TestServer.text(awaitPdf(before, "Herr Schmidt")).contains("Bestellung 0815"));
	}

	@Test
	public void listPrintersPostsThePrintersToTheCallback() throws Exception {
		TestServer.callbacks.clear();
		publish("listPrinters", "{\"callback\":\"http://localhost:16004/callback\"}");
		// TestServer's /callback handler queues the body the server posts; the printer list must
		// include the PDF printer's Lower Tray.
		String answer = TestServer.callbacks.poll(30, TimeUnit.SECONDS);
		assertTrue(answer, JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("printers").toString().contains("\"Lower Tray\""));
	}

	@Test
	public void customPrintHandsTheJobToTheEmbeddingApplication() throws Exception {
		TestServer.customJobs.clear();
		// The data is a JSON string that holds escaped JSON, and the job must reach
		// TestServer.customJobs as a parsed object with auftrag 7.
		publish("customPrint", "\"{\\\"auftrag\\\":7}\"");
		assertEquals(7, TestServer.customJobs.poll(30, TimeUnit.SECONDS).get("auftrag").getAsInt());
	}

	@Test
	public void privateChannelAnswersEachClientJobWithAPrintResult() throws Exception {
		BlockingQueue<String> results = new LinkedBlockingQueue<>();
		// A second client on the same private channel sends the jobs, signing its subscription
		// with TestServer.authorize as the server does.
		Pusher client = new Pusher(TestServer.KEY, new PusherOptions().setHost("localhost").setWsPort(16001).setUseTLS(false)
				.setAuthorizer(TestServer::authorize));
		client.connect();
		PrivateChannel channel = client.subscribePrivate("private-" + PusherService.getChannelname(), new PrivateChannelEventListener() {
			public void onEvent(PusherEvent event) {
				results.add(event.getData());
			}

			public void onSubscriptionSucceeded(String channelName) {
			}

			public void onAuthenticationFailure(String message, Exception e) {
			}
		}, "client-printResult");
		// Waits up to 10 s, 100 rounds of 100 ms, for the subscription before triggering.
		for (int i = 0; i < 100 && !channel.isSubscribed(); i++) {
			Thread.sleep(100);
		}
		try {
			Set<String> before = pdfs();
			// PusherStub relays client- events only to the other subscribers, so only the server
			// gets the job; it answers with client-printResult carrying the job's clientid.
			channel.trigger("client-doPrintUltradox", "{\"clientid\":\"c1\",\"printer\":" + PRINTER
					+ ",\"data\":{\"name\":\"Privatkunde\",\"bestellung\":\"1\"},\"function\":\"brief\"}");
			assertEquals("c1", result(results).get("clientid").getAsString());
			awaitPdf(before, "Privatkunde");

			channel.trigger("client-customPrint", "{\"clientid\":\"c2\",\"auftrag\":8}");
			JsonObject custom = result(results);
			assertEquals("c2", custom.get("clientid").getAsString());
			assertTrue(custom.get("done").getAsBoolean());

			// A job without printer or data must be answered with the bare string failed instead
			// of a JSON object.
			channel.trigger("client-doPrintUltradox", "{\"clientid\":\"c3\",\"function\":\"brief\"}");
			assertEquals("failed", results.poll(30, TimeUnit.SECONDS));
		} finally {
			client.disconnect();
		}
	}

	private static JsonObject result(BlockingQueue<String> results) throws Exception {
		return JsonParser.parseString(results.poll(60, TimeUnit.SECONDS)).getAsJsonObject();
	}

	@Test
	public void afterAResetJobsPrintOnlyFromTheNewChannel() throws Exception {
		String old = PusherService.getChannelname();
		post("/ucpservlets/printchannel", "{\"reset\":true}");
		Set<String> before = pdfs();
		publish("doPrintUltradox", "{\"printer\":" + PRINTER + ",\"data\":{\"name\":\"Neuer Kanal\"},\"ultradox\":\"brief\"}");
		awaitPdf(before, "Neuer Kanal");
		// After the reset nothing may still be subscribed to the old channel, so publishing on it
		// reaches no one.
		assertEquals(0, TestServer.pusher.publish(old, "doPrintUltradox", "{}"));
	}

	@Test
	public void faultyJobsPrintNothingAndTheNextJobStillPrints() throws Exception {
		Set<String> before = pdfs();
		// An unknown template, which MergeStub answers with 404, and a print without documentUrl
		// must both print nothing, and the job after them must still print as the only new PDF.
		publish("doPrintUltradox", "{\"printer\":" + PRINTER + ",\"data\":{\"name\":\"Unbekannt\"},\"ultradox\":\"gibtsnicht\"}");
		publish("print", "{\"printer\":\"PDF\"}");
		publish("doPrintUltradox", "{\"printer\":" + PRINTER + ",\"data\":{\"name\":\"Danach\"},\"ultradox\":\"brief\"}");
		File printed = awaitPdf(before, "Danach");
		Set<String> added = new HashSet<>(pdfs());
		added.removeAll(before);
		assertEquals(Set.of(printed.getName()), added);
		// The servlet's event log must record that the print event failed.
		assertTrue(post("/ucpservlets/printchannel", "{\"eventlog\":0}").contains("Event print failed"));
	}
}
