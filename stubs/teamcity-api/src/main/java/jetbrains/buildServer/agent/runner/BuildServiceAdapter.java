/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent.runner;

import java.util.ArrayList;
import java.util.List;

/** A build service that runs one program; the step's working directory is the process's. */
public abstract class BuildServiceAdapter extends CommandLineBuildService {

  protected ProgramCommandLine createProgramCommandline(final String executable, final List<String> arguments) {
    final String workingDir = getRunnerParameters().get("teamcity.build.workingDir");
    return new ProgramCommandLine() {
      public String getExecutablePath() { return executable; }
      public List<String> getArguments() { return new ArrayList<String>(arguments); }
      public String getWorkingDirectory() { return workingDir == null || workingDir.isEmpty() ? "." : workingDir; }
    };
  }
}
