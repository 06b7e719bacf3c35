/*
 * Reads the deploy step's runner parameters into final fields at construction, normalising the
 * working directory and cert name and decoding the cert. It also stores the console credentials in
 * the inherited config object, which Runner writes to ssnconfig.ini. getSSNArgsList turns the
 * fields into command-line flags for the tool and contacts the manifest service through
 * ManifestAPI. With auto-create, product and environment names are resolved into location flags;
 * otherwise ValidSolstaIds turns them into IDs. File-list parameters arrive as URL-encoded JSON
 * arrays and become either repeated flags or one semicolon-joined flag.
 */
package com.dalmelix.agent.runner;

import com.dalmelix.agent.common.BaseSSNConfiguration;
import com.dalmelix.agent.common.Parameters;
import com.dalmelix.agent.common.ValidSolstaIds;
import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;

public final class SSNConfiguration extends BaseSSNConfiguration {
  private final String repository;
  private final String product;
  private final String environment;
  /**
   * Empty exactly when certData is null, so both fields agree on whether a cert exists.
   */
  private final String certFilename;
  private final byte[] certData;
  /**
   * Always ends with the file separator, so it can be passed to --source as a directory.
   */
  private final String workingDir;
  private final String releaseNotesURL;
  private final String version;
  /**
   * Ends with the separator so that getConfigFilePath can append a bare file name.
   */
  private final String tempPath;
  private final boolean create;
  private final String hiddenFiles;
  private final boolean syncAttributes;
  private final boolean syncTimestamps;
  private final String executableFiles;
  private final String includedFiles;
  private final String excludedFiles;

  public SSNConfiguration(BuildAgentConfiguration agentConfiguration, Map<String, String> runnerParameters, AgentRunningBuild agentRunningBuild) {
    super(agentConfiguration, runnerParameters, agentRunningBuild);

    version = Parameters.getString(runnerParameters, "teamcity.build.version");

    String srcDir = Parameters.getString(runnerParameters, "teamcity.build.workingDir");
    // For example, null or "" becomes "./", and "/build/src" becomes "/build/src/". "/build/src/"
    // is kept as is.
    if (srcDir == null || srcDir.length() == 0) {
      workingDir = "." + File.separator;
    } else if (srcDir.endsWith(File.separator)) {
      workingDir = srcDir;
    } else {
      workingDir = srcDir + File.separator;
    }
    releaseNotesURL = Parameters.getString(runnerParameters,"argument.release_notes_url");

    tempPath = agentConfiguration.getTempDirectory().getAbsolutePath() + File.separator;

    repository = Parameters.getString(runnerParameters,"argument.cons_repo");
    product = Parameters.getString(runnerParameters,"argument.cons_product");
    environment = Parameters.getString(runnerParameters,"argument.cons_env");
    create = Parameters.getBoolean(runnerParameters,"argument.auto_create");
    String baseCertData = Parameters.getString(runnerParameters,"argument.cert_data");
    String baseCertName = Parameters.getString(runnerParameters,"argument.cert_name");
    // Keeps only the text after the last separator of either kind, so the cert is written as a
    // plain file inside the temp directory.
    if (baseCertName != null) {
      int separatorIndex = baseCertName.lastIndexOf('/');
      if (separatorIndex >= 0) {
        baseCertName = baseCertName.substring(separatorIndex+1).trim();
      }
      // For example, "keys/sub\\ca.pem" is cut to "sub\\ca.pem" by the first step and to "ca.pem"
      // here. The name is trimmed only when a separator was found.
      separatorIndex = baseCertName.lastIndexOf('\\');
      if (separatorIndex >= 0) {
        baseCertName = baseCertName.substring(separatorIndex+1).trim();
      }
    }

    // Both the data and the name must be non-blank. Otherwise no cert file is written and no
    // --pem_path flag is added.
    if (baseCertData == null || baseCertData.trim().length() == 0 || baseCertName == null || baseCertName.trim().length() == 0) {
      certData = null;
      certFilename = "";
    } else {
      // Uses the basic Base64 decoder, which throws IllegalArgumentException on malformed input,
      // so bad data fails the constructor.
      certData = Base64.getDecoder().decode(baseCertData);
      certFilename = baseCertName;
    }

    hiddenFiles = Parameters.getString(runnerParameters,"argument.hidden_files_json");
    syncAttributes = Parameters.getBoolean(runnerParameters,"argument.sync_attributes");
    syncTimestamps = Parameters.getBoolean(runnerParameters,"argument.sync_timestamps");
    executableFiles = Parameters.getString(runnerParameters,"argument.executable_files_json");
    includedFiles = Parameters.getString(runnerParameters,"argument.included_files_json");
    excludedFiles = Parameters.getString(runnerParameters,"argument.excluded_files_json");

    // These credentials go under "consoleCredentials" in the shared config. Runner writes that
    // config to the file that --console_credentials names.
    MiniJSON.JSONObject conConfDoc = new MiniJSON.JSONObject();
    conConfDoc.putString("stage", super.getStage());
    conConfDoc.putString("clientId", Parameters.getString(runnerParameters,"argument.cons_client_id"));
    conConfDoc.putString("clientSecret", Parameters.getString(runnerParameters,"argument.cons_secret"));
    conConfDoc.putString("grant", "clientCredentials");

    getConfig().put("consoleCredentials", conConfDoc);
  }

  @Override
  public String getSSNExecutablePath() {
    // A relative exec path resolves against the agent process's current directory.
    return new File(getExecPath()).getAbsolutePath();
  }


  @Override
  public SSNTool getTool() {
    return SSNTool.release_deploy;
  }

  /**
   * An object element supplies its "name" field, any other element its toString(), and null gives
   * "".
   */
  protected String getJsonFileName(Object obj) throws MiniJSON.MJSONException {
    if (obj instanceof MiniJSON.JSONObject) {
      return ((MiniJSON.JSONObject)obj).getCheckedString("name");
    } else if (obj != null) {
      return obj.toString();
    } else {
      return "";
    }
  }

  /**
   * The input is a URL-encoded JSON array, and each element becomes its own flag. For example,
   * ["a","b"] gives --hidden_files=a --hidden_files=b. Malformed input fails the step.
   */
  protected void addMultipleFilesArgs(String arg, String json, ArrayList<String> cmds) throws RunBuildException {
    // Blank input adds nothing and skips parsing. URL decoding happens before the JSON array is
    // parsed.
    if (json.trim().length() > 0) {
      MiniJSON jsonParser = new MiniJSON();
      try {
        Object[] parts = jsonParser.parseArray(URLDecoder.decode(json, StandardCharsets.UTF_8.name()));
        for (Object o : parts) {
          cmds.add("--" + arg + "=" + getJsonFileName(o));
        }
      } catch (MiniJSON.MJSONException e) {
        throw new RunBuildException("Malformed " + arg + ": " + e);
      } catch (UnsupportedEncodingException e) {
        throw new RunBuildException("Malformed " + arg + ": " + e.getMessage());
      }
    }
  }

  /**
   * Joins all elements into a single flag. For example, ["*.log",{"name":"tmp"}] gives
   * --exclude=*.log;tmp, and an empty array adds no flag.
   */
  protected void addDelimitedFilesArgs(String arg, String json, ArrayList<String> cmds) throws RunBuildException {
    if (json.trim().length() > 0) {
      MiniJSON jsonParser = new MiniJSON();
      try {
        Object[] parts = jsonParser.parseArray(URLDecoder.decode(json, StandardCharsets.UTF_8.name()));
        StringBuilder value = new StringBuilder();
        for (Object o : parts) {
          if (value.length() > 0) {
            value.append(";");
          }
          value.append(getJsonFileName(o));
        }
        if (value.length() > 0) {
          cmds.add("--" + arg + "=" + value);
        }
      } catch (MiniJSON.MJSONException e) {
        throw new RunBuildException("Malformed " + arg + ": " + e);
      } catch (UnsupportedEncodingException e) {
        throw new RunBuildException("Malformed " + arg + ": " + e.getMessage());
      }
    }
  }

  /**
   * Each element is read as a JSON object with a "name". Parse errors are printed to standard
   * error rather than failing the step, and flags added before the error stay in the list.
   */
  protected void addExecutableFilesArgs(ArrayList<String> cmds) {
    if (executableFiles.trim().length() > 0) {
      MiniJSON jsonParser = new MiniJSON();
      try {
        Object[] parts = jsonParser.parseArray(URLDecoder.decode(executableFiles, StandardCharsets.UTF_8.name()));
        for (Object o : parts) {
          MiniJSON.JSONObject obj = (MiniJSON.JSONObject)o;
          cmds.add("--executable_files=" + obj.getCheckedString("name"));
        }
      } catch (MiniJSON.MJSONException e) {
        System.err.println("Malformed Executable Files: " + e.getMessage());
      } catch (UnsupportedEncodingException e) {
        System.err.println("Malformed Executable Files: " + e.getMessage());
      }
    }
  }

  /**
   * The product value is first confirmed as given. Only if that fails and auto-create is on is it
   * looked up by lookupProductId, and the environment follows the same pattern. An environment
   * that resolves selects that environment's location pair, and an unresolved one falls back to
   * the product's pair. When the product resolves to empty, the first pair from all of the
   * client's locations is used.
   */
  protected void addLocationArgs(ArrayList<String> cmds, ManifestAPI api) throws IOException {
    String confirmedProductId = "";
    if (api.confirmIdentifiers(getClientId(), getSecret(), product, null, null)) {
      confirmedProductId = product;
    } else if (create) {
      confirmedProductId = api.lookupProductId(getClientId(), getSecret(), product, false);
    }
    if (confirmedProductId.length() > 0) {
      String confirmedEnvId = "";
      if (api.confirmIdentifiers(getClientId(), getSecret(), confirmedProductId, environment, null)) {
        confirmedEnvId = environment;
      }  else if (create) {
        confirmedEnvId = api.lookupEnvironmentId(getClientId(), getSecret(), confirmedProductId, environment, false);
      }
      String locs[];
      if (confirmedEnvId.length() > 0) {
        locs = api.requestLocationPair(getClientId(), getSecret(), confirmedProductId, confirmedEnvId);
        if (locs.length == 0) {
          throw new IOException("Failed to get environment '" + confirmedEnvId + "' locations.");
        }
      } else {
        locs = api.requestLocationPair(getClientId(), getSecret(), confirmedProductId);
        if (locs.length == 0) {
          throw new IOException("Failed to get product '" + confirmedProductId + "' locations.");
        }
      }
      // Index 0 of a pair is used as the sync directory and index 1 as the base URL.
      cmds.addAll(Arrays.asList("--sync_directory=" + locs[0], "--base_url=" + locs[1]));
    } else {
      String[][] clocs = api.requestLocationPairs(getClientId(), getSecret());
      if (clocs.length > 0) {
        cmds.addAll(Arrays.asList("--sync_directory=" + clocs[0][0], "--base_url=" + clocs[0][1]));
      } else {
        // An empty result at any stage throws IOException, which getSSNArgsList turns into
        // RunBuildException.
        throw new IOException("Failed to get locations.");
      }
    }
  }

  /**
   * Flags are added in a fixed order: process and source, then either names with locations or
   * validated IDs, then version, notes, file lists, the sync switches and the cert path.
   */
  String[] getSSNArgsList() throws RunBuildException {
    ArrayList<String> args = new ArrayList<>();
    args.addAll(Arrays.asList("--process_default=API", "--source=" + workingDir));

    ManifestAPI api = new ManifestAPI(getStage());

    if (create) {
      // Auto-create passes names rather than IDs, together with the resolved sync directory and
      // base URL.
      args.addAll(Arrays.asList("--autocreate", "--product_name=" + product, "--env_name=" + environment, "--repository_name=" + repository));
      try {
        addLocationArgs(args, api);
      } catch (IOException ioe) {
        throw new RunBuildException(ioe);
      }
    } else {
      // Without auto-create, the configured values must validate against the service, and the
      // flags carry the IDs the validator returns.
      ValidSolstaIds validator = new ValidSolstaIds(getClientId(), getSecret(), product, environment, repository);
      validator.validate(api);
      args.addAll(Arrays.asList("--product_id=" +validator.getProductId(), "--env_id=" + validator.getEnvironmentId(), "--repository_id=" + validator.getRepositoryId()));
    }

    // A blank version or notes URL leaves its flag out, and the tool gets none.
    if (version.trim().length() > 0) {
      args.add("--version=" + version);
    }

    if (releaseNotesURL.trim().length() > 0) {
      args.add("--notes_location=" + releaseNotesURL);
    }

    // Hidden and executable files each become repeated flags. Include and exclude patterns each
    // become one semicolon-joined flag.
    addMultipleFilesArgs("hidden_files", hiddenFiles, args);
    addMultipleFilesArgs("executable_files", executableFiles, args);
    addDelimitedFilesArgs("include", includedFiles, args);
    addDelimitedFilesArgs("exclude", excludedFiles, args);
    if (syncAttributes) {
      args.add("--sync_attributes");
    }

    if (syncTimestamps) {
      args.add("--sync_timestamps");
    }

    if (certFilename.length() > 0 && certData != null) {
      // Builds the path the same way Runner.createConfigFiles does, so the flag names the file
      // Runner writes.
      String certPath = new File(new File(tempPath), getCertName()).getAbsolutePath();
      args.add("--pem_path=" + certPath);
    }

    return args.toArray(new String[0]);
  }

  byte[] getCertData() {
    return certData;
  }

  String getCertName() {
    return certFilename;
  }

  public String getConfigFilePath() {
    // Fixed name inside the temp directory. Runner writes this file when the step starts and
    // deletes it when the step stops.
    return tempPath + "ssnconfig.ini";
  }

  public String getTempPath() {
    return tempPath;
  }
}
