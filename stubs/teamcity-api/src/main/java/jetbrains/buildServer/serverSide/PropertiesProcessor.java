/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.serverSide;

import java.util.Collection;
import java.util.Map;

/** Checks a build step's settings before they are saved. */
public interface PropertiesProcessor {
  Collection<InvalidProperty> process(Map<String, String> properties);
}
