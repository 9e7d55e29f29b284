package com.luciad.samples.luciadria;

import com.luciad.samples.luciadria.service.CreateAndEditServlet;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

public class RiaServer {
  private final Server fServer;
  private final HandlerCollection fHandlers;

  /**
   * A null service name leaves the servicename property unset, while serviceport is always
   * written. Handlers join the collection in this order: static files, then the servlet context,
   * then one WebAppContext per WAR.
   */
  public RiaServer(int pPort, String pServiceName, File[] pWebApps, Resource pBaseResource) throws IOException {
    // Silence JmDNS logging
    Logger.getLogger("javax.jmdns").setLevel(Level.OFF);
    if (pServiceName != null) {
      System.setProperty("servicename", pServiceName);
    }
    System.setProperty("serviceport", String.valueOf(pPort));

    fServer = new Server(pPort);

    fHandlers = new HandlerCollection();
    ResourceHandler resourceHandler = createResourceHandler();
    resourceHandler.setBaseResource(pBaseResource);
    fHandlers.addHandler(resourceHandler);

    ServletContextHandler servletContextHandler = new ServletContextHandler(fHandlers, "/");
    servletContextHandler.getServletHandler().setEnsureDefaultServlet(false);
    servletContextHandler.addServlet(new ServletHolder(new CreateAndEditServlet()), "/createandedit/*");
    System.out.println("Including servlet 'CreateAndEditServlet' [/createandedit]");

    // Register applications
    for (File appPath : pWebApps) {
      // Paths that are missing or are not directories are skipped without a message.
      if (!appPath.exists() || !appPath.isDirectory()) {
        continue;
      }

      for (File warFile : appPath.listFiles(new WarFileFilter())) {
        // The context path is the file name minus a trailing .war, so maps.war is served under
        // /maps.
        String context = warFile.getName().replaceFirst("\\.war$", "");
        System.out.println("Including webapp '" + warFile.getAbsolutePath() + "' [/" + context + "]");
        WebAppContext webAppContext = new WebAppContext(warFile.getAbsolutePath(), "/" + context);
        fHandlers.addHandler(webAppContext);
      }
    }
  }

  public ResourceHandler createResourceHandler() throws IOException {
    ResourceHandler resourceHandler = new ResourceHandler();
    resourceHandler.setDirectoriesListed(true);
    resourceHandler.setWelcomeFiles(new String[]{"StartHere.html", "index.html"});
    MimeTypes mimeTypes = new MimeTypes();
    mimeTypes.addMimeMapping("json", "application/json");
    resourceHandler.setMimeTypes(mimeTypes);
    return resourceHandler;
  }

  public void addHandler(Handler pHandler) {
    fHandlers.addHandler(pHandler);
  }

  public void start() throws Exception {
    fServer.setHandler(fHandlers);
    //Increase size of accepted post request content-size
    fServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", 5000000);
    //Increase max HTTP request header size:
    for (Connector connector : fServer.getConnectors()) {
      // Sets a 20480-byte request header limit on each connector; the form content limit above is
      // 5000000 bytes.
      connector.getConnectionFactory(HttpConnectionFactory.class)
               .getHttpConfiguration()
               .setRequestHeaderSize(1024 * 20);
    }

    fServer.start();
  }

  public void stop() throws Exception {
    fServer.stop();
  }

  public void join() throws InterruptedException {
    fServer.join();
  }

  /**
   * Reads only the first connector; once started it reports the bound port, which differs from the
   * requested one when port 0 was given.
   */
  public int getLocalPort() {
    return ((NetworkConnector) fServer.getConnectors()[0]).getLocalPort();
  }

  private static class WarFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
      // Matches any name whose last three characters are war, case-sensitively.
      return name.endsWith("war");
    }
  }
}
