/*
 * Reads the launch-args step settings from the runner parameters and turns them into a credentials
 * config section and the tool's command-line arguments. The constructor reads the product,
 * environment and launch-args values and adds a consoleCredentials section to the inherited
 * config, which Runner later writes to getConfigFilePath. getSSNArgsList checks the product and
 * environment IDs against the Manifest API before it builds any argument, then appends three flags
 * for each launch entry.
 */
package com.dalmelix.agent.launcharg;

import com.dalmelix.agent.common.BaseSSNConfiguration;
import com.dalmelix.agent.common.Parameters;
import com.dalmelix.agent.common.ValidSolstaIds;
import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;

/**
 * Build configuration class
 */
public final class SSNConfiguration extends BaseSSNConfiguration
{

    // build config
    private final String productId;
    private final String environmentId;
    private final String launchArgs;

    // folders and files
    private final String tempPath;

    public SSNConfiguration(BuildAgentConfiguration agentConfiguration, Map<String, String> runnerParameters, AgentRunningBuild agentRunningBuild)
    {
        super(agentConfiguration, runnerParameters, agentRunningBuild);

        // Ends in a separator so that getConfigFilePath can append a bare file name.
        this.tempPath = agentConfiguration.getTempDirectory().getAbsolutePath() + File.separator;
        
        // Get each parameter
        this.productId = Parameters.getString(runnerParameters, "argument.cons_product");
        this.environmentId = Parameters.getString(runnerParameters, "argument.cons_env");
        // URL-encoded JSON array of launch entries, decoded only when the arguments are built.
        this.launchArgs = Parameters.getString(runnerParameters, "argument.launch_args_json");

        // Add the console config section
        MiniJSON.JSONObject conConfDoc = new MiniJSON.JSONObject();
        conConfDoc.putString("stage", super.getStage());
        conConfDoc.putString("clientId", Parameters.getString(runnerParameters, "argument.cons_client_id"));
        conConfDoc.putString("clientSecret", Parameters.getString(runnerParameters, "argument.cons_secret"));
        conConfDoc.putString("grant", "clientCredentials");
        // Stored under consoleCredentials in the config that createConfigFiles writes out in full;
        // the tool gets this file's path through --console_credentials.
        this.getConfig().put("consoleCredentials",conConfDoc);
    }

    @Override
    public String getSSNExecutablePath()
    {
        return new File(getExecPath()).getAbsolutePath();
    }

    String[] getSSNArgsList() throws RunBuildException
    {
        // Make sure we have valid Solsta Ids
        ManifestAPI api = new ManifestAPI(getStage());
        // The repository slot is null, so only product and environment are checked, and the flags
        // below take their IDs from the validator rather than from the raw parameters.
        ValidSolstaIds validator = new ValidSolstaIds(getClientId(), getSecret(), this.productId, this.environmentId, null);
        validator.validate(api);

        // Base arguments
        ArrayList<String> args = new ArrayList<>();
        args.addAll(Arrays.asList(
            "--product_id=" + validator.getProductId(),
            "--env_id=" + validator.getEnvironmentId(),
            "--object=launch",
            "--task=set"
        ));

        // Now process and add any launch args
        if (this.launchArgs.trim().length() > 0)
        {
            MiniJSON mjp = new MiniJSON();
            try
            {
                // Example: a decoded value of [{"name":"Game","args":"-w","path":"bin/game.exe"}]
                // yields --launch_name=Game, --launch_arguments=-w and
                // --launch_executable=bin/game.exe after the four base flags; an empty or
                // whitespace-only value adds no launch flags.
                for (Object larg : mjp.parseArray(URLDecoder.decode(this.launchArgs, StandardCharsets.UTF_8.name())))
                {
                    MiniJSON.JSONObject lobj = (MiniJSON.JSONObject)larg;
                    args.addAll(Arrays.asList(
                            "--launch_name=" + lobj.getCheckedString("name"),
                            "--launch_arguments=" + lobj.getCheckedString("args"),
                            "--launch_executable=" + lobj.getCheckedString("path")
                    ));
                }
            }
            catch(MiniJSON.MJSONException ex)
            {
                // The step fails, so the tool never sets a partial list.
                throw new RunBuildException("Malformed Launch Args: " + ex.getMessage());
            }
            catch(UnsupportedEncodingException ex)
            {
                // UTF-8 is a charset every Java platform must support, so this branch only
                // satisfies the checked exception.
                throw new RunBuildException("Unsupported Launch Args: " + ex.getMessage());
            }
        }

        return args.toArray(new String[0]);
    }

    // helper methods

    public String getConfigFilePath()
    {
        // Fixed name in the agent temp directory, so Runner writes, passes to the tool and deletes
        // this one file.
        return this.tempPath + "ssnconfig.ini";
    }

    @Override
    public BaseSSNConfiguration.SSNTool getTool()
    {
        return BaseSSNConfiguration.SSNTool.manifest;
    }
}
