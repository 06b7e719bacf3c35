/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.serverSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.requirements.Requirement;

import org.jetbrains.annotations.NotNull;

/** A runner type on the server: its identity, settings pages, defaults and settings check. */
public abstract class RunType {
  @NotNull
  public abstract String getType();
  @NotNull
  public abstract String getDisplayName();
  public abstract String getDescription();
  public abstract PropertiesProcessor getRunnerPropertiesProcessor();
  public abstract String getEditRunnerParamsJspFilePath();
  public abstract String getViewRunnerParamsJspFilePath();
  public abstract Map<String, String> getDefaultRunnerProperties();

  /** Parameters named with the secure: prefix are kept hidden. */
  public boolean isSecureParameter(@NotNull String parameterName) {
    return parameterName.startsWith("secure:");
  }

  @NotNull
  public List<Requirement> getRunnerSpecificRequirements(@NotNull Map<String, String> runParameters) {
    return new ArrayList<Requirement>();
  }
}
