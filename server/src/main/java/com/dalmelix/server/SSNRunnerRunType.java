/*
 * Defines the TeamCity deploy runner. The constructor registers it, and TeamCity then reads its
 * id, names, JSP pages, defaults and validator. The validator requires client id, secret, product,
 * environment and repository in that order and returns only the first missing one. When
 * argument.auto_create is "true", the product, environment and repository messages ask the user to
 * enter a value rather than select one.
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
 * TeamCity deploy runner type. Client id, secret, product, environment and repository are always
 * required.
 */
public final class SSNRunnerRunType extends RunType {

  public SSNRunnerRunType(RunTypeRegistry registry) {
    // Constructing the object registers it with the registry.
    registry.registerRunType(this);
  }

  /**
   * solstaRunner is the registration id, and it differs from the ids of the create, launch file
   * and promote runners.
   */
  @NotNull
  public String getType() {
    return "solstaRunner";
  }
  @NotNull
  public String getDisplayName() {
    return "Solsta Deploy";
  }
  public String getDescription() {
    return "Solsta Deploy runner";
  }
  private void describeParam(String name, String value, StringBuilder sb) {
    if (value != null && !value.isEmpty()) sb.append(name).append(": ").append(value).append(" \n");
  }
  /**
   * Delegates unchanged to RunType, so the base class decides which parameters are secure.
   */
  @Override
  public boolean isSecureParameter(@NotNull String parameterName) { return super.isSecureParameter(parameterName); }
  @NotNull
  public String describeParameters(@NotNull Map<String, String> parameters) {
    // Always empty, so no parameter summary is shown.
    return "";
  }

  public PropertiesProcessor getRunnerPropertiesProcessor() {
    return new PropertiesProcessor() {
      // Each failing branch of process returns this immutable one-element set.
      private Set<InvalidProperty> invalidProperty(String prop, String message){
        return Collections.singleton(new InvalidProperty(prop, message));
      }
      // A key present with a null value would make equals throw a NullPointerException rather than
      // count as missing.
      private boolean noProperty(Map<String, String> properties, String prop){
        // Absent and empty values both count as missing.
        return !properties.containsKey(prop) || properties.get(prop).equals("");
      }

      public Collection<InvalidProperty> process(Map<String, String> properties) {
        // auto_create only changes the wording ("enter" or "select"). Every field is required
        // either way.
        boolean autoCreate = "true".equals(properties.get("argument.auto_create"));
        // Example: auto_create "TRUE" is not equal to "true" because equals is case-sensitive, so
        // an empty cons_env then gives "Please select an environment".
        if (noProperty(properties, "argument.cons_client_id")) {
          return invalidProperty("argument.cons_client_id", "Please set client id");
        } else if (noProperty(properties, "argument.cons_secret")){
          return invalidProperty("argument.cons_secret", "Please set client secret field");
        } else if (noProperty(properties, "argument.cons_product")){
          if (autoCreate) {
            return invalidProperty("argument.cons_product", "Please enter a product");
          } else {
            return invalidProperty("argument.cons_product", "Please select a product");
          }
        } else if (noProperty(properties, "argument.cons_env")){
          if (autoCreate) {
            return invalidProperty("argument.cons_env", "Please enter an environment");
          } else {
            return invalidProperty("argument.cons_env", "Please select an environment");
          }
        } else if (noProperty(properties, "argument.cons_repo")) {
          if (autoCreate) {
            return invalidProperty("argument.cons_repo", "Please enter a repository");
          } else {
            return invalidProperty("argument.cons_repo", "Please select a repository");
          }
        } else {
          return Collections.emptySet();
        }
      }
    };
  }

  /**
   * Unlike the other runners here, these paths carry no ../solstaRunner/ prefix.
   */
  public String getEditRunnerParamsJspFilePath(){
    // Both JSP paths are relative, with no directory prefix.
    return "editRunnerRunParameters.jsp";
  }
  public String getViewRunnerParamsJspFilePath(){
    return "viewRunnerRunParameters.jsp";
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
