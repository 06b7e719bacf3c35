/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.serverSide;

/** A listener that ignores every event it does not override. */
public class BuildServerAdapter implements BuildServerListener {
  public void serverStartup() {
  }
}
