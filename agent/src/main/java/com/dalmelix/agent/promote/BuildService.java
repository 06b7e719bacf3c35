/*
 * Drives one promotion build step through the agent runner lifecycle and hands the work to a
 * Runner built once the step is initialized. beforeProcessStarted has the Runner write the
 * credentials config file. makeProgramCommandLine asks the Runner for the executable and the
 * validated arguments. Both afterProcessFinished and interrupt have the Runner delete that file.
 */
package com.dalmelix.agent.promote;

import com.dalmelix.agent.common.LogParser;

import java.io.File;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.runner.BuildServiceAdapter;
import jetbrains.buildServer.agent.runner.ProgramCommandLine;
import jetbrains.buildServer.agent.runner.TerminationAction;

import org.jetbrains.annotations.NotNull;

/**
 * Tool runner build process to handle promotion
 */
public final class BuildService extends BuildServiceAdapter
{
    /**
     * Null until afterInitialized runs, so every later lifecycle hook relies on that call coming
     * first.
     */
    private Runner runner;

    public BuildService()
    {
    }

    public void afterInitialized()
    {
        File lineListDefinition = new File(getConfig().getSSNLogPath());
        // Each getConfig call builds a fresh SSNConfiguration from the current runner parameters.
        runner = new Runner(getConfig(), new LogParser(this.getLogger(), this.getConfig().getWarningsAsErrors(), lineListDefinition));
    }

    public void beforeProcessStarted() throws RunBuildException
    {
        this.runner.start();
    }

    @NotNull
    public ProgramCommandLine makeProgramCommandLine() throws RunBuildException
    {
        return createProgramCommandline(this.runner.getExecutable(), this.runner.getArgs());
    }

    public void afterProcessFinished()
    {
        this.runner.stop();
    }

    public void afterProcessSuccessfullyFinished()
    {

    }

    @NotNull
    private SSNConfiguration getConfig()
    {
        return new SSNConfiguration(this.getAgentConfiguration(), this.getRunnerParameters(), this.getBuild());
    }

    @Override
    @NotNull
    public TerminationAction interrupt()
    {
        this.runner.stop();
        return super.interrupt();
    }
}
