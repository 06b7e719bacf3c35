/*
 * Registers the create runner with the agent: getBuildRunnerInfo announces the runner type
 * "solstaCreate" and lets the inherited setupConfigurationParameters decide through canRun whether
 * this agent can take it, while createService hands out a fresh BuildService for each run and
 * getTool reports the manifest tool.
 */
package com.dalmelix.agent.create;

import com.dalmelix.agent.common.AbstractBuildFactory;
import com.dalmelix.agent.common.BaseSSNConfiguration;

import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.runner.CommandLineBuildService;

import org.jetbrains.annotations.NotNull;

// Factory for the create runner; hands out BuildService instances.
public final class BuildServiceFactory extends AbstractBuildFactory {

  @NotNull
  public CommandLineBuildService createService() {
    // A new instance on each call, because BuildService keeps per-build state in its runner field.
    return new BuildService();
  }

  @Override
  public BaseSSNConfiguration.SSNTool getTool() {
    return BaseSSNConfiguration.SSNTool.manifest;
  }

  // this BuildServiceFactory class will always return an anonymous instance of AgentBuildRunnerInfo
  @NotNull
  public AgentBuildRunnerInfo getBuildRunnerInfo()
  {
      return new AgentBuildRunnerInfo()
      {
          @NotNull
          public String getType()
          {
              return "solstaCreate";
          }

          public boolean canRun(@NotNull BuildAgentConfiguration agentConfiguration)
          {
              return setupConfigurationParameters(agentConfiguration);
          }
      };
  }
}
