/*
 * Checks which message status LogParser gives each logged line, with the warning type reported as
 * a warning or, when warningsAsErrors is set, as an error.
 */
package com.dalmelix.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.messages.Status;

import org.junit.jupiter.api.Test;

class LogParserTest {
  private static List<Status> statuses(boolean warningsAsErrors) {
    List<Status> statuses = new ArrayList<Status>();
    LogParser parser = new LogParser(message -> statuses.add(message.getStatus()), warningsAsErrors, null);
    parser.log("plain");
    // One plain line and then one line per LogLine.Type in declaration order, so the first
    // expected status belongs to the plain line and the rest follow the type order.
    for (LogLine.Type type : LogLine.Type.values()) parser.log(type.name(), type);
    return statuses;
  }

  @Test
  void mapsLineTypesToStatuses() {
    assertEquals(List.of(Status.NORMAL, Status.NORMAL, Status.WARNING, Status.FAILURE, Status.ERROR), statuses(false));
    assertEquals(List.of(Status.NORMAL, Status.NORMAL, Status.ERROR, Status.FAILURE, Status.ERROR), statuses(true));
  }
}
