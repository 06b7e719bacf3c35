/*
 * Checks that the launch-arguments step resolves product and environment names to ids and turns a
 * percent-encoded JSON list of launch entries into arguments: the fixed set arguments first, then
 * a name, arguments and executable triple per entry. An entry lacking a field fails the step with
 * a RunBuildException.
 */
package com.dalmelix.agent.launcharg;

import static com.dalmelix.agent.common.AgentFixture.parameters;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalmelix.agent.common.AgentFixture;

import java.io.File;
import java.util.List;

import jetbrains.buildServer.RunBuildException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSNConfigurationTest {
  @Test
  void launchArgsTurnEachEntryIntoATriple(@TempDir File root) throws Exception {
    AgentFixture fixture = new AgentFixture(root).startConsole();
    try {
      String product = fixture.create("/products", "{\"name\":\"Game\"}");
      String env = fixture.create("/products/" + product + "/environments", "{\"name\":\"Live\"}");
      List<String> base = List.of("--product_id=" + product, "--env_id=" + env, "--object=launch", "--task=set");
      // Two entries in percent-encoded form; the expected list below shows what each one gives,
      // including the empty arguments of the second.
      String entries = "%5B%7B%22name%22%3A%22Main%22%2C%22args%22%3A%22-w+-x%22%2C%22path%22%3A%22bin%2Fapp%22%7D%2C"
          + "%7B%22name%22%3A%22Tool%22%2C%22args%22%3A%22%22%2C%22path%22%3A%22tool%22%7D%5D";
      SSNConfiguration configuration = new SSNConfiguration(fixture.agent(),
          parameters("argument.cons_product", "Game", "argument.cons_env", "Live", "argument.launch_args_json", entries), null);
      List<String> expected = new java.util.ArrayList<String>(base);
      expected.addAll(List.of("--launch_name=Main", "--launch_arguments=-w -x", "--launch_executable=bin/app",
          "--launch_name=Tool", "--launch_arguments=", "--launch_executable=tool"));
      // The order matters: the base arguments come first, then each entry's three arguments in
      // list order.
      assertEquals(expected, List.of(configuration.getSSNArgsList()));
      // An entry without a path fails the step instead of setting a partial list.
      SSNConfiguration broken = new SSNConfiguration(fixture.agent(),
          parameters("argument.cons_product", product, "argument.cons_env", env, "argument.launch_args_json", "[{\"name\":\"Main\"}]"), null);
      assertEquals("Malformed Launch Args: Expected a string for 'args'", assertThrows(RunBuildException.class, broken::getSSNArgsList).getMessage());
    } finally {
      fixture.console.stop(0);
    }
  }
}
