/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent.runner;

import jetbrains.buildServer.agent.AgentBuildRunnerInfo;

/** Creates the build service of one runner type. */
public interface CommandLineBuildServiceFactory {
  CommandLineBuildService createService();
  AgentBuildRunnerInfo getBuildRunnerInfo();
}
