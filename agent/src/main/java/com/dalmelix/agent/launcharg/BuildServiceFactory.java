/*
 * Registers the launch-args runner with the agent, creating a new BuildService for each step and
 * describing the runner type the agent may run.
 */
package com.dalmelix.agent.launcharg;

import com.dalmelix.agent.common.AbstractBuildFactory;
import com.dalmelix.agent.common.BaseSSNConfiguration;

import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.runner.CommandLineBuildService;

import org.jetbrains.annotations.NotNull;

/**
 * Factory class for the build service
 */
public final class BuildServiceFactory extends AbstractBuildFactory
{

    public BuildServiceFactory()
    {
    }

    @NotNull
    public CommandLineBuildService createService()
    {
        return new BuildService();
    }

    @NotNull
    public AgentBuildRunnerInfo getBuildRunnerInfo()
    {
        return new AgentBuildRunnerInfo()
        {
            @NotNull
            public String getType()
            {
                // Runner type string the agent matches against the build step's configured runner.
                return "solstaLaunchArgs";
            }

            public boolean canRun(@NotNull BuildAgentConfiguration agentConfiguration)
            {
                // Whether this agent can run the step is left to the shared factory setup, which
                // receives the agent configuration.
                return BuildServiceFactory.this.setupConfigurationParameters(agentConfiguration);
            }
        };
    }

    @Override
    public BaseSSNConfiguration.SSNTool getTool()
    {
        return BaseSSNConfiguration.SSNTool.manifest;
    }
}
