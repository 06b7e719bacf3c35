package com.dalmelix.agent.promote;

import com.dalmelix.agent.common.LogParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.buildServer.RunBuildException;

import org.jetbrains.annotations.NotNull;

/**
 * Tool runner build process class
 */
public final class Runner
{
    private final SSNConfiguration configuration;
    private final LogParser logParser;

    Runner(SSNConfiguration newConfiguration, LogParser newLogParser)
    {
        this.configuration = newConfiguration;
        this.logParser = newLogParser;
    }

    @NotNull
    String getExecutable()
    {
        return this.configuration.getSSNExecutablePath();
    }

    /**
     * Builds the tool command line. A RunBuildException from id validation in getSSNArgsList
     * propagates, and then no process is started.
     */
    @NotNull
    List<String> getArgs() throws RunBuildException
    {
        List<String> args = new ArrayList<String>();

        // Base set of arguments
        args.addAll(Arrays.asList(this.configuration.getSSNArgsList()));

        // Extra support arguments
        args.add("--process_default=API");

        // Debug logging
        if (this.configuration.doVerboseLogging())
        {
            args.add("--debug_network");
        }

        // Location of the credentials configuration file
        args.add("--console_credentials=" + this.configuration.getConfigFilePath());

        return args;
    }

    /**
     * Writes the whole config, including the consoleCredentials section, over any existing file. A
     * write failure is logged and fails the step before the tool runs.
     */
    public void createConfigFiles() throws RunBuildException
    {
        File configFile = new File(configuration.getConfigFilePath());
        try(FileWriter fileWriter = new FileWriter(configFile);)
        {
            fileWriter.write(this.configuration.getConfig().toString());
            this.logMessage("[Solsta promote runner config file written to "+configFile.getAbsolutePath()+"]");
        }
        catch(IOException ex)
        {
            this.logMessage("[Solsta promote runner failed to write config file to "+configFile.getAbsolutePath()+"]");
            throw new RunBuildException(ex);
        }
    }

    /**
     * A permission failure is only logged, and startup still goes on to write the config file.
     */
    public void start() throws RunBuildException
    {
        try
        {
            this.configuration.setExecPermissions();
        }
        catch(IOException ex)
        {
            this.logMessage("ERROR: "+ex.getMessage());
        }

        this.logMessage("[Solsta "+this.configuration.getPluginVersion()+" promote runner is started]");

        createConfigFiles();
    }

    public void stop()
    {
        // The config file holds the client secret, so it does not outlive the step.
        new File(configuration.getConfigFilePath()).delete();
        this.logMessage("[Solsta promote runner is stopped]");
    }

    void logMessage(String message)
    {
        this.logParser.log(message);
    }
}
