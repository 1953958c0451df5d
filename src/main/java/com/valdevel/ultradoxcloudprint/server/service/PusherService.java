/*
 * Keeps one Pusher connection per process, subscribed to a channel name stored in
 * printservice-channel.json, and turns incoming events into print jobs. start stores the embedding
 * interface, and readConfig loads the name and calls doInit. doInit drops any earlier connection,
 * builds a new one and binds all handlers. setChannelname writes the file and reruns that same
 * path. The static fields are changed under mSync, while the connection listeners read pusher and
 * write state from Pusher's own threads. Public-channel handlers only log their results; the
 * private channel is subscribed only when an authorizer exists, and it replies to the sender with
 * client-printResult.
 */
package com.valdevel.ultradoxcloudprint.server.service;

import com.valdevel.ultradoxcloudprint.server.StartHelper;
import com.valdevel.ultradoxcloudprint.server.utils.PrinterUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.pusher.client.Authorizer;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateEncryptedChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PusherService {

	/**
	 * Used unless the pusher.host property points the connection elsewhere.
	 */
	private static final String cluster = "mt1";

	private static final String appKey = "YOUR_PUSHER_APP_KEY";

	private final static Logger logger = Logger.getLogger(PusherService.class.getName());

	/**
	 * Guards channelname, pusher and privateChannel. The monitor is reentrant, so the nesting
	 * setChannelname, then readConfig, then doInit does not deadlock.
	 */
	private static Object mSync = new Object();
	private static Pusher pusher = null;
	private static String channelname = null;
	/**
	 * doInit reads the authorizer from this field, so start must set it before a connection is
	 * built.
	 */
	private static StartHelper.UCPServerInterface m_serverInterface = null;

	/**
	 * The interface is stored before readConfig, because readConfig ends in doInit, which needs
	 * it.
	 */
	public static void start(StartHelper.UCPServerInterface serverInterface) {
		m_serverInterface = serverInterface;
		readConfig();
	}

	/**
	 * Only the connection is dropped; channelname is kept, so a later readConfig or doInit
	 * connects again.
	 */
	public static void stop() {
		synchronized (mSync) {
			if (pusher != null)
				try {
					pusher.disconnect();
					pusher = null;
				} catch (Exception ex) {
				}
		}
	}

	public static String getChannelname() {
		return channelname;
	}

	/**
	 * A missing file keeps the current name, which is null on a first start, and doInit then
	 * returns without connecting. Unparsable content, or content that is not an object, is printed
	 * and the old name is kept.
	 */
	public static void readConfig() {
		synchronized (mSync) {
			File f = new File("printservice-channel.json");
			if (f.exists()) {
				try (FileReader reader = new FileReader(f)) {
					JsonObject obj = new JsonParser().parse(reader).getAsJsonObject();

					channelname = obj.get("channelname").getAsString();
				} catch (JsonIOException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			doInit();
		}
	}

	/**
	 * The name in memory always comes from re-reading the file. If the write fails, the old file
	 * is read back and the connection is rebuilt on the previous channel.
	 */
	public static void setChannelname(String newChannelname) {
		synchronized (mSync) {
			JsonObject obj = new JsonObject();
			obj.addProperty("channelname", newChannelname);

			try (FileWriter fw = new FileWriter(new File("printservice-channel.json"))) {
				fw.write(obj.toString());
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Could not store channel " + newChannelname + ": " + ex, ex);
			}

			readConfig();
		}
	}

	/**
	 * Until the first connection event arrives, getState answers ALL.
	 */
	private static ConnectionState state = ConnectionState.ALL;

	public static ConnectionState getState() {
		return state;
	}
	
	private static PrivateChannel privateChannel = null;

	public static void doInit() {
		synchronized (mSync) {
			// Without a channel name no connection is made, and an existing one is left untouched.
			if (channelname == null)
				return;

			if (pusher != null) {
				try {
					Pusher oldPusher = pusher;
					// The field is cleared before disconnecting, so callbacks from the old
					// connection see no current connection and may still update state.
					pusher = null;
					oldPusher.disconnect();
				} catch (Exception exc) {
				}
			}

			// Checked after the teardown, so the doInit call in setStopped disconnects and then
			// stops here without reconnecting.
			if (StartHelper.isStopped()) {
				return;
			}

			logger.info("Creating new Pusher");

            Authorizer authorizer = m_serverInterface.getPusherAuthorizer();
            PusherOptions options = new PusherOptions().setCluster(cluster);
            // pusher.host and pusher.port point the connection at another Pusher server, over plain ws
            if (System.getProperty("pusher.host") != null) {
                options.setHost(System.getProperty("pusher.host")).setWsPort(Integer.getInteger("pusher.port", 80)).setUseTLS(false);
            }
            if (authorizer != null) {
                options.setAuthorizer(authorizer);
            }
            pusher = new Pusher(appKey, options);

			// Captured so the listener can tell whether its own connection is still the current
			// one.
			final Pusher localPusher = pusher;
			pusher.connect(new ConnectionEventListener() {

				@Override
				public void onConnectionStateChange(ConnectionStateChange change) {
					logger.info("State changed from " + change.getPreviousState() + " to " + change.getCurrentState() + " " + localPusher);

					// Read once, so both checks below see the same value.
					Pusher current = pusher;
					// a replaced connection no longer tells the state of the service
					if (current == null || current == localPusher) {
						state = change.getCurrentState();
					}

					// reconnect only if this listener's connection was replaced and the service is still running
					if (change.getCurrentState().equals(ConnectionState.DISCONNECTED) && change.getPreviousState().equals(ConnectionState.DISCONNECTING)) {
						if (current != null && current != localPusher) {
							if (!StartHelper.isStopped()) {
								current.connect();
							}
						}
					}
				}

				@Override
				public void onError(String message, String code, Exception e) {
					logger.warning("There was a problem connecting!" + message);
					if (e != null) {
						e.printStackTrace();
					}
				}
			}, ConnectionState.ALL);

			// Private channels need an authorizer; without one only the public channel is used.
			if (authorizer != null) {
				// The listener receives only the two client- events listed at the end of this
				// call.
				privateChannel = pusher.subscribePrivate("private-" + channelname, new PrivateEncryptedChannelEventListener() {

					@Override
					public void onAuthenticationFailure(String message, Exception e) {
						System.out.println(message);
					}

					@Override
					public void onSubscriptionSucceeded(String channelName) {
						System.out.println(channelName);
					}

					@Override
					public void onEvent(PusherEvent event) {
						try {
							JsonObject obj = new JsonParser().parse(event.getData()).getAsJsonObject();
	
							JsonObject result = null;
							switch (event.getEventName()) {			
							case "client-doPrintUltradox":
								// The private event carries its value under function; it is copied
								// to ultradox before printUltradox is called.
								obj.add("ultradox", obj.get("function"));	
								result = PrinterUtil.printUltradox(obj);
								break;
							case "client-customPrint":
								// Starts empty and is filled by the embedding application's
								// customPrintJob.
								result = new JsonObject();
								m_serverInterface.customPrintJob(obj, result);
								break;
							}
	
							// A reply goes out only when a case produced a result. clientid is
							// copied so the sender can match the reply; a missing clientid throws
							// here and ends in the catch below.
							if (result != null && obj != null) {
								result.addProperty("clientid", obj.get("clientid").getAsString());
								privateChannel.trigger("client-printResult", result.toString());
								logger.info("Printed doc :" + obj.toString() + ":" + result.toString());
							}
						} catch (Throwable t) {
							logger.log(Level.WARNING, "Event " + event.getEventName() + " failed: " + t, t);
							// The failure reply is the plain string failed, carries no clientid,
							// and replaces the JSON result.
							privateChannel.trigger("client-printResult", "failed");
						}
					}

					@Override
					public void onDecryptionFailure(String event, String reason) {
						System.out.println(event);
						System.out.println(reason);

					}

				}, "client-customPrint", "client-doPrintUltradox");
			}
			
			// Handlers on the plain channel log their results. listPrinters, the exception, posts
			// its answer to a callback URL.
			Channel channel = pusher.subscribe(channelname);

			channel.bind("doPrintDoxey", new SubscriptionEventListener() {
				@Override
				public void onEvent(PusherEvent event) {
					try {
						JsonObject obj = new JsonParser().parse(event.getData()).getAsJsonObject();
						JsonObject result = PrinterUtil.printDoxey(obj);
						logger.info("Printed doc :" + obj.toString() + ":" + result.toString());
					} catch (Throwable t) {
						logger.log(Level.WARNING, "Event " + event.getEventName() + " failed: " + t, t);
					}
				}
			});

			channel.bind("print", new SubscriptionEventListener() {
				@Override
				public void onEvent(PusherEvent event) {
					try {
						JsonObject obj = new JsonParser().parse(event.getData()).getAsJsonObject();
						JsonObject result = PrinterUtil.printDocs(obj);
						logger.info("Printed doc :" + obj.toString() + ":" + result.toString());
					} catch (Throwable t) {
						logger.log(Level.WARNING, "Event " + event.getEventName() + " failed: " + t, t);
					}
				}
			});

			channel.bind("doPrintUltradox", new SubscriptionEventListener() {
				@Override
				public void onEvent(PusherEvent event) {
					try {
						JsonObject obj = new JsonParser().parse(event.getData()).getAsJsonObject();
						JsonObject result = PrinterUtil.printUltradox(obj);
						logger.info("Printed doc :" + obj.toString() + ":" + result.toString());
					} catch (Throwable t) {
						logger.log(Level.WARNING, "Event " + event.getEventName() + " failed: " + t, t);
					}
				}
			});

			channel.bind("listPrinters", new SubscriptionEventListener() {
				@Override
				public void onEvent(PusherEvent event) {
					try {
						JsonObject obj = new JsonParser().parse(event.getData()).getAsJsonObject();
						// The printer list is posted to the URL that the event itself supplies.
						String sUrl = obj.get("callback").getAsString();

						JsonObject result = new JsonObject();
						result.add("printers", PrinterUtil.listPrinters());

						URL url = new URL(sUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);

						try (OutputStream os = conn.getOutputStream()) {
							BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
							writer.write(result.toString());
							writer.flush();
							writer.close();
						}
						// the buffered request body is only sent once the response is requested
						conn.getResponseCode();
						// Called only after getResponseCode, so the request has been sent before
						// the connection is released.
						conn.disconnect();

					} catch (Throwable t) {
						logger.log(Level.WARNING, "Event " + event.getEventName() + " failed: " + t, t);
					}
				}
			});

			channel.bind("customPrint", new SubscriptionEventListener() {
				@Override
				public void onEvent(PusherEvent event) {
					try {
						// The payload is JSON text inside a JSON string, so it is parsed twice:
						// the string "{\"a\":1}" first yields {"a":1} as text, then the object.
						// The filled result is not sent anywhere.
						JsonElement data = new JsonParser().parse(event.getData());

						JsonObject obj = new JsonParser().parse(data.getAsString()).getAsJsonObject();

						JsonObject result = new JsonObject();

						m_serverInterface.customPrintJob(obj, result);

					} catch (Throwable t) {
						System.err.println(t.getMessage());
						t.printStackTrace();
					}
				}
			});
		}
	}
}
