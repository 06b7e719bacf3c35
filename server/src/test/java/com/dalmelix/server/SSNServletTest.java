package com.dalmelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmelix.common.ManifestAPI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SSNServletTest {
  static TestConsole console;
  static String product, environment, repository, release;

  @BeforeAll
  static void seed() throws Exception {
    console = new TestConsole();
    product = console.create("/products", "{\"name\":\"Game\"}");
    environment = console.create("/products/" + product + "/environments", "{\"name\":\"Live\"}");
    String repos = "/products/" + product + "/environments/" + environment + "/repositories";
    repository = console.create(repos, "{\"name\":\"Main\"}");
    release = console.create(repos + "/" + repository + "/releases", "{\"name\":\"1.0\"}");
    console.create(repos + "/" + repository + "/releases", "{\"name\":\"2.0-beta\"}");
  }

  @AfterAll
  static void stop() {
    console.server.stop(0);
  }

  /** Asks the controller with the given headers, and the client credentials unless given. */
  private static MockHttpServletResponse ask(String... headers) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ssn_access.html");
    for (int i = 0; i < headers.length; i += 2) request.addHeader(headers[i], headers[i + 1]);
    if (request.getHeader("X-SSN-Secret") == null) request.addHeader("X-SSN-Secret", "demo-secret");
    request.addHeader("X-SSN-ClientId", "demo-client");
    MockHttpServletResponse response = new MockHttpServletResponse();
    new SSNServlet(new ManifestAPI(console.url)).handleRequest(request, response);
    return response;
  }

  @Test
  void answersTokenProductsAndLocations() throws Exception {
    MockHttpServletResponse token = ask("X-SSN-ReqType", "token");
    assertEquals(200, token.getStatus());
    assertTrue(token.getContentAsString().matches("\\{\"token\": \"[-0-9a-f]+\"}"));
    assertEquals("{\"products\":[{\"id\":\"" + product + "\",\"name\":\"Game\"}]}", ask("X-SSN-ReqType", "products").getContentAsString());
    assertEquals("{\"locations\":[\"/srv/solsta/sync\",\"/srv/solsta/sync-eu\"]}", ask("X-SSN-ReqType", "LOCATIONS").getContentAsString());
  }

  @Test
  void answersEnvironmentsWithAndWithoutProductData() throws Exception {
    String plain = "{\"environments\":[{\"id\":\"" + environment + "\",\"name\":\"Live\"}]";
    assertEquals(plain + "}", ask("X-SSN-ReqType", "environments", "X-SSN-Product", product).getContentAsString());
    String withData = ask("X-SSN-ReqType", "environments", "X-SSN-Product", product, "X-SSN-IncludeData", "TRUE").getContentAsString();
    assertTrue(withData.startsWith(plain + ",\"product\":{\"id\":\"" + product + "\",\"name\":\"Game\""), withData);
  }

  @Test
  void answersRepositoriesReleasesAndRelease() throws Exception {
    String[] where = {"X-SSN-Product", product, "X-SSN-Environment", environment, "X-SSN-Repository", repository};
    String repos = ask("X-SSN-ReqType", "repositories", where[0], where[1], where[2], where[3], "X-SSN-IncludeData", "true").getContentAsString();
    assertTrue(repos.contains("\"name\":\"Main\"}],\"environment\":{\"id\":\"" + environment + "\",\"name\":\"Live\""), repos);
    String filtered = ask("X-SSN-ReqType", "releases", where[0], where[1], where[2], where[3], where[4], where[5], "X-SSN-Filter", "BETA").getContentAsString();
    assertTrue(filtered.matches("\\{\"releases\":\\[\\{\"id\":\"rel-\\d+\",\"name\":\"2.0-beta\"}]}"), filtered);
    String withRepo = ask("X-SSN-ReqType", "releases", where[0], where[1], where[2], where[3], where[4], where[5], "X-SSN-IncludeData", "true").getContentAsString();
    assertTrue(withRepo.contains("\"name\":\"1.0\"},{") && withRepo.contains("\"repository\":{\"id\":\"" + repository + "\""), withRepo);
    MockHttpServletResponse one = ask("X-SSN-ReqType", "release", where[0], where[1], where[2], where[3], where[4], where[5], "X-SSN-Release", release);
    assertEquals("{\"id\":\"" + release + "\",\"name\":\"1.0\"}", one.getContentAsString());
  }

  @Test
  void answersALongListWithSuccess() throws Exception {
    String releases = "/products/" + product + "/environments/" + environment + "/repositories/" + repository + "/releases";
    for (int i = 0; i < 60; i++) console.create(releases, "{\"name\":\"" + "build-".repeat(15) + i + "\"}");
    MockHttpServletResponse all = ask("X-SSN-ReqType", "releases", "X-SSN-Product", product, "X-SSN-Environment", environment, "X-SSN-Repository", repository);
    assertTrue(all.getContentAsString().length() > all.getBufferSize());
    assertEquals(200, all.getStatus());
  }

  @Test
  void refusesBadCredentialsAndAnswers404ForUnknownRequests() throws Exception {
    assertEquals(403, ask("X-SSN-ReqType", "products", "X-SSN-Secret", "wrong").getStatus());
    assertEquals(403, ask("X-SSN-ReqType", "environments", "X-SSN-Product", "prd-none").getStatus());
    assertEquals(404, ask("X-SSN-ReqType", "everything").getStatus());
    assertEquals(404, ask().getStatus());
    MockHttpServletResponse unknown = ask("X-SSN-ReqType", "release", "X-SSN-Product", product, "X-SSN-Environment", environment,
        "X-SSN-Repository", repository, "X-SSN-Release", "rel-none");
    assertEquals(404, unknown.getStatus());
    assertEquals("", unknown.getContentAsString());
  }
}
