package com.luciad.samples.luciadria;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses command line arguments for the server.
 */
final class CommandLineOptionsParser {

  public static final String WEBAPP_DIR = "WEBAPP_DIR";
  public static final String HOST_NAME = "HOST_NAME";
  public static final String PORT = "PORT";

  private CommandLineOptionsParser() {
    //prevent instantiation;
  }

  /**
   * Prints a short help message
   * @param pStream The print stream to write the help message to.
   */
  public static void printHelp(PrintStream pStream) {
    pStream.println("Usage: sampleserver [OPTION]...");
    pStream.println("Start the COP sample server");
    pStream.println();
    pStream.println("  -n, --name=SERVER-NAME              The user visible server name");
    pStream.println("                                        (default: the name of this host)");
    pStream.println("  -p, --port=PORT                     The port number on which to listen");
    pStream.println("                                        (default: 8072)");
    pStream.println("  -w, --webapp=WEBAPP_DIR             The location of the dev webapp to run");
    pStream.println("                                        (default: riatest/dev/ci)");
  }

  /**
   * Parses the command line options.
   * @param pArgs the array of command line options
   * @return a map containing the parsed options
   * @throws IOException on parse error
   */
  public static Map<String, Object> parseOptions(String[] pArgs) throws IOException {
    List<String> optionsList = new ArrayList<String>();
    for (String arg : pArgs) {
      // Separate an option from its value on ':' or '='; a separate value is kept whole
      String[] splittedString = arg.startsWith("-") ? arg.split("[=:]", 2) : new String[]{arg};
      optionsList.addAll(Arrays.asList(splittedString));
    }

    Map<String, Object> options = new HashMap<String, Object>();

    for (int i = 0; i < optionsList.size(); i++) {
      String option = optionsList.get(i);
      try {
        if (option.equals("-n") || option.equals("--name")) {
          options.put(HOST_NAME, optionsList.get(++i));
        } else if (option.equals("-w") || option.equals("--webapp")) {
          options.put(WEBAPP_DIR, optionsList.get(++i));
        } else if (option.equals("-p") || option.equals("--port")) {
          String portString = optionsList.get(++i);
          try {
            options.put(PORT, Integer.parseInt(portString));
          } catch (NumberFormatException e) {
            throw new IOException("Invalid port number: " + portString);
          }
        } else {
          throw new IOException("Invalid option: " + option);
        }
      } catch (IndexOutOfBoundsException e) {
        throw new IOException("Missing argument for parameter " + option);
      }
    }
    return options;
  }
}
