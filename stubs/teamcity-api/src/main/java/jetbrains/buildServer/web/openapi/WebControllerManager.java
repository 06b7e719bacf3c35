/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.web.openapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.servlet.mvc.Controller;

/** Maps server paths to plug-in controllers. */
public class WebControllerManager {
  private final Map<String, Controller> controllers = new ConcurrentHashMap<String, Controller>();

  public void registerController(String path, Controller controller) { controllers.put(path, controller); }
  public Controller getController(String path) { return controllers.get(path); }
}
