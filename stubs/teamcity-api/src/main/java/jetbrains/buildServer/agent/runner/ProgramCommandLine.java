/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent.runner;

import java.util.List;

/** The process that a build step runs. */
public interface ProgramCommandLine {
  String getExecutablePath();
  List<String> getArguments();
  String getWorkingDirectory();
}
