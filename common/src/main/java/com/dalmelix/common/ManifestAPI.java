/*
 * Each public request works out the console address from the stage, takes a fresh token through
 * requestToken and issues one GET, then turns the JSON answer into {id, name} pairs, a single
 * object or a location pair. The lookup methods search those pairs by name, and confirmIdentifiers
 * chains the product, environment and repository checks. seg percent-encodes each path segment and
 * rejects a missing id before any request is sent. One instance keeps only its stage and HTTP
 * client, so it can serve any number of calls.
 */
package com.dalmelix.common;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the console's REST API. Every call first takes a token for the client credentials
 * (the client-credentials grant at /oauth/token) and sends it as a bearer token. Objects are
 * addressed by id under /products/{product}/environments/{environment}/repositories/{repository}
 * /releases/{release}; each list answers {"<kind>": [objects]}, each object carries "id" and
 * "name". A refused or failed call throws IOException; an unknown object gives null where a
 * detail is asked for.
 */
public final class ManifestAPI {
  /**
   * The file in a plug-in's root folder that names the stage.
   */
  public static final String STAGE_FILE = "stage.txt";
  private static final String DEFAULT_STAGE = "production";
  /**
   * Used as the client's connect timeout and, in send, as each request's timeout.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(30);

  private final String stage;
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

  public ManifestAPI(String stage) {
    // A null stage falls back to the default; trimming drops surrounding whitespace such as a
    // trailing newline.
    this.stage = stage == null ? DEFAULT_STAGE : stage.trim();
  }

  /**
   * The stage written in the plug-in root's stage file, or the default stage when the file is
   * missing or empty.
   */
  public static String getStage(File pluginRoot) {
    try {
      // Read as UTF-8 and trimmed, so a file holding only whitespace counts as empty.
      String stage = new String(Files.readAllBytes(new File(pluginRoot, STAGE_FILE).toPath()), StandardCharsets.UTF_8).trim();
      if (stage.length() > 0) return stage;
    } catch (IOException e) {
      // No stage file: the default stage is used.
    }
    // Reached for a missing or unreadable file and for a blank one.
    return DEFAULT_STAGE;
  }

  /**
   * A stage that is an http(s) URL is the console's base address.
   */
  private String baseUrl() throws IOException {
    // Only an http or https stage can be called; any other stage, the default included, makes
    // every request throw IOException.
    if (stage.startsWith("http://") || stage.startsWith("https://")) {
      return stage.endsWith("/") ? stage.substring(0, stage.length() - 1) : stage;
    }
    throw new IOException("No console address is known for stage '" + stage + "'; set the stage to the console's URL");
  }

  private static String seg(String id) throws IOException {
    // A null or empty id fails locally before any request is sent.
    if (id == null || id.length() == 0) throw new IOException("Missing identifier");
    // URLEncoder encodes for forms and turns a space into +; replacing + with %20 suits a path
    // segment, so New Game becomes New%20Game, while a literal + was already encoded as %2B and is
    // unaffected.
    return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static String productPath(String product) throws IOException {
    return "/products/" + seg(product);
  }

  private static String environmentPath(String product, String environment) throws IOException {
    return productPath(product) + "/environments/" + seg(environment);
  }

  private static String repositoryPath(String product, String environment, String repository) throws IOException {
    return environmentPath(product, environment) + "/repositories/" + seg(repository);
  }

  private HttpResponse<String> send(HttpRequest.Builder request) throws IOException {
    try {
      // The body is decoded as UTF-8 whatever charset the answer declares.
      return http.send(request.timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    } catch (InterruptedException e) {
      // Restores the interrupt flag, so the calling thread still sees the interruption after it
      // becomes an IOException.
      Thread.currentThread().interrupt();
      throw new IOException("Console call interrupted", e);
    }
  }

  private static MiniJSON.JSONObject parse(String body) throws IOException {
    try {
      return new MiniJSON().parseObject(body);
    } catch (MiniJSON.MJSONException e) {
      // Parser errors become IOException, so callers handle one exception type for network, status
      // and format failures.
      throw new IOException("Malformed console answer: " + e.getMessage());
    }
  }

  public String requestToken(String clientId, String secret) throws IOException {
    // String.valueOf turns a null credential into the text null instead of throwing; both values
    // are form-encoded, so characters such as & or = in a secret keep the form intact.
    String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(String.valueOf(clientId), StandardCharsets.UTF_8)
        + "&client_secret=" + URLEncoder.encode(String.valueOf(secret), StandardCharsets.UTF_8);
    HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(baseUrl() + "/oauth/token"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)));
    // Any status other than 200 counts as a refusal, other 2xx codes included.
    if (response.statusCode() != 200) {
      throw new IOException("Console refused the client credentials (HTTP " + response.statusCode() + ")");
    }
    Object token = parse(response.body()).get("access_token");
    // A missing or non-string access_token counts as no token.
    if (!(token instanceof String)) throw new IOException("Console gave no token");
    return (String) token;
  }

  /**
   * GETs path; null when the console has no such object.
   */
  private MiniJSON.JSONObject get(String clientId, String secret, String path) throws IOException {
    // Each GET first takes its own token, so one public request costs two round trips.
    HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(baseUrl() + path))
        .header("Authorization", "Bearer " + requestToken(clientId, secret)).GET());
    // 404 is an unknown object and yields null; list callers turn it into an error, while detail
    // callers hand it on.
    if (response.statusCode() == 404) return null;
    if (response.statusCode() != 200) {
      throw new IOException("Console call " + path + " failed (HTTP " + response.statusCode() + ")");
    }
    return parse(response.body());
  }

  /**
   * The {id, name} pairs of the list at path.
   */
  private String[][] requestPairs(String clientId, String secret, String path, String kind) throws IOException {
    MiniJSON.JSONObject answer = get(clientId, secret, path);
    // A missing list is an error, unlike a missing single object.
    if (answer == null) throw new IOException("Console has no " + path);
    List<String[]> pairs = new ArrayList<String[]>();
    for (MiniJSON.JSONObject obj : objects(answer, kind)) {
      // String.valueOf makes a missing id or name the text null rather than failing.
      pairs.add(new String[] {String.valueOf(obj.get("id")), String.valueOf(obj.get("name"))});
    }
    // No matching objects give a zero-length array, not null.
    return pairs.toArray(new String[0][]);
  }

  private static List<MiniJSON.JSONObject> objects(MiniJSON.JSONObject answer, String kind) throws IOException {
    // A missing key, or a value under it that is not an array, fails the call.
    if (!(answer.get(kind) instanceof Object[])) throw new IOException("Console answer has no " + kind);
    List<MiniJSON.JSONObject> objs = new ArrayList<MiniJSON.JSONObject>();
    for (Object o : (Object[]) answer.get(kind)) {
      // Entries that are not JSON objects are skipped.
      if (o instanceof MiniJSON.JSONObject) objs.add((MiniJSON.JSONObject) o);
    }
    return objs;
  }

  public String[][] requestProducts(String clientId, String secret) throws IOException {
    return requestPairs(clientId, secret, "/products", "products");
  }

  public String[][] requestEnvironments(String clientId, String secret, String product) throws IOException {
    return requestPairs(clientId, secret, productPath(product) + "/environments", "environments");
  }

  public String[][] requestRepositories(String clientId, String secret, String product, String environment) throws IOException {
    return requestPairs(clientId, secret, environmentPath(product, environment) + "/repositories", "repositories");
  }

  /**
   * The repository's releases; a non-empty filter keeps those whose name contains it.
   */
  public String[][] requestReleases(String clientId, String secret, String product, String environment, String repository, String filter) throws IOException {
    String path = repositoryPath(product, environment, repository) + "/releases";
    // A null or empty filter asks for every release; otherwise the form-encoded filter goes into
    // the query string.
    if (filter != null && filter.length() > 0) {
      path += "?filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8);
    }
    return requestPairs(clientId, secret, path, "releases");
  }

  public MiniJSON.JSONObject requestProduct(String clientId, String secret, String product) throws IOException {
    return get(clientId, secret, productPath(product));
  }

  public MiniJSON.JSONObject requestEnvironment(String clientId, String secret, String product, String environment) throws IOException {
    return get(clientId, secret, environmentPath(product, environment));
  }

  public MiniJSON.JSONObject requestRepository(String clientId, String secret, String product, String environment, String repository) throws IOException {
    return get(clientId, secret, repositoryPath(product, environment, repository));
  }

  public MiniJSON.JSONObject requestRelease(String clientId, String secret, String product, String environment, String repository, String release) throws IOException {
    return get(clientId, secret, repositoryPath(product, environment, repository) + "/releases/" + seg(release));
  }

  /**
   * The account's locations as [source (sync directory), publish (base URL)] pairs.
   */
  public String[][] requestLocationPairs(String clientId, String secret) throws IOException {
    MiniJSON.JSONObject answer = get(clientId, secret, "/locations");
    List<String[]> pairs = new ArrayList<String[]>();
    // Unlike the other lists, a 404 on /locations gives an empty array rather than an error.
    if (answer != null) {
      for (MiniJSON.JSONObject loc : objects(answer, "locations")) {
        pairs.add(new String[] {String.valueOf(loc.get("source")), String.valueOf(loc.get("publish"))});
      }
    }
    return pairs.toArray(new String[0][]);
  }

  private static String[] locationPair(MiniJSON.JSONObject obj) {
    // Both locations must be strings; otherwise, or for an unknown object, the pair is empty, so
    // callers check its length.
    if (obj != null && obj.get("sourceLocation") instanceof String && obj.get("publishLocation") instanceof String) {
      return new String[] {(String) obj.get("sourceLocation"), (String) obj.get("publishLocation")};
    }
    return new String[0];
  }

  public String[] requestLocationPair(String clientId, String secret, String product) throws IOException {
    return locationPair(requestProduct(clientId, secret, product));
  }

  public String[] requestLocationPair(String clientId, String secret, String product, String environment) throws IOException {
    return locationPair(requestEnvironment(clientId, secret, product, environment));
  }

  private static boolean empty(String id) {
    return id == null || id.length() == 0;
  }

  /**
   * True when the given ids name existing objects. A null environment or repository is not
   * checked; a repository can only be confirmed within an environment.
   */
  public boolean confirmIdentifiers(String clientId, String secret, String product, String environment, String repository) throws IOException {
    // The checks go product first and stop at the first miss; each one takes a token and a GET, so
    // a full check costs up to six round trips.
    if (empty(product) || requestProduct(clientId, secret, product) == null) return false;
    if (!empty(environment) && requestEnvironment(clientId, secret, product, environment) == null) return false;
    if (!empty(repository)) {
      // A repository id without an environment id cannot be confirmed and gives false.
      return !empty(environment) && requestRepository(clientId, secret, product, environment, repository) != null;
    }
    return true;
  }

  /**
   * Returns the first match in the console's order, and the empty string when nothing matches, so
   * callers test for empty rather than null.
   */
  private static String idOfName(String[][] pairs, String name, boolean ignoreCase) {
    for (String[] pair : pairs) {
      // requestPairs never stores a null name, and a null search name matches nothing, giving the
      // empty id.
      if (ignoreCase ? pair[1].equalsIgnoreCase(name) : pair[1].equals(name)) return pair[0];
    }
    return "";
  }

  public String lookupProductId(String clientId, String secret, String name, boolean ignoreCase) throws IOException {
    return idOfName(requestProducts(clientId, secret), name, ignoreCase);
  }

  public String lookupEnvironmentId(String clientId, String secret, String productId, String name, boolean ignoreCase) throws IOException {
    return idOfName(requestEnvironments(clientId, secret, productId), name, ignoreCase);
  }

  public String lookupRepositoryId(String clientId, String secret, String productId, String environmentId, String name, boolean ignoreCase) throws IOException {
    return idOfName(requestRepositories(clientId, secret, productId, environmentId), name, ignoreCase);
  }
}
