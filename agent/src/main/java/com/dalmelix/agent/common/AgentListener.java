/*
 * Registers itself with the agent's lifecycle dispatcher as soon as it is constructed, then writes
 * one info line to the plugin log when the agent reports it has initialized.
 */
package com.dalmelix.agent.common;

import com.dalmelix.common.Logger;

import jetbrains.buildServer.agent.AgentLifeCycleAdapter;
import jetbrains.buildServer.agent.AgentLifeCycleListener;
import jetbrains.buildServer.agent.BuildAgent;
import jetbrains.buildServer.util.EventDispatcher;

import org.jetbrains.annotations.NotNull;

public final class AgentListener extends AgentLifeCycleAdapter {

    public AgentListener(@NotNull final EventDispatcher<AgentLifeCycleListener> agentDispatcher) {
        agentDispatcher.addListener(this);
    }

    @Override
    public void agentInitialized(@NotNull final BuildAgent agent) {
        Logger.agentInfo("Plugin 'solstaRunner is running.");
    }
}
