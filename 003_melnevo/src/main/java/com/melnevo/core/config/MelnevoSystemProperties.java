package com.melnevo.core.config;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemProperties;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Contains configuration options that are configured as system properties.
 */
public class MelnevoSystemProperties {

	/** The logger to use. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * All members are static, so instances are never needed.
	 */
	private MelnevoSystemProperties() {
		// private constructor to prevent instantiation of utility class
	}

	/** Portal id used for the chat support. */
	public static final SystemPropertyOptional<Integer> HUBSPOT_CHAT_PORTAL_ID =
			SystemProperty.ofInteger("com.melnevo.chat-support.portal-id").asOptional();

	/** Whether the backup import uses the system charset. */
	public static final SystemPropertyOptional<Boolean> BACKUP_IMPORT_USE_SYSTEM_CHARSET =
			SystemProperty.ofBoolean("com.melnevo.backup.import.use-system-charset").asOptional();

	/** Page size used when fetching Polarion work items. */
	public static final SystemProperty<Integer> POLARION_WORKITEM_PAGINATION_SIZE =
			SystemProperty.ofInteger("com.melnevo.polarion.workitem_pagination_size").withDefault(100);

	/**
	 * Determines the number of minutes a session may stay idle and unused. If a session receives no requests for this
	 * number of minutes, the session will expire on its own and the user will have to re-enter their username and
	 * password to continue using Melnevo.
	 * <p>
	 * Note that this is related to but independent of the refresh tokens used by the
	 * {@link BearerTokenAuthenticationFilter}.
	 * <p>
	 * Note that refresh token cookies will be given a 'max-age' value to make the browser purge the cookie in order
	 * for the user to be redirected to the login page.
	 */
	public static final SystemProperty<Integer> SESSION_IDLE_TIMEOUT_DURATION =
			SystemProperty.ofInteger("com.melnevo.session-idle-timeout").withDefault(90);

	/**
	 * Determines the maximum number of hours for which a session is valid. After this period, the user will have to
	 * re-enter their username and password to continue using Melnevo. If
	 * {@value #SESSION_IDLE_TIMEOUT_DURATION} is reached before this limit, the session will expire due to
	 * inactivity.
	 */
	public static final SystemProperty<Integer> SESSION_MAX_DURATION =
			SystemProperty.ofInteger("com.melnevo.session-timeout").withDefault(8);

	/**
	 * Determines the minimum number of minutes before the session is considered expired when the user makes a
	 * request. This is to avoid the session being considered expired if the user is actively using Melnevo but
	 * without making any requests to the server. Note that this means the actual session expiration might be longer
	 * than the configured value but still between this and
	 * {@link MelnevoSystemProperties#SESSION_MAX_DURATION} minus the time since the last request.
	 *
	 * @see MelnevoSystemProperties#SESSION_IDLE_TIMEOUT_DURATION
	 */
	public static final SystemProperty<Integer> SESSION_EXPIRATION_UPDATE_TIME =
			SystemProperty.ofInteger("com.melnevo.session-expiration-update-time").withDefault(60);

	/** Controls whether authentication is disabled or not. */
	public static final SystemProperty<Boolean> AUTHENTICATION_DISABLED =
			SystemProperty.ofBoolean("com.melnevo.dev.disable-authentication");

	/**
	 * When set disables SSL verification.
	 */
	public static final SystemProperty<Boolean> DISABLE_SSL_CERTIFICATE_VALIDATION =
			SystemProperty.ofBoolean("com.melnevo.disable-ssl-certificate-validation");

	/**
	 * Contains the max duration in minutes of the generated temporary API token that is generated for bearer API tokens
	 */
	public static final SystemProperty<Integer> BEARER_API_TOKEN_MAX_DURATION_MINUTES =
			SystemProperty.ofInteger("com.melnevo.core.authenticate.bearer.api.max-duration-minutes").withDefault(60);

	/**
	 * Regions that should be added to the standard regions when parsing region names of AWS S3 buckets.
	 */
	public static final SystemProperty<String> CUSTOM_AWS_REGIONS = SystemProperty.ofString("com.melnevo.aws.custom_regions");

	/** The AWS region to use. */
	public static final SystemPropertyOptional<String> AWS_REGION =
			SystemProperty.ofString("com.melnevo.aws.region").asOptional();

	/** Request timeout in seconds for S3 requests. */
	public static final SystemPropertyOptional<Integer> S3_REQUEST_TIMEOUT_SECONDS =
			SystemProperty.ofInteger("com.melnevo.aws.s3.request_timeout").asOptional();

	/** Size of the thread pool used for S3 access. */
	public static final SystemPropertyOptional<Integer> S3_THREAD_POOL_SIZE =
			SystemProperty.ofInteger("com.melnevo.aws.s3.thread_pool_size").asOptional();

	/**
	 * When set to true disables the cleanup of the GitHub check runs after a delay.
	 */
	public static final SystemProperty<Boolean> FORCE_DISABLE_GITHUB_CHECK_RUN_CLEANUP =
			SystemProperty.ofBoolean("com.melnevo.github.disable-check-run-cleanup");

	/**
	 * When set to {@code true} (the default) forced pushes (and similar operations) are detected and old, "removed"
	 * commits are kept in case they become relevant again when a merge is performed or a previous force push is
	 * reverted.
	 * <p>
	 * Setting this to {@code false} is a memory optimization that likely does not do much since the libgit2 maintains
	 * a cache of all objects read anyway, even though that is configurable. The main, dangerous speedup this enables
	 * is that we do not need to call checkout to update the files of a commit we discover later that is already named
	 * by a previous {@code git log} call. For Git that will at most mean that older versions of files are shown.
	 * However, for an S3 it will mean the S3 object has not been rewritten for the previous call, which means the
	 * upload will result in out-of-date data.
	 * <p>
	 * Only set this to {@code false} when you are sure that it is okay not to reset the files of a commit once they
	 * have been named by a previous commit, i.e. git history is strictly append only.
	 */
	public static final SystemProperty<Boolean> GIT_KEEP_RESURRECTED_BRANCH_HISTORY =
			SystemProperty.ofBoolean("com.melnevo.git.keep_resurrected_branch_history").withDefault(true);

	/**
	 * List of all the branches that the merge request detection should exclude.
	 * <p>
	 * A pull request is detected based on commit names. For this we currently use GitHub API call
	 * ({@code GET /commits/:commitName/pulls}) which gives an array of possible pull requests. We consider the first
	 * one with the state "open" that isn't based on any of the excluded branches.
	 */
	public static final SystemPropertyOptional<List<String>> EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES =
			SystemPropertyOptional.of("com.melnevo.mergerequest.excluded_source_branches", value -> StringUtils.splitToList(value, ","));

	/**
	 * Used to supply a simplified substitute rule when transforming branch names from CI/CD pipelines messages or environment variables. If defined this will be applied before
	 * a default transformation is applied, otherwise only the default transformation will be applied. See {@link com.melnevo.core.util.BranchNameUtils#BRANCH_NAME_TRANSFORMATION_RULES}
	 */
	public static final SystemPropertyOptional<Pattern> GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_PATTERN =
			SystemPropertyOptional.ofPattern("com.melnevo.git.message-parser.branch-transformation.pattern");

	/**
	 * Used to supply a simplified substitute replacement for the pattern when transforming branch names from CI/CD pipelines messages or environment variables, if the pattern is
	 * defined. See {@link com.melnevo.core.util.BranchNameUtils#BRANCH_NAME_TRANSFORMATION_RULES}.
	 */
	public static final SystemProperty<String> GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_REPLACEMENT =
			SystemProperty.ofString("com.melnevo.git.message-parser.branch-transformation.replacement");

	/**
	 * Sets the maximum number of threads that a worker will use to parallelize the execution of jobs that are
	 * triggered by another job (like a PostProcessingTask after an AnalysisTask or a GatekeeperCheck after a
	 * PostProcessingTask)
	 */
	public static final SystemProperty<Integer> MAX_TRIGGER_PARALLEL_THREADS =
			SystemProperty.ofInteger("com.melnevo.supporting-workers.max").withDefault(4);

	/**
	 * Disables parallelization for all project ids matched by the pattern; instead, all triggered jobs are executed in
	 * sequence.
	 */
	public static final SystemPropertyOptional<Pattern> DISABLED_TRIGGER_PARALLELIZATION =
			SystemPropertyOptional.ofPattern("com.melnevo.supporting-workers.disabled-for");

	/**
	 * Whether to enable verifying AI findings in the AI merge request review.
	 */
	public final static SystemProperty<Boolean> AI_REVIEW_VERIFY_FINDINGS =
			SystemProperty.ofBoolean("com.melnevo.ai.merge-request-review.verify-findings").withDefault(true);

	/**
	 * Whether to enable consolidating AI findings in the AI merge request review.
	 */
	public final static SystemProperty<Boolean> AI_REVIEW_CONSOLIDATE_FINDINGS =
			SystemProperty.ofBoolean("com.melnevo.ai.merge-request-review.consolidate-findings").withDefault(true);

	/**
	 * If set to true enforces the creation of an initial admin user
	 */
	public static final SystemProperty<Boolean> FORCE_ADMIN_CREATION =
			SystemProperty.ofBoolean("com.melnevo.force-create-admin");

	/**
	 * If set to true prevents admin users from being created
	 */
	public static final SystemProperty<Boolean> PREVENT_ADMIN_CREATION =
			SystemProperty.ofBoolean("com.melnevo.dev.prevent-create-admin");

	/**
	 * Timeout after which to abort jobs for running {@code composer}.
	 * A value of {@link Duration#ZERO} means no timeout.
	 */
	public static final SystemProperty<Duration> COMPOSER_TIMEOUT =
			SystemProperty.of("com.melnevo.php.composer.timeout", Duration::parse, Duration.ZERO);

	/**
	 * Timeout after which to abort jobs for running {@code phpstan}.
	 * A value of {@link Duration#ZERO} means no timeout.
	 */
	public static final SystemProperty<Duration> PHPSTAN_TIMEOUT =
			SystemProperty.of("com.melnevo.php.phpstan.timeout", Duration::parse, Duration.ZERO);

	/**
	 * Regex used to extract requirement IDs from CSV data.
	 */
	public static final SystemPropertyOptional<String> REQUIREMENTS_CSV_ID_PATTERN =
			SystemProperty.ofString("com.melnevo.requirements-csv.pattern").asOptional();

	/**
	 * Timeout after which to abort jobs for running {@code swiftlint}.
	 * Defaults to 10 minutes.
	 */
	public static final SystemProperty<Duration> SWIFTLINT_TIMEOUT =
			SystemProperty.of("com.melnevo.swiftlint.timeout", Duration::parse, Duration.ofMinutes(10));

	/**
	 * Defines how often the Azure DevOps client should retry a request if it times out
	 */
	public static final SystemProperty<Integer> AZURE_DEVOPS_RETRY_ATTEMPTS =
			SystemProperty.ofInteger("azure-devops.timeout-retry.attempts").withDefault(5);

	/**
	 * Defines how much time there is in between retries (in millis) if an Azure DevOps request times out
	 */
	public static final SystemProperty<Integer> AZURE_DEVOPS_RETRY_DELAY_MILLIS =
			SystemProperty.ofInteger("azure-devops.timeout-retry.delay-millis").withDefault(1000);

	/**
	 * Sets the maximum number of paths that TFS connector should parse with as a single input to the history query.
	 * In practice, this means it will limit the number of commands in client option /item when executing {@code tf view} command.
	 * Entries in /item are separated with ;. 7000 entries is about 500 kbytes.
	 */
	public static final SystemProperty<Integer> TFS_MAXIMUM_NUMBER_OF_PATHS_IN_SINGLE_REQUEST =
			SystemProperty.ofInteger("com.melnevo.tfs.max-number-of-paths-in-single-request").withDefault(7000);

	/**
	 * Configuration for a custom Semgrep executable installation path when using WSL. Defaults to
	 * {@code /home/melnevo/.local/bin/semgrep}.
	 */
	public static final SystemProperty<String> SEMGREP_WSL_EXECUTABLE_INSTALL_PATH =
			SystemProperty.ofString("com.melnevo.semgrep.wsl.executable.path").withDefault("/home/melnevo/.local/bin/semgrep");

	/**
	 * Configures a list of pull request (IDs) that should not be annotated with comments even if they have cached
	 * findings available. The format of each pull request is `&lt;branch&gt;:&lt;pull-request-id&gt;`.
	 */
	public static final SystemPropertyOptional<String> IGNORED_PULL_REQUESTS =
			SystemProperty.ofString("com.melnevo.ignored-pull-requests").asOptional();

	/**
	 * Path to the Helm executable to use when deploying with a version of Helm installed on the server.
	 */
	public static final SystemProperty<String> HELM_EXE_PATH
			= SystemProperty.ofString("com.melnevo.worker.helm-executable").withDefault("helm");

	/**
	 * Path to the Kustomize executable to use when deploying with a version of Kustomize installed on the server.
	 */
	public static final SystemProperty<String> KUSTOMIZE_EXE_PATH
			= SystemProperty.ofString("com.melnevo.worker.kustomize-executable").withDefault("kustomize");

	/**
	 * URI to dynamically overwrite the external storage URI for projects.
	 * <p>
	 * If only a single external database or s3 bucket is used for all projects, this system property might be helpful.
	 */
	public static final SystemPropertyOptional<String> OVERWRITE_EXTERNAL_STORAGE_URI =
			SystemProperty.ofString("com.melnevo.external-storage.overwrite.uri").asOptional();

	/**
	 * Interval at which an external storage backend is polled whether it is still available.
	 */
	public static final SystemProperty<Duration> EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL =
			SystemProperty.of("com.melnevo.external-storage.polling-interval", Duration::parse, Duration.ofDays(1));

	/**
	 * Configures a list of projects that should not use the approximate matching strategy for findings tracking and always use the exact matching strategy.
	 */
	public static final SystemPropertyOptional<Pattern> DISABLED_FINDINGS_TRACKING_APPROXIMATE_MATCHING_STRATEGY =
			SystemPropertyOptional.ofPattern("com.melnevo.findings-tracking-matching.disabled-for");

	/**
	 * Configures the batch size used for tracking findings.
	 */
	public static final SystemProperty<Integer> FINDING_TRACKING_BATCH_SIZE =
			SystemProperty.ofInteger("com.melnevo.findings-tracking.batch-size").withDefault(2000);

	/**
	 * Enables strict matching of findings they have to be exactly equal without any matching on a per-file basis.
	 */
	public static final SystemProperty<Boolean> STRICT_INSTANCE_COMPARISON_FINDING_MATCHING =
			SystemProperty.ofBoolean("com.melnevo.instance-comparison.findings.strict");

	/**
	 * The core pool size for the thread pool used for parallelizing Prometheus queries and keeps alive until
	 * {@link #PROMETHEUS_PARALLELISM_MAXIMUM_POOL_SIZE} threads are reached.
	 */
	public static final SystemProperty<Integer> PROMETHEUS_PARALLELISM_CORE_POOL_SIZE =
			SystemProperty.ofInteger("com.melnevo.service.prometheus.core-pool-size").withDefault(1);

	/**
	 * The maximum pool size for the thread pool used for parallelizing Prometheus queries.
	 */
	public static final SystemProperty<Integer> PROMETHEUS_PARALLELISM_MAXIMUM_POOL_SIZE =
			SystemProperty.ofInteger("com.melnevo.service.prometheus.maximum-pool-size").withDefault(10);

	/** Comma-separated list of columns shown for findings in the security view. */
	public static final SystemPropertyOptional<List<String>> SECURITY_VIEW_FINDINGS_COLUMNS =
			SystemPropertyOptional.of("com.melnevo.security-view.findings-columns", value -> StringUtils.splitToList(value, ","));

	/** Comma-separated list of columns shown for violations in the security view. */
	public static final SystemPropertyOptional<List<String>> SECURITY_VIEW_VIOLATIONS_COLUMNS =
			SystemPropertyOptional.of("com.melnevo.security-view.violations-columns", value -> StringUtils.splitToList(value, ","));

	/**
	 * By default no pre-emptive rate limiting delay between requests
	 */
	public static final SystemProperty<Duration> PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_DEFAULT =
			SystemProperty.of("com.melnevo.pre-emptive-rate-limiting-delay-millis.default",
					MelnevoSystemProperties::parsePreEmptiveRateLimitingString, Duration.ofSeconds(0));

	/**
	 * System property to configure pre-emptive rate limiting delays per resource (e.g. github).
	 * Look up delays for values configured in {@link RateLimitableResource}.
	 */
	public static final SystemProperty<Map<RateLimitableResource, Duration>> PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_PER_RESOURCE =
			SystemProperty.of("com.melnevo.pre-emptive-rate-limiting-delay-millis.per-resource",
					MelnevoSystemProperties::parsePreEmptiveRateLimitingPerResource, Collections.emptyMap());


	/**
	 * Will override the external storage settings for deleting partitions during an upload. The values given will override the settings configured in the UI. See
	 * {@link ExternalStorageProjectConfig#deleteIrrelevantPartitions}.
	 */
	public static final SystemProperty<Map<PublicProjectId, Boolean>> ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE_BY_PROJECT =
			SystemProperty.of("com.melnevo.enable-delete-partitions-storage-backend-by-project",
					MelnevoSystemProperties::parseDeletePartitionsPerProjectSetting, Collections.emptyMap());


	/** Number of files passed to abaplint in a single batch. */
	public static final SystemPropertyOptional<Integer> ABAPLINT_FILE_BATCH_SIZE =
			SystemProperty.ofInteger("com.melnevo.abaplint-file-batch-size").asOptional();

	/** Maximum old space size of the Node process running abaplint. */
	public static final SystemPropertyOptional<Integer> ABAPLINT_NODE_MAX_OLD_SPACE_SIZE =
			SystemProperty.ofInteger("com.melnevo.abaplint-node-max-old-space-size").asOptional();

	/**
	 * This value is used as start value for initializing LinkedHashSets when parsing
	 * {@link com.melnevo.client.CoverageFile} instances.
	 */
	public static final SystemProperty<Integer> TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST =
			SystemProperty.ofInteger("com.melnevo.analysis-report.testwise-coverage.max-expected-paths-per-test").withDefault(1024);

	/** Length of the preview shown for external reports. */
	public static final SystemProperty<Integer> EXTERNAL_REPORT_PREVIEW_LENGTH =
			SystemProperty.ofInteger("com.melnevo.external-report.preview-length").withDefault(500);

	/** Location from which a storage snapshot is loaded. */
	public static final SystemPropertyOptional<String> STORAGE_SNAPSHOT_LOAD_LOCATION =
			SystemProperty.ofString("com.melnevo.snapshot-backup.load-location").asOptional();

	/** File containing the AWS access key id. */
	public static final SystemPropertyOptional<Path> AWS_ACCESS_KEY_ID_FILE =
			SystemProperty.of("com.melnevo.s3.access.id.file", Path::of, null).asOptional();

	/** File containing the AWS secret access key. */
	public static final SystemPropertyOptional<Path> AWS_SECRET_ACCESS_KEY_FILE =
			SystemProperty.of("com.melnevo.s3.access.secret.file", Path::of, null).asOptional();

	/**
	 * BullsEye CFG backup file's memory usage limit. If it's exceeded (when serializing the backup file), it's put
	 * into an onDisk {@code MVMap} instead.
	 */
	public static final SystemProperty<Integer> BULLSEYE_MAX_CACHED_CFG_MEGABYTES =
			SystemProperty.ofInteger("com.melnevo.bullseye.max-cached-cfg-megabytes").withDefault(250);

	/**
	 * Parses "projectId:value" pairs separated by commas, for example "p1:true,p2:keep". Empty
	 * input gives an empty map.
	 */
	private static Map<PublicProjectId, Boolean> parseDeletePartitionsPerProjectSetting(String systemProperty) {
		if (StringUtils.isEmpty(systemProperty)) {
			return Collections.emptyMap();
		}

		Map<PublicProjectId, Boolean> deletePartitionsWithoutUploadsPerProjectSettings = new HashMap<>();
		List<String> singleProjectConfigurations = StringUtils.splitToList(systemProperty, ",");
		for (String singleProjectConfiguration : singleProjectConfigurations) {
			// As with the rate limiting entries, each entry must have exactly one ':' with a
			// non-empty value after it, so project ids cannot contain ':'.
			String[] parts = singleProjectConfiguration.split(":");
			CCSMAssert.isTrue(parts.length == 2, () -> String.format("Entry '%s' must contain exactly one ':' separator", singleProjectConfiguration));

			PublicProjectId projectId = new PublicProjectId(parts[0]);
			// Unlike the assertion above, an unknown value throws IllegalArgumentException.
			// readSystemPropertyValue catches it, so one bad entry discards the whole map and the
			// empty default is used.
			boolean deletePartitionsWithoutUploads = parseEnableDeletePartitionsWithoutExternalUploadsConfigValue(parts[1], projectId);
			// A project listed twice keeps its last value.
			deletePartitionsWithoutUploadsPerProjectSettings.put(projectId, deletePartitionsWithoutUploads);
		}
		return deletePartitionsWithoutUploadsPerProjectSettings;
	}

	/**
	 * Converts a plain millisecond count into a Duration, for example "250" becomes 250 ms. Empty,
	 * negative or non-numeric input returns null instead of throwing, which makes the caller fall
	 * back or skip the entry.
	 */
	private static Duration parsePreEmptiveRateLimitingString(String durationInMillis) {
		if (StringUtils.isEmpty(durationInMillis)) {
			return null;
		}
		try {
			// Long.parseLong accepts no surrounding whitespace, so " 250" is rejected as invalid
			// here.
			long millis = Long.parseLong(durationInMillis);
			// Zero is accepted and means no delay. Only values below zero are ignored.
			if (millis < 0) {
				LOGGER.warn("Ignoring negative pre-emptive rate limiting delay: {}", durationInMillis);
				return null;
			}
			return Duration.ofMillis(millis);
		} catch (NumberFormatException e) {
			LOGGER.warn("Ignoring invalid pre-emptive rate limiting delay: {}", durationInMillis, e);
			return null;
		}
	}

	/**
	 * Parses "resource:millis" pairs separated by commas, for example "github:500,gitlab:200".
	 * This gives a map with 500 ms and 200 ms entries. Empty input gives an empty map.
	 */
	private static Map<RateLimitableResource, Duration> parsePreEmptiveRateLimitingPerResource(String systemProperty) {
		if (StringUtils.isEmpty(systemProperty)) {
			return Collections.emptyMap();
		}

		Map<RateLimitableResource, Duration> preEmptiveRateLimitingPerResource = new HashMap<>();
		List<String> singleResourceConfigurations = StringUtils.splitToList(systemProperty, ",");
		for (String singleResourceConfiguration : singleResourceConfigurations) {
			// Splitting on ':' means a resource name cannot contain ':'. "a:b:1" gives three parts
			// and fails the assertion. "a:" gives only one part, because split drops trailing
			// empty strings, so it fails as well.
			String[] parts = singleResourceConfiguration.split(":");
			CCSMAssert.isTrue(parts.length == 2,
					() -> String.format("Entry '%s' must contain exactly one ':' separator", singleResourceConfiguration));
			// An entry with an invalid or negative delay is skipped with a warning, while the
			// other entries are still applied.
			Duration duration = parsePreEmptiveRateLimitingString(parts[1]);
			if (duration == null) {
				continue;
			}

			// If a resource appears twice, the later entry overwrites the earlier one.
			preEmptiveRateLimitingPerResource.put(new RateLimitableResource(parts[0]), duration);
		}

		// The map is wrapped unmodifiable because every getValue call hands out the parsed result.
		return UnmodifiableMap.of(preEmptiveRateLimitingPerResource);
	}

	private static boolean parseEnableDeletePartitionsWithoutExternalUploadsConfigValue(String configValue,
			PublicProjectId projectId) {
		boolean deletePartitions;
		// Only the value is trimmed and lower-cased, so "TRUE" and " Keep " are accepted. The
		// project id in parts[0] is used exactly as written, including any spaces.
		switch (configValue.trim().toLowerCase()) {
			// "remove" and "delete" are accepted as synonyms for true, and "keep" as a synonym for
			// false.
			case "true", "remove", "delete" -> deletePartitions = true;
			case "false", "keep" -> deletePartitions = false;
			default -> throw new IllegalArgumentException(
					"Invalid value '%s' for project '%s' in system property '%s'. Expected 'true/remove/delete' or 'false/keep'."
							.formatted(configValue, projectId, ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE_BY_PROJECT.getName()));
		}
		return deletePartitions;
	}

	/**
	 * Represents a system property that can be accessed through the {@link MelnevoSystemProperties} class.
	 *
	 * @param <T> the type of the system property.
	 */
	public static final class SystemProperty<T> extends SystemPropertyBase<T> {

		/**
		 * This default is returned whenever the property has no usable value, so getValue never
		 * needs to return null for properties built through ofInteger, ofBoolean or ofString.
		 */
		private final @NonNull T defaultValue;

		private SystemProperty(@NonNull String name, @NonNull Function<String, T> converter,
							   @NonNull T defaultValue) {
			super(name, converter);
			this.defaultValue = defaultValue;
		}

		/**
		 * Returns a new instance with the same name and converter. Only the instance that this
		 * call returns, and that is stored in the field, carries the new default.
		 */
		public SystemProperty<T> withDefault(@NonNull T defaultValue) {
			return new SystemProperty<>(name, converter, defaultValue);
		}

		/* Returns the system property's value or, if unset, the default value. */
		public @NonNull T getValue() {
			// The default is used when the property is unset, cannot be parsed, or its converter
			// returns null. For example, "abc" for an integer property with withDefault(100) gives
			// 100, not an exception.
			return readSystemPropertyValue().orElse(defaultValue);
		}

		/** {@inheritDoc} * */
		@Override
		public String toString() {
			return name + ": " + getValue();
		}

		/**
		 * Integer::decode also accepts hex and octal forms. For example, "0x10" and "020" both
		 * give 16. Unset or invalid values give 0 unless withDefault overrides that.
		 */
		private static SystemProperty<Integer> ofInteger(String name) {
			return of(name, Integer::decode, 0);
		}

		/**
		 * Boolean::parseBoolean never throws. Any value other than a case-insensitive "true"
		 * becomes false, so a typo silently disables the flag.
		 */
		private static SystemProperty<Boolean> ofBoolean(String name) {
			return of(name, Boolean::parseBoolean, false);
		}

		/**
		 * Strings pass through unchanged. An unset property reads as "" rather than null.
		 */
		private static SystemProperty<String> ofString(String name) {
			return of(name, Function.identity(), "");
		}

		private static <T> SystemProperty<T> of(String name, Function<String, T> converter,
												@NonNull T defaultValue) {
			return new SystemProperty<>(name, converter, defaultValue);
		}

		/** Converts this instance to an {@link SystemPropertyOptional}. */
		public SystemPropertyOptional<T> asOptional() {
			// The default is dropped, so the optional form reports an unset or unparsable property
			// as empty instead of substituting a value.
			return new SystemPropertyOptional<>(name, converter);
		}

	}

	/**
	 * Represents a system property that can be accessed through the {@link MelnevoSystemProperties} class.
	 *
	 * @param <T> the type of the system property.
	 */
	public static final class SystemPropertyOptional<T> extends SystemPropertyBase<T> {
		private SystemPropertyOptional(@NonNull String name, @NonNull Function<String, T> converter) {
			super(name, converter);
		}

		private static <T> SystemPropertyOptional<T> of(String name, Function<String, T> converter) {
			return new SystemPropertyOptional<>(name, converter);
		}

		private static SystemPropertyOptional<Pattern> ofPattern(String name) {
			// An invalid regex is reported through readSystemPropertyValue's error log and then
			// reads as empty, which leaves the pattern-based feature unrestricted.
			return new SystemPropertyOptional<>(name, Pattern::compile);
		}

		/** {@inheritDoc} * */
		@Override
		public String toString() {
			// Prints "null" for an empty value, to keep the output readable when properties are
			// listed.
			return name + ": " + getValue().map(Object::toString).orElse("null");
		}

		/** Get the optional value. */
		public Optional<T> getValue() {
			return readSystemPropertyValue();
		}
	}

	/**
	 * Holds only the name and the converter. Each subclass decides how an absent value is
	 * reported, either as a default or as an empty Optional.
	 */
	private static abstract class SystemPropertyBase<T> {
		protected final String name;
		protected final Function<String, T> converter;

		protected SystemPropertyBase(@NonNull String name, @NonNull Function<String, T> converter) {
			this.name = name;
			this.converter = converter;
		}

		public String getName() {
			return name;
		}

		/**
		 * Reads the system property's value by trying to convert it from a string using the provided converter. Returns
		 * the result as an optional.
		 * <p>
		 * Unparsable values are handled by logging an error and returning an empty optional.
		 */
		protected Optional<T> readSystemPropertyValue() {
			// The property is read again on every call, not cached, so a change made through
			// setValue is seen by the next getValue.
			String property = SystemProperties.get(name);
			T value = null;
			// An unset property never reaches the converter, so converters only ever see non-null
			// strings.
			if (property != null) {
				// Any RuntimeException from the converter is caught here. That covers
				// NumberFormatException from Integer::decode, PatternSyntaxException from
				// Pattern::compile and DateTimeParseException from Duration::parse. A malformed
				// value is therefore logged and treated as unset instead of failing the caller.
				try {
					value = converter.apply(property);
				} catch (RuntimeException e) {
					LOGGER.error("Unable to parse \"{}\" value \"{}\"", name, property, e);
				}
			}
			// A converter that returns null also yields an empty Optional.
			// parsePreEmptiveRateLimitingString uses this to make an ignored value fall back to
			// the default.
			return Optional.ofNullable(value);
		}

		/**
		 * Set the value of this property, for use in tests only.
		 */
		@TestOnly
		public void setValue(@Nullable String value) {
			// This writes the global system property, so the change affects every reader in the
			// same JVM until it is reset.
			SystemProperties.set(name, value);
		}

	}
}
