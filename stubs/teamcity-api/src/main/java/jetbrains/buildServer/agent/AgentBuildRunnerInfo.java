/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent;

/** Which runner type a factory serves, and whether this agent can run it. */
public interface AgentBuildRunnerInfo {
  String getType();
  boolean canRun(BuildAgentConfiguration agentConfiguration);
}
