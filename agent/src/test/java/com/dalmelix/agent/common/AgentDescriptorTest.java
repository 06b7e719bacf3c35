/*
 * Loads the agent plug-in's Spring descriptor as a child of a host context and checks that it
 * yields command-line build service factories whose runner types are exactly solstaRunner,
 * solstaPromoter, solstaLaunchArgs and solstaCreate, plus one AgentListener.
 */
package com.dalmelix.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import jetbrains.buildServer.agent.AgentLifeCycleListener;
import jetbrains.buildServer.agent.runner.CommandLineBuildServiceFactory;
import jetbrains.buildServer.util.EventDispatcher;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

class AgentDescriptorTest {
  @Test
  void descriptorCreatesTheFourFactories() {
    GenericApplicationContext host = new GenericApplicationContext();
    // The host context supplies the agent life-cycle event dispatcher that the plug-in's beans can
    // be wired against; it is refreshed before serving as parent.
    host.getBeanFactory().registerSingleton("dispatcher", new EventDispatcher<AgentLifeCycleListener>(AgentLifeCycleListener.class));
    host.refresh();
    ClassPathXmlApplicationContext plugin = new ClassPathXmlApplicationContext(new String[] {"META-INF/build-agent-plugin-solstaRunner.xml"}, host);
    // A sorted set makes the check independent of bean order; two factories reporting the same
    // type would collapse into one entry and fail the comparison.
    Set<String> types = new TreeSet<String>();
    for (CommandLineBuildServiceFactory factory : plugin.getBeansOfType(CommandLineBuildServiceFactory.class).values()) {
      types.add(factory.getBuildRunnerInfo().getType());
    }
    assertEquals(Set.of("solstaRunner", "solstaPromoter", "solstaLaunchArgs", "solstaCreate"), types);
    assertEquals(1, plugin.getBeansOfType(AgentListener.class).size());
  }
}
