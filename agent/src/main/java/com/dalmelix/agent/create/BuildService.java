package com.dalmelix.agent.create;

import com.dalmelix.agent.common.LogParser;

import java.io.File;
import java.util.ArrayList;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.runner.BuildServiceAdapter;
import jetbrains.buildServer.agent.runner.ProgramCommandLine;
import jetbrains.buildServer.agent.runner.TerminationAction;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the build process.
 * This runs the generated batch script with the proper configuration files.
 */
public final class BuildService extends BuildServiceAdapter {

  /**
   * Created in afterInitialized; every later callback uses this runner and its log parser.
   */
  private Runner runner;

  @Override
  public void afterInitialized() {
    // Creates the runner used for the rest of the build
    File lineListDefinition = new File(getConfig().getSSNLogPath());
    runner = new Runner(getConfig(), new LogParser(getLogger(),
        getConfig().getWarningsAsErrors(), lineListDefinition));
  }

  @Override
  public void beforeProcessStarted() throws RunBuildException {
    // Writes the config and batch files before the process is executed
    runner.start();
  }

  // The command line simply runs the generated batch file
  @NotNull
  public ProgramCommandLine makeProgramCommandLine() throws RunBuildException {
    // Only the script path is needed, so no arguments are passed. The script itself holds every
    // command.
    return createProgramCommandline(runner.getBatchExecutable(),
        new ArrayList<String>());
  }

  @NotNull
  private SSNConfiguration getConfig() {
    // Builds a new configuration from the current agent, runner parameters and build on each call;
    // nothing is cached here.
    return new SSNConfiguration(getAgentConfiguration(),
        getRunnerParameters(), getBuild());
  }

  @Override
  @NotNull
  public TerminationAction interrupt() {
    // stop() deletes the config file and writes a log line; the base class handles the interrupt
    // itself.
    runner.stop();
    return super.interrupt();
  }

  @Override
  public void afterProcessFinished() {
    runner.stop();
  }

  @Override
  public void afterProcessSuccessfullyFinished() {
    //Do nothing here
  }

}
