/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent.runner;

public enum TerminationAction {
  KILL_PROCESS_TREE
}
