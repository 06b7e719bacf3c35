/*
 * Checks that the promote step resolves a source and a target product, environment and repository,
 * whether given by name or by id, and emits source ids, target ids and the release id as tool
 * arguments.
 */
package com.dalmelix.agent.promote;

import static com.dalmelix.agent.common.AgentFixture.parameters;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalmelix.agent.common.AgentFixture;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSNConfigurationTest {
  @Test
  void promoteArgsNameSourceAndTargetByIds(@TempDir File root) throws Exception {
    AgentFixture fixture = new AgentFixture(root).startConsole();
    try {
      String product = fixture.create("/products", "{\"name\":\"Game\"}");
      String qa = fixture.create("/products/" + product + "/environments", "{\"name\":\"QA\"}");
      String live = fixture.create("/products/" + product + "/environments", "{\"name\":\"Live\"}");
      String qaMain = fixture.create("/products/" + product + "/environments/" + qa + "/repositories", "{\"name\":\"Main\"}");
      // Both environments hold a repository named Main, so the right id can only come from
      // resolving the name within each environment.
      String liveMain = fixture.create("/products/" + product + "/environments/" + live + "/repositories", "{\"name\":\"Main\"}");
      // The source is named entirely by names, while the target mixes the product id with names;
      // rel-7 passes through unchanged.
      SSNConfiguration configuration = new SSNConfiguration(fixture.agent(), parameters("argument.cons_product", "Game",
          "argument.cons_env", "QA", "argument.cons_repo", "Main", "argument.cons_release", "rel-7",
          "argument.cons_product2", product, "argument.cons_env2", "Live", "argument.cons_repo2", "Main"), null);
      // Source ids come first, then the target's under the plain option names, with the release
      // last.
      assertEquals(List.of("--source_product_id=" + product, "--source_env_id=" + qa, "--source_repository_id=" + qaMain,
          "--product_id=" + product, "--env_id=" + live, "--repository_id=" + liveMain, "--release_id=rel-7"),
          List.of(configuration.getSSNArgsList()));
    } finally {
      fixture.console.stop(0);
    }
  }
}
