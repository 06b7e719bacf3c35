package com.dalmelix.common;

import java.util.logging.Level;

/**
 * Writes the plug-in's messages to the server's or the agent's log, under the log category that
 * each side keeps for its own messages.
 */
public final class Logger {
  private static final java.util.logging.Logger SERVER = java.util.logging.Logger.getLogger("jetbrains.buildServer.SERVER");
  private static final java.util.logging.Logger AGENT = java.util.logging.Logger.getLogger("jetbrains.buildServer.AGENT");

  private Logger() {
  }

  public static void serverInfo(String message) {
    SERVER.info(message);
  }

  public static void serverError(String message) {
    SERVER.severe(message);
  }

  public static void serverError(Throwable error) {
    SERVER.log(Level.SEVERE, String.valueOf(error), error);
  }

  public static void agentInfo(String message) {
    AGENT.info(message);
  }

  public static void agentError(String message) {
    AGENT.severe(message);
  }
}
