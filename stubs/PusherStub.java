/*
 * Stand-in for the Pusher service, which can't be had here. It speaks the part of the Pusher
 * protocol that pusher-java-client uses, over plain ws on this machine: it establishes the
 * connection with a socket id, subscribes to public and private channels (checking the auth
 * signature with the app key and secret), answers ping with pong and relays client events to the
 * channel's other subscribers. Events published by HTTP (POST /apps/{id}/events with
 * {"name", "channel", "data"}) go to the channel's subscribers.
 *
 * Start: java -cp "target/lib/*" stubs/PusherStub.java [wsPort] [httpPort] [key] [secret]
 */
package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class PusherStub extends WebSocketServer {

	private final String key;
	private final String secret;
	private final HttpServer http;
	private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();

	public PusherStub(int wsPort, int httpPort, String key, String secret) throws IOException {
		super(new InetSocketAddress("localhost", wsPort));
		setReuseAddr(true);
		this.key = key;
		this.secret = secret;
		http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
		http.createContext("/apps/", exchange -> {
			int status = 405;
			// Any POST ending in /events is taken without the auth_key, auth_timestamp and
			// auth_signature that the Pusher HTTP API requires and checks.
			if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/events")) {
				JsonObject event = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
				// Only a single channel field is read, while the Pusher API also accepts a
				// channels array.
				publish(event.get("channel").getAsString(), event.get("name").getAsString(), event.get("data").getAsString());
				status = 200;
			}
			byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@Override
	public void start() {
		super.start();
		http.start();
	}

	/** Sends the event to every subscriber of the channel and answers how many there are. */
	public int publish(String channel, String name, String data) {
		Set<WebSocket> subscribers = channels.getOrDefault(channel, Set.of());
		for (WebSocket subscriber : subscribers) {
			send(subscriber, name, channel, data);
		}
		return subscribers.size();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		// the client connects to /app/{key}?protocol=7&...
		if (!handshake.getResourceDescriptor().startsWith("/app/" + key + "?")) {
			JsonObject error = new JsonObject();
			error.addProperty("code", 4001);
			error.addProperty("message", "App key not in this app");
			send(conn, "pusher:error", null, error.toString());
			conn.close(4001);
			return;
		}
		String socketId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000) + "." + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000);
		conn.setAttachment(socketId);
		JsonObject established = new JsonObject();
		established.addProperty("socket_id", socketId);
		established.addProperty("activity_timeout", 120);
		send(conn, "pusher:connection_established", null, established.toString());
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
		String event = msg.get("event").getAsString();
		JsonElement data = msg.get("data");
		if (event.equals("pusher:ping")) {
			send(conn, "pusher:pong", null, "{}");
		} else if (event.equals("pusher:subscribe")) {
			subscribe(conn, data.getAsJsonObject());
		} else if (event.startsWith("client-")) {
			String channel = msg.get("channel").getAsString();
			Set<WebSocket> subscribers = channels.getOrDefault(channel, Set.of());
			if (channel.startsWith("private-") && subscribers.contains(conn)) {
				for (WebSocket other : subscribers) {
					if (other != conn) {
						send(other, event, channel, data.isJsonPrimitive() ? data.getAsString() : data.toString());
					}
				}
			}
		}
	}

	private void subscribe(WebSocket conn, JsonObject data) {
		String channel = data.get("channel").getAsString();
		// Only private- channels are checked here; presence- channels, which Pusher also
		// authorizes, are subscribed like public ones.
		if (channel.startsWith("private-")) {
			String auth = data.has("auth") ? data.get("auth").getAsString() : "";
			if (!auth.equals(key + ":" + sign(conn.<String>getAttachment() + ":" + channel))) {
				JsonObject error = new JsonObject();
				error.addProperty("type", "AuthError");
				error.addProperty("error", "Invalid signature for " + channel);
				send(conn, "pusher:subscription_error", channel, error.toString());
				return;
			}
		}
		channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(conn);
		send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
	}

	/** HMAC-SHA256 of the text with the app secret, as lower-case hex. */
	public String sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(WebSocket conn, String event, String channel, String data) {
		JsonObject msg = new JsonObject();
		msg.addProperty("event", event);
		if (channel != null) {
			msg.addProperty("channel", channel);
		}
		msg.addProperty("data", data);
		if (conn.isOpen()) {
			conn.send(msg.toString());
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		for (Set<WebSocket> subscribers : channels.values()) {
			subscribers.remove(conn);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	@Override
	public void onStart() {
		System.out.println("Pusher stand-in: ws on " + getPort() + ", events by POST on " + http.getAddress().getPort());
	}

	public static void main(String[] args) throws Exception {
		new PusherStub(args.length > 0 ? Integer.parseInt(args[0]) : 6001, args.length > 1 ? Integer.parseInt(args[1]) : 6002,
				args.length > 2 ? args[2] : "YOUR_PUSHER_APP_KEY", args.length > 3 ? args[3] : "stub-secret").start();
	}
}
