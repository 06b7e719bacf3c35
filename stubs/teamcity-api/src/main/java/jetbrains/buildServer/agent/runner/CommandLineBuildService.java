/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent.runner;

import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildProgressLogger;

/**
 * One build step run as a process. The agent calls initialize, afterInitialized,
 * beforeProcessStarted, makeProgramCommandLine, runs the process, then afterProcessFinished and,
 * on a zero exit code, afterProcessSuccessfullyFinished.
 */
public abstract class CommandLineBuildService {
  private BuildAgentConfiguration agentConfiguration;
  private AgentRunningBuild build;
  private Map<String, String> runnerParameters;

  public final void initialize(BuildAgentConfiguration agentConfiguration, AgentRunningBuild build, Map<String, String> runnerParameters) {
    this.agentConfiguration = agentConfiguration;
    this.build = build;
    this.runnerParameters = runnerParameters;
  }

  public void afterInitialized() throws RunBuildException {
  }

  public void beforeProcessStarted() throws RunBuildException {
  }

  public abstract ProgramCommandLine makeProgramCommandLine() throws RunBuildException;

  public void afterProcessFinished() throws RunBuildException {
  }

  public void afterProcessSuccessfullyFinished() throws RunBuildException {
  }

  public TerminationAction interrupt() {
    return TerminationAction.KILL_PROCESS_TREE;
  }

  protected BuildAgentConfiguration getAgentConfiguration() { return agentConfiguration; }
  protected AgentRunningBuild getBuild() { return build; }
  protected Map<String, String> getRunnerParameters() { return runnerParameters; }
  protected BuildProgressLogger getLogger() { return build.getBuildLogger(); }
}
