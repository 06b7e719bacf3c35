package com.dalmelix.server;

import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;
import com.dalmelix.stubs.console.ConsoleStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** The console stand-in on a free port, seeded with the project's data file. */
final class TestConsole {
  final HttpServer server;
  final String url;
  private final String token;

  TestConsole() throws Exception {
    server = ConsoleStandIn.start(0, new File("../stubs/console/console-data.json"));
    url = "http://localhost:" + server.getAddress().getPort();
    token = new ManifestAPI(url).requestToken("demo-client", "demo-secret");
  }

  /** Creates an object under path; gives its id. */
  String create(String path, String json) throws Exception {
    HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + path))
        .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString());
    return (String) new MiniJSON().parseObject(answer.body()).get("id");
  }
}
