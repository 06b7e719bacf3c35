package com.dalmelix.agent.runner;

import static com.dalmelix.agent.common.AgentFixture.parameters;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalmelix.agent.common.AgentFixture;

import java.io.File;
import java.util.Base64;
import java.util.List;

import jetbrains.buildServer.RunBuildException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSNConfigurationTest {
  @TempDir
  File root;
  AgentFixture fixture;
  String product;

  @BeforeEach
  void start() throws Exception {
    fixture = new AgentFixture(root).startConsole();
    product = fixture.create("/products", "{\"name\":\"Game\",\"sourceLocation\":\"/p\",\"publishLocation\":\"https://p\"}");
  }

  @AfterEach
  void stop() {
    fixture.console.stop(0);
  }

  private List<String> args(String... pairs) throws Exception {
    return List.of(new SSNConfiguration(fixture.agent(), parameters(pairs), null).getSSNArgsList());
  }

  @Test
  void deployArgsCarryResolvedIdsAndTheStepSettings() throws Exception {
    String env = fixture.create("/products/" + product + "/environments", "{\"name\":\"Live\"}");
    String repo = fixture.create("/products/" + product + "/environments/" + env + "/repositories", "{\"name\":\"Main\"}");
    // The product and environment are names and the repository is an id; the hidden list is
    // percent-encoded while the included list is plain JSON; the certificate name carries folder
    // parts with backslashes and its data is Base64.
    List<String> args = args("argument.cons_product", "Game", "argument.cons_env", "Live", "argument.cons_repo", repo,
        "teamcity.build.workingDir", "/w/src", "teamcity.build.version", "1.2", "argument.release_notes_url", "https://notes",
        "argument.hidden_files_json", "%5B%22a.txt%22%2C%7B%22name%22%3A%22b.txt%22%7D%5D",
        "argument.included_files_json", "[\"bin/*\",\"*.pak\"]", "argument.excluded_files_json", "[]",
        "argument.sync_timestamps", "true",
        "argument.cert_name", "certs/..\\..\\agent.pem", "argument.cert_data", Base64.getEncoder().encodeToString("pem".getBytes()));
    // The working directory gains a trailing slash, the included patterns are joined with a
    // semicolon, the empty excluded list adds no option, and the certificate path points into the
    // agent temp folder under the bare file name agent.pem.
    assertEquals(List.of("--process_default=API", "--source=/w/src/", "--product_id=" + product, "--env_id=" + env, "--repository_id=" + repo,
        "--version=1.2", "--notes_location=https://notes", "--hidden_files=a.txt", "--hidden_files=b.txt", "--include=bin/*;*.pak",
        "--sync_timestamps", "--pem_path=" + new File(fixture.tempDir, "agent.pem").getAbsolutePath()), args);
    // A malformed file list fails the step instead of deploying without it.
    assertThrows(RunBuildException.class, () -> args("argument.cons_product", product, "argument.cons_env", env, "argument.cons_repo", repo,
        "argument.excluded_files_json", "not json"));
  }

  @Test
  void autoCreateNamesTheTripleWithTheNearestKnownLocations() throws Exception {
    // Without a working directory parameter the source is ./ in every case below.
    List<String> names = List.of("--process_default=API", "--source=./", "--autocreate");
    String[] create = {"argument.auto_create", "true", "argument.cons_env", "Live", "argument.cons_repo", "Main"};
    // No product named New exists, so neither a product nor an environment supplies the locations,
    // and the pair /srv/solsta/sync with its base URL is used instead.
    assertEquals(concat(names, "--product_name=New", "--env_name=Live", "--repository_name=Main",
        "--sync_directory=/srv/solsta/sync", "--base_url=https://cdn.example.com/solsta"), args(with(create, "argument.cons_product", "New")));
    assertEquals(concat(names, "--product_name=Game", "--env_name=Live", "--repository_name=Main", "--sync_directory=/p", "--base_url=https://p"),
        args(with(create, "argument.cons_product", "Game")));
    // Adding Live with its own locations makes the environment's pair win over the product's.
    fixture.create("/products/" + product + "/environments", "{\"name\":\"Live\",\"sourceLocation\":\"/e\",\"publishLocation\":\"https://e\"}");
    // Given by id, the product is passed as product_name unchanged.
    assertEquals(concat(names, "--product_name=" + product, "--env_name=Live", "--repository_name=Main", "--sync_directory=/e", "--base_url=https://e"),
        args(with(create, "argument.cons_product", product)));
  }

  /**
   * Appends one key and value to a copy, so the shared create array stays unchanged across the
   * three calls.
   */
  private static String[] with(String[] pairs, String key, String value) {
    String[] all = java.util.Arrays.copyOf(pairs, pairs.length + 2);
    all[pairs.length] = key;
    all[pairs.length + 1] = value;
    return all;
  }

  /**
   * Copies first so the shared names list is never modified.
   */
  private static List<String> concat(List<String> first, String... more) {
    List<String> all = new java.util.ArrayList<String>(first);
    all.addAll(List.of(more));
    return all;
  }
}
