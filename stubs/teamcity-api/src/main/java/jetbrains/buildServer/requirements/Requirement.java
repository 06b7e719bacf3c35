/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.requirements;

/** An agent requirement of a build step; the plug-in adds none of its own. */
public class Requirement {
}
