/*
 * Drives one deploy step from an SSNConfiguration, sending every status line to the LogParser.
 * start sets exec permissions, then writes the optional cert file and the credentials config file
 * into the agent temp directory. getArgs builds the tool's argument list, ending with a flag that
 * points at that config file, so start has to have written it before the tool runs. stop deletes
 * the config file afterwards.
 */
package com.dalmelix.agent.runner;

import com.dalmelix.agent.common.LogParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.buildServer.RunBuildException;

import org.jetbrains.annotations.NotNull;

public final class Runner {
  private final SSNConfiguration configuration;
  private final LogParser logParser;

  /**
   * Package-private, so instances are created from within this package.
   */
  Runner(SSNConfiguration newConfiguration, LogParser newLogParser) {
    configuration = newConfiguration;
    logParser = newLogParser;
  }

  @NotNull
  String getExecutable() {
    return configuration.getSSNExecutablePath();
  }

  public SSNConfiguration getConfiguration() {
    return configuration;
  }

  @NotNull
  List<String> getArgs() throws RunBuildException {
    List<String> args = new ArrayList<String>();
    args.addAll(Arrays.asList(configuration.getSSNArgsList()));
    if (configuration.doVerboseLogging()) {
      args.add("--debug_network");
    }
    args.add("--console_credentials=" + configuration.getConfigFilePath());
    return args;
  }

  public void createConfigFiles() throws RunBuildException {
    // An empty cert name means no cert was configured. The file goes into the temp directory under
    // that name, the same path getSSNArgsList passes with --pem_path.
    if (configuration.getCertName().length() > 0) {
      File f = new File(new File(configuration.getTempPath()), configuration.getCertName());
      try (FileOutputStream fw = new FileOutputStream(f)) {
        fw.write(configuration.getCertData());
        logMessage("[Solsta deploy runner cert file written to " + f.getAbsolutePath() + "]");
      } catch (IOException e) {
        // A cert write failure is only logged, and the build still proceeds.
        logMessage("[Solsta deploy runner failed to write cert file to " + f.getAbsolutePath() + "]");
      }
    }

    File f = new File(configuration.getConfigFilePath());
    // A failure here is rethrown as RunBuildException and stops the step, while a cert write
    // failure does not.
    try (FileWriter fw = new FileWriter(f)) {
      fw.write(configuration.getConfig().toString());
      logMessage("[Solsta deploy runner config file written to " + f.getAbsolutePath() + "]");
    } catch (IOException e) {
      logMessage("[Solsta deploy runner failed to write config file to " + f.getAbsolutePath() + "]");
      throw new RunBuildException(e);
    }
  }

  public void start() throws RunBuildException {
    try {
      // A permission failure is only logged; start still goes on to write the files.
      configuration.setExecPermissions();
    } catch (IOException e) {
      logMessage("ERROR: " + e.getMessage());
    }
    logMessage("[Solsta " + configuration.getPluginVersion() + " deploy runner is started]");
    createConfigFiles();
  }

  public void stop() {
    // The config file holds the client secret, so it does not outlive the step.
    new File(configuration.getConfigFilePath()).delete();
    logMessage("[Solsta deploy runner is stopped]");
  }

  void logMessage(String message) {
    logParser.log(message);
  }
}
