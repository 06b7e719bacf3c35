/*
 * Pairs a regular expression with a log line type. matches uses String.matches, so the pattern
 * must cover the whole message, not just part of it.
 */
package com.dalmelix.agent.common;

public final class LogLine
{
   public enum Type
   {
      Normal,
      Warning,
      Failure,
      Error
   }

   private final String regex;
   private final Type type;

   public LogLine(String newRegex, Type newType)
   {
      regex = newRegex;
      type = newType;
   }

   public boolean matches(String message)
   {
      return message.matches(regex);
   }

   public Type getType()
   {
      return type;
   }

   public String getRegExp()
   {
      return regex;
   }
}
