package com.dalmelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import jetbrains.buildServer.serverSide.BuildServerListener;
import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.util.EventDispatcher;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

class ServerDescriptorTest {
  @Test
  void descriptorRegistersTheRunnerTypesAndTheLookupController(@TempDir Path root) throws Exception {
    Files.writeString(root.resolve("stage.txt"), "http://localhost:1\n");
    RunTypeRegistry registry = new RunTypeRegistry();
    WebControllerManager controllers = new WebControllerManager();
    EventDispatcher<BuildServerListener> dispatcher = new EventDispatcher<BuildServerListener>(BuildServerListener.class);
    GenericApplicationContext host = new GenericApplicationContext();
    host.getBeanFactory().registerSingleton("registry", registry);
    host.getBeanFactory().registerSingleton("controllers", controllers);
    host.getBeanFactory().registerSingleton("descriptor", (PluginDescriptor) () -> root.toFile());
    host.getBeanFactory().registerSingleton("dispatcher", dispatcher);
    host.getBeanFactory().registerSingleton("server", (SBuildServer) () -> "test");
    host.refresh();
    new ClassPathXmlApplicationContext(new String[] {"META-INF/build-server-plugin-solstaRunner.xml"}, host);

    assertEquals(SSNRunnerRunType.class, registry.findRunType("solstaRunner").getClass());
    assertEquals(SSNPromoteRunType.class, registry.findRunType("solstaPromoter").getClass());
    assertEquals(SSNLaunchArgsRunType.class, registry.findRunType("solstaLaunchArgs").getClass());
    assertEquals(SSNCreateRunType.class, registry.findRunType("solstaCreate").getClass());
    assertEquals(4, registry.getRegisteredRunTypes().size());
    assertTrue(controllers.getController("/ssn_access.html") instanceof SSNServlet);
    dispatcher.getMulticaster().serverStartup();
  }
}
