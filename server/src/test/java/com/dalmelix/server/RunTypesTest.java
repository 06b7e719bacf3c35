package com.dalmelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;

import org.junit.jupiter.api.Test;

class RunTypesTest {
  private static final RunTypeRegistry REGISTRY = new RunTypeRegistry();

  /** Settings of "argument." keys as name, value pairs; a null value leaves the key out. */
  private static Map<String, String> settings(String... pairs) {
    Map<String, String> properties = new HashMap<String, String>();
    for (int i = 0; i < pairs.length; i += 2) {
      if (pairs[i + 1] != null) properties.put("argument." + pairs[i], pairs[i + 1]);
    }
    return properties;
  }

  private static void assertPasses(RunType type, Map<String, String> properties) {
    assertTrue(type.getRunnerPropertiesProcessor().process(properties).isEmpty());
  }

  private static void assertReports(RunType type, Map<String, String> properties, String field, String message) {
    Collection<InvalidProperty> invalid = type.getRunnerPropertiesProcessor().process(properties);
    assertEquals(1, invalid.size());
    InvalidProperty only = invalid.iterator().next();
    assertEquals("argument." + field + ": " + message, only.getPropertyName() + ": " + only.getInvalidReason());
  }

  @Test
  void deployNeedsCredentialsAndTheTripleWordedByAutoCreate() {
    RunType type = new SSNRunnerRunType(REGISTRY);
    assertPasses(type, settings("cons_client_id", "c", "cons_secret", "s", "cons_product", "p", "cons_env", "e", "cons_repo", "r"));
    assertReports(type, settings("cons_client_id", "", "cons_secret", "s"), "cons_client_id", "Please set client id");
    assertReports(type, settings("cons_client_id", "c"), "cons_secret", "Please set client secret field");
    assertReports(type, settings("cons_client_id", "c", "cons_secret", "s", "auto_create", "true"), "cons_product", "Please enter a product");
    assertReports(type, settings("cons_client_id", "c", "cons_secret", "s", "cons_product", "p"), "cons_env", "Please select an environment");
    assertReports(type, settings("cons_client_id", "c", "cons_secret", "s", "cons_product", "p", "cons_env", "e", "auto_create", "true"),
        "cons_repo", "Please enter a repository");
  }

  @Test
  void promoteNeedsSourceAndTargetTriples() {
    RunType type = new SSNPromoteRunType(REGISTRY);
    String[] source = {"cons_client_id", "c", "cons_secret", "s", "cons_product", "p", "cons_env", "e", "cons_repo", "r"};
    assertPasses(type, settings(concat(source, "cons_product2", "p", "cons_env2", "e", "cons_repo2", "r")));
    assertReports(type, settings("cons_client_id", "c", "cons_secret", "s", "cons_product", "p", "cons_env", "e"), "cons_repo", "Please select a source repository");
    assertReports(type, settings(source), "cons_product2", "Please select a target product");
    assertReports(type, settings(concat(source, "cons_product2", "p", "cons_env2", "e")), "cons_repo2", "Please select a target repository");
  }

  @Test
  void launchFilesNeedProductEnvironmentAndEntries() {
    RunType type = new SSNLaunchArgsRunType(REGISTRY);
    assertPasses(type, settings("cons_client_id", "c", "cons_secret", "s", "cons_product", "p", "cons_env", "e", "launch_args_json", "[]"));
    assertReports(type, settings("cons_client_id", "c", "cons_secret", "s", "cons_product", "p"), "cons_env", "Please select a source environment");
    assertReports(type, settings("cons_client_id", "c", "cons_secret", "s", "cons_product", "p", "cons_env", "e"), "launch_args_json", "Please add some launch file data");
  }

  @Test
  void createAsksOnlyForWhatItsActionsUse() {
    RunType type = new SSNCreateRunType(REGISTRY);
    String[] unused = {"cons_client_id", "c", "cons_secret", "s", "create_product", "no", "create_env", "no", "create_repo", "no", "create_release", "no"};
    assertPasses(type, settings(unused));
    // An absent action is neither "no" nor "true": the product is still needed.
    assertReports(type, settings("cons_client_id", "c", "cons_secret", "s"), "cons_product", "Please select a product");
    assertReports(type, settings("cons_client_id", "c", "cons_secret", "s", "create_product", "true"), "cons_product", "Please enter a product");
    String[] product = {"cons_client_id", "c", "cons_secret", "s", "cons_product", "p"};
    assertReports(type, settings(concat(product, "create_env", "true")), "cons_env", "Please enter an environment");
    assertReports(type, settings(concat(product, "create_repo", "true")), "cons_env", "Please select an environment");
    // Updating an environment needs one, even with the repository and release unused.
    assertReports(type, settings(concat(product, "create_env", "false", "create_repo", "no", "create_release", "no")), "cons_env", "Please select an environment");
    String[] newEnv = concat(product, "cons_env", "e", "create_env", "true", "create_repo", "no", "create_release", "no");
    assertReports(type, settings(newEnv), "update_path_count", "Please enter an update path count.");
    assertReports(type, settings(concat(newEnv, "update_path_count", "-1")), "update_path_count", "Please enter a valid update path count: an integer, 0 or greater.");
    assertReports(type, settings(concat(newEnv, "update_path_count", " 3")), "update_path_count", "Please enter a valid update path count: an integer, 0 or greater.");
    assertPasses(type, settings(concat(newEnv, "update_path_count", "3")));
    assertReports(type, settings(concat(product, "cons_env", "e", "create_repo", "true", "cons_repo", null)), "cons_repo", "Please enter a repository");
    assertReports(type, settings(concat(product, "cons_env", "e", "cons_repo", "r", "create_release", "false")), "cons_release", "Please select a release");
  }

  private static String[] concat(String[] first, String... more) {
    String[] all = new String[first.length + more.length];
    System.arraycopy(first, 0, all, 0, first.length);
    System.arraycopy(more, 0, all, first.length, more.length);
    return all;
  }
}
