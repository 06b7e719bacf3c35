/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent;

import jetbrains.buildServer.util.Bitness;

/** The agent machine's operating system. */
public interface BuildAgentSystemInfo {
  Bitness bitness();
  boolean isWindows();
  boolean isMac();
  boolean isUnix();
}
