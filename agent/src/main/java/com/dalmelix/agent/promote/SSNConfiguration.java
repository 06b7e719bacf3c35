/*
 * Reads the promotion step's source and target settings from the runner parameters and turns them
 * into a credentials config section and the tool's command-line arguments. The constructor reads
 * the source repository, product, environment and release, then the target repository, product and
 * environment. It also adds a consoleCredentials section that Runner writes to getConfigFilePath.
 * getSSNArgsList validates the source and target sets separately against the Manifest API before
 * it builds the flags.
 */
package com.dalmelix.agent.promote;

import com.dalmelix.agent.common.BaseSSNConfiguration;
import com.dalmelix.agent.common.Parameters;
import com.dalmelix.agent.common.ValidSolstaIds;
import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;

import java.io.File;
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
    private final String srcRepositoryId;
    private final String srcProductId;
    private final String srcEnvironmentId;
    private final String srcReleaseId;
    private final String tgtRepositoryId;
    private final String tgtProductId;
    /**
     * Target fields mirror the source fields and are read from the parameter names ending in 2.
     */
    private final String tgtEnvironmentId;

    // folders and files
    private final String tempPath;

    public SSNConfiguration(BuildAgentConfiguration agentConfiguration, Map<String, String> runnerParameters, AgentRunningBuild agentRunningBuild)
    {
        super(agentConfiguration, runnerParameters, agentRunningBuild);

        // Ends in a separator so that getConfigFilePath can append a bare file name.
        this.tempPath = agentConfiguration.getTempDirectory().getAbsolutePath() + File.separator;

        // Get each parameter
        this.srcRepositoryId = Parameters.getString(runnerParameters, "argument.cons_repo");
        this.srcProductId = Parameters.getString(runnerParameters, "argument.cons_product");
        this.srcEnvironmentId = Parameters.getString(runnerParameters, "argument.cons_env");
        // Optional; the release ID is not validated and is passed on only when it is non-blank.
        this.srcReleaseId = Parameters.getString(runnerParameters, "argument.cons_release");
        this.tgtRepositoryId = Parameters.getString(runnerParameters, "argument.cons_repo2");
        this.tgtProductId = Parameters.getString(runnerParameters, "argument.cons_product2");
        this.tgtEnvironmentId = Parameters.getString(runnerParameters, "argument.cons_env2");

        // Add the console config section
        MiniJSON.JSONObject conConfDoc = new MiniJSON.JSONObject();
        conConfDoc.putString("stage", super.getStage());
        conConfDoc.putString("clientId", Parameters.getString(runnerParameters, "argument.cons_client_id"));
        conConfDoc.putString("clientSecret", Parameters.getString(runnerParameters, "argument.cons_secret"));
        conConfDoc.putString("grant", "clientCredentials");
        // Same credentials section as the launch-args step, written out in full by
        // createConfigFiles.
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
        // Both validators share one ManifestAPI and the step's client credentials. The source set
        // is checked before the target set, and the flags take each validator's IDs rather than
        // the raw parameters.
        ValidSolstaIds srcValidator = new ValidSolstaIds(getClientId(), getSecret(), this.srcProductId, this.srcEnvironmentId, this.srcRepositoryId);
        srcValidator.validate(api);
        ValidSolstaIds tgtValidator = new ValidSolstaIds(getClientId(), getSecret(), this.tgtProductId, this.tgtEnvironmentId, this.tgtRepositoryId);
        tgtValidator.validate(api);

        // Base arguments
        ArrayList<String> args = new ArrayList<>();
        args.addAll(Arrays.asList(
                "--source_product_id="+srcValidator.getProductId(),
                "--source_env_id="+srcValidator.getEnvironmentId(),
                "--source_repository_id="+srcValidator.getRepositoryId(),
                "--product_id="+tgtValidator.getProductId(),
                "--env_id="+tgtValidator.getEnvironmentId(),
                "--repository_id="+tgtValidator.getRepositoryId()
        ));

        // Add the Release ID if set
        if (this.srcReleaseId != null && this.srcReleaseId.trim().length() > 0)
        {
            // Example: srcReleaseId "17" adds --release_id=17 after the six base flags; null,
            // empty or "  " adds nothing.
            args.add("--release_id="+this.srcReleaseId);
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
        return BaseSSNConfiguration.SSNTool.manifest_promote;
    }
}
