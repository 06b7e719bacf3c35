/*
 * Turns the create runner's parameters into a script of commands that create, update or delete
 * products, environments and repositories and update or delete a release. The constructor reads
 * every setting and adds a consoleCredentials object to the inherited config, which Runner writes
 * to getConfigFilePath ahead of the script. getBatchContent calls the four add methods in order
 * with one shared baseCmds list. Each may query ManifestAPI for existing objects, returns one
 * quoted command line or nothing, and appends the identifiers later steps pass on. Lookups happen
 * while the script is generated, not when it runs.
 */
package com.dalmelix.agent.create;

import com.dalmelix.agent.common.BaseSSNConfiguration;
import com.dalmelix.agent.common.LogParser;
import com.dalmelix.agent.common.Parameters;
import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;

/**
 * Configuration describes all 'agent' parameters of the create runner.
 * It adds the console credentials to the config and builds the batch script
 * that creates, updates or deletes products, environments, repositories and releases.
 */
public final class SSNConfiguration extends BaseSSNConfiguration {
   
  /**
   * Product, environment and repository actions are matched ignoring case: "true" creates, "false"
   * updates, "delete" deletes and "no" skips the step. Any other value is logged and yields no
   * command.
   */
  private final String productAction;
  private final String productId;
  private final String descProduct;
  private final boolean protProduct;
  
  private final String environmentAction;
  private final String environmentId;
  private final String descEnvironment;
  private final boolean protEnvironment;
  private String updatePathCount;
  private String location;
  
  private final String repositoryAction;
  private final String repositoryId;
  private final String descRepository;
  private final boolean protRepository;
  private final boolean optional;  
  
  /**
   * The release step accepts only "false" (update) and "delete"; "true" or any other value is
   * logged as unknown and adds no command.
   */
  private final String releaseAction;
  private final String releaseId;
  private final String releaseNotesURL;
  private final boolean protRelease;
  
  private final String clientId;
  private final String secret;
  
  /**
   * Agent temp directory with a trailing separator, so file names are appended to it directly.
   */
  private final String tempPath;
  
  public SSNConfiguration(BuildAgentConfiguration agentConfiguration,
      Map<String, String> runnerParameters, AgentRunningBuild agentRunningBuild) {
    super(agentConfiguration, runnerParameters, agentRunningBuild);
    
    tempPath = agentConfiguration.getTempDirectory().getAbsolutePath()+File.separator;
    
    productAction = Parameters.getString(runnerParameters, "argument.create_product");
    productId = Parameters.getString(runnerParameters, "argument.cons_product");
    descProduct = Parameters.getString(runnerParameters, "argument.desc_product");
    protProduct = Parameters.getBoolean(runnerParameters, "argument.protect_product");
    
    environmentAction = Parameters.getString(runnerParameters, "argument.create_env");
    environmentId = Parameters.getString(runnerParameters, "argument.cons_env");
    descEnvironment = Parameters.getString(runnerParameters, "argument.desc_env");
    protEnvironment = Parameters.getBoolean(runnerParameters, "argument.protect_env");
    updatePathCount = Parameters.getString(runnerParameters, "argument.update_path_count");
    location = Parameters.getString(runnerParameters, "argument.cons_location");
    
    repositoryAction = Parameters.getString(runnerParameters, "argument.create_repo");
    repositoryId = Parameters.getString(runnerParameters, "argument.cons_repo");
    descRepository = Parameters.getString(runnerParameters, "argument.desc_repo");
    protRepository = Parameters.getBoolean(runnerParameters, "argument.protect_repo");
    optional = Parameters.getBoolean(runnerParameters, "argument.optional");
    
    releaseAction = Parameters.getString(runnerParameters, "argument.create_release");
    releaseId = Parameters.getString(runnerParameters, "argument.cons_release");
    releaseNotesURL = Parameters.getString(runnerParameters, "argument.release_notes_url");
    protRelease = Parameters.getBoolean(runnerParameters, "argument.protect_release");
    
    clientId = Parameters.getString(runnerParameters, "argument.cons_client_id");
    secret = Parameters.getString(runnerParameters, "argument.cons_secret");
    // The credentials object is built from the same parameters as clientId and secret and stored
    // in the inherited config; every script command points at the written file through
    // --console_credentials.
    MiniJSON.JSONObject conConfDoc = new MiniJSON.JSONObject();
    conConfDoc.putString("stage", super.getStage());
    conConfDoc.putString("clientId", Parameters.getString(runnerParameters, "argument.cons_client_id"));
    conConfDoc.putString("clientSecret", Parameters.getString(runnerParameters, "argument.cons_secret"));
    conConfDoc.putString("grant", "clientCredentials");
    getConfig().put("consoleCredentials", conConfDoc);
  }

  /**
   * Resolves the exec path against the working directory; the script lines themselves use
   * getExecPath unresolved.
   */
  @Override
  public String getSSNExecutablePath()
  {
    return new File(getExecPath()).getAbsolutePath();
  }
  
  /**
   * Trims and then parses, so " 3 " gives 3; blank or non-numeric text gives 0 instead of failing.
   */
  public int getUpdatePathCountValue() {
    try {
      return Integer.valueOf(updatePathCount.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
  
  /**
   * Fixed name in the agent temp directory; Runner deletes this file on stop.
   */
  public String getConfigFilePath()
  {
    return tempPath+"ssnconfig.ini";
  }

  
  /**
   * Only win64 gets a .bat file; every other platform gets a .sh file, which Runner then marks
   * executable.
   */
  public String getBatchFilePath()
  {
    if(super.getPlatform() == Platform.win64)
      return tempPath+"ssnscript.bat";
    else
      return tempPath+"ssnscript.sh";
  }
  
  /**
   * Offset 3 covers the two dashes and the equals sign, so for arg "env_id" the entry "--env_id=7"
   * yields "7". The first matching entry wins, and null means no such entry; callers skip their
   * existence lookup on null.
   */
  protected String getArgValue(List<String> args, String arg) {
    int numberOfDashesAndEqualSigns = 3;
    for (String def : args)
      if (def.startsWith("--" + arg + "=")) {
        return def.substring(arg.length() + numberOfDashesAndEqualSigns);
      }
    return null;
  }  
  
  /**
   * Null or whitespace-only text becomes the literal EMPTY_STRING, so a description or notes
   * argument always carries a value.
   */
  private static String makeSetStringValue(String value) {
    if ((value == null) || (value.trim().length() == 0)) {
      return "EMPTY_STRING";
    }
    return value;
  }
  
  private static String quoteArgument(String value, Platform platform) {
    // String.valueOf turns a null value into the text null.
    String text = String.valueOf(value);
    // Windows quoting: line breaks become spaces, % is doubled so the batch does not expand
    // variables, and embedded quotes are doubled. Trailing backslashes are repeated so they do not
    // escape the closing quote, e.g. C:\out\ becomes "C:\out\\".
    if (platform == Platform.win64) {
      text = text.replace("\r", " ").replace("\n", " ").replace("%", "%%").replace("\"", "\"\"");
      int end = text.length();
      while ((end > 0) && (text.charAt(end - 1) == '\\'))
        end--;
      return "\"" + text + text.substring(end) + "\"";
    }
    // POSIX quoting wraps the value in single quotes and turns each embedded quote into '\'', so
    // it's becomes 'it'\''s'.
    return "'" + text.replace("'", "'\\''") + "'";
  }
  
  protected String convertCommandListToString(List<String> cmds, Platform platform) {
    if ((cmds == null) || (cmds.size() == 0))
      return "";
    StringBuilder commandLine = new StringBuilder();
    // The first entry is the executable and is quoted whole.
    commandLine.append(quoteArgument(cmds.get(0), platform));
    for (int i = 1; i < cmds.size(); i++) {
      String arg = cmds.get(i);
      int equalsIndex = arg.indexOf('=');
      // An argument with no equals sign, or with one at index 0, is quoted whole. Otherwise the
      // name and equals sign stay bare and only the value is quoted, so --env_name=My Env becomes
      // --env_name='My Env' on POSIX.
      if (equalsIndex <= 0)
      {
        commandLine.append(" ").append(quoteArgument(arg, platform));
      }
      else commandLine.append(" ").append(arg, 0, equalsIndex + 1)
        .append(quoteArgument(arg.substring(equalsIndex + 1), platform));
    }
    commandLine.append(System.lineSeparator());
    // On Windows each command is followed by an errorlevel check, so a failing command ends the
    // batch, matching set -e in the bash header.
    if (platform == Platform.win64) {
      commandLine.append("if %errorlevel% neq 0 exit /b %errorlevel%").append(System.lineSeparator());
    }
    return commandLine.toString();
  }
  
  public String addCreateProduct(ManifestAPI api, Platform platform, LogParser logger, List<String> baseCmds) throws IOException {
    String line;
    // Runs only for a non-empty product value and an action other than "no". Otherwise no command
    // is built, but the reference at the end is still appended.
    if ((productId.length() > 0) && (!productAction.equalsIgnoreCase("no")))
    {
      ArrayList<String> cmds = new ArrayList<>();
      cmds.addAll(baseCmds);
      cmds.add("--object=product");
      String oldProductId;
      // For create the value is a product name. If a product with that name exists, its id goes
      // into baseCmds for later steps and no command is emitted, which also skips the name append
      // below.
      if (productAction.equalsIgnoreCase("true")) {
        oldProductId = api.lookupProductId(clientId, secret, productId, false);
        if (oldProductId.length() > 0) {
          baseCmds.add("--product_id=" + oldProductId);
          logger.log("Product not created (already exists): " + productId);
          return "";
        }
        cmds.add("--task=create");
        cmds.add("--product_name=" + productId);
        cmds.add("--description=" + makeSetStringValue(descProduct));
        cmds.add("--delete_protect=" + protProduct);
      } else if (productAction.equalsIgnoreCase("false")) {
        cmds.add("--task=update");
        cmds.add("--product_id=" + productId);
        // For update the value is used as an id. The current name is fetched so the update command
        // resends it, and it is left out if no product or no name comes back.
        MiniJSON.JSONObject prod = api.requestProduct(clientId, secret, productId);
        if ((prod != null) && (prod.containsKey("name"))) {
          cmds.add("--product_name=" + prod.get("name"));
        }
        cmds.add("--description=" + makeSetStringValue(descProduct));
        cmds.add("--delete_protect=" + protProduct);
      } else if (productAction.equalsIgnoreCase("delete")) {
        cmds.add("--task=delete");
        cmds.add("--product_id=" + productId);
      } else {
        logger.log("Illegal Product action: " + productAction);
        return "";
      }
      line = convertCommandListToString(cmds, platform);
    } else {
      line = "";
    }
    // Later steps get a name after a create and an id otherwise; e.g. action "false" with value 12
    // appends --product_id=12.
    if (productAction.equalsIgnoreCase("true"))
      baseCmds.add("--product_name=" + productId);
    else {
      baseCmds.add("--product_id=" + productId);
    }
    return line;
  }

  public String addCreateEnvironment(ManifestAPI api, Platform platform, LogParser logger, List<String> baseCmds) throws IOException
  {
    String line;
    if ((environmentId.length() > 0) && (!environmentAction.equalsIgnoreCase("no")))
    {
      if (productId.length() <= 0)
        throw new IOException("Failed to create/modify env due to missing product.");
      // Each pair holds a source location at index 0 and a publish location at index 1. The
      // configured location matches either member ignoring case, and the first match wins.
      String[][] clocs = api.requestLocationPairs(clientId, secret);
      String[] locations = null;
      if ((location != null) && (location.trim().length() > 0)) {
        for (String[] cloc : clocs) {
          if ((location.equalsIgnoreCase(cloc[1])) || (location.equalsIgnoreCase(cloc[0]))) {
            locations = cloc;
            break;
          }
        }
      }
      ArrayList<String> cmds = new ArrayList<>();
      cmds.addAll(baseCmds);
      cmds.add("--object=env");
      if (environmentAction.equalsIgnoreCase("true")) {
        // The existence check needs a product id in baseCmds. After a product create in this same
        // script only a name is there, so the check is skipped and a create command is emitted.
        String usedProductId = getArgValue(baseCmds, "product_id");
        if (usedProductId != null) {
          String envId = api.lookupEnvironmentId(clientId, secret, usedProductId, environmentId, false);
          if (envId.length() > 0) {
            baseCmds.add("--env_id=" + envId);
            logger.log("Environment not created (already exists): " + environmentId);
            return "";
          }
        }
        cmds.add("--task=create");
        cmds.add("--env_name=" + environmentId);
        // With no matching configured location the first pair is the default; an account with no
        // pairs fails the whole script.
        if (locations != null) {
          cmds.addAll(Arrays.asList("--publish_location=" + locations[1], "--source_location=" + locations[0]));
        }
        else if (clocs.length > 0) {
          cmds.addAll(Arrays.asList("--publish_location=" + clocs[0][1], "--source_location=" + clocs[0][0]));
        }
        else
        {
          throw new IOException("Failed to get locations for environment.");
        }
        cmds.add("--description=" + makeSetStringValue(descEnvironment));
        cmds.add("--update_path_count=" + getUpdatePathCountValue());
        cmds.add("--delete_protect=" + protEnvironment);
      } else if (environmentAction.equalsIgnoreCase("false")) {
        cmds.add("--task=update");
        cmds.add("--env_id=" + environmentId);
        // An existing product found by name is addressed by the id that the product step resolved.
        String usedProductId = getArgValue(baseCmds, "product_id");
        // The existing environment's name and locations take precedence, and a missing location
        // falls back to the first pair rather than the configured one. An unknown environment uses
        // the configured match, then the first pair.
        MiniJSON.JSONObject env = api.requestEnvironment(clientId, secret, (usedProductId != null) ? usedProductId : productId, environmentId);
        if (env != null) {
          if (env.containsKey("name"))
            cmds.add("--env_name=" + env.get("name"));
          if (env.containsKey("publishLocation"))
            cmds.add("--publish_location=" + env.get("publishLocation"));
          else if (clocs.length > 0) {
            cmds.add("--publish_location=" + clocs[0][1]);
          }
          else
          {
            throw new IOException("No locations found for this account.");
          }
          if (env.containsKey("sourceLocation"))
            cmds.add("--source_location=" + env.get("sourceLocation"));
          else if (clocs.length > 0) {
            cmds.add("--source_location=" + clocs[0][0]);
          }
          else
          {
            throw new IOException("No locations found for this account.");
          }
        }
        else if (locations != null) {
          cmds.add("--publish_location=" + locations[1]);
          cmds.add("--source_location=" + locations[0]);
        }
        else if (clocs.length > 0) {
          cmds.addAll(Arrays.asList("--publish_location=" + clocs[0][1], "--source_location=" + clocs[0][0]));
        }
        else
        {
          throw new IOException("No locations found for this account.");
        }
        cmds.add("--description=" + makeSetStringValue(descEnvironment));
        cmds.add("--update_path_count=" + getUpdatePathCountValue());
        cmds.add("--delete_protect=" + protEnvironment);
      } else if (environmentAction.equalsIgnoreCase("delete")) {
        cmds.add("--task=delete");
        cmds.add("--env_id=" + environmentId);
      } else {
        logger.log("Illegal Environment action: " + environmentAction);
        return "";
      }
      line = convertCommandListToString(cmds, platform);
    } else {
      line = "";
    }
    // Same reference rule as the product step: --env_name after a create, --env_id otherwise.
    if (environmentAction.equalsIgnoreCase("true"))
      baseCmds.add("--env_name=" + environmentId);
    else {
      baseCmds.add("--env_id=" + environmentId);
    }
    return line;
  }
  
  /**
   * Needs product and environment ids. Appends --repository_name after a create, otherwise
   * --repository_id. When an existing repository is found, its id is added.
   */
  public String addCreateRepository(ManifestAPI api, Platform platform, LogParser logger, List<String> baseCmds) throws IOException
  {
    String line;
    if ((repositoryId.length() > 0) && (!repositoryAction.equalsIgnoreCase("no")))
    {
      // Both product and environment values are required even for delete, and the exception ends
      // script generation.
      if ((environmentId.length() <= 0) || 
        (productId.length() <= 0))
        throw new IOException("Failed to create/modify repo due to missing prod or env.");
      ArrayList<String> cmds = new ArrayList<>();
      cmds.addAll(baseCmds);
      cmds.add("--object=repository");
      if (repositoryAction.equalsIgnoreCase("true")) {
        String usedProductId = getArgValue(baseCmds, "product_id");
        String usedEnvId = getArgValue(baseCmds, "env_id");
        // The existence check runs only when both product and environment were resolved to ids by
        // the earlier steps.
        if ((usedProductId != null) && (usedEnvId != null)) {
          String repoId = api.lookupRepositoryId(clientId, secret, usedProductId, usedEnvId, repositoryId, false);
          if (repoId.length() > 0) {
            baseCmds.add("--repository_id=" + repoId);
            logger.log("Repository not created (already exists): " + repositoryId);
            return "";
          }
        }
        cmds.add("--task=create");
        cmds.add("--repository_name=" + repositoryId);
        cmds.add("--description=" + makeSetStringValue(descRepository));
        cmds.add("--optional=" + optional);
        cmds.add("--delete_protect=" + protRepository);
      } else if (repositoryAction.equalsIgnoreCase("false")) {
        cmds.add("--task=update");
        cmds.add("--repository_id=" + repositoryId);
        String usedProductId = getArgValue(baseCmds, "product_id");
        String usedEnvId = getArgValue(baseCmds, "env_id");
        // The update fetches the repository using resolved ids where present, falling back to the
        // configured values, and resends its current name.
        MiniJSON.JSONObject repo = api.requestRepository(clientId, secret, (usedProductId != null) ? usedProductId : productId,
            (usedEnvId != null) ? usedEnvId : environmentId, repositoryId);
        if ((repo != null) && (repo.containsKey("name"))) {
          cmds.add("--repository_name=" + repo.get("name"));
        }
        cmds.add("--description=" + makeSetStringValue(descRepository));
        cmds.add("--optional=" + optional);
        cmds.add("--delete_protect=" + protRepository);
      } else if (repositoryAction.equalsIgnoreCase("delete")) {
        cmds.add("--task=delete");
        cmds.add("--repository_id=" + repositoryId);
      } else {
        logger.log("Unknown Repository action: " + repositoryAction);
        return "";
      }
      line = convertCommandListToString(cmds, platform);
    } else {
      line = "";
    }
    if (repositoryAction.equalsIgnoreCase("true"))
      baseCmds.add("--repository_name=" + repositoryId);
    else {
      baseCmds.add("--repository_id=" + repositoryId);
    }
    return line;
  }
  
  public String addUpdateRelease(ManifestAPI api, Platform platform, LogParser logger, List<String> baseCmds) throws IOException
  {
    String line;
    if ((releaseId.length() > 0) && (!releaseAction.equalsIgnoreCase("no")))
    {
      // A release needs all three parent values. Nothing is appended to baseCmds, since no step
      // follows.
      if ((environmentId.length() <= 0) || 
        (productId.length() <= 0) || 
        (repositoryId.length() <= 0))
        throw new IOException("Failed to create/modify repo due to missing prod or env.");
      ArrayList<String> cmds = new ArrayList<>();
      cmds.addAll(baseCmds);
      cmds.add("--object=release");
      // The release value is always sent as an id, as there is no create path.
      cmds.add("--release_id=" + releaseId);
      if (releaseAction.equalsIgnoreCase("delete")) {
        cmds.add("--task=delete");
      } else if (releaseAction.equalsIgnoreCase("false")) {
        cmds.add("--task=update");
        cmds.add("--notes_location=" + makeSetStringValue(releaseNotesURL));
        cmds.add("--delete_protect=" + protRelease);
      } else {
        logger.log("Unknown Release action: " + releaseAction);
        return "";
      }
      line = convertCommandListToString(cmds, platform);
    } else {
      line = "";
    }
    return line;
  }
  
  /**
   * Steps run as product, environment, repository, release because each appends to baseCmds the
   * identifiers the next step needs. Any IOException replaces the whole script with one echo of
   * its message and an exit with status 1, with no shebang or other command.
   */
  public String getBatchContent(LogParser logger) {
    StringBuilder batchCmdLines = new StringBuilder();
    StringBuilder batchPrefixCmds = new StringBuilder();
    // Non-Windows scripts start with bash and set -e, so the first failing command stops the rest.
    if (getPlatform() != Platform.win64) {
      batchPrefixCmds.append("#!/bin/bash\nset -e\n");
    }
    // The API client targets the configured stage, and its lookups run now, while the script is
    // generated.
    ManifestAPI api = new ManifestAPI(getStage());
    List<String> baseCmds = new ArrayList<>();
    // Every command starts from this list, which the add methods extend in place.
    baseCmds.addAll(Arrays.asList(getExecPath(), "--console_credentials=" + getConfigFilePath()));
    // Verbose logging adds --debug_network to every command.
    if (doVerboseLogging())
      baseCmds.add("--debug_network");
    try {
      batchCmdLines.append(addCreateProduct(api, getPlatform(), logger, baseCmds));
      batchCmdLines.append(addCreateEnvironment(api, getPlatform(), logger, baseCmds));
      batchCmdLines.append(addCreateRepository(api, getPlatform(), logger, baseCmds));
      batchCmdLines.append(addUpdateRelease(api, getPlatform(), logger, baseCmds));
      // When all four steps yield nothing, the script still echoes a line.
      if (batchCmdLines.length() == 0)
        batchCmdLines.append("echo Nothing Done\n");
    } catch (IOException e) {
      return "echo " + quoteArgument(e.getMessage(), getPlatform()) + System.lineSeparator()
        + ((getPlatform() == Platform.win64) ? "exit /b 1" : "exit 1") + System.lineSeparator();
    }
    StringBuilder batchLines = new StringBuilder();
    batchLines.append(batchPrefixCmds);
    batchLines.append(batchCmdLines);
    return batchLines.toString();
  }

  @Override
  public BaseSSNConfiguration.SSNTool getTool() {
    return BaseSSNConfiguration.SSNTool.manifest;
  }

}
