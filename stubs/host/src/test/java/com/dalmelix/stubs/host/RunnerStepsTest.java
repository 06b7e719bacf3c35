package com.dalmelix.stubs.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmelix.common.ManifestAPI;
import com.dalmelix.stubs.console.ConsoleStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jetbrains.buildServer.RunBuildException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each runner type's example step, run as the agent runs it, with the tool stand-ins against the console stand-in. */
class RunnerStepsTest {
  private static Map<String, String> example(String name, String... more) throws Exception {
    Properties file = new Properties();
    try (FileReader reader = new FileReader("examples/" + name + ".properties")) {
      file.load(reader);
    }
    Map<String, String> parameters = new HashMap<String, String>();
    for (String key : file.stringPropertyNames()) parameters.put(key, file.getProperty(key));
    for (int i = 0; i < more.length; i += 2) parameters.put(more[i], more[i + 1]);
    return parameters;
  }

  @Test
  void eachRunnerTypeChangesTheConsole(@TempDir File root) throws Exception {
    HttpServer console = ConsoleStandIn.start(0, new File("../console/console-data.json"));
    String url = "http://localhost:" + console.getAddress().getPort();
    try {
      File tools = new File(root, "plugins/solstaRunner/python/lin64");
      tools.mkdirs();
      for (File tool : new File("../tools/lin64").listFiles()) {
        Files.copy(tool.toPath(), new File(tools, tool.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
      }
      Files.writeString(new File(root, "plugins/solstaRunner/stage.txt").toPath(), url);
      File temp = new File(root, "temp");
      temp.mkdirs();
      AgentHost agent = new AgentHost(new File(root, "plugins"), temp);
      List<Object> log = new ArrayList<Object>();

      assertEquals(0, agent.runStep("solstaCreate", example("create"), m -> log.add(m.getValue())));
      assertEquals(0, agent.runStep("solstaRunner", example("deploy", "teamcity.build.workingDir", new File("examples").getAbsolutePath()), m -> log.add(m.getValue())));
      assertEquals(0, agent.runStep("solstaPromoter", example("promote"), m -> log.add(m.getValue())));
      assertEquals(0, agent.runStep("solstaLaunchArgs", example("launch"), m -> log.add(m.getValue())));

      ManifestAPI api = new ManifestAPI(url);
      String game = api.lookupProductId("demo-client", "demo-secret", "Game", false);
      String live = api.lookupEnvironmentId("demo-client", "demo-secret", game, "Live", false);
      String qa = api.lookupEnvironmentId("demo-client", "demo-secret", game, "QA", false);
      String liveMain = api.lookupRepositoryId("demo-client", "demo-secret", game, live, "Main", false);
      String qaMain = api.lookupRepositoryId("demo-client", "demo-secret", game, qa, "Main", false);
      String[][] deployed = api.requestReleases("demo-client", "demo-secret", game, qa, qaMain, null);
      assertEquals("1.0", deployed[0][1]);
      Object files = api.requestRelease("demo-client", "demo-secret", game, qa, qaMain, deployed[0][0]).get("files");
      assertEquals("[create.properties, deploy.properties, launch.properties, promote.properties]", Arrays.toString((Object[]) files));
      assertEquals("1.0", api.requestReleases("demo-client", "demo-secret", game, live, liveMain, null)[0][1]);
      assertEquals(2, ((Object[]) api.requestEnvironment("demo-client", "demo-secret", game, live).get("launch")).length);
      assertTrue(log.contains("Set 2 launch entries on environment Live (" + live + ")"), log.toString());
      // The credentials file does not outlive a step.
      assertFalse(new File(temp, "ssnconfig.ini").exists());

      // A refused tool fails the step; refused credentials stop it before the tool runs.
      assertEquals(1, agent.runStep("solstaPromoter", example("promote", "argument.cons_release", "9.9"), m -> log.add(m.getValue())));
      assertTrue(log.contains("ERROR: unknown release: 9.9"), log.toString());
      assertThrows(RunBuildException.class, () -> agent.runStep("solstaLaunchArgs", example("launch", "argument.cons_secret", "wrong"), m -> { }));
      // A script that can't be written fails the step before anything runs.
      new File(temp, "ssnscript.sh").delete();
      new File(temp, "ssnscript.sh").mkdir();
      assertThrows(RunBuildException.class, () -> agent.runStep("solstaCreate", example("create"), m -> { }));
    } finally {
      console.stop(0);
    }
  }
}
