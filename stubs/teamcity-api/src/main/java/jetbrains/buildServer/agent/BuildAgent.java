/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.agent;

/** The running agent. */
public interface BuildAgent {
}
