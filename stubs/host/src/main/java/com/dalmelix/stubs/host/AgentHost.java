/*
 * Stand-in for the TeamCity agent: creates the agent objects that the plug-in is handed (a
 * configuration over a plug-ins folder and a temp folder, with this machine's system info, and the
 * agent's event dispatcher), loads the plug-in's META-INF/build-agent-plugin-*.xml with Spring,
 * fires agentInitialized and runs one build step of a runner type the way the agent does. The build
 * log is printed to the console; the exit code is the step's.
 * Start: java -cp stubs/host/target/host-stub.jar com.dalmelix.stubs.host.AgentHost
 *          <agent plug-ins folder> <runner type> <parameters file> [name=value ...]
 */
package com.dalmelix.stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentLifeCycleListener;
import jetbrains.buildServer.agent.BuildAgent;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildAgentSystemInfo;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.runner.CommandLineBuildService;
import jetbrains.buildServer.agent.runner.CommandLineBuildServiceFactory;
import jetbrains.buildServer.agent.runner.ProgramCommandLine;
import jetbrains.buildServer.messages.BuildMessage1;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.util.Bitness;
import jetbrains.buildServer.util.EventDispatcher;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public final class AgentHost {
  private final BuildAgentConfiguration configuration;
  private final Map<String, CommandLineBuildServiceFactory> factories = new LinkedHashMap<String, CommandLineBuildServiceFactory>();

  /** Creates the agent objects over the two folders and loads the plug-in's descriptors. */
  public AgentHost(File pluginsDir, File tempDir) {
    configuration = configuration(pluginsDir, tempDir);
    EventDispatcher<AgentLifeCycleListener> dispatcher = new EventDispatcher<AgentLifeCycleListener>(AgentLifeCycleListener.class);
    GenericApplicationContext host = new GenericApplicationContext();
    host.getBeanFactory().registerSingleton("agentConfiguration", configuration);
    host.getBeanFactory().registerSingleton("agentLifeCycleEventDispatcher", dispatcher);
    host.refresh();
    ClassPathXmlApplicationContext plugin = new ClassPathXmlApplicationContext(new String[] {"classpath*:META-INF/build-agent-plugin-*.xml"}, host);
    for (CommandLineBuildServiceFactory factory : plugin.getBeansOfType(CommandLineBuildServiceFactory.class).values()) {
      factories.put(factory.getBuildRunnerInfo().getType(), factory);
    }
    dispatcher.getMulticaster().agentInitialized(new BuildAgent() { });
  }

  private static BuildAgentConfiguration configuration(File pluginsDir, File tempDir) {
    final String os = System.getProperty("os.name").toLowerCase();
    final BuildAgentSystemInfo system = new BuildAgentSystemInfo() {
      public Bitness bitness() { return System.getProperty("os.arch").contains("64") ? Bitness.BIT64 : Bitness.BIT32; }
      public boolean isWindows() { return os.startsWith("windows"); }
      public boolean isMac() { return os.startsWith("mac"); }
      public boolean isUnix() { return !isWindows(); }
    };
    final Map<String, String> parameters = new HashMap<String, String>();
    // Only this one configuration parameter is seeded, unlike a real agent, which reports many
    // more, so a plug-in reading any other key gets null here unless it added that key itself.
    parameters.put("teamcity.agent.jvm.os.arch", System.getProperty("os.arch"));
    return new BuildAgentConfiguration() {
      public File getAgentPluginsDirectory() { return pluginsDir; }
      public File getTempDirectory() { return tempDir; }
      public BuildAgentSystemInfo getSystemInfo() { return system; }
      public Map<String, String> getConfigurationParameters() { return parameters; }
      public void addConfigurationParameter(String key, String value) { parameters.put(key, value); }
    };
  }

  /** Runs one step of the runner type, logging to log; gives the process's exit code. */
  public int runStep(String runnerType, Map<String, String> parameters, BuildProgressLogger log) throws RunBuildException, IOException, InterruptedException {
    CommandLineBuildServiceFactory factory = factories.get(runnerType);
    if (factory == null) throw new RunBuildException("No runner of type " + runnerType + " is loaded");
    if (!factory.getBuildRunnerInfo().canRun(configuration)) throw new RunBuildException("This agent can't run " + runnerType);
    CommandLineBuildService service = factory.createService();
    service.initialize(configuration, () -> log, parameters);
    service.afterInitialized();
    service.beforeProcessStarted();
    ProgramCommandLine commandLine = service.makeProgramCommandLine();
    List<String> command = new ArrayList<String>();
    command.add(commandLine.getExecutablePath());
    command.addAll(commandLine.getArguments());
    log.logMessage(new BuildMessage1("host", "Text", Status.NORMAL, new java.util.Date(), "Starting: " + String.join(" ", command)));
    Process process = new ProcessBuilder(command).directory(new File(commandLine.getWorkingDirectory())).redirectErrorStream(true).start();
    try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line = out.readLine(); line != null; line = out.readLine()) {
        // Every output line is logged as plain NORMAL text, so unlike the TeamCity agent,
        // ##teamcity[...] service messages printed by the process are not interpreted, and
        // standard error is merged into the same stream rather than reported on its own.
        log.logMessage(new BuildMessage1("host", "Text", Status.NORMAL, new java.util.Date(), line));
      }
    }
    int exitCode = process.waitFor();
    service.afterProcessFinished();
    if (exitCode == 0) service.afterProcessSuccessfullyFinished();
    return exitCode;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: AgentHost <agent plug-ins folder> <runner type> <parameters file> [name=value ...]");
      System.exit(2);
    }
    Properties file = new Properties();
    try (FileReader reader = new FileReader(args[2], StandardCharsets.UTF_8)) {
      file.load(reader);
    }
    Map<String, String> parameters = new HashMap<String, String>();
    for (String name : file.stringPropertyNames()) parameters.put(name, file.getProperty(name));
    for (int i = 3; i < args.length; i++) {
      parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    }
    AgentHost agent = new AgentHost(new File(args[0]), Files.createTempDirectory("ssn-agent-temp").toFile());
    BuildProgressLogger log = message -> System.out.println("[" + message.getStatus() + "] " + message.getValue());
    int exitCode;
    try {
      exitCode = agent.runStep(args[1], parameters, log);
    } catch (RunBuildException e) {
      System.out.println("[" + Status.ERROR + "] Build step failed: " + e.getMessage());
      exitCode = 1;
    }
    System.out.println("Process exited with code " + exitCode);
    System.exit(exitCode);
  }
}
