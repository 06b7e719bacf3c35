/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.serverSide;

/** The running server. */
public interface SBuildServer {
  String getFullServerVersion();
}
