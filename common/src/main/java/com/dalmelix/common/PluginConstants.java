/*
 * Shared string constants naming four build runners, each with an identifier, a display name and a
 * description, plus the property keys that runner settings are stored and read under. Fields
 * declared in an interface are implicitly public, static and final, so the explicit modifiers add
 * nothing, and any class can read the constants through the interface name without implementing
 * it.
 */
package com.dalmelix.common;

import org.jetbrains.annotations.NonNls;

/**
 * Silences the IDE inspection that reports declarations with no references.
 */
@SuppressWarnings("UnusedDeclaration")
public interface PluginConstants {
  /**
   * Any implementing class must supply this method, though none of the constants below need an
   * instance to be read.
   */
  PluginConstants getConstants();

	/**
	 * This JetBrains annotation marks the string as not meant for localization; the description
	 * strings do not carry it.
	 */
	@NonNls
	public static final String RUN_TYPE = "solstaRunner";
	@NonNls
	public static final String RUNNER_DISPLAY_NAME = "Solsta Deploy";
	public static final String RUNNER_DESCRIPTION = "Solsta Deploy runner";

	@NonNls
	public static final String PROMOTE_TYPE = "solstaPromoter";
	@NonNls
	public static final String PROMOTE_DISPLAY_NAME = "Solsta Promote";
	public static final String PROMOTE_DESCRIPTION = "Solsta Release Promotion runner";

	@NonNls
	public static final String LAUNCH_ARGS_TYPE = "solstaLaunchArgs";
	@NonNls
	public static final String LAUNCH_ARGS_DISPLAY_NAME = "Solsta Launch Files";
	public static final String LAUNCH_ARGS_DESCRIPTION = "Solsta Configure Launch Files";

	@NonNls
	public static final String SOLSTA_CRUD_TYPE = "solstaCreate";
	@NonNls
	public static final String SOLSTA_CRUD_DISPLAY_NAME = "Solsta CRUD";
	public static final String SOLSTA_CRUD_DESCRIPTION = "Create/Edit/Delete Solsta Products, Environments, and Repositories";

	/**
	 * These two keys carry the teamcity.build prefix, unlike the argument-prefixed keys that
	 * follow, so they sit in the build platform's own parameter namespace.
	 */
	public static final String PROPERTY_SOURCE_PATH = "teamcity.build.workingDir";
	public static final String PROPERTY_VERSION = "teamcity.build.version";
	/**
	 * Every key from here through the release-creation key shares the argument prefix; renaming
	 * any key string would stop it matching values already saved under the old name.
	 */
	public static final String PROPERTY_CERT_DATA = "argument.cert_data";
	public static final String PROPERTY_CERT_NAME = "argument.cert_name";
	public static final String PROPERTY_CONS_CLIENTID = "argument.cons_client_id";
	public static final String PROPERTY_CONS_SECRET = "argument.cons_secret";
	public static final String PROPERTY_SSN_PRODUCT = "argument.cons_product";
	public static final String PROPERTY_SSN_ENV = "argument.cons_env";
	public static final String PROPERTY_SSN_REPO = "argument.cons_repo";
	public static final String PROPERTY_SSN_RELEASE = "argument.cons_release";
	public static final String PROPERTY_SSN_PRODUCT2 = "argument.cons_product2";
	public static final String PROPERTY_SSN_ENV2 = "argument.cons_env2";
	public static final String PROPERTY_SSN_REPO2 = "argument.cons_repo2";
	public static final String PROPERTY_SSN_LOCATION = "argument.cons_location";
	public static final String PROPERTY_SSN_RELEASE_NOTES_URL = "argument.release_notes_url";
	public static final String PROPERTY_PROTECT_RELEASE = "argument.protect_release";
	public static final String PROPERTY_WARNINGS_AS_ERRORS = "argument.warnings_as_errors";
	public static final String PROPERTY_AUTO_CREATE = "argument.auto_create";
	public static final String PROPERTY_LAUNCH_ARGS = "argument.launch_args_json";
	public static final String PROPERTY_HIDDEN_FILES = "argument.hidden_files_json";
	public static final String PROPERTY_SYNC_ATTR = "argument.sync_attributes";
	public static final String PROPERTY_SYNC_TIME = "argument.sync_timestamps";
	public static final String PROPERTY_VERBOSE_LOGGING = "argument.verbose_logging";
	public static final String PROPERTY_EXECUTABLE_FILES = "argument.executable_files_json";
	public static final String PROPERTY_INCLUDED_FILES = "argument.included_files_json";
	public static final String PROPERTY_EXCLUDED_FILES = "argument.excluded_files_json";
	public static final String PROPERTY_CREATE_PRODUCT = "argument.create_product";
	public static final String PROPERTY_DESC_PRODUCT = "argument.desc_product";
	public static final String PROPERTY_PROTECT_PRODUCT = "argument.protect_product";
	public static final String PROPERTY_CREATE_ENV = "argument.create_env";
	public static final String PROPERTY_DESC_ENV = "argument.desc_env";
	public static final String PROPERTY_PROTECT_ENV = "argument.protect_env";
	public static final String PROPERTY_UPDATE_PATH_COUNT = "argument.update_path_count";
	public static final String PROPERTY_CREATE_REPO = "argument.create_repo";
	public static final String PROPERTY_DESC_REPO = "argument.desc_repo";
	public static final String PROPERTY_PROTECT_REPO = "argument.protect_repo";
	public static final String PROPERTY_OPTIONAL = "argument.optional";
	public static final String PROPERTY_CREATE_RELEASE = "argument.create_release";
	/**
	 * This is the only key with neither the argument nor the teamcity.build prefix.
	 */
	public static final String CONFIGPARAM_SSN_LOG_PATH = "ssn.log";
}
