/*
 * Runs HTTP requests against the server that TestServer starts. It checks the listprinters answer,
 * the printchannel answer with its reset, file storage and event log, the static /ucp page, and
 * the context added by the embedding application. Tests share one server and the
 * printservice-channel.json file in the working directory.
 */
package com.valdevel.ultradoxcloudprint.server;

import static com.valdevel.ultradoxcloudprint.server.TestServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdevel.ultradoxcloudprint.server.service.PusherService;

public class HttpSideTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	private static JsonObject postJson(String path, String body) throws Exception {
		return JsonParser.parseString(post(path, body)).getAsJsonObject();
	}

	@Test
	public void listPrintersAnswersCupsPrintersWithTraysAndMediaSizes() throws Exception {
		JsonObject pdf = null;
		// Needs a CUPS printer named PDF; if it is missing, pdf stays null and the test fails with
		// a NullPointerException.
		for (JsonElement printer : postJson("/ucpservlets/listprinters", "{}").getAsJsonArray("printers")) {
			if (printer.getAsJsonObject().get("name").getAsString().equals("PDF")) {
				pdf = printer.getAsJsonObject();
			}
		}
		assertEquals("[\"Upper Tray\",\"Lower Tray\"]", pdf.get("trays").toString());
		assertTrue(pdf.getAsJsonArray("mediasizes").toString().contains("\"iso-a4\""));
	}

	@Test
	public void printChannelResetIsStoredAndAnsweredAgain() throws Exception {
		// toString also covers a JSON null before any channel exists, so the comparison below
		// quotes the new name to match.
		String before = postJson("/ucpservlets/printchannel", "{}").get("printchannel").toString();
		String channel = postJson("/ucpservlets/printchannel", "{\"reset\":true}").get("printchannel").getAsString();
		assertTrue(channel.startsWith("printchannel-"));
		assertNotEquals(before, "\"" + channel + "\"");
		assertEquals(channel, postJson("/ucpservlets/printchannel", "{}").get("printchannel").getAsString());
		// A body that is not JSON is answered like an empty request, returning the same channel.
		assertEquals(channel, postJson("/ucpservlets/printchannel", "kein JSON").get("printchannel").getAsString());
		File stored = new File("printservice-channel.json");
		assertTrue(new String(Files.readAllBytes(stored.toPath())).contains(channel));

		// a restart reads the stored channel
		try (FileWriter fw = new FileWriter(stored)) {
			fw.write("{\"channelname\":\"printchannel-gespeichert\"}");
		}
		// Restarting PusherService makes it re-read the file that was just overwritten.
		PusherService.start(new TestServer());
		assertEquals("printchannel-gespeichert", postJson("/ucpservlets/printchannel", "{}").get("printchannel").getAsString());
	}

	@Test
	public void eventlogAnswersEntriesAfterTheGivenId() throws Exception {
		Logger.getLogger(HttpSideTest.class.getName()).warning("Testeintrag");
		JsonObject entry = null;
		// Asking for entries after id 0 returns the whole log, including the warning just written.
		for (JsonElement e : postJson("/ucpservlets/printchannel", "{\"eventlog\":0}").getAsJsonArray("eventlog")) {
			if (e.getAsJsonObject().get("message").getAsString().equals("Testeintrag")) {
				entry = e.getAsJsonObject();
			}
		}
		assertEquals("WARN", entry.get("level").getAsString());
		assertTrue(entry.get("timestamp").getAsLong() > 0);
		long id = entry.get("id").getAsLong();
		// The test expects only entries with an id greater than the given one, so the test entry
		// must be absent.
		JsonArray after = postJson("/ucpservlets/printchannel", "{\"eventlog\":" + id + "}").getAsJsonArray("eventlog");
		for (JsonElement e : after) {
			assertTrue(e.getAsJsonObject().get("id").getAsLong() > id);
		}
		assertFalse(after.toString().contains("Testeintrag"));
	}

	@Test
	public void ucpPageIsServed() throws Exception {
		// The trailing slash makes the resource handler serve index.html.
		String page = post("/ucp/", null);
		assertTrue(page.contains("/ucpservlets/"));
		assertTrue(page.contains("printchannel"));
		assertTrue(page.contains("listprinters"));
	}

	@Test
	public void contextOfTheEmbeddingApplicationIsServedOnItsPort() throws Exception {
		// The embedding application's context is served by the same server and port.
		assertEquals("extra", post("/extra/", null));
	}
}
