/*
 * Checks that CommandLineOptionsParser.parseOptions stores the port, host name and webapp folder
 * under their constant keys, and that bad input fails with an IOException whose message matches
 * word for word.
 */
package com.luciad.samples.luciadria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

/**
 * Tests the parsing of the server's command line options.
 */
public class CommandLineOptionsParserTest {

  @Test
  public void optionsLandUnderTheirKeys() throws IOException {
    // The expected 8080 is boxed to an Integer, so the parser must store the port as an Integer,
    // not as the String "8080" or as a Long.
    assertEquals(8080, CommandLineOptionsParser.parseOptions(new String[]{"-p", "8080"}).get(CommandLineOptionsParser.PORT));
    // One call mixes three syntaxes: a long option with "=", a short option joined by ":" and a
    // short option whose value is the next argument.
    Map<String, Object> options = CommandLineOptionsParser.parseOptions(new String[]{"--port=8080", "-n:name", "-w", "dir"});
    assertEquals(8080, options.get(CommandLineOptionsParser.PORT));
    assertEquals("name", options.get(CommandLineOptionsParser.HOST_NAME));
    assertEquals("dir", options.get(CommandLineOptionsParser.WEBAPP_DIR));
  }

  @Test
  public void badOptionsThrowWithTheirMessage() {
    assertParseError("Invalid option: -x", "-x");
    assertParseError("Invalid port number: abc", "-p", "abc");
    assertParseError("Missing argument for parameter -n", "-n");
  }

  /**
   * The AssertionError from fail is not an IOException, so the catch cannot swallow it and the
   * test fails.
   */
  private static void assertParseError(String pMessage, String... pArgs) {
    try {
      CommandLineOptionsParser.parseOptions(pArgs);
      fail("No IOException for " + pMessage);
    } catch (IOException e) {
      assertEquals(pMessage, e.getMessage());
    }
  }
}
