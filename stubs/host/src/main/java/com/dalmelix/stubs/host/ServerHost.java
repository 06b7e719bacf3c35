/*
 * Stand-in for the TeamCity server: creates the server objects that the plug-in is handed, loads
 * the plug-in's META-INF/build-server-plugin-*.xml with Spring, fires serverStartup and serves
 * over HTTP with embedded Tomcat:
 *   /ssn_access.html                      the controller the plug-in registered for it
 *   /plugins/solstaRunner/...             the plug-in's buildServerResources
 *   /admin/editRunType.html?runType=TYPE  the edit-step page of a runner type: its edit page in a
 *                                         form; a save runs the type's settings check, then shows
 *                                         each message beside its field, or the view page
 * Start: java -cp stubs/host/target/host-stub.jar com.dalmelix.stubs.host.ServerHost <port> <plug-in root>
 */
package com.dalmelix.stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.serverSide.BuildServerListener;
import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.util.EventDispatcher;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.servlet.mvc.Controller;

public final class ServerHost {
  public static final String RESOURCES = "buildServerResources/";

  /** What the edit and view pages read as propertiesBean. */
  public static final class PropertiesBean {
    private final Map<String, String> properties;
    PropertiesBean(Map<String, String> properties) { this.properties = properties; }
    public Map<String, String> getProperties() { return properties; }
  }

  final RunTypeRegistry registry = new RunTypeRegistry();
  final WebControllerManager controllers = new WebControllerManager();
  final EventDispatcher<BuildServerListener> dispatcher = new EventDispatcher<BuildServerListener>(BuildServerListener.class);

  /** Creates the server objects and loads the plug-in's descriptors as the server does. */
  public ServerHost(File pluginRoot) {
    PluginDescriptor descriptor = () -> pluginRoot;
    SBuildServer server = () -> "host stand-in 1.0";
    GenericApplicationContext host = new GenericApplicationContext();
    host.getBeanFactory().registerSingleton("runTypeRegistry", registry);
    host.getBeanFactory().registerSingleton("webControllerManager", controllers);
    host.getBeanFactory().registerSingleton("pluginDescriptor", descriptor);
    host.getBeanFactory().registerSingleton("buildServerListenerEventDispatcher", dispatcher);
    host.getBeanFactory().registerSingleton("buildServer", server);
    host.refresh();
    new ClassPathXmlApplicationContext(new String[] {"classpath*:META-INF/build-server-plugin-*.xml"}, host);
    dispatcher.getMulticaster().serverStartup();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: ServerHost <port> <plug-in root holding stage.txt>");
      System.exit(2);
    }
    ServerHost host = new ServerHost(new File(args[1]));
    Tomcat tomcat = host.serve(Integer.parseInt(args[0]));
    System.out.println("Server host at http://localhost:" + tomcat.getConnector().getLocalPort() + "/");
    tomcat.getServer().await();
  }

  Tomcat serve(int port) throws Exception {
    File base = Files.createTempDirectory("ssn-host").toFile();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.getAbsolutePath());
    tomcat.setPort(port);
    tomcat.getConnector();
    File docBase = new File(base, "webapp");
    docBase.mkdirs();
    Context ctx = tomcat.addWebapp("", docBase.getAbsolutePath());
    WebResourceRoot resources = new StandardRoot(ctx);
    URL page = getClass().getClassLoader().getResource(RESOURCES + "viewRunnerRunParameters.jsp");
    // The plug-in's resources are mounted under one fixed prefix, /plugins/solstaRunner, from
    // whichever jar or folder holds viewRunnerRunParameters.jsp on the class path, rather than
    // under each plug-in's own path as the server does.
    if (page.getProtocol().equals("jar")) {
      String jar = new File(URI.create(page.getPath().substring(0, page.getPath().indexOf("!/")))).getAbsolutePath();
      resources.addPreResources(new JarResourceSet(resources, "/plugins/solstaRunner", jar, "/" + RESOURCES.substring(0, RESOURCES.length() - 1)));
    } else {
      resources.addPreResources(new DirResourceSet(resources, "/plugins/solstaRunner", new File(page.toURI()).getParent(), "/"));
    }
    ctx.setResources(resources);
    Tomcat.addServlet(ctx, "controllers", new HttpServlet() {
      @Override
      protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Controller controller = controllers.getController(req.getServletPath());
        try {
          controller.handleRequest(req, resp);
        } catch (Exception e) {
          throw new ServletException(e);
        }
      }
    });
    // Only this one path reaches the plug-in's controllers, whereas the server dispatches every
    // path registered with WebControllerManager; other paths that the plug-in registers get no
    // servlet here.
    ctx.addServletMappingDecoded("/ssn_access.html", "controllers");
    Tomcat.addServlet(ctx, "editRunType", new EditStepServlet());
    ctx.addServletMappingDecoded("/admin/editRunType.html", "editRunType");
    ctx.addServletMappingDecoded("/index.html", "editRunType");
    tomcat.start();
    return tomcat;
  }

  /** The server's edit-step page, one per registered runner type. */
  private final class EditStepServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      resp.setContentType("text/html;charset=UTF-8");
      req.getSession(true);
      PrintWriter out = resp.getWriter();
      RunType type = registry.findRunType(String.valueOf(req.getParameter("runType")));
      out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>solstaRunner</title></head><body>");
      if (type == null) {
        out.println("<h1>Runner types</h1><ul>");
        for (RunType t : registry.getRegisteredRunTypes()) {
          out.println("<li><a href=\"" + req.getContextPath() + "/admin/editRunType.html?runType=" + t.getType() + "\">" + t.getDisplayName() + "</a></li>");
        }
        out.println("</ul></body></html>");
        return;
      }
      Map<String, String> properties = new LinkedHashMap<String, String>();
      Collection<InvalidProperty> errors = new ArrayList<InvalidProperty>();
      boolean save = req.getMethod().equals("POST");
      if (save) {
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
          if (e.getKey().startsWith("prop:")) properties.put(e.getKey().substring(5), e.getValue()[0]);
        }
        errors = type.getRunnerPropertiesProcessor().process(properties);
      } else {
        // Nothing from a successful save is kept, so each GET starts again from the type's
        // defaults, unlike the server, which stores the step's saved settings and shows them on
        // the next edit.
        properties.putAll(type.getDefaultRunnerProperties());
      }
      req.setAttribute("propertiesBean", new PropertiesBean(properties));
      String pluginPath = "/plugins/" + type.getType() + "/";
      out.println("<h1>" + type.getDisplayName() + "</h1>");
      if (save && errors.isEmpty()) {
        out.println("<p>Saved.</p>");
        include(req, resp, URI.create(pluginPath).resolve(type.getViewRunnerParamsJspFilePath()).toString());
      } else {
        out.println("<form method=\"post\" action=\"" + req.getContextPath() + "/admin/editRunType.html?runType=" + type.getType() + "\">");
        include(req, resp, URI.create(pluginPath).resolve(type.getEditRunnerParamsJspFilePath()).toString());
        out.println("<input type=\"submit\" value=\"Save\"/></form>");
        List<String> script = new ArrayList<String>();
        for (InvalidProperty error : errors) {
          script.add("document.getElementById('error_" + error.getPropertyName() + "').textContent = '" + error.getInvalidReason().replace("'", "\\'") + "';");
        }
        out.println("<script>" + String.join("\n", script) + "</script>");
      }
      out.println("</body></html>");
    }

    private void include(HttpServletRequest req, HttpServletResponse resp, String path) throws ServletException, IOException {
      resp.getWriter().flush();
      req.getRequestDispatcher(path).include(req, resp);
    }
  }
}
