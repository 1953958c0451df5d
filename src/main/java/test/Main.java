/*
 * Launches a local server for testing: main sets up basic log4j console logging, passes a fixed
 * configuration object to StartHelper.runServer, exits with status 1 when no server comes back,
 * and otherwise blocks on the Jetty server's join until it stops.
 */
package test;

import com.valdevel.ultradoxcloudprint.server.StartHelper;
import com.google.gson.JsonObject;
import com.pusher.client.Authorizer;

import java.io.File;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;

/**
 * Starts a local server for testing.
 */
public class Main {

  /**
   * Supplies fixed values for a local run; it adds no contexts, does no custom print-job work and
   * returns no Pusher authorizer.
   */
  public static class UCPServerImpl implements StartHelper.UCPServerInterface {

    @Override
    public void addContext(List<Handler> contextList) {
    }

    @Override
    public File getOfficePath() {
      return new File("../ultradox-cloud-print-setup/src/main/libreoffice/6.2.4/App/libreoffice");
    }

    @Override
    public int getPort() {
      return 80;
    }

    @Override
    public void customPrintJob(JsonObject ucpPrintJob, JsonObject printJobResponse) {
    }

    @Override
    public Authorizer getPusherAuthorizer() {
      return null;
    }

  }

  private static Server server;
 
  public static void main(String[] args) {
    BasicConfigurator.configure();
    server = StartHelper.runServer(new UCPServerImpl());
    if (server == null) {
      // runServer has printed why the start failed
      System.exit(1);
    }
    try {
      server.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
 
}
