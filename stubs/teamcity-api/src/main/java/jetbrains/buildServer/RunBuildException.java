/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer;

/** Fails a build step with a message. */
public class RunBuildException extends Exception {
  public RunBuildException(String message) { super(message); }
  public RunBuildException(Throwable cause) { super(cause.getMessage(), cause); }
}
