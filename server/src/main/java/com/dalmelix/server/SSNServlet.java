/*
 * Answers lookup requests whose kind, client credentials and selectors arrive as X-SSN- headers.
 * Each request is passed to the shared ManifestAPI object, and the results are written as JSON
 * straight to the response body. The status starts at 404 and is set to 200 only after a lookup
 * succeeds. Any exception changes it to 403. No view is rendered, since every path returns null.
 */
package com.dalmelix.server;

import com.dalmelix.common.Logger;
import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public final class SSNServlet extends BaseController {
  /**
   * These are the only statuses sent; 403 marks any failure, not just rejected credentials.
   */
  private static final int HTTP_SUCCESS = 200;
  private static final int HTTP_NOTFOUND = 404;
  private static final int HTTP_NOAUTH = 403;
  private final ManifestAPI api;

  public SSNServlet(final WebControllerManager manager, final PluginDescriptor descriptor){
    manager.registerController("/ssn_access.html", this);
    // The stage is read from the plugin root, chooses which API object is built, and is logged so
    // the choice shows in the server log.
    String stage = ManifestAPI.getStage(descriptor.getPluginRoot());
    Logger.serverInfo("SSN servlet using manifest API stage: " + stage);
    api = new ManifestAPI(stage);
  }

  /**
   * Takes a ready API object and registers no path.
   */
  public SSNServlet(ManifestAPI api){
    this.api = api;
  }

  /**
   * Turns id and name rows into an object keyed by type. For example, type "products" with rows
   * {{"p1","Main"}} gives products mapped to [{id: p1, name: Main}]. Each row needs at least two
   * entries; any entries past the second are ignored.
   */
  protected JSONObject getJsonListOfStringPairs(String type, String[][] pairs) {
    JSONObject baseObj = new JSONObject();
    List<Object> objs = new ArrayList<Object>();
    for (String[] p : pairs) {
      JSONObject obj = new JSONObject();
      obj.put("id", p[0]);
      obj.put("name", p[1]);
      objs.add(obj);
    }
    baseObj.put(type, objs.toArray());
    return baseObj;
  }

  @Nullable
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
    final String reqType = request.getHeader("X-SSN-ReqType");
    // The 404 default covers a missing kind header and any unknown kind; both finish with no body
    // written.
    response.setStatus(HTTP_NOTFOUND);

    if (reqType != null){
      try {
        String clientId = request.getHeader("X-SSN-ClientId");
        String secret = request.getHeader("X-SSN-Secret");
        // Only the text true, in any case, asks for the extra detail object; a missing header
        // leaves it out.
        final boolean includeData = "true".equalsIgnoreCase(request.getHeader("X-SSN-IncludeData"));

        if (reqType.equalsIgnoreCase("token")) {
          String token = api.requestToken(clientId, secret);
          StringBuilder resp = new StringBuilder("{");
          // The token goes between quotes as it is, without passing through the JSON object that
          // the other branches use.
          resp.append("\"token\": \""+token+"\"");
          resp.append("}");
          response.setStatus(HTTP_SUCCESS);
          response.getOutputStream().write(resp.toString().getBytes());

        } else if (reqType.equalsIgnoreCase("products")) {
          String[][] products = api.requestProducts(clientId, secret);
          // A null list becomes an exception, so the catch below sends 403.
          if (products == null) throw new IOException("Null products");
          JSONObject obj = getJsonListOfStringPairs("products", products);
          response.setStatus(HTTP_SUCCESS);
          response.getOutputStream().write(obj.toString().getBytes());

        } else if (reqType.equalsIgnoreCase("environments")) {
          String product = request.getHeader("X-SSN-Product");
          String[][] environments = api.requestEnvironments(clientId, secret, product);
          if (environments == null) throw new IOException("Null Environments");
          JSONObject obj = getJsonListOfStringPairs("environments", environments);
          // Product detail is optional: a null answer is left out and the request still succeeds.
          if (includeData) {
            JSONObject prodJson = api.requestProduct(clientId, secret, product);
            if (prodJson != null) obj.put("product", prodJson);
          }
          response.setStatus(HTTP_SUCCESS);
          response.getOutputStream().write(obj.toString().getBytes());

        } else if (reqType.equalsIgnoreCase("locations")) {
          String[][] locs = api.requestLocationPairs(clientId, secret);
          JSONObject jsonLocs = new JSONObject();
          List<Object> shown = new ArrayList<Object>(1);
          if (locs != null) {
            // Only the first entry of each pair is sent, and a null list yields an empty array
            // rather than an error.
            for (String[] loc : locs) shown.add(loc[0]);
          }
          jsonLocs.put("locations", shown.toArray());
          response.setStatus(HTTP_SUCCESS);
          response.getOutputStream().write(jsonLocs.toString().getBytes());

        } else if (reqType.equalsIgnoreCase("repositories")) {
          String product = request.getHeader("X-SSN-Product");
          String environment = request.getHeader("X-SSN-Environment");
          String[][] repositories = api.requestRepositories(clientId, secret, product, environment);
          if (repositories == null) throw new IOException("Null repositories");
          JSONObject obj = getJsonListOfStringPairs("repositories", repositories);
          if (includeData) {
            JSONObject envJson = api.requestEnvironment(clientId, secret, product, environment);
            if (envJson != null) obj.put("environment", envJson);
          }
          response.setStatus(HTTP_SUCCESS);
          response.getOutputStream().write(obj.toString().getBytes());

        } else if (reqType.equalsIgnoreCase("releases")) {
          String product = request.getHeader("X-SSN-Product");
          String environment = request.getHeader("X-SSN-Environment");
          String repository = request.getHeader("X-SSN-Repository");
          String filter = request.getHeader("X-SSN-Filter");
          String[][] releases = api.requestReleases(clientId, secret, product, environment, repository, filter);
          if (releases == null) throw new IOException("Null releases");
          JSONObject releasesObj = getJsonListOfStringPairs("releases", releases);
          if (includeData) {
            JSONObject repoObj = api.requestRepository(clientId, secret, product, environment, repository);
            // Unlike the product and environment details, a null repository here fails the whole
            // request with 403.
            if (repoObj == null) throw new IOException("Null repository");
            releasesObj.put("repository", repoObj);
          }
          response.setStatus(HTTP_SUCCESS);
          response.getOutputStream().write(releasesObj.toString().getBytes());

        } else if (reqType.equalsIgnoreCase("release")) {
          String product = request.getHeader("X-SSN-Product");
          String environment = request.getHeader("X-SSN-Environment");
          String repository = request.getHeader("X-SSN-Repository");
          String release= request.getHeader("X-SSN-Release");
          JSONObject obj = api.requestRelease(clientId, secret, product, environment, repository, release);
          if (obj != null) {
            response.setStatus(HTTP_SUCCESS);
            response.getOutputStream().write(obj.toString().getBytes());
          } else {
            // A missing release keeps the 404 status instead of being treated as an error.
            response.setStatus(HTTP_NOTFOUND);
          }
        }
      } catch (Exception e) {
        Logger.serverError("Plugin 'solstaRunner': " + e.getMessage());
        Logger.serverError(e);
        response.setStatus(HTTP_NOAUTH);
      }
    }
    // A null result means no view is rendered, because the body has already been written.
    return null;
  }
  @Nullable
  protected ModelAndView doHandle(@NotNull HttpServletRequest httpServletRequest,
                                  @NotNull HttpServletResponse httpServletResponse)
                                  throws Exception {
    // Returns no view; this controller's replies are produced by handleRequest.
    return null;
  }
}
