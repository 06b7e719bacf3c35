package com.dalmelix.agent.create;

import static com.dalmelix.agent.common.AgentFixture.parameters;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalmelix.agent.common.AgentFixture;
import com.dalmelix.agent.common.LogParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSNConfigurationTest {
  @TempDir
  File root;
  AgentFixture fixture;
  String product, env, repo, call;
  /**
   * Message values the parser receives during one test, checked after the script is built.
   */
  final List<Object> log = new ArrayList<Object>();

  @BeforeEach
  void start() throws Exception {
    fixture = new AgentFixture(root).startConsole();
    product = fixture.create("/products", "{\"name\":\"Game\"}");
    env = fixture.create("/products/" + product + "/environments", "{\"name\":\"Live\",\"sourceLocation\":\"/e\",\"publishLocation\":\"https://e\"}");
    repo = fixture.create("/products/" + product + "/environments/" + env + "/repositories", "{\"name\":\"Main\"}");
    // Every script line starts with the quoted tool path and the credentials file under the agent
    // temp folder.
    call = "'" + new File(fixture.pluginDir, "python/lin64/manifest").getAbsolutePath() + "' --console_credentials='"
        + new File(fixture.tempDir, "ssnconfig.ini").getAbsolutePath() + "'";
  }

  @AfterEach
  void stop() {
    fixture.console.stop(0);
  }

  private String script(String... pairs) {
    // Builds the script for a 64-bit Linux agent; the parser records each message's value into
    // log.
    return new SSNConfiguration(fixture.agent(), parameters(pairs), null).getBatchContent(new LogParser(m -> log.add(m.getValue()), false, null));
  }

  @Test
  void createsNewObjectsAddressingThemByName() {
    // New Game does not exist, so every call names the product and environment rather than using
    // ids. The single quote in It's live is closed, escaped and reopened as '\'' inside the quoted
    // value. The given publish location, differing only in case, comes out as the console's
    // lower-case one together with its source location /srv/solsta/sync-eu. Release action no adds
    // no release line.
    assertEquals("#!/bin/bash\nset -e\n"
        + call + " --object='product' --task='create' --product_name='New Game' --description='EMPTY_STRING' --delete_protect='false'\n"
        + call + " --product_name='New Game' --object='env' --task='create' --env_name='Live' --publish_location='https://eu.cdn.example.com/solsta'"
        + " --source_location='/srv/solsta/sync-eu' --description='It'\\''s live' --update_path_count='2' --delete_protect='true'\n"
        + call + " --product_name='New Game' --env_name='Live' --object='repository' --task='create' --repository_name='Main'"
        + " --description='EMPTY_STRING' --optional='true' --delete_protect='false'\n",
        script("argument.create_product", "true", "argument.cons_product", "New Game", "argument.create_env", "true", "argument.cons_env", "Live",
            "argument.desc_env", "It's live", "argument.update_path_count", "2", "argument.protect_env", "true",
            "argument.cons_location", "https://EU.cdn.example.com/solsta", "argument.create_repo", "true", "argument.cons_repo", "Main",
            "argument.optional", "true", "argument.create_release", "no"));
  }

  @Test
  void reusesAnExistingProductAndEnvironmentById() {
    // Game and Live already exist, so their creation is skipped and logged, and the new repository
    // Extra is addressed under their ids.
    assertEquals("#!/bin/bash\nset -e\n"
        + call + " --product_id='" + product + "' --env_id='" + env + "' --object='repository' --task='create' --repository_name='Extra'"
        + " --description='EMPTY_STRING' --optional='false' --delete_protect='false'\n",
        script("argument.create_product", "true", "argument.cons_product", "Game", "argument.create_env", "true", "argument.cons_env", "Live",
            "argument.create_repo", "true", "argument.cons_repo", "Extra", "argument.create_release", "no"));
    assertEquals(List.of("Product not created (already exists): Game", "Environment not created (already exists): Live"), log);
  }

  @Test
  void addressesExistingObjectsFoundByNameByTheirIds() {
    // An existing environment id with create false becomes an update that keeps its name and
    // locations, and release rel-9 with create false is updated under the ids resolved from Game,
    // the environment id and the name Main.
    assertEquals("#!/bin/bash\nset -e\n"
        + call + " --product_id='" + product + "' --object='env' --task='update' --env_id='" + env + "' --env_name='Live' --publish_location='https://e'"
        + " --source_location='/e' --description='EMPTY_STRING' --update_path_count='0' --delete_protect='false'\n"
        + call + " --product_id='" + product + "' --env_id='" + env + "' --repository_id='" + repo + "' --object='release' --release_id='rel-9'"
        + " --task='update' --notes_location='EMPTY_STRING' --delete_protect='false'\n",
        script("argument.create_product", "true", "argument.cons_product", "Game", "argument.create_env", "false", "argument.cons_env", env,
            "argument.create_repo", "true", "argument.cons_repo", "Main", "argument.create_release", "false", "argument.cons_release", "rel-9"));
    // An existing repository id with create false becomes a repository update that keeps its name
    // Main.
    assertEquals("#!/bin/bash\nset -e\n"
        + call + " --product_id='" + product + "' --env_id='" + env + "' --object='repository' --task='update' --repository_id='" + repo + "'"
        + " --repository_name='Main' --description='EMPTY_STRING' --optional='false' --delete_protect='false'\n",
        script("argument.create_product", "true", "argument.cons_product", "Game", "argument.create_env", "true", "argument.cons_env", "Live",
            "argument.create_repo", "false", "argument.cons_repo", repo, "argument.create_release", "no"));
  }

  @Test
  void updatesKeepingNamesAndLocationsAndDeletes() {
    // Product create false with the description Renamed updates the product and keeps its name
    // Game; the non-numeric update_path_count x comes out as 0; the delete actions produce calls
    // carrying only the object's ids.
    assertEquals("#!/bin/bash\nset -e\n"
        + call + " --object='product' --task='update' --product_id='" + product + "' --product_name='Game' --description='Renamed' --delete_protect='false'\n"
        + call + " --product_id='" + product + "' --object='env' --task='update' --env_id='" + env + "' --env_name='Live' --publish_location='https://e'"
        + " --source_location='/e' --description='EMPTY_STRING' --update_path_count='0' --delete_protect='false'\n"
        + call + " --product_id='" + product + "' --env_id='" + env + "' --object='repository' --task='delete' --repository_id='" + repo + "'\n"
        + call + " --product_id='" + product + "' --env_id='" + env + "' --repository_id='" + repo + "' --object='release' --release_id='rel-9' --task='delete'\n",
        script("argument.create_product", "false", "argument.cons_product", product, "argument.desc_product", "Renamed",
            "argument.create_env", "false", "argument.cons_env", env, "argument.update_path_count", "x",
            "argument.create_repo", "delete", "argument.cons_repo", repo, "argument.create_release", "delete", "argument.cons_release", "rel-9"));
  }

  @Test
  void writesAFailureAsAnEcho() {
    // An environment cannot be created without a product, so the whole script becomes an echo and
    // exit 1, without the bash header.
    assertEquals("echo 'Failed to create/modify env due to missing product.'\nexit 1\n",
        script("argument.create_product", "no", "argument.create_env", "true", "argument.cons_env", "Live"));
    // The unknown action maybe produces no calls, only the Nothing Done echo, and the illegal
    // action is logged.
    assertEquals("#!/bin/bash\nset -e\necho Nothing Done\n", script("argument.create_product", "maybe", "argument.cons_product", "Game"));
    assertEquals(List.of("Illegal Product action: maybe"), log);
  }
}
