package com.valdevel.ultradoxcloudprint.server;

import com.valdevel.ultradoxcloudprint.server.service.PusherService;
import com.valdevel.ultradoxcloudprint.server.servlets.ListPrintersServlet;
import com.valdevel.ultradoxcloudprint.server.servlets.PrintChannelServlet;
import com.valdevel.ultradoxcloudprint.server.utils.LibreOfficeManager;
import com.google.gson.JsonObject;
import com.pusher.client.Authorizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.JarResource;
import org.eclipse.jetty.util.resource.Resource;
import org.jodconverter.local.office.LocalOfficeManager;

public class StartHelper {
    static {
        // try different locations for logging.properties
        File f = new File("logging.properties");
        if (!f.exists())
            f = new File("src/main/resources/logging.properties");
        if (!f.exists() && StartHelper.class.getResource("logging.properties") != null)
            f = new File(StartHelper.class.getResource("logging.properties").getFile());
        if (f.exists())
            System.setProperty( "java.util.logging.config.file", f.getAbsolutePath());
    }
    public static final Server m_Server = new Server();
    private static boolean m_bStopped = false;
    public static void setStopped() {
        m_bStopped = true;
        PusherService.doInit();
    }
    public static boolean isStopped() {
        return m_bStopped;
    }

    private static class MyResourceHandler extends ResourceHandler {
        private String m_Base;

        public MyResourceHandler(String base) {
            m_Base = base;
        }

        @Override
        public Resource getResource(String s) {
            if (s != null && s.startsWith("/")) {
                if (s.endsWith("/"))
                    s = s+"index.html";
                File f = new File("dpv-printservice/src/main/resources/webapp" + m_Base + s);
                if (f.exists())
                    return Resource.newResource(f);
                else {
                    f = new File("ultradox-cloud-print/src/main/resources/webapp" + m_Base + s);
                    if (f.exists())
                        return Resource.newResource(f);
                    else {
                        try {
                            Resource r = JarResource.newJarResource(Resource.newResource(StartHelper.class.getClassLoader().getResource("webapp"+m_Base).toString()+s));
                            if (r != null && r.exists())
                                return r;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.getLog().warn("webserver not found:"+StartHelper.class.getClassLoader().getResource("webapp"+m_Base).toString()+s);
                        return null;
                    }
                }
            }
            return null;
        }

    }

    public interface UCPServerInterface {
        void addContext(List<Handler> contexts);

        File getOfficePath();

        int getPort();

        void customPrintJob(JsonObject param, JsonObject result);

        Authorizer getPusherAuthorizer();
    }

    public static Handler getResourceHandler(String server) {
        ResourceHandler resourceHandler = new MyResourceHandler(server);
        resourceHandler.setDirectoriesListed(true);
        resourceHandler.setWelcomeFiles(new String[]{"index.html"});
        resourceHandler.setResourceBase("www");

        Handler handler = new Handler() {

            @Override
            public void stop() throws Exception {
                System.err.println("SHUTDOWN2!!!");
                resourceHandler.stop();
            }

            @Override
            public void start() throws Exception {
                resourceHandler.start();
            }

            @Override
            public void removeLifeCycleListener(LifeCycle.Listener arg0) {
                resourceHandler.removeLifeCycleListener(arg0);
            }

            @Override
            public boolean isStopping() {
                return resourceHandler.isStopping();
            }

            @Override
            public boolean isStopped() {
                return resourceHandler.isStopped();
            }

            @Override
            public boolean isStarting() {
                return resourceHandler.isStarting();
            }

            @Override
            public boolean isStarted() {
                return resourceHandler.isStarted();
            }

            @Override
            public boolean isRunning() {
                return resourceHandler.isRunning();
            }

            @Override
            public boolean isFailed() {
                return resourceHandler.isFailed();
            }

            @Override
            public void addLifeCycleListener(LifeCycle.Listener arg0) {
                resourceHandler.addLifeCycleListener(arg0);
            }

            @Override
            public void setServer(Server arg0) {
                resourceHandler.setServer(arg0);

            }

            @Override
            public void handle(String arg0, Request arg1,
                               HttpServletRequest arg2, HttpServletResponse arg3)
                    throws IOException, ServletException {
                resourceHandler.handle(arg0, arg1, arg2, arg3);
            }

            @Override
            public Server getServer() {
                return resourceHandler.getServer();
            }

            @Override
            public void destroy() {
                resourceHandler.destroy();

            }
        };
        ContextHandler contextHandler = new ContextHandler();
        contextHandler.setContextPath(server);
        contextHandler.setHandler(handler);

        return contextHandler;
    }

    public static Server runServer(UCPServerInterface impl)  {
        try {
            LocalOfficeManager.Builder builder = LocalOfficeManager.builder();
            File f = impl != null ? impl.getOfficePath() : null;
            if (f == null || !f.exists())
                f = new File("src/main/libreoffice/6.2.4/App/libreoffice");
            if (f == null || !f.exists())
                f = new File("dpv-printservice/src/main/libreoffice/6.2.4/App/libreoffice");
            if (f == null || !f.exists())
                f = new File("libreoffice");
            builder.officeHome(f);
            builder.portNumbers(12344);

            LibreOfficeManager.init(builder);

            PusherService.start(impl);


            // dynamic stuff
            ServletContextHandler servletContext = new ServletContextHandler(1);
                servletContext.setContextPath("/ucpservlets");

            servletContext.addServlet(new ServletHolder(new PrintChannelServlet()), "/printchannel");
            servletContext.addServlet(new ServletHolder(new ListPrintersServlet()), "/listprinters");

            Handler fileHandler = StartHelper.getResourceHandler("/ucp");


            List<Handler> handlers = new ArrayList<>();
            handlers.add(servletContext);
            handlers.add(fileHandler);

            if (impl != null)
                impl.addContext(handlers);

            ContextHandlerCollection contexts = new ContextHandlerCollection();
            contexts.setHandlers(handlers.toArray(new Handler[0]));

            ServerConnector serverConnector=new ServerConnector(m_Server);

            serverConnector.setPort(impl != null ? impl.getPort() : 80);

            m_Server.setConnectors(new Connector[] {serverConnector });

            m_Server.setHandler(contexts);

            m_Server.start();

            return m_Server;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void shutdown() {
        try {
            m_Server.stop();
            m_Server.join();
            LibreOfficeManager.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
