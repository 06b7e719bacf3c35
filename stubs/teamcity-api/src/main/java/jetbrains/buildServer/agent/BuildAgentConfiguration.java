/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent;

import java.io.File;
import java.util.Map;

/** The agent's folders, system and configuration parameters. */
public interface BuildAgentConfiguration {
  File getAgentPluginsDirectory();
  File getTempDirectory();
  BuildAgentSystemInfo getSystemInfo();
  Map<String, String> getConfigurationParameters();
  void addConfigurationParameter(String key, String value);
}
