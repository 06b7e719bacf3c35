/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent;

import jetbrains.buildServer.messages.BuildMessage1;

/** The build log. */
public interface BuildProgressLogger {
  void logMessage(BuildMessage1 message);
}
