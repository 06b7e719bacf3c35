/*
 * Registers the release-deploy runner with the agent. It creates a new BuildService on each call,
 * reports the release_deploy tool and describes the runner type "solstaRunner". Whether that type
 * can run on a given agent is decided by the inherited setupConfigurationParameters.
 */
package com.dalmelix.agent.runner;

import com.dalmelix.agent.common.AbstractBuildFactory;
import com.dalmelix.agent.common.BaseSSNConfiguration;

import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.runner.CommandLineBuildService;

import org.jetbrains.annotations.NotNull;

public final class BuildServiceFactory extends AbstractBuildFactory {

  @NotNull
  public CommandLineBuildService createService() {
    return new BuildService();
  }

  @Override
  public BaseSSNConfiguration.SSNTool getTool() { 
    return BaseSSNConfiguration.SSNTool.release_deploy; 
  }
  
  @NotNull
  public AgentBuildRunnerInfo getBuildRunnerInfo() {
    return new AgentBuildRunnerInfo() {

      @NotNull
      public String getType() {
        return "solstaRunner";
      }

      public boolean canRun(@NotNull BuildAgentConfiguration agentConfiguration) {
        // The base factory's setupConfigurationParameters alone decides the answer, so agents it
        // rejects never offer this runner.
        return setupConfigurationParameters(agentConfiguration);
      }
    };
  }
}
