/*
 * Starts and stops an embedded Jetty server together with a local office converter and
 * PusherService, after pointing java.util.logging at a configuration file. runServer first sets up
 * the office manager and starts PusherService. It then mounts two servlets under /ucpservlets and
 * a static-file context at /ucp, lets the optional UCPServerInterface add handlers and choose the
 * port, and starts the one shared m_Server. getResourceHandler builds the static context, whose
 * MyResourceHandler looks in two working-directory folders before the classpath. shutdown stops
 * the server, then PusherService, then the office manager.
 */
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
		// Looks for logging.properties in the working directory, then under src/main/resources,
		// then as a classpath resource next to this class; the first one that exists is used.
		File f = new File("logging.properties");
		if (!f.exists()) {
			f = new File("src/main/resources/logging.properties");
		}
		if(!f.exists() && StartHelper.class.getResource("logging.properties")!=null) {
			f = new File(StartHelper.class.getResource("logging.properties").getFile());
		}
		if (f.exists()) {
			// The property only takes effect if LogManager has not read its configuration yet, so
			// it must be set before any logger is created.
			System.setProperty("java.util.logging.config.file", f.getAbsolutePath());
		}
	}
	/**
	 * Single server instance shared by runServer, which configures and starts it, and shutdown,
	 * which stops it.
	 */
	public static final Server m_Server = new Server();
	/**
	 * Set only by setStopped; nothing in this class sets it back to false.
	 */
	private static boolean m_bStopped = false;

	public static void setStopped() {
		m_bStopped = true;
		PusherService.doInit();
	}

	public static boolean isStopped() {
		return m_bStopped;
	}

	/**
	 * Serves static files for one context by resolving each request path against m_Base in a fixed
	 * search order, not against one resource base.
	 */
	private static class MyResourceHandler extends ResourceHandler
	{
	    private String m_Base;
		public MyResourceHandler(String base) {
			m_Base = base;
		}
	    @Override
	    public Resource getResource( String path)
	    {
	    	// A null path, or one without a leading slash, yields null, and a null resource counts
	    	// as not found.
	    	if(path==null || !path.startsWith("/")) {
	    		return null;
	    	}
	    	
	    	// Directory requests get index.html: with m_Base "/ucp" and path "/", the first
	    	// candidate is dpv-printservice/src/main/resources/webapp/ucp/index.html.
	    	if(path.endsWith("/")) {
	    		path += "index.html";
	    	}
	    	// Both folder candidates are relative to the working directory; if neither holds the
	    	// file, the classpath folder webapp+m_Base is tried next.
	    	File f = new File("dpv-printservice/src/main/resources/webapp"+m_Base+path);
	    	if(f.exists()) {
	    		return Resource.newResource(f);
	    	}

	    	f = new File("ultradox-cloud-print/src/main/resources/webapp"+m_Base+path);
	    	if(f.exists()) {
	    		return Resource.newResource(f);
	    	}

	    	try {
	    		// Builds the resource from the classpath URL of webapp+m_Base with path appended,
	    		// e.g. .../webapp/ucp/index.html, so files packed inside a jar are found too.
	    		Resource r = JarResource.newJarResource(Resource.newResource(StartHelper.class.getClassLoader().getResource("webapp"+m_Base).toString()+path));
		    	if(r!=null && r.exists()) {
		    		return r;
		    	}
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    	}
    		// Reached when no location has the file, or after the jar lookup threw an IOException.
    		Log.getLog().warn("webserver not found:"+StartHelper.class.getClassLoader().getResource("webapp"+m_Base).toString()+path);
	    	return null;
	    }
	}

	/**
	 * Hooks for an embedding application: runServer calls getOfficePath, addContext and getPort,
	 * and passes the whole object to PusherService.start.
	 */
	public interface UCPServerInterface {
		void addContext(List<Handler> handlers);

		File getOfficePath();

		int getPort();

		void customPrintJob(JsonObject ucpPrintJob, JsonObject printJobResponse);
		
		Authorizer getPusherAuthorizer();
	}

	/**
	 * Returns a ContextHandler mounted at base that serves files through MyResourceHandler, with
	 * directory listing on and index.html as the welcome file.
	 */
	public static Handler getResourceHandler(String base) {
        final ResourceHandler resourceHandler = new MyResourceHandler(base);
        resourceHandler.setDirectoriesListed(true);
        resourceHandler.setWelcomeFiles(new String[]{
          "index.html"
        });
        resourceHandler.setResourceBase("www");
        // Anonymous wrapper that forwards every Handler and LifeCycle call to resourceHandler
        // unchanged; stop also prints a line to stderr first.
        Handler handler = new Handler() {
			public void setServer(Server server) {
				resourceHandler.setServer(server);
			}
			public void removeLifeCycleListener(LifeCycle.Listener listener) {
				resourceHandler.removeLifeCycleListener(listener);
			}
			public boolean isStopping() {
				return resourceHandler.isStopping();
			}
			public boolean isStopped() {
				return resourceHandler.isStopped();
			}
			public boolean isStarting() {
				return resourceHandler.isStarting();
			}
			public boolean isStarted() {
				return resourceHandler.isStarted();
			}
			public boolean isRunning() {
				return resourceHandler.isRunning();
			}
			public boolean isFailed() {
				return resourceHandler.isFailed();
			}
			public Server getServer() {
				return resourceHandler.getServer();
			}
			public void destroy() {
				resourceHandler.destroy();
				
			}
			public void addLifeCycleListener(LifeCycle.Listener listener) {
				resourceHandler.addLifeCycleListener(listener);
				
			}
			public void stop() throws Exception {
				System.err.println("SHUTDOWN2!!!");
				resourceHandler.stop();
				
			}
			public void start() throws Exception {
				resourceHandler.start();
			}
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {
				resourceHandler.handle(target, baseRequest, request, response);				
			}
        };
		// The context removes base from the request path, and MyResourceHandler puts it back
		// through m_Base when building file paths.
		ContextHandler contextHandler = new ContextHandler();
		contextHandler.setContextPath(base);
		contextHandler.setHandler(handler);
		return contextHandler;
	}

	/**
	 * Returns the started m_Server, or null if any step throws; the exception is only printed.
	 * impl may be null, and then built-in defaults are used throughout.
	 */
	public static Server runServer(UCPServerInterface impl) {
	
		try {
			LocalOfficeManager.Builder builder = LocalOfficeManager.builder();
			// Office home fallback order: impl.getOfficePath(), then two relative installation
			// folders, then a folder named libreoffice, which is used even if it does not exist.
			File f = impl!=null?impl.getOfficePath():null;
	        if(f==null || !f.exists()) {
				f = new File("src/main/libreoffice/6.2.4/App/libreoffice");
	        }
	        if(f==null || !f.exists()) {
				f = new File("dpv-printservice/src/main/libreoffice/6.2.4/App/libreoffice");
	        }
	        if(f==null || !f.exists()) {
				f = new File("libreoffice");
	        }
			builder.officeHome(f);
			// The office process is reached on port 12344.
			builder.portNumbers(12344);			
    	    LibreOfficeManager.init(builder);

        	// Receives impl as given, including null.
        	PusherService.start(impl);
        	
			// Servlets end up at /ucpservlets/printchannel and /ucpservlets/listprinters, with
			// session support.
			final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.setContextPath("/ucpservlets");
			context.addServlet(new ServletHolder(new PrintChannelServlet()),"/printchannel");
			context.addServlet(new ServletHolder(new ListPrintersServlet()),"/listprinters");
			
			Handler resourceHandler = StartHelper.getResourceHandler("/ucp");
					
			List<Handler> handlers = new ArrayList<Handler>();
			
			handlers.add(context);
			handlers.add(resourceHandler);

			// impl.addContext must run before the list is copied into an array below, as later
			// additions are not seen.
			if(impl!=null) {
				impl.addContext(handlers);
			}

		    final ContextHandlerCollection contexts = new ContextHandlerCollection();
		    contexts.setHandlers(handlers.toArray(new Handler[0]));

		    ServerConnector serverConnector = new ServerConnector(m_Server);
		    // The port comes from impl, or 80 when there is no impl.
		    serverConnector.setPort(impl!=null?impl.getPort():80);
		    
		    // Replaces any earlier connectors, so only this one port is served.
		    m_Server.setConnectors(new Connector[] { serverConnector });
		    m_Server.setHandler(contexts);
			m_Server.start();
			return m_Server;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return null;
	}
	
	/**
	 * Each step has its own try block, so a failure while stopping the server still lets
	 * PusherService and the office manager shut down; join waits until the server has fully
	 * stopped.
	 */
	public static void shutdown() {
		try {
			m_Server.stop();
			m_Server.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			PusherService.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			LibreOfficeManager.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
