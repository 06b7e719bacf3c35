/*
 * Defines the TeamCity runner that configures launch files. The constructor registers it, and
 * TeamCity then reads its id, names, JSP pages, defaults and validator from it. The validator
 * checks client id, secret, source product, source environment and launch file data in that order.
 * It returns the first missing one as a single InvalidProperty, or an empty set when all five are
 * present.
 */
package com.dalmelix.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.requirements.Requirement;
import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.PropertiesProcessor;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * TeamCity runner type for configuring launch files. All five checked fields are required whatever
 * the other settings are.
 */
public final class SSNLaunchArgsRunType extends RunType {

  /**
   * Constructing the object registers it with the registry.
   */
  public SSNLaunchArgsRunType(RunTypeRegistry registry) { registry.registerRunType(this); }

  /**
   * solstaLaunchArgs is the id the registry stores this runner under, and it differs from the ids
   * of the other runners in this package.
   */
  @NotNull
  public String getType() {
    return "solstaLaunchArgs";
  }
  @NotNull
  public String getDisplayName() {
    return "Solsta Launch Files";
  }
  public String getDescription() {
    return "Solsta Configure Launch Files";
  }
  private void describeParam(String name, String value, StringBuilder sb) {
    if (value != null && !value.isEmpty()) sb.append(name).append(": ").append(value).append(" \n");
  }
  /**
   * Delegates unchanged to RunType, so the base class decides which parameters are treated as
   * secure.
   */
  @Override
  public boolean isSecureParameter(@NotNull String parameterName) {
    return super.isSecureParameter(parameterName);
  }
  @NotNull
  public String describeParameters(@NotNull Map<String, String> parameters) {
    // Always empty, so no parameter summary is shown.
    return "";
  }

  public PropertiesProcessor getRunnerPropertiesProcessor() {
    return new PropertiesProcessor() {
      // Wraps one error in an immutable one-element set, which is what every failing branch of
      // process returns.
      private Set<InvalidProperty> invalidProperty(String prop, String message){
        return Collections.singleton(new InvalidProperty(prop, message));
      }
      // A key present with a null value would make equals throw a NullPointerException rather than
      // count as missing.
      private boolean noProperty(Map<String, String> properties, String prop){
        // Absent and empty values both count as missing.
        return !properties.containsKey(prop) || properties.get(prop).equals("");
      }

      // Example: with client id and secret set but cons_product and launch_args_json both empty,
      // only the cons_product error comes back. The launch data error appears only once product
      // and environment are filled.
      public Collection<InvalidProperty> process(Map<String, String> properties) {
        // Checks run in a fixed order and only the first missing field is reported. Reordering
        // them changes which message the user sees first.
        if (noProperty(properties, "argument.cons_client_id")) return invalidProperty("argument.cons_client_id", "Please set client id");
        else if (noProperty(properties, "argument.cons_secret")) return invalidProperty("argument.cons_secret", "Please client secret field");
        else if (noProperty(properties, "argument.cons_product")) return invalidProperty("argument.cons_product", "Please select a source product");
        else if (noProperty(properties, "argument.cons_env")) return invalidProperty("argument.cons_env", "Please select a source environment");
        else if (noProperty(properties, "argument.launch_args_json")) return invalidProperty("argument.launch_args_json", "Please add some launch file data");
        else return Collections.emptySet();
      }
    };
  }

  /**
   * The edit page is specific to launch files, while the view page is the same one the create and
   * promote runners return.
   */
  public String getEditRunnerParamsJspFilePath(){
    return "../solstaRunner/editRunnerLaunchArgsParameters.jsp";
  }
  public String getViewRunnerParamsJspFilePath(){
    return "../solstaRunner/viewRunnerRunParameters.jsp";
  }

  /**
   * A new map is built on each call, so a caller that changes it does not alter later defaults.
   */
  public Map<String, String> getDefaultRunnerProperties() {
    Map<String, String> defaults = new HashMap<String, String>();
    defaults.put("argument.warnings_as_errors", "true");
    defaults.put("teamcity.build.workingDir", "");
    return defaults;
  }
  @NotNull
  public List<Requirement> getRunnerSpecificRequirements(@NotNull Map<String, String> runParameters) {
    // Adds no requirements of its own, so the result is a copy of the base list.
    List<Requirement> requirements = new ArrayList<Requirement>();
    requirements.addAll(super.getRunnerSpecificRequirements(runParameters));
    return requirements;
  }
}
