/*
 * Starts a RiaServer with no service name, no war folders and the working folder as its base, then
 * sends JSON to /createandedit. One test walks a feature through create, fetch, modify, list and
 * delete. The other checks the status code for each unsupported request. Both tests share one
 * server, so features created by one stay visible to the other.
 */
package com.luciad.samples.luciadria.service;

import static com.luciad.samples.luciadria.RiaServerTest.read;
import static com.luciad.samples.luciadria.RiaServerTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.util.resource.Resource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.luciad.samples.luciadria.RiaServer;

/**
 * Tests the in-memory feature store at /createandedit of a running server.
 */
public class CreateAndEditServletTest {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static RiaServer sServer;
  private static String sUrl;

  @BeforeClass
  public static void startServer() throws Exception {
    sServer = new RiaServer(0, null, new File[0], Resource.newResource("."));
    sServer.start();
    sUrl = "http://localhost:" + sServer.getLocalPort() + "/createandedit";
  }

  @AfterClass
  public static void stopServer() throws Exception {
    sServer.stop();
  }

  @Test
  public void createGetModifyListDelete() throws IOException {
    // POST answers with a FeatureCollection holding the stored feature, which now has an id
    // assigned by the server.
    JsonNode created = MAPPER.readTree(read(send("POST", sUrl, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}}")));
    assertEquals("FeatureCollection", created.get("type").asText());
    JsonNode feature = created.get("features").get(0);
    String id = feature.get("id").asText();
    // GET on /createandedit/{id} also wraps the single feature in a FeatureCollection, whose first
    // entry must equal the one POST returned.
    assertEquals(feature, MAPPER.readTree(read(send("GET", sUrl + "/" + id, null))).get("features").get(0));

    String modified = "{\"type\":\"Feature\",\"id\":\"" + id + "\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[3,4]}}";
    // read is called only to send the PUT and wait for its answer. The feature to replace is
    // picked by the id inside the body.
    read(send("PUT", sUrl, modified));
    assertEquals(MAPPER.readTree(modified), MAPPER.readTree(read(send("GET", sUrl + "/" + id, null))).get("features").get(0));

    Set<String> ids = new HashSet<String>();
    Set<String> types = new HashSet<String>();
    JsonNode list = MAPPER.readTree(read(send("GET", sUrl, null)));
    assertEquals("FeatureCollection", list.get("type").asText());
    for (JsonNode listed : list.get("features")) {
      ids.add(listed.get("id").asText());
      types.add(listed.get("geometry").get("type").asText());
    }
    assertTrue(ids.contains(id));
    // The test never creates these five geometry types, so the store must already hold features of
    // each type when it starts.
    assertTrue(types.containsAll(Arrays.asList("ExtrudedShape", "CircleByCenterPoint", "Polygon", "ArcBand", "GeoBuffer")));

    // A deleted feature gives 404 on both GET and a second DELETE, so deleting the same id twice
    // is reported as missing.
    assertEquals("Number of deleted objects: 1", read(send("DELETE", sUrl + "/" + id, null)));
    assertEquals(404, send("GET", sUrl + "/" + id, null).getResponseCode());
    assertEquals(404, send("DELETE", sUrl + "/" + id, null).getResponseCode());
  }

  @Test
  public void refusesWhatItDoesNotSupport() throws IOException {
    // POST with a body that has an id gives 409. A body with crs gives 501, PUT with crs gives
    // 412, and DELETE without an id in the path gives 400.
    assertEquals(409, send("POST", sUrl, "{\"id\":\"1\"}").getResponseCode());
    assertEquals(501, send("POST", sUrl, "{\"crs\":{}}").getResponseCode());
    assertEquals(412, send("PUT", sUrl, "{\"crs\":{},\"id\":\"1\"}").getResponseCode());
    assertEquals(400, send("DELETE", sUrl, null).getResponseCode());
  }
}
