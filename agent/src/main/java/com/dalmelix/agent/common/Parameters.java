package com.dalmelix.agent.common;

import java.util.Map;

/**
 * Reads runner parameters. An absent key reads as "" and as false.
 */
public final class Parameters
{
   private Parameters()
   {
   }

   public static String getString(Map<String, String> parameters, String key)
   {
      String value = parameters == null ? null : parameters.get(key);
      return value == null ? "" : value;
   }

   /**
    * True only for "true", in any letter case, as TeamCity stores a ticked checkbox.
    */
   public static boolean getBoolean(Map<String, String> parameters, String key)
   {
      return "true".equalsIgnoreCase(getString(parameters, key).trim());
   }
}
