/*
 * Checks that the agent's build service factories accept a 64-bit agent whose plug-in folder holds
 * their tool under python/<platform>, and refuse one that lacks the tool or is 32-bit. Each test
 * builds agent configurations with AgentFixture over a temporary root, places empty tool files
 * with tool(), and asks a factory's runner info through canRun; a successful check also records
 * the log path as the ssn.log configuration parameter.
 */
package com.dalmelix.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.util.Bitness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractBuildFactoryTest {
  /**
   * JUnit gives each test a fresh folder, so tool files placed by one test are not seen by the
   * other.
   */
  @TempDir
  File root;

  private static boolean canRun(AbstractBuildFactory factory, BuildAgentConfiguration agent) {
    return factory.getBuildRunnerInfo().canRun(agent);
  }

  @Test
  void runsWhereTheToolIsAndSetsTheLogPath() throws Exception {
    AgentFixture fixture = new AgentFixture(root);
    fixture.tool("lin64", "release_deploy");
    BuildAgentConfiguration agent = fixture.agent();
    assertTrue(canRun(new com.dalmelix.agent.runner.BuildServiceFactory(), agent));
    // canRun writes the log location into the agent's own parameter map as a side effect, under
    // the user's home folder.
    assertEquals(System.getProperty("user.home") + "/Logs/SSN/agent.log", agent.getConfigurationParameters().get("ssn.log"));
    // A folder named after the tool holds it.
    fixture.tool("lin64", "manifest_promote/manifest_promote");
    assertTrue(canRun(new com.dalmelix.agent.promote.BuildServiceFactory(), agent));
    // On Windows the tool is an .exe.
    fixture.tool("win64", "manifest");
    // Only the bare name exists under win64, so a Windows agent's check refuses it.
    assertFalse(canRun(new com.dalmelix.agent.create.BuildServiceFactory(), fixture.agent(Bitness.BIT64, "windows")));
    fixture.tool("win64", "manifest.exe");
    // Once manifest.exe exists under win64, the Windows check passes.
    assertTrue(canRun(new com.dalmelix.agent.launcharg.BuildServiceFactory(), fixture.agent(Bitness.BIT64, "windows")));
  }

  @Test
  void refusesWithoutTheToolOrOnA32BitAgent() throws Exception {
    AgentFixture fixture = new AgentFixture(root);
    BuildAgentConfiguration agent = fixture.agent();
    assertFalse(canRun(new com.dalmelix.agent.create.BuildServiceFactory(), agent));
    fixture.tool("lin64", "release_deploy");
    // release_deploy satisfies the runner factory but not the create factory, so each factory
    // looks for its own tool name.
    assertFalse(canRun(new com.dalmelix.agent.create.BuildServiceFactory(), agent));
    // A refused check leaves ssn.log unset.
    assertNull(agent.getConfigurationParameters().get("ssn.log"));
    // The lin64 tool is present, yet the 32-bit agent is still refused.
    assertFalse(canRun(new com.dalmelix.agent.runner.BuildServiceFactory(), fixture.agent(Bitness.BIT32, "linux")));
  }
}
