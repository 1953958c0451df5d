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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Pusher Service
 */
public class PusherService {

    private static final String cluster = "mt1";
    private static final String appid = "YOUR_PUSHER_APP_KEY";
    private static final Logger logger = Logger.getLogger(PrinterUtil.class.getName());
    private static Object mSync = new Object();

    private static Pusher pusher = null;
    private static String channelname = null;
    private static StartHelper.UCPServerInterface m_serverInterface = null;
    public static void start(StartHelper.UCPServerInterface serverInterface) {
        m_serverInterface = serverInterface;
        readConfig();
    }
    public static String getChannelname() {
        return channelname;
    }

    public static void readConfig() {
        synchronized (mSync) {
            File f = new File("printservice-channel.json");
            if (f.exists()) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonElement el = parser.parse(new FileReader(f) );
                    JsonObject obj = el.getAsJsonObject();
                    channelname = obj.get("channelname").getAsString();
                } catch (JsonIOException e) {
                    e.printStackTrace();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            doInit();
        }
    }



    public static void setChannelname(final String newChannelname) {
        synchronized (mSync) {
            JsonObject obj = new JsonObject();
            obj.addProperty("channelname", newChannelname);
            try (FileWriter fw = new FileWriter(new File("printservice-channel.json"))) {
                fw.write(obj.toString());
            } catch (Exception e) {
            }
            readConfig();
        }
    }

    private static ConnectionState state = ConnectionState.ALL;
    public static ConnectionState getState() {
        return state;
    }

    private static PrivateChannel privateChannel = null;
    public static void doInit() {
        synchronized (mSync) {
        if (channelname == null)
            return;

        if (pusher != null) {
            try {
                Pusher oldPusher = pusher;
                pusher = null;
                oldPusher.disconnect();
            } catch (Exception e) {
            }
        }
        if (StartHelper.isStopped())
            return;

            logger.info("Creating new Pusher");
            Authorizer authorizer =  m_serverInterface.getPusherAuthorizer();

            PusherOptions options = new PusherOptions()
                    .setCluster(cluster);

            if (authorizer != null) {
                options.setAuthorizer(authorizer);
            }

            pusher = new Pusher(appid, options);

            final Pusher localPusher = pusher;
            pusher.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    logger.info("State changed from " + change.getPreviousState() +
                            " to " + change.getCurrentState() +" "+localPusher);
                    state = change.getCurrentState();
                    if (change.getCurrentState().equals(ConnectionState.DISCONNECTED)) {
                        if (change.getPreviousState().equals(ConnectionState.DISCONNECTING)) {
                            if (pusher != localPusher) {
                                if (!StartHelper.isStopped()) {

                                    pusher.connect();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    logger.warning("There was a problem connecting!"+message);
                    e.printStackTrace();
                }
            }, ConnectionState.ALL);
            if (authorizer != null) {

                privateChannel = pusher.subscribePrivate("private-"+channelname, new PrivateEncryptedChannelEventListener() {
                    @Override
                    public void onAuthenticationFailure(String s, Exception e) {
                        System.out.println(s);
                    }

                    @Override
                    public void onSubscriptionSucceeded(String s) {
                        System.out.println(s);
                    }

                    @Override
                    public void onEvent(PusherEvent pusherEvent) {
                        try {
                            JsonParser parser = new JsonParser();
                            JsonElement x = parser.parse (pusherEvent.getData());
                            JsonObject obj = x.getAsJsonObject();

                            JsonObject result = null;
                            switch (pusherEvent.getEventName()) {
                                case "client-doPrintUltradox":
                                    obj.add("ultradox", obj.get("function"));
                                    result = PrinterUtil.printUltradox(obj);
                                    break;
                                case "client-customPrint":
                                    result = new JsonObject();
                                    m_serverInterface.customPrintJob(obj, result);
                                    break;
                            }
                            if (result != null && obj != null) {
                                result.addProperty("clientid", obj.get("clientid").getAsString());
                                privateChannel.trigger("client-printResult", result.toString());
                                logger.info("Printed doc :"+obj.toString()+":"+result.toString());
                            }
                        } catch (Throwable e) {
                            privateChannel.trigger("client-printResult", "failed");
                    }

                    }

                    @Override
                    public void onDecryptionFailure(String s, String s1) {
                        System.out.println(s);
                        System.out.println(s1);
                    }
                }, "client-customPrint", "client-doPrintUltradox");
            }

            Channel channel = pusher.subscribe(channelname);

            channel.bind("doPrintDoxey", new SubscriptionEventListener() {
                @Override
                public void onEvent(PusherEvent pusherEvent) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement x = parser.parse (pusherEvent.getData());
                        JsonObject obj = x.getAsJsonObject();
                        JsonObject result = PrinterUtil.printDoxey(obj);
                        logger.info("Printed doc :"+obj.toString()+":"+result.toString());
                    } catch (Throwable e) {
                    }
                }
            });

            channel.bind("print", new SubscriptionEventListener() {
                @Override
                public void onEvent(PusherEvent pusherEvent) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement x = parser.parse (pusherEvent.getData());
                        JsonObject obj = x.getAsJsonObject();
                        JsonObject result = PrinterUtil.printDocs(obj);
                        logger.info("Printed doc :"+obj.toString()+":"+result.toString());
                    } catch (Throwable e) {
                    }
                }
            });

             channel.bind("doPrintUltradox", new SubscriptionEventListener() {
                @Override
                public void onEvent(PusherEvent pusherEvent) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement x = parser.parse (pusherEvent.getData());
                        JsonObject obj = x.getAsJsonObject();
                       JsonObject result = PrinterUtil.printUltradox(obj);
                        logger.info("Printed doc :"+obj.toString()+":"+result.toString());
                    } catch (Throwable e) {
                    }
                }
            });

            channel.bind("listPrinters", new SubscriptionEventListener() {
                @Override
                public void onEvent(PusherEvent pusherEvent) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement x = parser.parse (pusherEvent.getData());
                        JsonObject obj = x.getAsJsonObject();
                        String sUrl = obj.get("callback").getAsString();

                        JsonObject result = new JsonObject();
                        result.add("printers", PrinterUtil.listPrinters());

                        URL url = new URL(sUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        try (
                            OutputStream os = conn.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8")); ) {
                            writer.write(result.toString());
                            writer.flush();
                        }
                        // the buffered request body is only sent once the response is requested
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (Throwable e) {
                    }
                }
            });
            channel.bind("customPrint", new SubscriptionEventListener() {
                @Override
                public void onEvent(PusherEvent pusherEvent) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement x = parser.parse (pusherEvent.getData());
                        JsonElement y = parser.parse (x.getAsString());

                        JsonObject obj = y.getAsJsonObject();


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
