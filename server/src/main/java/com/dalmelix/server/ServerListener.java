/*
 * Registers with the TeamCity server's event dispatcher when constructed and, once the server
 * reports startup, writes an info log line naming the plugin and the server's full version.
 */
package com.dalmelix.server;

import com.dalmelix.common.Logger;

import jetbrains.buildServer.serverSide.BuildServerAdapter;
import jetbrains.buildServer.serverSide.BuildServerListener;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.util.EventDispatcher;

import org.jetbrains.annotations.NotNull;

public final class ServerListener extends BuildServerAdapter {

    private final SBuildServer myServer;

    public ServerListener(@NotNull final EventDispatcher<BuildServerListener> dispatcher,
                          final SBuildServer server) {
        // register this build listener for listening to build server events
        dispatcher.addListener(this);
        // Stored for serverStartup, which reads the full version from it when the startup event
        // arrives.
        this.myServer = server;
    }

    @Override
    public void serverStartup() {
        Logger.serverInfo("Plugin 'solstaRunner' is running on server version " + myServer.getFullServerVersion() + ".");
    }
}
