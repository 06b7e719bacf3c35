package com.dalmelix.agent.create;

import com.dalmelix.agent.common.BaseSSNConfiguration;
import com.dalmelix.agent.common.LogParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import jetbrains.buildServer.RunBuildException;

import org.jetbrains.annotations.NotNull;

/**
 * Runner: writes the config file and the batch script that the build process executes.
 */
public final class Runner
{
  
  private final SSNConfiguration configuration;
  
  private final LogParser logParser;
  
  //Constructor for internal access only
  Runner(SSNConfiguration newConfiguration, LogParser newLogParser)
  {
    configuration = newConfiguration;
    logParser = newLogParser;
  }

  @NotNull
  String getExecutable()
  {
    return configuration.getSSNExecutablePath();
  }
  
  @NotNull
  String getBatchExecutable()
  {
    return configuration.getBatchFilePath();
  }
  
  /**
   * The config file goes first because every script command reads it through
   * --console_credentials. A write failure of either file is logged and fails the step before the
   * script runs.
   */
  public void createConfigFiles() throws RunBuildException
  {    
    // First writes out the config file
    File configFile = new File(configuration.getConfigFilePath());
    try(FileWriter fw = new FileWriter(configFile))
    {
      fw.write(configuration.getConfig().toString());
      logMessage("[Solsta CRUD runner config file written to "+configFile.getAbsolutePath()+"]");
    }
    catch(IOException e)
    {
      logMessage("[Solsta CRUD runner failed to write config file to "+configFile.getAbsolutePath()+"]");
      throw new RunBuildException(e);
    }
    
    // Now write out the batch file with the commands to execute
    File batchFile = new File(configuration.getBatchFilePath());
    try(FileWriter fw = new FileWriter(batchFile))
    {
      // Building this content queries the console API for existing objects, so network calls
      // happen here.
      fw.write(configuration.getBatchContent(logParser));
      logMessage("[Solsta CRUD runner batch file written to "+batchFile.getAbsolutePath()+"]");
    }
    catch(IOException e)
    {
      logMessage("[Solsta CRUD runner failed to write batch file to "+batchFile.getAbsolutePath()+"]");
      throw new RunBuildException(e);
    }
    
    if(configuration.getPlatform() != BaseSSNConfiguration.Platform.win64)
    {
      try
      {
        // Owner read/write/execute, group read/execute, others nothing. The .sh script must be
        // executable to run.
        Files.setPosixFilePermissions(batchFile.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
      }
      catch (IOException e)
      {
        logMessage("[Solsta CRUD runner failed to chmod batch file "+batchFile.getAbsolutePath()+"]");
      }
    }
  }
  
  public void start() throws RunBuildException
  {
    // Sets exec permissions, logs the start and creates the config files
    try
    {
      // A failure here is logged and the config files are still written.
      configuration.setExecPermissions();
    }
    catch(IOException e)
    {
      logMessage("ERROR: "+e.getMessage());
    }
    logMessage("[Solsta "+configuration.getPluginVersion()+" CRUD runner is started]");
    createConfigFiles();
  }

  public void stop()
  {
    // The config file holds the client secret, so it does not outlive the step.
    new File(configuration.getConfigFilePath()).delete();
    logMessage("[Solsta CRUD runner is stopped]");
  }
  
  void logMessage(String message)
  {
    logParser.log(message);
  }
}
