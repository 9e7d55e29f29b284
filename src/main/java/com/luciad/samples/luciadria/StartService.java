/*
 * Starts the server from command line arguments; a parse error prints the message and the usage
 * text, then returns without starting anything. Missing options fall back to port 8072 and the
 * current directory as static file root, while WAR files are always looked up in
 * web/samples/resources/lib. main then blocks in join() until the server stops.
 */
package com.luciad.samples.luciadria;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.jetty.util.resource.Resource;

/**
 * Starts the sample HTTP server with default resources and servlets, and with specified command line options, if any.
 */
public class StartService {

  private static final int DEFAULT_SERVER_PORT = 8072;

  public static void main(String[] args) throws Exception {
    Map<String, Object> options;
    try {
      options = CommandLineOptionsParser.parseOptions(args);
    } catch (IOException e) {
      System.out.println(e.getMessage());
      CommandLineOptionsParser.printHelp(System.out);
      return;
    }

    int port;
    if (options.containsKey(CommandLineOptionsParser.PORT)) {
      port = ((Integer) options.get(CommandLineOptionsParser.PORT));
    } else {
      port = DEFAULT_SERVER_PORT;
    }

    String webAppDir;
    if (options.containsKey(CommandLineOptionsParser.WEBAPP_DIR)) {
      webAppDir = (String) options.get(CommandLineOptionsParser.WEBAPP_DIR);
    } else {
      webAppDir = ".";
    }

    final File webAppFile = new File("web/samples/resources/lib");
    // A missing host name passes null, so RiaServer leaves the servicename property unset.
    RiaServer server = new RiaServer(port, (String) options.get(CommandLineOptionsParser.HOST_NAME),
                                     new File[]{webAppFile},
                                     Resource.newResource(webAppDir));
    server.start();
    server.join();
  }
}
