/*
 * Defines a build runner type and registers it with the runner registry as soon as it is built.
 * The registry then asks it for its identifier, labels, edit and view pages, default settings and
 * a settings validator. The validator checks client credentials, product, environment, repository
 * and release in a fixed order, and reports only the first setting that is missing or bad.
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

final public class SSNCreateRunType extends RunType {
  /**
   * Constructor
   *
   * @param registry for runner types
   */
  public SSNCreateRunType(RunTypeRegistry registry) {
    // Registration happens inside the constructor, so the registry receives this object before its
    // construction has finished.
    registry.registerRunType(this);
  }

  @NotNull
  public String getType() {
    return "solstaCreate";
  }

  /**
   * Returns a short description of the run type
   *
   * @return a short description of the run type
   */
  @NotNull
  public String getDisplayName() {
    return "Solsta CRUD";
  }

  /**
   * Returns a brief description of the run type
   *
   * @return a brief description of the run type
   */
  public String getDescription() {
    return "Create/Edit/Delete Solsta Products, Environments, and Repositories";
  }

  private void describeParam(String name, String value, StringBuilder sb) {
    if (value != null && !value.isEmpty()) sb.append(name).append(": ").append(value).append(" \n");
  }

  @Override
  public boolean isSecureParameter(@NotNull String parameterName) { return super.isSecureParameter(parameterName); }
  /**
   * Always returns an empty summary, whatever parameters are given.
   */
  @NotNull
  public String describeParameters(@NotNull Map<String, String> parameters) {
    return "";
  }

  public PropertiesProcessor getRunnerPropertiesProcessor() {
    // Each call builds a new validator with no stored state; its result holds at most one problem,
    // or is empty when the settings pass.
    return new PropertiesProcessor() {
      // Each failure is wrapped in a one-element set, which is why only the first problem found is
      // ever reported.
      private Set<InvalidProperty> invalidProperty(String prop, String message){
        return Collections.singleton(new InvalidProperty(prop, message));
      }
      // A setting counts as missing when its key is absent or its value is the empty string; a
      // value of only spaces counts as present.
      private boolean noProperty(Map<String, String> properties, String prop){
        return !properties.containsKey(prop) || properties.get(prop).equals("");
      }

      public Collection<InvalidProperty> process(Map<String, String> properties) {
        // The create flags are true only for the exact text "true", and the no flags only for
        // "no", so an absent flag is neither and still makes the later settings required.
        boolean createProduct = "true".equals(properties.get("argument.create_product"));
        boolean createEnv = "true".equals(properties.get("argument.create_env"));
        boolean createRepo = "true".equals(properties.get("argument.create_repo"));
        boolean noProduct = "no".equals(properties.get("argument.create_product"));
        boolean noEnv = "no".equals(properties.get("argument.create_env"));
        boolean noRepo = "no".equals(properties.get("argument.create_repo"));
        boolean noRelease = "no".equals(properties.get("argument.create_release"));

        // Credentials come first and are required whatever the flags say.
        if (noProperty(properties, "argument.cons_client_id")) {
          return invalidProperty("argument.cons_client_id", "Please set client id");
        } else if (noProperty(properties, "argument.cons_secret")){
          return invalidProperty("argument.cons_secret", "Please set client secret field");
        } else if (noProperty(properties, "argument.cons_product") && (!noProduct || !noEnv || !noRepo || !noRelease)){
          if (createProduct) {
            return invalidProperty("argument.cons_product", "Please enter a product");
          } else {
            return invalidProperty("argument.cons_product", "Please select a product");
          }
        } else if (noProperty(properties, "argument.cons_env") && (!noEnv || !noRepo || !noRelease)){
          if (createEnv) {
            return invalidProperty("argument.cons_env", "Please enter an environment");
          } else {
            return invalidProperty("argument.cons_env", "Please select an environment");
          }
        } else if (createEnv) {
          if (noProperty(properties, "argument.update_path_count")) {
            return invalidProperty("argument.update_path_count", "Please enter an update path count.");
          }
          try {
            int x = Integer.valueOf(properties.get("argument.update_path_count"));
            if (x < 0) {
              throw new NumberFormatException();
            }
          } catch (NumberFormatException e) {
            return invalidProperty("argument.update_path_count", "Please enter a valid update path count: an integer, 0 or greater.");
          }
        }
        // This separate check is reached only when nothing above returned. A repository is needed
        // unless both the repository and release flags are "no".
        if (noProperty(properties, "argument.cons_repo") && (!noRepo || !noRelease)){
          if (createRepo) {
            return invalidProperty("argument.cons_repo", "Please enter a repository");
          } else {
            return invalidProperty("argument.cons_repo", "Please select a repository");
          }
        } else if (noProperty(properties, "argument.cons_release") && !noRelease){
          return invalidProperty("argument.cons_release", "Please select a release");
        } else {
          return Collections.emptySet();
        }
      }
    };
  }

  public String getEditRunnerParamsJspFilePath(){
    return "../solstaRunner/editRunnerCreateParameters.jsp";
  }

  public String getViewRunnerParamsJspFilePath(){
    return "../solstaRunner/viewRunnerRunParameters.jsp";
  }

  /**
   * Builds a new map on every call, so a caller that changes it does not alter later defaults.
   */
  public Map<String, String> getDefaultRunnerProperties() {
    Map<String, String> defaults = new HashMap<String, String>();
    defaults.put("argument.warnings_as_errors", "true");
    defaults.put("teamcity.build.workingDir", "");
    return defaults;
  }

  @NotNull
  public List<Requirement> getRunnerSpecificRequirements(@NotNull Map<String, String> runParameters) {
    // Copies the base requirements into a new list and adds none of its own.
    List<Requirement> requirements = new ArrayList<Requirement>();
    requirements.addAll(super.getRunnerSpecificRequirements(runParameters));
    return requirements;
  }
}
