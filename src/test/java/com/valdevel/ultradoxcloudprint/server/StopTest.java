/*
 * Checks stopping in a fixed order, which NAME_ASCENDING keeps through the a_ and b_ prefixes:
 * StartHelper.shutdown() must stop Jetty, disconnect Pusher and free port 12344, and then
 * StartHelper.setStopped() must keep Pusher disconnected even when the channel name changes.
 */
package com.valdevel.ultradoxcloudprint.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pusher.client.connection.ConnectionState;
import com.valdevel.ultradoxcloudprint.server.service.PusherService;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StopTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * A refused connection means nothing listens on the port.
	 */
	private static boolean listening(int port) throws Exception {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	@Test
	public void a_shutdownStopsJettyPusherAndOffice() throws Exception {
		TestServer.post("/ucpservlets/printchannel", "{\"reset\":true}");
		TestServer.awaitState(ConnectionState.CONNECTED);
		assertTrue(listening(12344));

		StartHelper.shutdown();
		assertTrue(StartHelper.m_Server.isStopped());
		assertTrue(!listening(TestServer.PORT));
		TestServer.awaitState(ConnectionState.DISCONNECTED);
		// Port 12344 may close only after shutdown returns, so it is polled for up to 10 s.
		for (int i = 0; i < 100 && listening(12344); i++) {
			Thread.sleep(100);
		}
		assertTrue(!listening(12344));
	}

	@Test
	public void b_setStoppedKeepsPusherClosedAcrossAReset() throws Exception {
		PusherService.setChannelname("printchannel-vorher");
		TestServer.awaitState(ConnectionState.CONNECTED);

		StartHelper.setStopped();
		TestServer.awaitState(ConnectionState.DISCONNECTED);
		// As the first lines show, setting a channel name reconnects; after setStopped the state
		// must stay DISCONNECTED 2 s later, with nothing subscribed to the new channel.
		PusherService.setChannelname("printchannel-nachher");
		Thread.sleep(2000);
		assertEquals(ConnectionState.DISCONNECTED, PusherService.getState());
		assertEquals(0, TestServer.pusher.publish("printchannel-nachher", "print", "{}"));
	}
}
