/*
 * Runs StartService.main as the command line would. The first test captures standard output to
 * check that an unknown option prints an error and the usage text and then returns. The second
 * test starts the server on a free port in a background thread, waits until it answers, and
 * fetches files from the folder passed with -w.
 */
package com.luciad.samples.luciadria;

import static com.luciad.samples.luciadria.RiaServerTest.read;
import static com.luciad.samples.luciadria.RiaServerTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Tests how the server is started from the command line.
 */
public class StartServiceTest {

  @Test
  public void unknownOptionPrintsMessageAndHelpWithoutStarting() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream original = System.out;
    // Standard output is swapped for a buffer and restored in finally, so later tests print
    // normally even if main throws.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      StartService.main(new String[]{"-x"});
    } finally {
      System.setOut(original);
    }
    String printed = out.toString("UTF-8");
    // The error message must come first and the usage text after it.
    assertTrue(printed, printed.startsWith("Invalid option: -x"));
    assertTrue(printed, printed.contains("Usage: sampleserver"));
  }

  @Test
  public void webappOptionServesThatFolder() throws Exception {
    final File folder = Files.createTempDirectory("webapp").toFile();
    Files.write(new File(folder, "StartHere.html").toPath(), "welcome".getBytes("UTF-8"));
    Files.write(new File(folder, "file.txt").toPath(), "plain".getBytes("UTF-8"));
    final int port;
    // Binding port 0 and closing the socket right away yields a port number that is free, to pass
    // to main with -p.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // main blocks in join(): a daemon thread lets the test run end; surefire's fork exits when the tests are done
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          StartService.main(new String[]{"-p", String.valueOf(port), "-w", folder.getPath()});
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    String url = "http://localhost:" + port;
    // The loop polls up to 100 times at 100 ms, about 10 seconds. Any HTTP status means the server
    // is up, while an IOException such as a refused connection means it is still starting.
    for (int i = 0; i < 100; i++) {
      try {
        send("GET", url, null).getResponseCode();
        break;
      } catch (IOException notYetStarted) {
        Thread.sleep(100);
      }
    }
    // If the loop ran out without a response, this request throws and fails the test.
    assertEquals("plain", read(send("GET", url + "/file.txt", null)));
    assertEquals("welcome", read(send("GET", url + "/", null)));
  }
}
