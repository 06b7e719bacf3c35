/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.serverSide;

/** Server events. */
public interface BuildServerListener {
  void serverStartup();
}
