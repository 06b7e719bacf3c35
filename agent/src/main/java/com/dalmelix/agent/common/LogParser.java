/*
 * Sends each output line both to the plugin's agent log and to the build progress log as a
 * timestamped text message. Both single-argument methods end in the typed overload with the Normal
 * type, and that overload alone picks the status.
 */
package com.dalmelix.agent.common;

import com.dalmelix.common.Logger;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;

import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.messages.BuildMessage1;
import jetbrains.buildServer.messages.Status;

/**
 * Writes the command line output to the build log, mapping each line type to a build message status.
 */
public final class LogParser
{
   private final BuildProgressLogger logger;

   private final boolean warningsAsErrors;

   public LogParser(BuildProgressLogger parmLogger, boolean parmWarningsAsErrors, File lineListDefinition)
   {
      logger = parmLogger;
      warningsAsErrors = parmWarningsAsErrors;
   }

   public void log(String message)
   {
      logLine(message);
   }

   public void logLine(String message)
   {
      log(message, LogLine.Type.Normal);
   }

   public void log(String message, LogLine.Type type)
   {
      Status status;
      switch (type)
      {
         case Error -> status = Status.ERROR;
         // When warnings count as errors, a Warning line gets ERROR status just like an Error
         // line, while Failure keeps FAILURE.
         case Warning -> status = warningsAsErrors ? Status.ERROR : Status.WARNING;
         case Failure -> status = Status.FAILURE;
         default -> status = Status.NORMAL;
      }
      Logger.agentInfo(message);

      logger.logMessage(new BuildMessage1("DefaultMessage", "Text", status, getTimestamp(), message));
   }

   /**
    * Stamps each message with the current time at the moment it is logged.
    */
   private Timestamp getTimestamp()
   {
      final Date date = new Date();
      return new Timestamp(date.getTime());
   }
}
