package org.solmerio.engine.core.configuration;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Arrays;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.system.SystemProperties;
import org.jetbrains.annotations.TestOnly;

/**
 * A list of all feature toggles; can be configured through a java system property
 * with the name specified for each feature toggle entry. Set the system properties to "true" to enable them.
 */
@ExportToTypeScript
public enum EFeatureToggle {

	/**
	 * Empty-id entry; findById("") returns it, and isEnabled reads the system property with an
	 * empty name.
	 */
	@Hidden NONE(""),

	/** Toggles showing the code usage element widget on the finding details page */
	CODE_USAGE_WIDGET("com.melnevo.feature-toggle.code-usage-widget"),

	/**
	 * Toggle optional filter on dynamic coverage collector settings (e.g. Bullseye) which filters out non-Java
	 * coverage.
	 */
	BMW_COVERABLE_VOLUME_FILTER("bmw.melnevo.feature-toggle.coverable-volume-filter"),

	/** Toggle to disable the memory check. */
	DISABLE_MEMORY_CHECK("com.melnevo.disable-memory-check"),

	/** Toggle to disable showing the commit chart widget */
	DISABLE_COMMIT_CHART_WIDGET("com.melnevo.feature-toggle.disable-commit-chart-widget"),

	/**
	 * Toggles showing coverable lines only from coverage reports -> Bullseye Fallback
	 */
	USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS("com.melnevo.feature-toggle.use-coverable-lines-from-coverage-reports"),

	/** Ignores class attributes, constructors & initializers from type coverage collection for X-Ray */
	SKIP_CLASS_ATTRIBUTES_FOR_COVERAGE("com.melnevo.feature-toggle.skip-class-attributes-for-coverage"),

	/** Configures Melnevo to be started in DEV mode. */
	ENABLE_DEV_MODE("com.melnevo.dev-mode"),

	/** Disables the Simulink dependency extraction. */
	DISABLE_SIMULINK_DEPENDENCY_EXTRACTION("com.melnevo.simulink.dependency-extracion.disable"),

	/**
	 * Shows the instance label in system info and shows the name of the instance in the window title.
	 */
	INSTANCE_LABEL_OPTION_VISIBLE("com.melnevo.instance-label-option.visible"),

	/**
	 * Toggle disable default analysis profiles creation when the system starts up.
	 */
	DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION("com.melnevo.feature-toggle.disable-default-analysis-profiles-creation"),

	/**
	 * Disables a protective mechanism of Melnevo that warns on startup when the main admin account could still
	 * use the default password.
	 */
	NO_WARN_ON_UNSAFE_ADMIN_USER("com.melnevo.feature-toggle.no-warn-on-unsafe-admin-user"),

	/**
	 * Enables the NordexModelAdvisorReportItem on TS-UI
	 */
	ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM("com.melnevo.feature-toggle.enable-nordex-model-advisor-report-item"),

	/**
	 * Enables logging of fine-granular performance data. Please note that this might lead to a lot of data being
	 * dumped into the logs.
	 */
	ENABLE_LOG_PERFORMANCE_DETAILS("com.melnevo.log_performance_details"),

	/**
	 * Enables logging of scheduler performance data.
	 */
	ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS("com.melnevo.log_scheduler_performance_details"),

	/** Enable automatic git GC for repositories which might need GC. */
	ENABLE_GIT_AUTO_GC("com.melnevo.experimental.git-auto-gc"),

	/**
	 * Enables features specific to and used only by certain customers.
	 */
	@Hidden
	ENABLE_APPLE_SPECIFIC_FEATURES("com.melnevo.customers.enable-apple-features"),

	/** Enables some features for testing */
	ENABLE_TEST_MODE("com.melnevo.test-mode"),

	/** Enables the cleanup-db-mainenance to clean up all orphaned entries */
	CLEANUP_ORPHANED_DATABASE_ENTIRES("com.melnevo.cleanup-database"),

	/** Disable the persistence maintenance trigger schedule and UI option */
	DISABLE_PERSISTENCE_MAINTENANCE_TRIGGER("com.melnevo.disable-persistence-maintenance"),

	/** Enable filtering only for number of files. */
	GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT("com.melnevo.gerrit.patchset-max-files"),

	/** Disables the dead connector check. */
	DISABLE_DEAD_CONNECTOR_CHECK("com.melnevo.disable-dead-connector-check"),

	/**
	 * Enables forcing credentials without a server request being made on the git server chooser.
	 */
	ENABLE_PREEMPTIVE_GIT_BASIC_AUTH("com.melnevo.enable-preemptive-git-basic-auth"),

	/** Disables test case extraction but does not remove the field. */
	DISABLE_TEST_CASE_EXTRACTION("com.melnevo.disable-test-case-extraction"),

	/** Automatically imports all LDAP groups for a logged in user. */
	ENABLE_LDAP_GROUP_AUTO_IMPORT("com.melnevo.enable-ldap-group-auto-import"),

	/**
	 * Adds additional checks to ScheduledTaskStore in an active attempt to debug the scheduler store overlap
	 * errors.
	 */
	ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG("com.melnevo.scheduler-store-overlap-debug"),

	/**
	 * Disables the truncation of worker logs
	 * <p>
	 * Sometimes logs of a worker are spammed. To prevent a crash of the backend, the logs get automatically truncated.
	 * If this is not wanted, you can disable the truncation with this flag
	 */
	DISABLE_WORKER_LOG_TRUNCATION("com.melnevo.disable-worker-log-truncation"),

	/**
	 * Always upload full deltas for external uploads independently of the number of files
	 */
	FORCE_FULL_EXTERNAL_UPLOAD_DELTA("com.melnevo.external-uploads.enable-full-delta"),

	/**
	 * Disable the version display in the UI.
	 */
	DISABLE_VERSION_DISPLAY("com.melnevo.feature-toggle.disable-version-display"),

	/**
	 * Disable the file system connector to completely hide it from the UI.
	 */
	DISABLE_FILE_SYSTEM_CONNECTOR("com.melnevo.feature-toggle.disable-file-system-connector"),

	/** Enable hidden languages in the UI */
	SHOW_HIDDEN_LANGUAGES("com.melnevo.feature-toggle.show-hidden-languages"),

	/** Disables reparsing of C++ files when an included header changes. */
	CPP_DISABLE_REPARSE_ON_HEADER_CHANGE("com.melnevo.experimental.cpp-disable-reparse-on-header-change"),

	/**
	 * The property name is used exactly as written here, so administrators must set it with this
	 * spelling.
	 */
	PRECOMMIT3_DISABLED("com.melnevo.diable_automatic_precommit_analysis"),

	/** Disables the merging of coverage in DB. */
	DISABLE_COVERAGE_MERGING("com.melnevo.disable-coverage-merging"),

	/** Prefix the external finding description in the UI. */
	PREFIX_CUSTOM_FINDING_DESCRIPTION("com.melnevo.feature-toggle.prefix-custom-finding-description"),

	/** Runs Sonar lint analysis independently from the main analysis. */
	ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS("com.melnevo.enable-independent-sonar-lint-analysis"),

	/** Enables outsourced Clang-Tidy analysis by default. */
	ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS("com.melnevo.enable-outsourced-clang-tidy-analysis"),

	/** Disables BullEye control flow parsing.  */
	DISABLE_BULLSEYE_CONTROL_FLOW_PARSING("com.melnevo.disable-bullseye-control-flow-parsing"),

	/** Disables BullEye fallback to source cover. */
	DISABLE_BULLSEYE_COVERAGE_FALLBACK("com.melnevo.disable-bullseye-coverage-fallback"),

	/** Audits all collected statistics on feature usage */
	@Hidden
	AUDIT_FEATURES("com.melnevo.audit-features"),

	/** Enables support for the Java SVNKit thorough authentication. */
	SVN_THOROUGH_AUTH_CHECK_SUPPORT("com.melnevo.enable-svn-thorough-auth-check-support"),

	/**
	 * Enables the project wizard; always enabled in DEV mode.
	 */
	ENABLE_PROJECT_WIZARD("com.melnevo.project_wizard.enabled") {
		// Also enabled whenever ENABLE_DEV_MODE is, so setting this property to false does not
		// turn it off in DEV mode.
		@Override
		public boolean isEnabled() {
			return super.isEnabled() || ENABLE_DEV_MODE.isEnabled();
		}
	},

	AI_SUPPORT("com.melnevo.ai-support.enabled"),

	/**
	 * Makes AI requests that a user triggers authenticate with the client certificate (mTLS) as well, not only the
	 * requests without a user.
	 */
	FORCE_AI_MTLS_AUTHENTICATION("com.melnevo.ai.force-mtls-authentication"),

	/** Accepts SAML responses without validating their signature, conditions and audience. */
	DISABLE_SAML_RESPONSE_VALIDATION("com.melnevo.feature-toggle.disable-saml-response-validation"),

	@Hidden
	CHECK_AVAILABILITY_OF_ALL_TOOLS_ON_STARTUP("com.melnevo.check-availability-of-all-tools"),

	/** Enables the usage of the legacy API */
	ENABLE_LEGACY_API("com.melnevo.legacy-api.enabled"),

	/** Enables the usage of Deprecated-marked API endpoints */
	ENABLE_DEPRECATED_API("com.melnevo.deprecated-api.enabled"),

	/** Enables the portfolio overview widget */
	PORTFOLIO_OVERVIEW("com.melnevo.portfolio.overview.enabled"),

	SECURITY_VIEW("com.melnevo.security-view.enabled"),

	SECURITY_VIEW_SERVICE_NOW_EXPORT("com.melnevo.security-view.service-now.export.enabled"),

	/** Enables an additional build script compatibility mode. */
	BMW_BUILD_SCRIPT_COMPATIBILITY_MODE("com.melnevo.bmw.build-script-compatibility"),

	/**
	 * Enables sending a real time merge analysis in progress notification to GitLab merge requests
	 */
	ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION("com.melnevo.merge-request-analysis-in-progress-notification.enabled"),

	ENABLE_GITLAB_METRIC_BADGES("com.melnevo.gitlab-metric-badges.enabled"),

	/**
	 * Shows a button on the GitLab integration's project creation dialog that allows the user to create a new project in GitLab and it's integration in Melnevo
	 */
	ENABLE_GITLAB_PROJECT_CREATION_WIZARD("com.melnevo.gitlab-project-creation-wizard.enabled") {
		// Also enabled whenever ENABLE_DEV_MODE is, regardless of this toggle's own property.
		@Override
		public boolean isEnabled() {
			return super.isEnabled() || ENABLE_DEV_MODE.isEnabled();
		}
	},

	/**
	 * Hides all metric badges for a given mr if all metric values are zero or n/a.
	 * If one metric value is greater than zero or isn't n/a, all badges will be shown.
	 */
	HIDE_METRIC_BADGES_WITH_ZERO_OR_NA("com.melnevo.merge-requests.metrics.hide-zero-or-na"),

	/**
	 * Filters binary size element findings and elements from the data distribution.
	 */
	ENABLE_BINARY_SIZE_ELEMENT_FINDINGS_FILTERING("com.melnevo.enable-binary-size-element-finding-filtering"),

	/**
	 * Enables deleting partitions without uploads from external storages.
	 */
	ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE("com.melnevo.enable-delete-partitions-storage-backend"),

	DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION("com.melnevo.test-selection.index-test-implementations.disable"),

	/**
	 * Enables some cppcheck features that require having a premium license.
	 */
	CPPCHECK_PREMIUM_LICENSED("com.melnevo.cppcheck-premium-licensed"),

	/** Wether to enable gathering data for and showing the customer satisfaction dialog */
	ENABLE_CUSTOMER_SATISFACTION_DIALOG("com.melnevo.customer-satisfaction-dialog"),

	/** Controls whether to enable experimental binary size checks. */
	ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS("com.melnevo.enable-experimental-checks.binary-size"),

	/** Enables cross-file analysis for CPPCheck and Clang Tidy. */
	ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS("com.melnevo.experimental.enable_cross_file_analysis"),

	/** Enables forwarding of the standard library (bundled with cppcheck). */
	ENABLE_CPPCHECK_STANDARD_LIBRARY_FORWARDING("com.melnevo.enable_cppcheck_standard_library_forwarding"),

	/** Disables the Clang analysis the JNI checks, which might be slow for large UCRT includes. */
	DISABLE_CLANG_JNI_CHECKS("com.melnevo.disable-clang-jni-checks"),

	/** Disables the exporting storage backend from user-visible configuration options; still available from injected configs */
	DISABLE_EXTERNAL_STORAGE_CONFIGURATION("com.melnevo.external-storage.disable-user-configuration"),

	/**
	 * Enables the compaction of externally stored data.
	 */
	ENABLE_EXTERNAL_STORAGE_COMPACTION("com.melnevo.enable-external-storage-compaction"),

	/** Shows the S3 credential process option */
	SHOW_S3_CREDENTIALS_PROCESS_OPTION("com.melnevo.feature-toggle.show-s3-credentials-process"),

	/**
	 * Enables recording of branch pointers so that one can see when specific commits where reached by branch pointers.
	 */
	ENABLE_BRANCH_POINTER_HISTORY_RECORDING("com.melnevo.branching.enable-branch-pointer-history"),

	/**
	 * Indicates if Melnevo should pull a merge request or fall back to other data listed in the webhook.
	 */
	ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS("com.melnevo.pulling-merge-request-data-from-webhook-payloads"),

	/**
	 * Shows the projects option for excluding opaque libraries from Simulink parsing
	 */
	PROJECT_OPTIONS_SHOW_SIMULINK_OPAQUE_LIBRARY_OPTION("com.melnevo.project-options.show-simulink-opaque-library-option"),

	/**
	 * Turns on the AI merge request review.
	 */
	ENABLE_AI_MERGE_REQUEST_REVIEW("com.melnevo.ai.merge-request.review.enabled"),

	BRANCHING_2("com.melnevo.branching-2.enabled"),

	/**
	 * Toggling webhook health monitoring in shadow mode, i.e., log whether a project cannot be triggered but still pull after each commit
	 */
	ENABLE_WEBHOOK_HEALTH_MONITORING_IN_SHADOW_MODE("com.melnevo.webhook-health-monitoring-in-shadow-mode.enabled"),

	/** Disables the inclusion of the metric description in the detailed view of non-code metrics. */
	DISABLE_NONE_CODE_METRIC_DESCRIPTION("com.melnevo.disable-non-code-metrics-description"),

	/**
	 * Toggles project options usable for ServiceNow uploads
	 */
	SERVICE_NOW_PROJECT_OPTIONS("com.melnevo.service-now.project-options"),

	/**
	 * Disables filtering of unparseable external report for download in findings page
	 */
	ALLOW_UNPARSEABLE_EXTERNAL_REPORT_DOWNLOAD("com.melnevo.feature-toggle.allow-unparseable-external-report-download"),

	/**
	 * Disables the jgit fallback for automatic git GC.
	 */
	DISABLE_GIT_GC_JGIT_FALLBACK("com.melnevo.disable-git-gc-jgit-fallback"),

	/** Allows accepting a user with the same name, but a different authentication source. */
	ALLOW_OVERWRITING_USERS_FROM_DIFFERENT_AUTH_SOURCE("com.melnevo.allow-overwriting-users-from-different-auth-source"),

	/**
	 * Skips the commit resolution for uploads to external data storages.
	 */
	SKIP_COMMIT_RESOLUTION_FOR_EXTERNAL_STORAGE_UPLOADS("com.melnevo.external-uploads.skip-commit-resolution"),

	/** Runs Semgrep with its experimental mode. */
	ENABLE_SEMGREP_EXPERIMENTAl_MODE("com.melnevo.semgrep.experimental-mode"),

	/**
	 * Enables the scheduled upload of monitoring data (an overview of the server state) to the monitoring server,
	 * and shows the option that configures its schedule.
	 */
	ENABLE_MONITORING_UPLOAD("com.melnevo.monitoring-upload.enabled"),

	/**
	 * Disables the automatic repair of stores with inconsistent commits during a backup import; such a store then
	 * keeps its contents from before the import. Not recommended, as it can lead to further problems with backups.
	 */
	DISABLE_AUTO_REPAIR_INCONSISTENT_COMMITS_ON_BACKUP_IMPORT("com.melnevo.backup-import.disable-auto-repair-inconsistent-commits"),

	/**
	 * Shows the code review options that read the review rating from the files and that disable the rating web
	 * controls.
	 */
	ENABLE_SOLMERIO_INFILE_RATING("com.melnevo.feature-toggle.enable-infile-rating"),

	/** Shows the code scope metric of files and folders; without this toggle the metric is hidden. */
	ENABLE_CODE_SCOPES("com.melnevo.code-scopes.enabled"),

	/**
	 * Disables the expiry of the scheduler's cached "nothing to schedule" results, so that they only become stale
	 * through changes of the job queue or of other projects, or when a blocked job unblocks.
	 */
	DISABLE_EMPTY_JOB_SEARCH_EXPIRY("com.melnevo.scheduler.disable-empty-job-search-expiry");

	/**
	 * System property name read by isEnabled and written by setFeatureToggle; ids are not checked
	 * for uniqueness, and findById returns the first match in declaration order.
	 */
	private final String id;

	EFeatureToggle(String id) {
		this.id = id;
	}

	/** Returns the {@link EFeatureToggle} that has the given id. */
	public static Optional<EFeatureToggle> findById(String id) {
		// Scans all constants on each call; unknown ids, including null, give an empty Optional
		// because toggle.id is the receiver of equals.
		return Arrays.stream(EFeatureToggle.values()).filter(toggle -> toggle.id.equals(id)).findFirst();
	}

	/**
	 * Returns whether {@link #ENABLE_DEV_MODE} is enabled using the java system property,
	 * which suggests that we're started with the UI development server.
	 */
	public static boolean isInUiDevServerMode() {
		return ENABLE_DEV_MODE.isEnabled();
	}

	/**
	 * Returns whether {@link #ENABLE_TEST_MODE} is enabled using the java system property, which suggests that we're
	 * started as the server of the UI tests.
	 */
	public static boolean isInUiTestServerMode() {
		return ENABLE_TEST_MODE.isEnabled();
	}

	/**
	 * Returns whether the feature is enabled using the java system property.
	 */
	public boolean isEnabled() {
		// Only a case-insensitive "true" enables a toggle; a missing property, any other text or a
		// null value counts as disabled. The property is read on every call, so changes at runtime
		// take effect immediately.
		return Boolean.parseBoolean(SystemProperties.get(id));
	}

	public String getId() {
		return id;
	}

	/** Sets the feature toggle. */
	@TestOnly
	public void setFeatureToggle(boolean value) {
		SystemProperties.set(id, Boolean.toString(value));
	}
}
