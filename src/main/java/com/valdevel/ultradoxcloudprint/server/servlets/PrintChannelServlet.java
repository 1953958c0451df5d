/*
 * Serves a control endpoint that reads a JSON object from the POST body, may replace the channel
 * name held by PusherService, and may return log events newer than an id the caller supplies; it
 * then reports the current channel name. Log entries come from the shared event log in
 * InMemoryConsoleAppender, so a caller polls by sending the highest id it has already seen.
 */
package com.valdevel.ultradoxcloudprint.server.servlets;

import com.valdevel.ultradoxcloudprint.server.service.PusherService;
import com.valdevel.ultradoxcloudprint.server.utils.InMemoryConsoleAppender;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.spi.LoggingEvent;

public class PrintChannelServlet extends HttpServlet {

	private static final long serialVersionUID = -452345723476L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.addHeader("Content-Type", "application/json");

			JsonObject result = new JsonObject();

			// Any failure while reading or parsing the body, such as an empty or non-object body,
			// is swallowed here, so the response still carries printchannel but has no eventlog
			// member.
			try {
				JsonParser p = new JsonParser();
				Reader r = new InputStreamReader(req.getInputStream());
				JsonObject json = p.parse(r).getAsJsonObject();
				if(json.has("reset")) {
					// The name is the URL-safe Base64 of a SHA-256 digest of a fixed prefix plus
					// the current time: the 32 digest bytes encode to 44 characters ending in one
					// '=', which becomes '-', so each reset yields a new name.
					String channelname = "printchannel-" + Base64.getUrlEncoder().encodeToString(
							(DigestUtils.sha256(("PrintChannel" + System.currentTimeMillis()).getBytes())))
							.replace("=", "-");
					PusherService.setChannelname(channelname);
				}
				if(json.has("stop")) {
					
				}
				if(json.has("start")) {
					
				}
				if(json.has("eventlog")) {
					// The eventlog value is the last id the caller has seen; sending 0 returns
					// every retained entry, because ids start at 1.
					long lastid = json.get("eventlog").getAsLong();
					JsonArray eventArray = new JsonArray();
					// getEventlog returns a copy, so appends made while this loop runs do not
					// disturb it.
					List<InMemoryConsoleAppender.LoggingEventId> log = InMemoryConsoleAppender.getEventlog();
					for(InMemoryConsoleAppender.LoggingEventId lei : log) {
						if(lei.id <= lastid) {
							continue;
						}
						LoggingEvent le = lei.e;
						JsonObject leo = new JsonObject();
						leo.addProperty("id", lei.id);
						leo.addProperty("timestamp", le.getTimeStamp());
						leo.addProperty("level", le.getLevel().toString());
						// String.valueOf turns a null message into the text "null" instead of
						// failing.
						leo.addProperty("message", String.valueOf(le.getMessage()));
						eventArray.add(leo);
					}
					result.add("eventlog", eventArray);
				}
			} catch (Exception e) {
			}

			result.addProperty("printchannel", PusherService.getChannelname());

			resp.getOutputStream().println(result.toString());
		} catch (IOException e) {
			e.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
