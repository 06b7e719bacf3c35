/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.serverSide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the server's runner types by type id. */
public class RunTypeRegistry {
  private final Map<String, RunType> types = new LinkedHashMap<String, RunType>();

  public synchronized void registerRunType(RunType runType) { types.put(runType.getType(), runType); }
  public synchronized RunType findRunType(String type) { return types.get(type); }
  public synchronized Collection<RunType> getRegisteredRunTypes() { return new ArrayList<RunType>(types.values()); }
}
