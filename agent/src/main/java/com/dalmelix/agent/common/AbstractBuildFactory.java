/*
 * Checks that the agent runs on a supported 64-bit platform and that the subclass's tool
 * executable exists under the plugin's python folder. On success it stores that platform's log
 * file path as the "ssn.log" configuration parameter. Subclasses supply only getTool, and that
 * tool picks both the optional tool subfolder and the executable name. All subclasses run the
 * check under a single static lock.
 */
package com.dalmelix.agent.common;

import com.dalmelix.common.Logger;

import java.io.File;

import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.runner.CommandLineBuildServiceFactory;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractBuildFactory implements CommandLineBuildServiceFactory
{
   /**
    * Static, so every factory subclass serializes on the same lock, and concurrent setup calls run
    * the check one at a time.
    */
   private final static Object SYNC_ONCE = new Object();

   public boolean setupConfigurationParameters(@NotNull BuildAgentConfiguration agentConfiguration)
   {
      synchronized (SYNC_ONCE)
      {
         return checkRunnerConfiguration(agentConfiguration);
      }
   }

   public abstract BaseSSNConfiguration.SSNTool getTool();

   // detect the platform on the agent and where to find the SSN executable
   private boolean checkRunnerConfiguration(@NotNull BuildAgentConfiguration agentConfiguration) {
      final BaseSSNConfiguration.Platform platform = BaseSSNConfiguration.detectPlatform(agentConfiguration);
      if (platform == BaseSSNConfiguration.Platform.unsupported)
      {
         return false;
      }

      final boolean isWindows = platform == BaseSSNConfiguration.Platform.win64;
      final File basePluginDir = agentConfiguration.getAgentPluginsDirectory();
      final File baseSSNPluginDir = new File(basePluginDir, "solstaRunner");
      final File pyScriptsDir = new File(baseSSNPluginDir, "python");
      final BaseSSNConfiguration.SSNTool tool = getTool();

      // executable lives in <plugins>/solstaRunner/python/<platform>/[<tool>/]<tool>[.exe]
      File platformDir = new File(pyScriptsDir, platform.getExtension());
      final File toolDir = new File(platformDir, getTool().name());
      // A tool subfolder is used only when it exists as a directory; e.g. for manifest on lin64 it
      // tries python/lin64/manifest/manifest and otherwise python/lin64/manifest.
      if (toolDir.exists() && toolDir.isDirectory())
      {
         platformDir = toolDir;
      }
      File pyToolF = new File(platformDir, tool.name() + (isWindows ? ".exe":""));
      // A missing executable makes setup report false instead of recording the log path.
      if (!pyToolF.exists())
      {
         Logger.agentError("Unable to find tool executable (" + pyToolF.getAbsolutePath());
         return false;
      }

      String logPath = BaseSSNConfiguration.getSSNLogPath(platform);
      if (logPath != null)
      {
         agentConfiguration.addConfigurationParameter("ssn.log", logPath);
      }
      return true;
   }
}
