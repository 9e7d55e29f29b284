/*
 * Starts one RiaServer shared by all of its tests, on a port the system picks. The server gets a
 * temporary base folder with three files and a temporary folder holding a one-page app.war. The
 * tests check the server over plain HTTP through send and read. The service tests reuse those two
 * helpers.
 */
package com.luciad.samples.luciadria;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.util.resource.Resource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests what a running server serves: its base folder, its webapps and its request limits.
 */
public class RiaServerTest {

  private static RiaServer sServer;
  private static String sUrl;

  @BeforeClass
  public static void startServer() throws Exception {
    File base = Files.createTempDirectory("base").toFile();
    Files.write(new File(base, "StartHere.html").toPath(), "welcome".getBytes("UTF-8"));
    Files.write(new File(base, "file.txt").toPath(), "plain".getBytes("UTF-8"));
    Files.write(new File(base, "data.json").toPath(), "{}".getBytes("UTF-8"));
    File wars = Files.createTempDirectory("wars").toFile();
    // Closing the ZipOutputStream writes the archive's central directory, which has to happen
    // before the server opens app.war.
    try (ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(wars, "app.war")))) {
      war.putNextEntry(new ZipEntry("index.html"));
      war.write("in the war".getBytes("UTF-8"));
    }
    // Port 0 lets the system pick a free port, so getLocalPort, not the constructor argument,
    // gives the address to call.
    sServer = new RiaServer(0, "testname", new File[]{wars}, Resource.newResource(base));
    sServer.start();
    sUrl = "http://localhost:" + sServer.getLocalPort();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    sServer.stop();
  }

  @Test
  public void servesBaseFolderWithWelcomePageAndJsonType() throws IOException {
    assertEquals("plain", read(send("GET", sUrl + "/file.txt", null)));
    // "/" returns StartHere.html's content, so that file acts as the welcome page.
    assertEquals("welcome", read(send("GET", sUrl + "/", null)));
    HttpURLConnection json = send("GET", sUrl + "/data.json", null);
    assertEquals("{}", read(json));
    // The check is an exact string match, so a charset suffix on the JSON content type would fail
    // it.
    assertEquals("application/json", json.getContentType());
  }

  @Test
  public void servesWarAtItsName() throws IOException {
    // The archive app.war is mounted under the context path /app, and its index.html answers the
    // folder URL.
    assertEquals("in the war", read(send("GET", sUrl + "/app/", null)));
  }

  @Test
  public void answersRequestWithLargeHeader() throws IOException {
    HttpURLConnection connection = send("GET", sUrl + "/file.txt", null);
    // The header value is 15 * 1024 = 15360 characters, and the server must accept a request
    // header that large to answer 200.
    char[] value = new char[15 * 1024];
    Arrays.fill(value, 'a');
    // This still works after send because no body was given, so the connection has not opened yet.
    connection.setRequestProperty("X-Large", new String(value));
    assertEquals(200, connection.getResponseCode());
  }

  @Test
  public void publishesNameAndPortForWebapps() {
    assertEquals("testname", System.getProperty("servicename"));
    // The published port is the one passed in (0), not the port the server actually bound.
    assertEquals("0", System.getProperty("serviceport"));
  }

  /**
   * Opens a request, writing the body if there is one; the response is read on the first call that asks for it.
   */
  public static HttpURLConnection send(String pMethod, String pUrl, String pBody) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(pUrl).openConnection();
    connection.setRequestMethod(pMethod);
    if (pBody != null) {
      connection.setDoOutput(true);
      // getOutputStream opens the connection, so no request property can be set after this.
      connection.getOutputStream().write(pBody.getBytes("UTF-8"));
    }
    return connection;
  }

  /**
   * Reads the body of a response, or of its error.
   */
  public static String read(HttpURLConnection pConnection) throws IOException {
    // For status 400 and above getInputStream throws, so the body comes from the error stream.
    // Calling getResponseCode also sends the request.
    InputStream in = pConnection.getResponseCode() < 400 ? pConnection.getInputStream() : pConnection.getErrorStream();
    // The "\A" delimiter matches only at the start of input, so next() returns the whole stream as
    // one token. An empty body has no token and gives "".
    try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      return scanner.hasNext() ? scanner.next() : "";
    }
  }
}
