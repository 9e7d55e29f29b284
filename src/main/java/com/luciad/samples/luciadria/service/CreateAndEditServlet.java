/*
 * Keeps GeoJSON features in memory and exposes them over HTTP. The counter and map are static, so
 * every instance shares one store, and each constructor call seeds five more features with fresh
 * ids. GET with an id in the path returns that feature and GET without one returns all of them.
 * POST stores a new feature under the next counter id, PUT stores a body under its own id, and
 * DELETE removes the feature named in the path. Request bodies are read by getContent and parsed
 * with Jackson, and single-feature replies go through buildResponse.
 */
package com.luciad.samples.luciadria.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.NullNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Servlet that implements create and edit functionality, keeping the features in memory.
 *
 * Supports:
 * - Creating a new feature - without id
 * - Modifying an existing feature - with id
 * - Deleting a feature - with id
 * - GeoJSON encoding
 *
 * Does the following:
 * - handle requests with a ready to use GeoJSON format
 * - retain the same id when modifying an existing feature, create a new id for new features
 * - send the stored feature, including its id, back in the response.
 */
public class CreateAndEditServlet extends HttpServlet {

  // In-memory feature store, keyed by feature id
  private static final AtomicInteger fCounter = new AtomicInteger();
  /**
   * Keys are the decimal text of counter values, such as "3". The concurrent map lets requests on
   * different threads read and write at once; its iteration order is unspecified.
   */
  private static final Map<String, JsonNode> fMap = new ConcurrentHashMap<String, JsonNode>();


  public CreateAndEditServlet() {
    super();
    initMap();
  }

  private void initMap() {
    try {
      // On the first construction the seeds get ids "1" to "5", so the first POST afterwards
      // receives "6".
      String id = "" + fCounter.incrementAndGet();
      String featureJson = "{\"type\":\"Feature\",\"properties\":{},\"id\":\"" + id + "\",\"geometry\":{\"type\":\"ExtrudedShape\",\"baseShape\":{\"type\":\"Ellipse\",\"center\":{\"type\":\"Point\",\"coordinates\":[-118.4665752830738,34.10422377714306]},\"a\":4143.5523061150425,\"b\":1588.4092521164932,\"rotationAzimuth\":44.91594594806156},\"minimumHeight\":1000,\"maximumHeight\":2300}}";
      ObjectMapper mapper = new ObjectMapper();
      JsonNode feature = mapper.readTree(featureJson);
      fMap.put(id, feature);

      id = "" + fCounter.incrementAndGet();
      featureJson = "{\"type\":\"Feature\",\"properties\":{},\"id\":\"" + id + "\",\"geometry\":{\"type\":\"CircleByCenterPoint\",\"center\":{\"type\":\"Point\",\"coordinates\":[-118.40091412476521,34.11879568970318]},\"radius\":1492.306483165652}}";
      feature = mapper.readTree(featureJson);
      fMap.put(id, feature);

      id = "" + fCounter.incrementAndGet();
      featureJson = "{\"type\":\"Feature\",\"properties\":{},\"id\":\"" + id + "\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-118.35678212860034,34.12425510267234],[-118.36968305907207,34.082294850197265],[-118.32960035804506,34.05945744359855],[-118.29494076208303,34.090703953127075],[-118.3398838102494,34.098746699732466],[-118.33149761597419,34.121204251917376],[-118.35678212860034,34.12425510267234]]]}}";
      feature = mapper.readTree(featureJson);
      fMap.put(id, feature);

      id = "" + fCounter.incrementAndGet();
      featureJson = "{\"type\":\"Feature\",\"properties\":{},\"id\":\"" + id + "\",\"geometry\":{\"type\":\"ArcBand\",\"center\":{\"type\":\"Point\",\"coordinates\":[-118.38552394776674,34.22233496904253]},\"startAzimuth\":45,\"sweepAngle\":87.72785688124358,\"minRadius\":4534.289669904124,\"maxRadius\":7896.538051715179}}";
      feature = mapper.readTree(featureJson);
      fMap.put(id, feature);

      id = "" + fCounter.incrementAndGet();
      featureJson = "{\"type\":\"Feature\",\"properties\":{},\"id\":\"" + id + "\",\"geometry\":{\"type\":\"GeoBuffer\",\"baseShape\":{\"type\":\"LineString\",\"coordinates\":[[-118.26129663439009,34.20259646537081],[-118.21001642989587,34.168565532111245],[-118.23605858659496,34.12556937061261],[-118.2836654078279,34.13553357626938]]},\"width\":1682.4039442846295}}";
      feature = mapper.readTree(featureJson);
      fMap.put(id, feature);
    } catch (IOException e) {
      // A parse failure ends seeding at that feature: features stored before it stay in the map
      // and the error is only printed.
      System.err.println(e.getMessage());
    }
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
    // A request to /createandedit/3 has path info "/3", which gives id "3"; with no path info the
    // whole collection is returned instead.
    if (req.getPathInfo() != null) {
      String id = req.getPathInfo().substring(1);
      JsonNode feature = fMap.get(id);

      if (feature != null) {
        ObjectMapper mapper = new ObjectMapper();
        buildResponse(mapper, feature, response);
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "The feature you are trying to get does not exist");
      }
    } else {
      try {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode featureParent = mapper.createObjectNode();
        featureParent.put("type", "FeatureCollection");
        ArrayNode arrayNode = mapper.createArrayNode();
        // Features appear in map iteration order, not in id order.
        for (JsonNode feature : fMap.values()) {
          arrayNode.add(feature);
        }
        featureParent.put("features", arrayNode);
        response.getWriter().print(featureParent.toString());
        response.getWriter().flush();
      } catch (Exception e) {
        throw new ServletException(e);
      }
    }
  }


  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
    String jsonString = getContent(req);
    ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode = mapper.readTree(jsonString);

    // An id set to JSON null counts as absent, so that feature is accepted and receives a new id.
    if (rootNode.has("id") && !(rootNode.get("id") instanceof NullNode)) {
      response.sendError(HttpServletResponse.SC_CONFLICT, "The feature you are trying to create already contains an id");
    } else if (!rootNode.has("crs")) {
      String id = String.valueOf(fCounter.incrementAndGet());
      ((ObjectNode) rootNode).put("id", id);
      fMap.put(id, rootNode);
      buildResponse(mapper, rootNode, response);
    } else {
      response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "This servlet does not support json files that explicitly encode a reference");
    }
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
    String jsonString = getContent(req);
    ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode = mapper.readTree(jsonString);
    // Unlike POST, a body with crs is refused here with 412.
    if (rootNode.has("crs")) {
      response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "This servlet does not support json files that explicitly encode a reference");
    } else {

      // The body's own id is the key and the request path is not consulted; an unknown id adds a
      // new entry, and a known one is replaced whole.
      fMap.put((rootNode.get("id").asText()), rootNode);
      buildResponse(mapper, rootNode, response);
    }
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
    if (req.getPathInfo() != null) {
      String id = req.getPathInfo().substring(1);
      // remove returns the previous value, so null means nothing was stored under that id and the
      // reply is 404.
      JsonNode jsonNode = fMap.remove(id);

      if (jsonNode != null) {
        response.getWriter().print("Number of deleted objects: 1");
        response.getWriter().flush();
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "The feature you are trying to delete does not exist");
      }
    } else {
      // Without an id in the path the request is refused with 400; the store cannot be cleared in
      // one call.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  private String getContent(HttpServletRequest req) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream(), "UTF-8"));
    StringBuilder builder = new StringBuilder();
    String line;
    // readLine drops line terminators, so the lines are joined with no separator; JSON parsing
    // tolerates this because line breaks only separate tokens.
    while ((line = reader.readLine()) != null) {
      builder.append(line);
    }
    return builder.toString();
  }

  /**
   * Wraps one feature in a FeatureCollection with a single element so that replies match the shape
   * of the full listing; writer failures are rethrown as ServletException.
   */
  private void buildResponse(ObjectMapper pMapper, JsonNode pObject, HttpServletResponse pResponse)
    throws ServletException {
    try {
      ObjectNode rootNode = pMapper.createObjectNode();
      rootNode.put("type", "FeatureCollection");
      ArrayNode arrayNode = pMapper.createArrayNode();
      arrayNode.add(pObject);
      rootNode.put("features", arrayNode);
      pResponse.getWriter().print(rootNode.toString());
      pResponse.getWriter().flush();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
}
