/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.web.openapi;

import java.io.File;

/** The server plug-in as unpacked by the server. */
public interface PluginDescriptor {
  /** The folder the plug-in was unpacked into. */
  File getPluginRoot();
}
