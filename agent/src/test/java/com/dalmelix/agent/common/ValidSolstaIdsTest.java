package com.dalmelix.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalmelix.common.ManifestAPI;

import java.io.File;

import jetbrains.buildServer.RunBuildException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidSolstaIdsTest {
  @Test
  void keepsIdsResolvesNamesAndFailsOnUnknownNames(@TempDir File root) throws Exception {
    AgentFixture fixture = new AgentFixture(root).startConsole();
    try {
      String product = fixture.create("/products", "{\"name\":\"Game\"}");
      String environment = fixture.create("/products/" + product + "/environments", "{\"name\":\"Live\"}");
      // The objects are created through the console, so their generated ids can be compared with
      // what validation reports.
      String repository = fixture.create("/products/" + product + "/environments/" + environment + "/repositories", "{\"name\":\"Main\"}");
      ManifestAPI api = new ManifestAPI(fixture.url);

      ValidSolstaIds ids = new ValidSolstaIds("demo-client", "demo-secret", product, environment, repository);
      ids.validate(api);
      // Concatenating the three ids compares them in one assertion.
      assertEquals(product + environment + repository, ids.getProductId() + ids.getEnvironmentId() + ids.getRepositoryId());

      ValidSolstaIds names = new ValidSolstaIds("demo-client", "demo-secret", "Game", "Live", "Main");
      names.validate(api);
      assertEquals(product + environment + repository, names.getProductId() + names.getEnvironmentId() + names.getRepositoryId());

      RunBuildException unknown = assertThrows(RunBuildException.class,
          () -> new ValidSolstaIds("demo-client", "demo-secret", "Game", "Staging", null).validate(api));
      assertEquals("Unable to find environment: Staging", unknown.getMessage());
      assertThrows(RunBuildException.class, () -> new ValidSolstaIds("demo-client", "wrong", product, null, null).validate(api));
    } finally {
      // The server is stopped even when an assertion fails, which frees its port.
      fixture.console.stop(0);
    }
  }
}
