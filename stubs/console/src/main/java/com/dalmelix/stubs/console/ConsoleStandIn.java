/*
 * Stand-in for the console's REST API, which can't be had here: a plain HTTP server that keeps
 * products, environments, repositories, releases, launch entries and the account's locations in
 * memory, seeded with client credentials and locations from a data file.
 *
 * REST calls, shared by ManifestAPI and the console tool stand-ins:
 *   POST /oauth/token   form grant_type=client_credentials, client_id, client_secret
 *                       -> {"access_token": "...", "token_type": "Bearer"}; 401 for other credentials
 *   Every other call needs "Authorization: Bearer <token>" (else 401) and answers JSON. An unknown
 *   object gives 404, a body without a name 400, deleting a delete-protected object 409.
 *   GET  /locations                                   -> {"locations": [{"source": dir, "publish": url}]}
 *   GET  /products                                    -> {"products": [product]}
 *   POST /products   {name, description, deleteProtect, sourceLocation, publishLocation} -> product;
 *                    a product without locations takes the account's first
 *   GET|PUT|DELETE /products/{p}                      PUT changes the fields it is given
 *   GET|POST /products/{p}/environments               {name, description, deleteProtect, updatePathCount,
 *                                                      sourceLocation, publishLocation}; locations default to the product's
 *   GET|PUT|DELETE /products/{p}/environments/{e}
 *   PUT  /products/{p}/environments/{e}/launch        {"launch": [{name, args, path}]} -> environment
 *   GET|POST .../environments/{e}/repositories        {name, description, optional, deleteProtect}
 *   GET|PUT|DELETE .../repositories/{r}
 *   GET  .../repositories/{r}/releases[?filter=text]  -> {"releases": [...]}, oldest first; the filter keeps
 *                                                      names that contain the text, in any letter case
 *   POST .../repositories/{r}/releases                {name, notesLocation, deleteProtect, files, hidden, executable}
 *   GET|PUT|DELETE .../releases/{release}
 *   POST .../releases/{release}/copy                  {productId, environmentId, repositoryId} -> the copy
 * Every object has "id" and "name"; ids are given by the stand-in.
 *
 * Start: java -jar stubs/console/target/console-stub.jar <port> <data file>
 */
package com.dalmelix.stubs.console;

import com.dalmelix.common.MiniJSON;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class ConsoleStandIn {
  private static final String[] KINDS = {"products", "environments", "repositories", "releases"};
  private static final String[] ID_PREFIXES = {"prd-", "env-", "rep-", "rel-"};

  /** One object and, by id, the objects under it. */
  private static final class Node {
    final MiniJSON.JSONObject obj;
    final Map<String, Node> children = new LinkedHashMap<String, Node>();
    Node(MiniJSON.JSONObject obj) { this.obj = obj; }
  }

  private static final class Answer extends Exception {
    final int status;
    Answer(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private final Map<String, String> secrets = new HashMap<String, String>();
  private final Map<String, String> tokens = new HashMap<String, String>();
  private final List<MiniJSON.JSONObject> locations = new ArrayList<MiniJSON.JSONObject>();
  private final Node root = new Node(new MiniJSON.JSONObject());
  private int nextId = 1;

  private ConsoleStandIn(MiniJSON.JSONObject data) {
    for (Object c : (Object[]) data.get("clients")) {
      MiniJSON.JSONObject client = (MiniJSON.JSONObject) c;
      secrets.put(String.valueOf(client.get("clientId")), String.valueOf(client.get("clientSecret")));
    }
    for (Object l : (Object[]) data.get("locations")) locations.add((MiniJSON.JSONObject) l);
  }

  /** Starts the console on port (0 picks a free one), seeded from the data file. */
  public static HttpServer start(int port, File dataFile) throws IOException, MiniJSON.MJSONException {
    ConsoleStandIn console = new ConsoleStandIn(new MiniJSON().parseObject(Files.readString(dataFile.toPath())));
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", console::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java -jar console-stub.jar <port> <data file>");
      System.exit(2);
    }
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Console stand-in listening on http://localhost:" + server.getAddress().getPort());
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status;
    String body;
    try {
      String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (this) {
        body = route(exchange, request).toString();
      }
      status = "POST".equals(exchange.getRequestMethod()) && !exchange.getRequestURI().getPath().equals("/oauth/token") ? 201 : 200;
    } catch (Answer a) {
      status = a.status;
      MiniJSON.JSONObject error = new MiniJSON.JSONObject();
      error.putString("error", a.getMessage());
      body = error.toString();
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Map<String, String> form(String text) {
    Map<String, String> values = new HashMap<String, String>();
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return values;
  }

  private MiniJSON.JSONObject route(HttpExchange exchange, String request) throws Answer {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getRawPath();
    if (path.equals("/oauth/token") && method.equals("POST")) {
      Map<String, String> f = form(request);
      String clientId = f.get("client_id");
      if (!"client_credentials".equals(f.get("grant_type")) || clientId == null || !secrets.containsKey(clientId) || !secrets.get(clientId).equals(f.get("client_secret"))) {
        throw new Answer(401, "Unknown client credentials");
      }
      String token = UUID.randomUUID().toString();
      tokens.put(token, clientId);
      MiniJSON.JSONObject answer = new MiniJSON.JSONObject();
      answer.putString("access_token", token);
      answer.putString("token_type", "Bearer");
      return answer;
    }
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) {
      throw new Answer(401, "Missing or unknown token");
    }
    MiniJSON.JSONObject body = null;
    if (request.trim().length() > 0) {
      try {
        body = new MiniJSON().parseObject(request);
      } catch (MiniJSON.MJSONException e) {
        throw new Answer(400, "Malformed body: " + e.getMessage());
      }
    }
    List<String> segs = new ArrayList<String>();
    for (String s : path.split("/")) {
      if (s.length() > 0) segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    if (segs.size() == 1 && segs.get(0).equals("locations") && method.equals("GET")) {
      return list("locations", locations);
    }
    String action = null;
    if (segs.size() == 5 && segs.get(4).equals("launch") || segs.size() == 9 && segs.get(8).equals("copy")) {
      action = segs.remove(segs.size() - 1);
    }
    // Walk kind/id pairs down from the root; a trailing kind names a collection.
    Node parent = null;
    Node node = root;
    int depth = 0;
    for (int i = 0; i < segs.size(); i += 2, depth++) {
      if (depth >= KINDS.length || !segs.get(i).equals(KINDS[depth])) throw new Answer(404, "No such call: " + path);
      if (i + 1 == segs.size()) return collection(node, depth, method, body, exchange.getRequestURI().getQuery());
      parent = node;
      node = node.children.get(segs.get(i + 1));
      if (node == null) throw new Answer(404, "No " + KINDS[depth] + " '" + segs.get(i + 1) + "'");
    }
    if (depth == 0) throw new Answer(404, "No such call: " + path);
    if ("launch".equals(action) && method.equals("PUT")) {
      if (body == null || !(body.get("launch") instanceof Object[])) throw new Answer(400, "No launch entries");
      node.obj.put("launch", body.get("launch"));
      return node.obj;
    }
    if ("copy".equals(action) && method.equals("POST")) {
      Node target = find(body, "productId", "environmentId", "repositoryId");
      MiniJSON.JSONObject copy = new MiniJSON.JSONObject();
      merge(copy, node.obj);
      return add(target, depth - 1, copy);
    }
    switch (method) {
      case "GET" -> {
        return node.obj;
      }
      case "PUT" -> {
        if (body == null) throw new Answer(400, "No fields");
        merge(node.obj, body);
        return node.obj;
      }
      case "DELETE" -> {
        if (Boolean.TRUE.equals(node.obj.get("deleteProtect"))) throw new Answer(409, "'" + node.obj.get("name") + "' is delete-protected");
        parent.children.remove(String.valueOf(node.obj.get("id")));
        return node.obj;
      }
      default -> throw new Answer(405, "Method not allowed");
    }
  }

  private Node find(MiniJSON.JSONObject ids, String... keys) throws Answer {
    Node node = root;
    for (String key : keys) {
      Object id = ids == null ? null : ids.get(key);
      node = node.children.get(String.valueOf(id));
      if (node == null) throw new Answer(404, "No object '" + id + "' for " + key);
    }
    return node;
  }

  private static MiniJSON.JSONObject list(String kind, List<MiniJSON.JSONObject> objs) {
    MiniJSON.JSONObject answer = new MiniJSON.JSONObject();
    answer.put(kind, objs.toArray());
    return answer;
  }

  private MiniJSON.JSONObject collection(Node node, int depth, String method, MiniJSON.JSONObject body, String query) throws Answer {
    if (method.equals("GET")) {
      String filter = query != null && query.startsWith("filter=") ? URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8).toLowerCase(Locale.ENGLISH) : "";
      List<MiniJSON.JSONObject> objs = new ArrayList<MiniJSON.JSONObject>();
      for (Node child : node.children.values()) {
        if (String.valueOf(child.obj.get("name")).toLowerCase(Locale.ENGLISH).contains(filter)) objs.add(child.obj);
      }
      return list(KINDS[depth], objs);
    }
    if (!method.equals("POST")) throw new Answer(405, "Method not allowed");
    if (body == null || !(body.get("name") instanceof String) || ((String) body.get("name")).isEmpty()) throw new Answer(400, "A name is needed");
    MiniJSON.JSONObject obj = new MiniJSON.JSONObject();
    merge(obj, body);
    if (depth <= 1 && !obj.containsKey("sourceLocation")) {
      MiniJSON.JSONObject from = depth == 1 ? node.obj : locations.isEmpty() ? null : locations.get(0);
      if (from != null) {
        obj.put("sourceLocation", from.get(depth == 1 ? "sourceLocation" : "source"));
        obj.put("publishLocation", from.get(depth == 1 ? "publishLocation" : "publish"));
      }
    }
    return add(node, depth, obj);
  }

  private MiniJSON.JSONObject add(Node parent, int depth, MiniJSON.JSONObject fields) {
    MiniJSON.JSONObject obj = new MiniJSON.JSONObject();
    String id = ID_PREFIXES[depth] + nextId++;
    obj.putString("id", id);
    merge(obj, fields);
    parent.children.put(id, new Node(obj));
    return obj;
  }

  private static void merge(MiniJSON.JSONObject to, MiniJSON.JSONObject from) {
    for (String key : new String[] {"name", "description", "deleteProtect", "optional", "updatePathCount", "sourceLocation",
        "publishLocation", "launch", "notesLocation", "files", "hidden", "executable"}) {
      if (from.containsKey(key)) to.put(key, from.get(key));
    }
  }
}
