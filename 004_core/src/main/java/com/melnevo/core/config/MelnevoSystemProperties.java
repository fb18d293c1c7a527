package com.melnevo.core.config;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** List of system properties. */
public class MelnevoSystemProperties {

	private static final Logger LOGGER = LogManager.getLogger();

	private MelnevoSystemProperties() {
	}

	/** HubSpot ID for the Melnevo chat support plugin. */
	public static final SystemPropertyOptional<Integer> HUBSPOT_CHAT_PORTAL_ID = SystemProperty.ofInteger(
			"com.melnevo.chat-support.portal-id").asOptional();

	/**
	 * Without a default, this reads as empty when unset, leaving the charset choice to the caller.
	 */
	public static final SystemPropertyOptional<Boolean> BACKUP_IMPORT_USE_SYSTEM_CHARSET = SystemProperty.ofBoolean(
			"com.melnevo.backup.import.use-system-charset").asOptional();

	public static final SystemProperty<Integer> POLARION_WORKITEM_PAGINATION_SIZE = SystemProperty.ofInteger(
			"com.melnevo.polarion.workitem_pagination_size").withDefault(100);

	/**
	 * Defaults to 90 when unset or unparseable.
	 */
	public static final SystemProperty<Integer> SESSION_IDLE_TIMEOUT_DURATION = SystemProperty.ofInteger(
			"com.melnevo.session-idle-timeout").withDefault(90);

	/**
	 * Defaults to 8 when unset or unparseable.
	 */
	public static final SystemProperty<Integer> SESSION_MAX_DURATION = SystemProperty.ofInteger(
			"com.melnevo.session-timeout").withDefault(8);

	/**
	 * Defaults to 60 when unset or unparseable.
	 */
	public static final SystemProperty<Integer> SESSION_EXPIRATION_UPDATE_TIME = SystemProperty.ofInteger(
			"com.melnevo.session-expiration-update-time").withDefault(60);

	/** Disables authentication for development purposes. */
	public static final SystemProperty<Boolean> AUTHENTICATION_DISABLED = SystemProperty.ofBoolean(
			"com.melnevo.dev.disable-authentication");

	/** Configures additional AWS regions (comma-separated). */
	public static final SystemProperty<String> CUSTOM_AWS_REGIONS = SystemProperty.ofString(
			"com.melnevo.aws.custom_regions");

	/** Overrides the AWS region for S3 access. */
	public static final SystemPropertyOptional<String> AWS_REGION = SystemProperty.ofString(
			"com.melnevo.aws.region").asOptional();

	/** Overrides the request timeout (in seconds) for S3 access. */
	public static final SystemPropertyOptional<Integer> S3_REQUEST_TIMEOUT_SECONDS = SystemProperty.ofInteger(
			"com.melnevo.aws.s3.request_timeout").asOptional();

	/** Comma-separated list of columns shown for findings in the security view. */
	public static final SystemPropertyOptional<List<String>> SECURITY_VIEW_FINDINGS_COLUMNS =
			new SystemPropertyOptional<>(SystemProperty.of("com.melnevo.security-view.findings-columns",
					value -> StringUtils.splitToList(value, ","), null));

	/** Comma-separated list of columns shown for violations in the security view. */
	public static final SystemPropertyOptional<List<String>> SECURITY_VIEW_VIOLATIONS_COLUMNS =
			new SystemPropertyOptional<>(SystemProperty.of("com.melnevo.security-view.violations-columns",
					value -> StringUtils.splitToList(value, ","), null));

	/**
	 * Interval at which an external storage backend is polled whether it is still available.
	 */
	public static final SystemProperty<Duration> EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL =
			SystemProperty.of("com.melnevo.external-storage.polling-interval", Duration::parse, Duration.ofDays(1));

	/**
	 * When set disables SSL verification.
	 */
	public static final SystemProperty<Boolean> DISABLE_SSL_CERTIFICATE_VALIDATION =
			SystemProperty.ofBoolean("com.melnevo.disable-ssl-certificate-validation");

	/**
	 * Forcefully disables check run cleanup for GitHub check runs associated with
	 * Melnevo as a check suite.
	 */
	public static final SystemProperty<Boolean> FORCE_DISABLE_GITHUB_CHECK_RUN_CLEANUP = SystemProperty.ofBoolean(
			"com.melnevo.github.disable-check-run-cleanup");

	/**
	 * Unlike the other boolean properties, this one defaults to true.
	 */
	public static final SystemProperty<Boolean> GIT_KEEP_RESURRECTED_BRANCH_HISTORY = SystemProperty.ofBoolean(
			"com.melnevo.git.keep_resurrected_branch_history").withDefault(true);

	/**
	 * Comma-separated list of source branch names that should be excluded when fetching
	 * pull requests from Git providers.
	 */
	public static final SystemPropertyOptional<List<String>> EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES = SystemProperty.of(
			"com.melnevo.mergerequest.excluded_source_branches", value -> StringUtils.splitToList(value, ","),
			null).asOptional();

	/**
	 * The regex pattern to apply branch transformations for the git message parser.
	 * <p>
	 * Branch transformations extract certain parts of branch names as Melnevo
	 * partitions.
	 */
	public static final SystemProperty<Pattern> GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_PATTERN = SystemProperty.ofPattern(
			"com.melnevo.git.message-parser.branch-transformation.pattern");

	/**
	 * The replacement string for {@link #GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_PATTERN}.
	 */
	public static final SystemProperty<String> GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_REPLACEMENT = SystemProperty.ofString(
			"com.melnevo.git.message-parser.branch-transformation.replacement");

	/**
	 * The number of threads that can execute supporting tasks during trigger/upload
	 * processing simultaneously.
	 */
	public static final SystemProperty<Integer> MAX_TRIGGER_PARALLEL_THREADS = SystemProperty.ofInteger(
			"com.melnevo.supporting-workers.max").withDefault(4);

	/**
	 * (optional) Disables parallelization of supporting tasks for the given project
	 * id pattern.
	 */
	public static final SystemPropertyOptional<Pattern> DISABLED_TRIGGER_PARALLELIZATION = SystemProperty.ofPattern(
			"com.melnevo.supporting-workers.disabled-for").asOptional();

	/**
	 * A flag to enable admin creation even if an admin exists already.
	 */
	public static final SystemProperty<Boolean> FORCE_ADMIN_CREATION = SystemProperty.ofBoolean(
			"com.melnevo.force-create-admin");

	/**
	 * A flag to prevent creating the admin user.
	 */
	public static final SystemProperty<Boolean> PREVENT_ADMIN_CREATION = SystemProperty.ofBoolean(
			"com.melnevo.dev.prevent-create-admin");

	/**
	 * Allows setting a system-wide max time for any run of
	 * {@code composer}. A value of {@link Duration#ZERO} deactivates any
	 * timeout.
	 */
	public static final SystemProperty<Duration> COMPOSER_TIMEOUT = SystemProperty.of("com.melnevo.php.composer" +
			".timeout", Duration::parse, Duration.ZERO);

	/**
	 * Allows setting a system-wide max time for any run of
	 * {@code phpstan}. A value of {@link Duration#ZERO} deactivates any
	 * timeout.
	 */
	public static final SystemProperty<Duration> PHPSTAN_TIMEOUT = SystemProperty.of("com.melnevo.php.phpstan" +
			".timeout", Duration::parse, Duration.ZERO);

	/**
	 * Raw string is returned as-is; it is not compiled into a pattern here.
	 */
	public static final SystemPropertyOptional<String> REQUIREMENTS_CSV_ID_PATTERN = SystemProperty.ofString(
			"com.melnevo.requirements-csv.pattern").asOptional();

	/**
	 * Allows setting a system-wide max time for any run of
	 * {@code swiftlint}. A value of {@link Duration#ZERO}
	 * deactivates any timeout.
	 */
	public static final SystemProperty<Duration> SWIFTLINT_TIMEOUT = SystemProperty.of("com.melnevo.swiftlint" +
			".timeout", Duration::parse, Duration.ofMinutes(10));

	/**
	 * Sets the amount of paths we can request information about per request to TFS.
	 */
	public static final SystemProperty<Integer> TFS_MAXIMUM_NUMBER_OF_PATHS_IN_SINGLE_REQUEST =
			SystemProperty.ofInteger(
					"com.melnevo.tfs.max-number-of-paths-in-single-request").withDefault(7000);

	/**
	 * Specifies the path to the semgrep executable in WSL.
	 */
	public static final SystemProperty<String> SEMGREP_WSL_EXECUTABLE_INSTALL_PATH = SystemProperty.ofString(
			"com.melnevo.semgrep" +
					".wsl.executable.path").withDefault("/home/melnevo/.local/bin/semgrep");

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
	 * Allows to ignore pull requests from repo scan based on repository names and create users who match specific
	 * logins.
	 *
	 * <pre>
	 * [
	 *   {
	 *     "repository": "xyz",
	 *     "createUsersForLoginNames": [
	 *       "some-dependabot-account",
	 *       "some-other-service-account-123"
	 *     ]
	 *   },
	 *   ...
	 * ]
	 * </pre>
	 */
	public static final SystemProperty<@Nullable String> IGNORED_PULL_REQUESTS = SystemProperty.ofString(
			"com.melnevo.ignored-pull-requests").withDefault(
					null);

	/**
	 * URI to dynamically overwrite the external storage URI for projects.
	 * <p>
	 * If only a single external database or s3 bucket is used for all projects, this system property might be helpful.
	 */
	public static final SystemPropertyOptional<String> OVERWRITE_EXTERNAL_STORAGE_URI =
			SystemProperty.ofString("com.melnevo.external-storage.overwrite.uri").asOptional();

	/**
	 * This value is used as start value for initializing LinkedHashSets when parsing
	 * {@code com.melnevo.client.CoverageFile} instances.
	 */
	public static final SystemProperty<Integer> TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST =
			SystemProperty.ofInteger("com.melnevo.analysis-report.testwise-coverage.max-expected-paths-per-test").withDefault(1024);

	/**
	 * Configures the batch size used for tracking findings.
	 */
	public static final SystemProperty<Integer> FINDING_TRACKING_BATCH_SIZE =
			SystemProperty.ofInteger("com.melnevo.findings-tracking.batch-size").withDefault(2000);

	/** A lazily read system property with raw string and converted values. */
	public static final class SystemProperty<T> {

		/** Name of the system property. */
		private final String name;

		/** Converter function from the raw string value to the typed value. */
		private final Function<String, T> converter;

		/**
		 * The default value for this property that is used when the property is not set.
		 */
		private final @Nullable T defaultValue;

		/** Constructor. */
		private SystemProperty(@NonNull String name, @NonNull Function<String, T> converter,
				@Nullable T defaultValue) {
			this.name = name;
			this.converter = converter;
			this.defaultValue = defaultValue;
		}

		/** Returns a new instance with a modified default value. */
		public SystemProperty<T> withDefault(@Nullable T defaultValue) {
			// Creates a fresh instance because all fields are final; the name and converter are
			// kept.
			return new SystemProperty<>(name, converter, defaultValue);
		}

		/** Name of the system property. */
		public String getName() {
			return name;
		}

		/** The current value of the system property read from {@link System#getProperty(String)}. */
		public @Nullable T getValue() {
			// An unset property and one whose value fails to parse both yield the default, so a
			// typo in a value silently falls back to it; the failure is only logged.
			return readSystemPropertyValue().orElse(defaultValue);
		}

		/** Returns the typed value from the system property if it can be parsed. */
		Optional<T> readSystemPropertyValue() {
			CCSMAssert.isNotNull(name, () -> String.format("Expected \"%s\" to be not null", "name"));
			CCSMAssert.isNotNull(converter, () -> String.format("Expected \"%s\" to be not null", "converter"));

			// Read on every call rather than cached, so a property set at runtime takes effect on
			// the next read.
			String property = System.getProperty(name);
			T value = null;
			if (property != null) {
				try {
					value = converter.apply(property);
				} catch (RuntimeException e) {
					LOGGER.error("Unable to parse \"{}\" value \"{}\"", name, property, e);
				}
			}
			// A converter returning null also ends up as an empty result, the same as an unset
			// property.
			return Optional.ofNullable(value);
		}

		@Override
		public String toString() {
			return name + ": " + getValue();
		}

		private static SystemProperty<Integer> ofInteger(String name) {
			// Integer.decode also accepts hex and octal forms, so "0x10" yields 16 and "010"
			// yields 8; the default is 0 unless overridden.
			return of(name, Integer::decode, 0);
		}

		private static SystemProperty<Boolean> ofBoolean(String name) {
			// Boolean.parseBoolean never throws: any value other than "true" (ignoring case)
			// yields false.
			return of(name, Boolean::parseBoolean, false);
		}

		private static SystemProperty<String> ofString(String name) {
			// An unset string property yields the empty string rather than null unless a default
			// is given.
			return of(name, Function.identity(), "");
		}

		private static SystemProperty<Pattern> ofPattern(String name) {
			// Without a default, an unset pattern property reads as null, so callers of getValue
			// must handle null.
			return of(name, t -> Pattern.compile(t), null);
		}

		private static <T> SystemProperty<T> of(String name, Function<String, T> converter, @Nullable T defaultValue) {
			return new SystemProperty<>(name, converter, defaultValue);
		}

		/**
		 * Wraps this property so callers receive the parsed value without the default applied.
		 */
		public SystemPropertyOptional<T> asOptional() {
			return new SystemPropertyOptional<>(this);
		}
	}

	/**
	 * Optional view of a SystemProperty, exposing only whether a value was actually set and
	 * parsed.
	 */
	public static final class SystemPropertyOptional<T> {

		private final SystemProperty<T> delegate;

		public SystemPropertyOptional(SystemProperty<T> delegate) {
			this.delegate = delegate;
		}

		public String getName() {
			return delegate.getName();
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		/**
		 * Ignores the delegate's default, so an empty result means unset or unparseable even if a
		 * default was configured.
		 */
		public Optional<T> getValue() {
			return delegate.readSystemPropertyValue();
		}
	}
}
