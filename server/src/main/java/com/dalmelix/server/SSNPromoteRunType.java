/*
 * Defines the TeamCity runner that promotes a release from one product, environment and repository
 * to another. The constructor registers it, and TeamCity then asks it for its id, names, JSP
 * pages, defaults and a PropertiesProcessor. That processor requires client id and secret, then
 * the three source fields, then the three target fields, and reports only the first missing one.
 * Defaults turn warnings_as_errors on and leave the working directory empty.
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
 * TeamCity runner type for release promotion. The source is given by cons_product/env/repo and the
 * target by cons_product2/env2/repo2. All six are required.
 */
public final class SSNPromoteRunType extends RunType {

  /**
   * Constructing the object registers it with the registry.
   */
  public SSNPromoteRunType(RunTypeRegistry registry) {  registry.registerRunType(this); }

  /**
   * solstaPromoter is the id this runner is registered and looked up under, distinct from the
   * other runners in this package.
   */
  @NotNull
  public String getType() {
    return "solstaPromoter";
  }
  @NotNull
  public String getDisplayName() {
    return "Solsta Promote";
  }
  public String getDescription() {
    return "Solsta Release Promotion runner";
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
      // Every failing branch returns one error wrapped in an immutable one-element set.
      private Set<InvalidProperty> invalidProperty(String prop, String message){
        return Collections.singleton(new InvalidProperty(prop, message));
      }
      // A key present with a null value would make equals throw a NullPointerException instead of
      // counting as missing.
      private boolean noProperty(Map<String, String> properties, String prop){
        // Absent and empty values both count as missing.
        return !properties.containsKey(prop) || properties.get(prop).equals("");
      }

      // Checks credentials first, then the three source fields, then the three target fields. Only
      // the first missing one is returned. Source and target are not compared, so identical values
      // pass.
      public Collection<InvalidProperty> process(Map<String, String> properties) {
        // Example: with only cons_repo2 empty, the first seven checks pass and the single result
        // is the cons_repo2 error asking for a target repository.
        if (noProperty(properties, "argument.cons_client_id")) {
          return invalidProperty("argument.cons_client_id", "Please set client id");
        } else if (noProperty(properties, "argument.cons_secret")){
          return invalidProperty("argument.cons_secret", "Please client secret field");
        } else if (noProperty(properties, "argument.cons_product")){
          return invalidProperty("argument.cons_product", "Please select a source product");
        } else if (noProperty(properties, "argument.cons_env")){
          return invalidProperty("argument.cons_env", "Please select a source environment");
        } else if (noProperty(properties, "argument.cons_repo")){
          return invalidProperty("argument.cons_repo", "Please select a source repository");
        } else if (noProperty(properties, "argument.cons_product2")) {
          return invalidProperty("argument.cons_product2", "Please select a target product");
        } else if (noProperty(properties, "argument.cons_env2")) {
          return invalidProperty("argument.cons_env2", "Please select a target environment");
        } else if (noProperty(properties, "argument.cons_repo2")) {
          return invalidProperty("argument.cons_repo2", "Please select a target repository");
        } else {
          return Collections.emptySet();
        }
      }
    };
  }

  /**
   * The edit page is specific to promotion, while the view page is shared with the create and
   * launch file runners.
   */
  public String getEditRunnerParamsJspFilePath(){
    return "../solstaRunner/editRunnerPromoteParameters.jsp";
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
    // Adds no requirements of its own and returns a copy of the base list.
    List<Requirement> requirements = new ArrayList<Requirement>();
    requirements.addAll(super.getRunnerSpecificRequirements(runParameters));
    return requirements;
  }
}
