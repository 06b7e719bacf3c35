package com.dalmelix.agent.common;

import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;
import com.dalmelix.stubs.console.ConsoleStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildAgentSystemInfo;
import jetbrains.buildServer.util.Bitness;

/**
 * An agent over root/plugins and root/temp, and the console stand-in on a free port, seeded with
 * the project's data file, that the agent plug-in's stage file points at.
 */
public final class AgentFixture {
  public final File pluginDir;
  public final File tempDir;
  /**
   * Null until startConsole runs; tests stop it with stop(0) in a finally block or an after-each
   * method.
   */
  public HttpServer console;
  public String url;
  /**
   * Obtained once in startConsole and reused for every create call.
   */
  private String token;

  public AgentFixture(File root) {
    pluginDir = new File(root, "plugins/solstaRunner");
    tempDir = new File(root, "temp");
    pluginDir.mkdirs();
    tempDir.mkdirs();
  }

  public AgentFixture startConsole() throws Exception {
    // Port 0 lets the server pick a free port; the data file path is relative, so it resolves
    // against the test's working directory.
    console = ConsoleStandIn.start(0, new File("../stubs/console/console-data.json"));
    url = "http://localhost:" + console.getAddress().getPort();
    Files.writeString(new File(pluginDir, "stage.txt").toPath(), url);
    // A refused login fails here, before any test body runs.
    token = new ManifestAPI(url).requestToken("demo-client", "demo-secret");
    return this;
  }

  /** Creates an object under path; gives its id. */
  public String create(String path, String json) throws Exception {
    // The answer's status is not inspected; only the id in its JSON body is read.
    HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + path))
        .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString());
    return (String) new MiniJSON().parseObject(answer.body()).get("id");
  }

  /** Puts an empty tool file at python/<platform>/<name>. */
  public void tool(String platform, String name) throws IOException {
    // A name may contain a slash, as in manifest_promote/manifest_promote, so parent folders are
    // created first; an existing file is left as it is.
    File tool = new File(pluginDir, "python/" + platform + "/" + name);
    tool.getParentFile().mkdirs();
    tool.createNewFile();
  }

  /** A 64-bit Linux agent. */
  public BuildAgentConfiguration agent() {
    return agent(Bitness.BIT64, "linux");
  }

  /**
   * Each call gives a new configuration with its own empty parameter map, so values added through
   * one agent are not visible in another.
   */
  public BuildAgentConfiguration agent(final Bitness bitness, final String os) {
    final Map<String, String> parameters = new HashMap<String, String>();
    final BuildAgentSystemInfo system = new BuildAgentSystemInfo() {
      public Bitness bitness() { return bitness; }
      public boolean isWindows() { return os.equals("windows"); }
      public boolean isMac() { return os.equals("mac"); }
      // Any OS other than windows counts as Unix, mac included.
      public boolean isUnix() { return !os.equals("windows"); }
    };
    return new BuildAgentConfiguration() {
      // Reports root/plugins, the parent of pluginDir, so factories find solstaRunner beneath it.
      public File getAgentPluginsDirectory() { return pluginDir.getParentFile(); }
      public File getTempDirectory() { return tempDir; }
      public BuildAgentSystemInfo getSystemInfo() { return system; }
      public Map<String, String> getConfigurationParameters() { return parameters; }
      public void addConfigurationParameter(String key, String value) { parameters.put(key, value); }
    };
  }

  /** Runner parameters as name, value pairs, with the client credentials. */
  public static Map<String, String> parameters(String... pairs) {
    // The credentials go in first, so a pair that names the same key overrides them.
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("argument.cons_client_id", "demo-client");
    parameters.put("argument.cons_secret", "demo-secret");
    // Pairs are read as key, value in order; an odd count throws ArrayIndexOutOfBoundsException on
    // the last key.
    for (int i = 0; i < pairs.length; i += 2) parameters.put(pairs[i], pairs[i + 1]);
    return parameters;
  }
}
