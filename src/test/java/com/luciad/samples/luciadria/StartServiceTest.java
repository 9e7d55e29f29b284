package com.luciad.samples.luciadria;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Tests how the server is started from the command line.
 */
public class StartServiceTest {

  @Test
  public void unknownOptionPrintsMessageAndHelpWithoutStarting() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream original = System.out;
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      StartService.main(new String[]{"-x"});
    } finally {
      System.setOut(original);
    }
    String printed = out.toString("UTF-8");
    assertTrue(printed, printed.startsWith("Invalid option: -x"));
    assertTrue(printed, printed.contains("Usage: sampleserver"));
  }
}
