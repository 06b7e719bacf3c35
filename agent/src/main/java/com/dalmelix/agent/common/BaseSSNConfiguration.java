/*
 * Gathers the settings an SSN runner tool needs for one build. It works out the agent platform and
 * the paths of the tool executable and bin folder, reads the stage from the plugin folder, takes
 * the credentials and flags from the runner parameters, and reads the plugin version text. All of
 * this is computed in the constructor and then read through getters, and subclasses choose the
 * tool. Static helpers detect the platform and map it to a per-user log file. setExecPermissions
 * makes the executable runnable on non-Windows agents.
 */
package com.dalmelix.agent.common;

import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.util.Bitness;

public abstract class BaseSSNConfiguration
{
   /**
    * Agent configuration parameter consulted first when deciding whether a Mac agent is ARM.
    */
   private static final String AGENT_JVM_OS_ARCH = "teamcity.agent.jvm.os.arch";
   public enum Platform
   {
      win64,
      mac64,
      macarm64,
      lin64,
      unsupported;

      private final String extension;

      Platform()
      {
         // The extension is the constant's own name, so it doubles as the folder name under
         // python, e.g. python/macarm64.
         extension = name();
      }

      public String getExtension()
      {
         return extension;
      }
   }

   public enum SSNTool
   {
      release_deploy,
      manifest_promote,
      manifest
   }

   /**
    * Evaluated when the class loads; if LOCALAPPDATA is unset, string concatenation turns the
    * missing value into the text "null".
    */
   private static final String WINDOWS_LOG_PATH = System.getenv("LOCALAPPDATA") + "\\SSN\\agent.log";
   private static final String MAC_LOG_PATH = System.getProperty("user.home") + "/Library/Logs/SSN/agent.log";
   private static final String LINUX_LOG_PATH = System.getProperty("user.home") + "/Logs/SSN/agent.log";

   private final Platform platform;
   private final File basePluginDir;

   private final String execPath;
   private final String toolsPath;
   private final String stage;

   private final boolean warningsAsErrors;

   /**
    * Starts empty and is returned by reference from getConfig, so callers fill it in place.
    */
   private final MiniJSON.JSONObject configDoc = new MiniJSON.JSONObject();
   private final boolean verboseLogging;
   private final String pluginVersion;
   private final String clientId;
   private final String secret;

   public BaseSSNConfiguration(BuildAgentConfiguration agentConfiguration, Map<String, String> runnerParameters, AgentRunningBuild agentRunningBuild) {
      warningsAsErrors = Parameters.getBoolean(runnerParameters,"argument.warnings_as_errors");

      platform = detectPlatform(agentConfiguration);
      basePluginDir = agentConfiguration.getAgentPluginsDirectory();
      File baseSSNPluginDir = new File(basePluginDir, "solstaRunner");
      File pythonPath = new File(baseSSNPluginDir, "python");
      File execDir = new File(pythonPath, platform.extension);
      final boolean isWindows = platform == Platform.win64;

      // getTool is called here, inside the base constructor, before subclass fields are assigned,
      // so its result must not depend on them. The lookup mirrors the factory's check, so this
      // path matches the one the factory verified.
      File toolDir = new File(execDir, getTool().name());
      if (toolDir.exists() && toolDir.isDirectory())
      {
         execDir = toolDir;
      }
      execPath = new File(execDir, getTool().name() + (isWindows ? ".exe":"") ).getAbsolutePath();
      toolsPath = new File(baseSSNPluginDir, "bin").getAbsolutePath();
      stage = ManifestAPI.getStage(baseSSNPluginDir);
      clientId = Parameters.getString(runnerParameters,"argument.cons_client_id");
      secret = Parameters.getString(runnerParameters, "argument.cons_secret");

      verboseLogging = Parameters.getBoolean(runnerParameters, "argument.verbose_logging");
      File versionFile = new File(baseSSNPluginDir,"pluginversion.txt");
      StringBuilder versionBuilder = new StringBuilder();
      // Reads the version file one byte at a time as single-byte characters while available()
      // reports data. A missing or unreadable file discards any partial text and leaves "#UNK#".
      try (FileInputStream fileInput = new FileInputStream(versionFile)) {
         while (fileInput.available() > 0)
         {
            versionBuilder.append((char) fileInput.read());
         }
      } catch (IOException ioe) {
         versionBuilder.setLength(0);
         versionBuilder.append("#UNK#");
      }
      pluginVersion = versionBuilder.toString();
   }

   public boolean doVerboseLogging() {
      return verboseLogging;
   }

   public String getPluginVersion() {
      return pluginVersion;
   }

   public Platform getPlatform()
   {
      return platform;
   }

   public String getSSNLogPath()
   {
      return getSSNLogPath(platform);
   }

   protected String getClientId()
   {
      return clientId;
   }

   protected String getSecret()
   {
      return secret;
   }

   public abstract BaseSSNConfiguration.SSNTool getTool();

   public abstract String getSSNExecutablePath();

   /**
    * Only 64-bit agents are supported, and anything else yields unsupported. Windows is tested
    * first, then Mac, then Unix, so a Mac is classed as mac64 or macarm64 before the Unix branch
    * is reached.
    */
   public static Platform detectPlatform(BuildAgentConfiguration agentConfiguration) {
      if (agentConfiguration.getSystemInfo().bitness() == Bitness.BIT64) {
         if (agentConfiguration.getSystemInfo().isWindows())
         {
            return Platform.win64;
         }
         else if (agentConfiguration.getSystemInfo().isMac())
         {
            if (isArm64Mac(agentConfiguration)) {
               return Platform.macarm64;
            }

            return Platform.mac64;
         }
         else if (agentConfiguration.getSystemInfo().isUnix())
         {
            return Platform.lin64;
         }
      }
      return Platform.unsupported;
   }

   /**
    * Prefers the agent's reported JVM architecture and falls back to this JVM's os.arch when that
    * is absent or blank; e.g. " AArch64 " trims and lowercases to "aarch64" and counts as ARM,
    * while "x86_64" does not.
    */
   private static boolean isArm64Mac(BuildAgentConfiguration agentConfiguration) {
      String architecture = null;
      final Map<String, String> configurationParameters = agentConfiguration.getConfigurationParameters();
      if (configurationParameters != null) {
         architecture = configurationParameters.get(AGENT_JVM_OS_ARCH);
      }
      if (architecture == null || architecture.trim().isEmpty()) {
         architecture = System.getProperty("os.arch");
      }
      if (architecture == null) {
         return false;
      }

      final String normalizedArchitecture = architecture.trim().toLowerCase(Locale.ENGLISH);
      return "arm64".equals(normalizedArchitecture) || "aarch64".equals(normalizedArchitecture);
   }

   /**
    * Keeps the file's existing POSIX permissions and adds execute for owner, group and others; on
    * Windows it does nothing. Errors reading or writing the permissions propagate as IOException.
    */
   public void setExecPermissions() throws IOException
   {
      boolean isNotWindows = platform != Platform.win64;
      if (isNotWindows)
      {
         File execF = new File(getSSNExecutablePath());
         Set<PosixFilePermission> permissionSet = new HashSet<>();
         permissionSet.addAll(Files.getPosixFilePermissions(execF.toPath()));
         permissionSet.add(PosixFilePermission.OWNER_EXECUTE);
         permissionSet.add(PosixFilePermission.GROUP_EXECUTE);
         permissionSet.add(PosixFilePermission.OTHERS_EXECUTE);
         Files.setPosixFilePermissions(execF.toPath(), permissionSet);
      }
   }

   public MiniJSON.JSONObject getConfig()
   {
      return configDoc;
   }

   public boolean getWarningsAsErrors()
   {
      return warningsAsErrors;
   }

   protected String getExecPath()
   {
      return execPath;
   }

   public String getStage()
   {
      return stage;
   }

   /**
    * Mac on Intel and on ARM share one log path; unsupported matches no case and gets null.
    */
   public static String getSSNLogPath(Platform platform)
   {
      switch (platform)
      {
         case win64 -> {
            return WINDOWS_LOG_PATH;
         }
         case mac64, macarm64 -> {
            return MAC_LOG_PATH;
         }
         case lin64 -> {
            return LINUX_LOG_PATH;
         }
      }
      return null;
   }

}
