/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent;

/** The build that a step runs in. */
public interface AgentRunningBuild {
  BuildProgressLogger getBuildLogger();
}
