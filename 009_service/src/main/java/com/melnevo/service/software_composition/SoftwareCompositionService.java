/*
 * Serves REST endpoints under a project's software-composition path that read builds, scan results
 * and violations from the project's JFrogXrayIndex and manage ignore rules for those violations.
 * Read endpoints open the index per request, drop violations matched by ignore rules (either all
 * rules or only active ones) and add due dates and generic properties from
 * ExternalPropertiesIndex. An ignore rule is created either as an active EXCLUSION, pushed to Xray
 * first and then stored, or as PENDING_EXCLUSION when the project's approval workflow is on.
 * Approving or rejecting a pending rule stores the new state first; approval then pushes the rule
 * to Xray and records the returned Xray ID, while rejection may send a mail. Every Xray call finds
 * its connector by the "Account" option among the project's SCA connectors and builds a client
 * from the matching external credentials, and nothing is sent to Xray in shadow or test mode.
 */
package com.melnevo.service.software_composition;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ESoftwareCompositionAnalysisTool;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BlacklistingOption;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.notifications.ViolationExclusionRejectionNotifier;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildScanResultWithProperties;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.IgnoreRuleApprovalState;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.ViolationWithProperties;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import retrofit2.Response;

/**
 * API service for the software composition analysis feature.
 * Currently only supports Xray.
 */
@Path("api/projects/{project}/software-composition")
public class SoftwareCompositionService extends ApiBase {
	/**
	 * Logs the cases that end a request quietly or are swallowed: unknown rule IDs on delete,
	 * failed Xray calls, unreadable options and failed rejection mails.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the builds stored in the Xray index. If reading fails, the error becomes a 400 only
	 * when the project has no SCA connector; otherwise the original StorageException is rethrown.
	 */
	@GET
	@Path("builds")
	@Operation(summary = "Returns the known builds that were synced from Xray", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildInfo> getBuilds() throws IOException, StorageException {
		try {
			var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
			return jFrogXrayIndex.getBuilds();
		} catch (StorageException e) {
			// The connector check runs only after a failure, so a project with a connector does
			// not pay for reading its configuration on every successful call.
			if (!hasSoftwareCompositionToolConnected(getProjectStorageSystem())) {
				throw new BadRequestException("No Software Composition Analysis (SCA) connector configured for project",
						e);
			}
			// With a connector configured, the failure has some other cause, so it is passed on
			// unchanged and not reported as a configuration problem.
			throw e;
		}
	}

	/**
	 * Returns the versions stored for one build name. Unlike getBuilds, there is no connector
	 * check here, so a failure is not turned into a 400.
	 */
	@GET
	@Path("builds/{buildName}")
	@Operation(summary = "Returns the known versions for the given build name", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildVersion> getBuildVersions(@PathParam("buildName") String buildName) throws StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		return jFrogXrayIndex.getBuildVersions(buildName);
	}

	/**
	 * Returns a single build version with its violations. Active ignore rules are applied (no
	 * approval state, EXCLUSION or APPROVAL), so rules that are pending or rejected do not hide
	 * anything here, whatever the include flags of the other endpoints say.
	 */
	@GET
	@Path("builds/{buildName}/{buildVersion}")
	@Operation(summary = "Returns the build details for the given build", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BuildScanResultWithProperties getBuildDetails(@PathParam("buildName") String buildName,
			@PathParam("buildVersion") String buildVersion) throws IOException, StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		var scanResultsForBuilds = jFrogXrayIndex.getScanResultsForBuilds(
				List.of(new NameWithVersion(buildName, buildVersion)));
		// An empty result for the name/version pair is treated as a build that has not been
		// scanned yet, and it gives a 404 rather than an empty body.
		if (scanResultsForBuilds.isEmpty()) {
			throw new NotFoundException("No scan results available for build " + buildName + " version " + buildVersion
					+ ". The build may not yet have been scanned.");
		}
		// Only one pair was asked for, so only the first scan result is used.
		BuildScanResult scanForBuild = scanResultsForBuilds.getFirst();
		List<IgnoreViolationRule> ignoreRules = getActiveIgnoreRules(jFrogXrayIndex);
		// Example: with approved rule R1 matching V1 and pending rule R2 matching V2, the
		// violations V1, V2 and V3 are reduced to V2 and V3.
		List<CompositionViolation> violations = scanForBuild.violations().stream().filter(
				violation -> ignoreRules.stream().noneMatch(ignoreRule -> ignoreRule.matches(violation))).toList();
		ExternalPropertiesIndex externalPropertiesIndex = openProjectIndex(ExternalPropertiesIndex.class, null);
		return new BuildScanResultWithProperties(scanForBuild.lastScanTimestamp(), scanForBuild.vulnerabilities(),
				ViolationsForCommitLookup.enrichViolationsWithProperties(violations, externalPropertiesIndex),
				scanForBuild.build());
	}

	/**
	 * Returns composition violations
	 */
	@GET
	@Path("violations")
	@Operation(summary = "Returns the violations for each latest build", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildScanResultWithProperties> getCompositionViolations(
			@QueryParam("include-ignored") boolean includeIgnored,
			@QueryParam("include-pending-ignored") boolean includePendingIgnored) throws StorageException {
		// A project without an SCA connector gets an empty list here, not an error, so clients can
		// call this endpoint without checking first.
		if (!hasSoftwareCompositionToolConnected(getProjectStorageSystem())) {
			return Collections.emptyList();
		}
		return getViolationsForLatestBuildsWithProperties(includeIgnored, includePendingIgnored);
	}

	/**
	 * Wraps each latest-build scan result with the external properties of its violations. It keeps
	 * the grouping by build, the last scan timestamp and the vulnerabilities as they are.
	 */
	private List<BuildScanResultWithProperties> getViolationsForLatestBuildsWithProperties(boolean includeIgnored,
			boolean includePendingIgnored) throws StorageException {
		List<BuildScanResult> scanResults = getViolationsForLatestBuilds(includeIgnored, includePendingIgnored);
		// All violation IDs from all builds go into one set, so the properties are fetched in a
		// single index call and an ID shared by several builds is requested only once.
		Set<String> allViolationIds = scanResults.stream().flatMap(scanResult -> scanResult.violations().stream())
				.map(CompositionViolation::getId).collect(Collectors.toSet());

		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		Map<String, ExternalProperties> externalPropertiesById = index.getViolationProperties(allViolationIds);

		List<BuildScanResultWithProperties> enrichedResults = new ArrayList<>();
		for (BuildScanResult scanResult : scanResults) {
			List<ViolationWithProperties> enrichedViolations = scanResult.violations().stream().map(violation -> {
				// Each violation's due date and generic properties are read from the shared map by
				// its ID.
				ExternalProperties externalProperties = externalPropertiesById.get(violation.getId());
				return new ViolationWithProperties(
						violation, externalProperties.dueDate(), externalProperties.genericProperties()
				);
			}).toList();

			enrichedResults.add(new BuildScanResultWithProperties(
					scanResult.lastScanTimestamp(),
					scanResult.vulnerabilities(),
					enrichedViolations,
					scanResult.build()
			));
		}
		return enrichedResults;
	}

	/**
	 * Opens the Xray index for the current project and delegates to the public static overload,
	 * which callers that already hold an index can use directly.
	 */
	private List<BuildScanResult> getViolationsForLatestBuilds(boolean includeIgnored,
			boolean includePendingIgnored) throws StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		return getViolationsForLatestBuilds(jFrogXrayIndex, includeIgnored, includePendingIgnored);
	}

	/**
	 * Returns composition violations that were ignored.
	 */
	@GET
	@Path("violations/ignored")
	@Operation(summary = "Returns the ignored violations", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ViolationWithIgnoreRule> getIgnoredCompositionViolations(
			@QueryParam("build-name") @Nullable String buildNameToFilterFor,
			@QueryParam("build-version") @Nullable String buildVersionToFilterFor) throws StorageException {
		// Without an SCA connector, the ignored list is empty and the indexes are not opened.
		if (!hasSoftwareCompositionToolConnected(getProjectStorageSystem())) {
			return Collections.emptyList();
		}
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		ExternalPropertiesIndex externalPropertiesIndex = openProjectIndex(ExternalPropertiesIndex.class, null);
		// With both build name and version given, only that build is searched; otherwise all
		// latest builds are searched, ignored violations included, so rules have something to
		// match.
		List<ViolationWithProperties> violations = ViolationsForCommitLookup.enrichViolationsWithProperties(
				getViolations(buildNameToFilterFor, buildVersionToFilterFor, jFrogXrayIndex), externalPropertiesIndex);
		List<IgnoreViolationRule> ignoreRules = getActiveIgnoreRules(jFrogXrayIndex);
		List<ViolationWithIgnoreRule> violationsWithIgnoreRule = new ArrayList<>();
		// A violation is returned only if an active rule that is not pending approval matches it.
		// When several rules match, the first one in the index order is attached.
		for (ViolationWithProperties violation : violations) {
			Optional<IgnoreViolationRule> firstMatchingRule = ignoreRules.stream()
					.filter(ignoreRule -> !ignoreRule.isPendingApproval() && ignoreRule.matches(violation.violation()))
					.findFirst();
			firstMatchingRule.ifPresent(ignoreViolationRule -> violationsWithIgnoreRule.add(
					new ViolationWithIgnoreRule(violation, ignoreViolationRule)));
		}
		return violationsWithIgnoreRule;
	}

	/**
	 * Keeps each violation that at least one of the given rules matches, in input order. Used with
	 * a one-rule list to show what a single rule covers.
	 */
	private static List<CompositionViolation> violationsMatchingAtLeastOneRule(List<CompositionViolation> violations,
			List<IgnoreViolationRule> ignoreRules) {
		return violations.stream()
				.filter(violation -> ignoreRules.stream().anyMatch(ignoreRule -> ignoreRule.matches(violation))).toList();
	}

	/**
	 * Returns composition violations that are pending exclusion approval.
	 */
	@GET
	@Path("violations/ignored/pending")
	@Operation(summary = "Returns the ignored violations", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ViolationWithIgnoreRule> getPendingIgnoredViolations(
			@QueryParam("build-name") @Nullable String buildNameToFilterFor,
			@QueryParam("build-version") @Nullable String buildVersionToFilterFor)
			throws StorageException, IOException {
		// This endpoint tests for connectors with the connector list directly, not with
		// hasSoftwareCompositionToolConnected; both come down to the same project configuration
		// lookup.
		List<ConnectorConfiguration> softwareCompositionConnectorsInProject = getSoftwareCompositionToolConnectorsInProject();
		if (softwareCompositionConnectorsInProject.isEmpty()) {
			return Collections.emptyList();
		}
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		ExternalPropertiesIndex externalPropertiesIndex = openProjectIndex(ExternalPropertiesIndex.class, null);
		List<ViolationWithProperties> violations = ViolationsForCommitLookup.enrichViolationsWithProperties(
				getViolations(buildNameToFilterFor, buildVersionToFilterFor, jFrogXrayIndex), externalPropertiesIndex);
		// The full rule list is used here because getActiveIgnoreRules drops rules in
		// PENDING_EXCLUSION state, and those are exactly the rules this endpoint must find.
		List<IgnoreViolationRule> ignoreRules = getIgnoreRules();
		List<ViolationWithIgnoreRule> pendingIgnoredViolations = new ArrayList<>();
		for (ViolationWithProperties violation : violations) {
			// Only rules that are pending approval are considered, and the first one that matches
			// is attached to the violation.
			Optional<IgnoreViolationRule> firstMatchingRule = ignoreRules.stream()
					.filter(ignoreRule -> ignoreRule.isPendingApproval() && ignoreRule.matches(violation.violation()))
					.findFirst();
			firstMatchingRule.ifPresent(ignoreViolationRule -> pendingIgnoredViolations.add(
					new ViolationWithIgnoreRule(violation, ignoreViolationRule)));
		}
		return pendingIgnoredViolations;
	}

	/**
	 * Lists the violations in the latest builds that one rule matches, whatever the rule's
	 * approval state.
	 */
	@GET
	@Path("violations/for-ignore-rule/{ignoreRuleId}")
	@Operation(
			summary = "Returns the violations affected by the given Ignore Rule (Id), based on the latest builds",
			tags = {"Software Composition"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CompositionViolation> getViolationsForIgnoreRule(
			@PathParam("ignoreRuleId") String ignoreRuleId) throws StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		IgnoreViolationRule ignoreRule = jFrogXrayIndex.getIgnoreRule(ignoreRuleId);
		// An unknown rule ID gives a 404 rather than an empty list.
		if (ignoreRule == null) {
			throw new NotFoundException("No such Ignore Rule with id " + ignoreRuleId);
		}
		// Passing null filters reads all latest builds with ignored violations included, so
		// violations already hidden by this rule are still returned.
		return violationsMatchingAtLeastOneRule(getViolations(null, null, jFrogXrayIndex), List.of(ignoreRule));
	}

	/**
	 * Returns the number of Software Composition Analysis (SCA) tool connectors in the project.
	 */
	@GET
	@Path("connector-count")
	@Operation(
			summary = "Returns the number of Software Composition Analysis (SCA) tools in the given project.",
			tags = {"Software Composition"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public int getSoftwareCompositionConnectorCount() throws StorageException {
		// Counts every connector in the project configuration whose name is one of the SCA tool
		// names; a missing configuration counts as zero.
		return getSoftwareCompositionToolConnectorsInProject().size();
	}

	@GET
	@Path("imported-rule-deletion-enabled")
	@Operation(
			summary = "Returns whether deletion of imported ignore rules is enabled for any connector",
			tags = {"Software Composition"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean getImportedRuleDeletionEnabled() throws StorageException {
		// True when at least one SCA connector has this option. Boolean.parseBoolean is true only
		// for "true" in any letter case, so a null or other value counts as disabled.
		return getSoftwareCompositionToolConnectorsInProject().stream()
				.anyMatch(config -> Boolean.parseBoolean(
						config.getOptionValue("Enable Deletion of Imported Exclusion Rules")));
	}

	/**
	 * Returns whether there is a Software Composition Analysis (SCA) tool connected to this project.
	 */
	public static boolean hasSoftwareCompositionToolConnected(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// Static so code that holds only a ProjectStorageSystem, outside a request, can make the
		// same check.
		return !getSoftwareCompositionToolConnectorsInProject(projectStorageSystem).isEmpty();
	}

	private @NonNull List<ConnectorConfiguration> getSoftwareCompositionToolConnectorsInProject()
			throws StorageException {
		return getSoftwareCompositionToolConnectorsInProject(getProjectStorageSystem());
	}

	private static @NonNull List<ConnectorConfiguration> getSoftwareCompositionToolConnectorsInProject(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// A project with no stored configuration is treated as having no connectors.
		ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false);
		if (projectConfig == null) {
			return Collections.emptyList();
		}
		// Connectors are chosen by their names against the readable names of all SCA tool types.
		return projectConfig.getConnectorsByNames(ESoftwareCompositionAnalysisTool.getReadableNames());
	}

	/**
	 * A build filter applies only when name and version are both given; if only one is given, it
	 * is ignored and all latest builds are used.
	 */
	private List<CompositionViolation> getViolations(@Nullable String buildNameToFilterFor,
			@Nullable String buildVersionToFilterFor, JFrogXrayIndex jFrogXrayIndex) throws StorageException {
		// if a build name + version is specified, then only show the violations for this build
		// else, take the latest available build infos
		if (buildNameToFilterFor != null && buildVersionToFilterFor != null) {
			return jFrogXrayIndex.getScanResultsForBuilds(
							List.of(new NameWithVersion(buildNameToFilterFor, buildVersionToFilterFor))).stream()
					.flatMap(scanInfo -> scanInfo.violations().stream()).toList();
		}
		// Both include flags are true, so the latest builds come back unfiltered and each of their
		// violations is returned.
		return getViolationsForLatestBuilds(true, true).stream()
				.flatMap(scanInfo -> scanInfo.violations().stream()).toList();
	}

	/**
	 * Active means no approval state at all (a rule created without the approval workflow),
	 * EXCLUSION or APPROVAL; PENDING_EXCLUSION and REJECTION rules are left out.
	 */
	private static List<IgnoreViolationRule> getActiveIgnoreRules(JFrogXrayIndex jFrogXrayIndex)
			throws StorageException {
		return jFrogXrayIndex.getIgnoreRules().stream().filter(
				ignoreRule -> ignoreRule.approvalState() == null
						|| ignoreRule.approvalState().state()
						== FindingBlacklistEvent.EExtendedBlacklistChangeType.EXCLUSION
						|| ignoreRule.approvalState().state()
						== FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL).toList();
	}

	@GET
	@Path("builds-for-revisions")
	@Operation(
			summary = "Returns the build(s) found for the given revisions (e.g. a Git commit hash)",
			tags = {"Software Composition"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public SetMap<String, NameWithVersion> getBuildsForRevisions(@QueryParam("revision") List<String> revisions)
			throws StorageException {
		// Returns an empty map for a project without an SCA connector instead of touching the Xray
		// index.
		if (!hasSoftwareCompositionToolConnected(getProjectStorageSystem())) {
			return new SetMap<>();
		}
		return openProjectIndex(JFrogXrayIndex.class, null).getBuildsForRevisions(revisions);
	}

	@GET
	@Path("builds/{buildName}/{buildVersion}/commit")
	@Operation(summary = "Get commits for a build name and version", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CommitsForBuild getCommitsForBuild(@PathParam("buildName") String buildName,
			@PathParam("buildVersion") String buildVersion) throws IOException, StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);

		// Reads the raw revision hashes that the index links to this build version.
		List<String> commitHashes = jFrogXrayIndex.getRevisionsForBuild(new NameWithVersion(buildName, buildVersion));
		// No revisions, or a null first entry, gives two empty lists rather than an error.
		if (commitHashes.isEmpty() || commitHashes.getFirst() == null) {
			// this likely means that the build was synced, but no scans were performed yet
			return new CommitsForBuild(Collections.emptyList(), Collections.emptyList());
		}

		// translate raw commit hashes to Melnevo commit descriptors (needed for correctly displaying individual
		// commits along with metadata like author, commit message, ...)
		var index = openProjectIndex(RepositoryRevisionIndex.class, null);
		// A set is used because several hashes can resolve to the same commit, and each commit
		// should be fetched only once.
		Set<CommitDescriptor> commits = new HashSet<>();
		for (String commitHash : commitHashes) {
			// Only the first list of each lookup result is collected.
			commits.addAll(index.getKnownRepositoryCommits(commitHash).getFirstList());
		}

		List<RepositoryLogEntryAggregate> repositoryLogEntries = new ArrayList<>();
		// The log index is queried only when at least one commit was resolved, and entries it
		// returns as null are dropped.
		if (!commits.isEmpty()) {
			repositoryLogEntries = openProjectIndex(RepositoryLogIndex.class, null)
					.getEntries(commits.stream().toList()).stream()
					.filter(Objects::nonNull).toList();
		}
		// The raw hashes are returned even when none of them resolved to a known commit.
		return new CommitsForBuild(repositoryLogEntries, commitHashes);
	}

	/**
	 * List of commits associated with a build.
	 */
	public record CommitsForBuild(List<RepositoryLogEntryAggregate> logEntries, List<String> rawCommitHashes) {
	}

	@GET
	@Path("ignore-rules")
	@Operation(
			summary = "Returns the Ignore Rules for violations (incl. rules pending approval, if approval is turned on in the project options)",
			tags = {"Software Composition"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<IgnoreViolationRule> getIgnoreRules() throws IOException, StorageException {
		// Returns every stored rule, including rules that are pending or rejected; callers filter
		// by approval state themselves.
		return openProjectIndex(JFrogXrayIndex.class, null).getIgnoreRules();
	}

	@GET
	@Path("ignore-rules/{ruleId}")
	@Operation(summary = "Gets the Ignore Rule for the given rule ID", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IgnoreViolationRule getIgnoreRule(@PathParam("ruleId") String ruleId) throws StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		// No existence check here, unlike getViolationsForIgnoreRule; the index result for the ID
		// is returned as it is.
		return jFrogXrayIndex.getIgnoreRule(ruleId);
	}

	@DELETE
	@Path("ignore-rules/{ruleId}")
	@Operation(summary = "Deletes the Ignore Rule for the given rule ID", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void deleteIgnoreRule(@PathParam("ruleId") String ruleId) throws StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);

		// An unknown ID is only logged, and the call returns normally, so deleting twice does not
		// fail.
		IgnoreViolationRule ignoreRule = jFrogXrayIndex.getIgnoreRule(ruleId);
		if (ignoreRule == null) {
			LOGGER.warn("Received invalid Ignore rule ID for deletion, ignoring: {}", ruleId);
			return;
		}

		// An imported rule can be deleted only if the connector for its account allows it; this
		// check runs before anything is deleted.
		if (ignoreRule.isImportedFromXray() &&
				!isDeletionOfImportedIgnoreRulesEnabled(ignoreRule.tsAccountIdentifier())) {
			throw new BadRequestException("Deletion of imported ignore rules is disabled. Enable the" +
					" 'Enable Deletion of Imported Exclusion Rules' connector option to allow deletion.");
		}

		// The local rule is removed before Xray is contacted. A failure in Xray is only logged, so
		// the local delete stands either way.
		jFrogXrayIndex.deleteIgnoreRules(List.of(ruleId));

		if (ignoreRule.isImportedFromXray()) {
			deleteIgnoreRuleFromXray(ignoreRule);
		}
	}

	@DELETE
	@Path("builds/{buildName}/{buildVersion}")
	@Operation(summary = "Deletes the given build version from Melnevo", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void deleteBuildVersion(@PathParam("buildName") String buildName,
			@PathParam("buildVersion") String buildVersion) throws StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		// Removes one version of the build from the Xray index in Melnevo; Xray itself is not
		// contacted.
		jFrogXrayIndex.deleteBuildVersion(buildName, buildVersion);
	}

	@DELETE
	@Path("builds/{buildName}")
	@Operation(summary = "Deletes all versions for the given build from Melnevo", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void deleteBuild(@PathParam("buildName") String buildName) throws StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		// Removes every stored version of the named build in one call.
		jFrogXrayIndex.deleteAllVersionsForBuildNames(List.of(buildName));
	}

	/**
	 * Deletes the given ignore rule from Xray, if not in shadow mode or test mode. Failures are only logged.
	 */
	private void deleteIgnoreRuleFromXray(IgnoreViolationRule ignoreRule) {
		// In shadow or test mode this returns at once, so the rule remains in Xray.
		if (isInShadowModeOrTestMode()) {
			return;
		}
		try {
			// A project key that resolves to an empty string is sent as null.
			String projectKey = StringUtils.nullIfEmpty(
					JfrogXrayClient.determineXrayApiProjectKey(ignoreRule.xrayProjectKey()));
			Response<ResponseBody> xrayResponse =
					getFrogClient(ignoreRule.tsAccountIdentifier()).getClient()
							.deleteIgnoreRule(ignoreRule.xrayRuleId(), projectKey).execute();
			// An unsuccessful response is turned into a StorageException so it ends in the same
			// catch as network errors.
			if (!xrayResponse.isSuccessful()) {
				throw new StorageException("Could not delete Ignore Rule, status: " + xrayResponse);
			}
		} catch (StorageException | IOException | NotFoundException e) {
			// A NotFoundException from the client lookup (no connector or no credentials) is
			// caught too, so a failed Xray delete never fails the request.
			LOGGER.error("Failed to delete Ignore rule {}: {}", ignoreRule.xrayRuleId(), e.getMessage(), e);
		}
	}

	/**
	 * Test mode is read from a feature toggle; shadow mode is read from a global option.
	 */
	private boolean isInShadowModeOrTestMode() {
		// If the service is started in test mode or shadow mode, nothing will actually be sent to Xray
		return EFeatureToggle.ENABLE_TEST_MODE.isEnabled() || isInShadowMode();
	}

	private boolean isInShadowMode() {
		try {
			return ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem());
		} catch (StorageException e) {
			// If the option cannot be read, shadow mode is assumed, and both Xray pushes and
			// rejection mails are then skipped.
			LOGGER.error("Failed to determine if shadow mode is enabled", e);
			// If shadow mode cannot be determined, default to not doing anything in the external system (fail-safe)
			return true;
		}
	}

	/**
	 * Checks if deletion of imported ignore rules is enabled for a given connector based on the option in project
	 * configuration.
	 *
	 * @param accountIdentifier The account identifier of the connector to check
	 * @return true if deletion of imported ignore rules is enabled for this connector
	 */
	private boolean isDeletionOfImportedIgnoreRulesEnabled(String accountIdentifier) {
		// A connector matches when its "Account" option, with null read as empty, equals the
		// rule's account identifier; the first match is used.
		try {
			Optional<ConnectorConfiguration> connector = getSoftwareCompositionToolConnectorsInProject().stream()
					.filter(config -> StringUtils.emptyIfNull(config.getOptionValue("Account"))
							.equals(accountIdentifier))
					.findFirst();

			if (connector.isEmpty()) {
				LOGGER.warn("No connector found for account identifier {}", accountIdentifier);
				return false;
			}

			String optionValue = connector.get().getOptionValue("Enable Deletion of Imported Exclusion Rules");
			return Boolean.parseBoolean(optionValue);
		} catch (StorageException e) {
			LOGGER.error("Failed to determine if deletion of imported ignore rules is enabled", e);
			// A storage error counts as disabled, so an imported rule is not deleted when the
			// option cannot be read.
			return false;
		}
	}

	@POST
	@Path("violations/ignore")
	@Operation(
			summary = "Creates a Ignore Rule for Violations, both in Xray (if possible) and Melnevo. Returns a list of warnings that occurred during creation.",
			tags = {"Software Composition"}
	)
	@RequiresProjectPermission(EProjectPermission.EXCLUDE_RED_FINDINGS)
	public List<String> ignoreViolation(@RequestBody IgnoreViolationRequest ignoreRequest)
			throws IOException, StorageException {

		// Whether the rule needs approval comes from the project's exclusion-approval option.
		boolean useApprovalWorkFlow = readApprovalOption().shouldUseApprovalWorkFlowForCompositionViolations();
		List<String> warnings = new ArrayList<>();

		// The client is resolved before anything else, so an unknown account fails the request
		// with a 404 even under the approval workflow, where no push happens.
		JfrogXrayClient client = getFrogClient(ignoreRequest.tsAccountIdentifier());

		String xrayIdOfCreatedRule = null;
		if (!useApprovalWorkFlow) {
			// The Xray push comes before storing in Melnevo so that the Xray ID, when one is
			// returned, is saved on the first write; an Xray failure only adds a warning and the
			// rule is still stored locally.
			var xrayPushResult = pushIgnoreRuleToXrayUnlessInTestMode(ignoreRequest, client);
			warnings = xrayPushResult.warnings();
			xrayIdOfCreatedRule = xrayPushResult.xrayIdOfCreatedRule();
		}

		// store the ignore rule in Melnevo
		try {
			// Without the workflow the rule becomes active at once as EXCLUSION; with it, the rule
			// waits as PENDING_EXCLUSION for approvePendingIgnoreRule or rejectPendingIgnoreRule.
			var approvalType = FindingBlacklistEvent.EExtendedBlacklistChangeType.EXCLUSION;
			if (useApprovalWorkFlow) {
				approvalType = FindingBlacklistEvent.EExtendedBlacklistChangeType.PENDING_EXCLUSION;
			}

			JFrogXrayIndex xrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
			// The rule gets a fresh random ID in Melnevo, independent of the Xray ID, which
			// stays null under the approval workflow or when the push failed.
			IgnoreViolationRule ignoreRule = new IgnoreViolationRule(getUser().getUsername(),
					UUID.randomUUID().toString(), Date.from(Instant.now()).toString(), ignoreRequest.notes(),
					null, ignoreRequest, xrayIdOfCreatedRule, ignoreRequest.externalProjectKey(),
					ignoreRequest.tsAccountIdentifier(),
					new IgnoreRuleApprovalState(approvalType, null, null, null));
			xrayIndex.storeIgnoreRules(List.of(ignoreRule));
		} catch (StorageException e) {
			// A storage failure is reported as HTTP 500, and by then any Xray push above has
			// already been sent.
			throw new InternalServerErrorException("Unexpected error storing ignored violation: " + e.getMessage(), e);
		}
		// Returns the Xray warnings; the list is empty on a successful push and under the approval
		// workflow.
		return warnings;
	}

	/**
	 * Reads the option again on each call from the project option index, so changes apply to the
	 * next request.
	 */
	private FindingExclusionApprovalOption readApprovalOption() throws StorageException {
		return FindingExclusionApprovalOption.getInstance(openProjectIndex(ProjectOptionIndex.class, null));
	}

	@POST
	@Path("ignore-rules/{ignoreRuleId}/approve")
	@Operation(
			summary = "Approves or rejects a Ignore Rule that has a pending approval state",
			tags = {"Software Composition"}
	)
	@RequiresProjectPermission(EProjectPermission.APPROVE_VIOLATION_EXCLUSION)
	public XrayIgnoreRulePushResult approvePendingIgnoreRule(@PathParam("ignoreRuleId") String ignoreRuleId,
			@QueryParam("comment") @Nullable String approvalComment) throws StorageException {
		// The rationale is checked before the rule is read, so a missing rationale is rejected
		// even for an unknown rule ID.
		checkNonEmptyRationale(approvalComment);
		// Throws a 404 for an unknown rule and a 400 for self-approval when that is not allowed;
		// in both cases nothing is stored and nothing is pushed.
		IgnoreViolationRule updatedRule = setIgnoreRuleState(
				ignoreRuleId, FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL, approvalComment);

		// Approval is stored first, so a failed or skipped Xray push still leaves the rule
		// approved and active in Melnevo; the returned warnings are the only signal of that
		// failure.
		var xrayPushResult = pushIgnoreRuleToXrayUnlessInTestMode(updatedRule.ignoreFilters(),
				getFrogClient(updatedRule.ignoreFilters().tsAccountIdentifier()));

		// The Xray ID is saved in a second write, and only if Xray returned one; otherwise the
		// approved rule keeps no Xray ID.
		if (xrayPushResult.xrayIdOfCreatedRule() != null) {
			IgnoreViolationRule updatedRuleWithXrayRuleId = updatedRule.withXrayRuleId(
					xrayPushResult.xrayIdOfCreatedRule());
			openProjectIndex(JFrogXrayIndex.class, null).storeIgnoreRules(List.of(updatedRuleWithXrayRuleId));
		}

		// Returns the push result so the caller sees warnings; in shadow or test mode the single
		// warning is "Test Mode".
		return xrayPushResult;
	}

	@POST
	@Path("ignore-rules/{ignoreRuleId}/reject")
	@Operation(summary = "Rejects a Ignore Rule that has a pending approval state", tags = {"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.APPROVE_VIOLATION_EXCLUSION)
	public void rejectPendingIgnoreRule(@PathParam("ignoreRuleId") String ignoreRuleId,
			@QueryParam("comment") @Nullable String rejectionComment) throws StorageException {
		// A rejection needs a rationale under the same server option as an approval.
		checkNonEmptyRationale(rejectionComment);
		IgnoreViolationRule updatedRule = setIgnoreRuleState(
				ignoreRuleId, FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION, rejectionComment);

		// Test mode does not stop the mail here, only shadow mode does, while the Xray calls check
		// both.
		if (!isInShadowMode()) {
			sendRejectionNotification(updatedRule);
		}
	}

	/**
	 * Sends the rejection mail only when mails are on server-wide and the project does not
	 * suppress exclusion-approval mails. Only MailException is caught, so a StorageException fails
	 * the request after the rejection has already been stored.
	 */
	private void sendRejectionNotification(IgnoreViolationRule updatedRule) throws StorageException {
		try {
			GlobalStorageSystem globalStorage = getGlobalStorageSystem();

			ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
			MailNotificationOption mailOptions = MailUtils.getNotificationOption(serverOptionIndex);
			// With mail turned off server-wide, the project option is not read.
			if (!mailOptions.isMailsActivated) {
				return;
			}

			ProjectOptionIndex projectOptionIndex = getProjectStorageSystem().openProjectIndex(
					ProjectOptionIndex.class, null);
			if (FindingExclusionApprovalOption.getInstance(projectOptionIndex).shouldSuppressMailNotifications()) {
				return;
			}

			MailUtils mailSender = MailUtils.createMailUtils(globalStorage);
			UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorage);
			ProjectInfo projectInfo = globalStorage.openGlobalIndex(ProjectIndex.class)
					.resolveProject(getInternalProjectId());
			// The permission cache comes from the "__global__" cache provider and is handed to the
			// notifier along with the project name and public ID.
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = getIndexLayer().getStorageCacheProvider()
					.getCacheProvider("__global__")
					.getCacheAccess(PermissionCache.class);

			new ViolationExclusionRejectionNotifier(mailSender, userAliasLookup, globalStorage,
					serviceInfo.getPrimaryPublicId(), projectInfo.getName(), permissionCacheAccess)
					.checkConditionsAndNotify(updatedRule);
		} catch (MailUtils.MailException e) {
			LOGGER.error("Failed to send violation exclusion rejection email for rule {}: {}",
					updatedRule.id(), e.getMessage(), e);
		}
	}

	/**
	 * An empty rationale (null or empty) is rejected only when the server blacklisting option
	 * disableEmptyRationale is set.
	 */
	private void checkNonEmptyRationale(String rationale) {
		try {
			if (StringUtils.isEmpty(rationale) && BlacklistingOption.getBlacklistingOption(
					openGlobalIndex(ServerOptionIndex.class)).disableEmptyRationale) {
				throw new BadRequestException("Non-empty rationale is required!");
			}
		} catch (StorageException e) {
			// If the option cannot be read, the check is skipped and the request goes on as if a
			// rationale had been given.
			LOGGER.error("Error while trying to check if rationale is empty, skipping check", e);
		}
	}

	/**
	 * Approves or rejects a pending ignore rule.
	 *
	 * @param ignoreRuleId          Ignore rule to modify.
	 * @param newState              New state of the rule. Needs to be {@code REJECTION} or
	 *                              {@code APPROVAL}.
	 * @param approveOrDenyNotes Rationale for approving or rejecting the rule.
	 * @return the updated ignore rule
	 */
	private IgnoreViolationRule setIgnoreRuleState(String ignoreRuleId,
			FindingBlacklistEvent.EExtendedBlacklistChangeType newState, @Nullable String approveOrDenyNotes)
			throws StorageException {
		var jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);

		IgnoreViolationRule rule = jFrogXrayIndex.getIgnoreRule(ignoreRuleId);
		if (rule == null) {
			throw new NotFoundException("No Ignore Rule with id " + ignoreRuleId + " was found.");
		}
		// Self-approval compares the current user with the rule's creator. Both callers pass
		// APPROVAL or REJECTION, so the state test always passes here, and the project option
		// decides.
		if ((newState == FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL
				|| newState == FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION) &&
				getUser().getUsername().equals(rule.tsCreatorUser()) &&
				!readApprovalOption().isAllowSelfApproval()) {
			// the rule was created and is currently being approved/rejected by the same user => error
			throw new BadRequestException("User " + rule.tsCreatorUser()
					+ " is not allowed to approve/reject their own ignore rule (self approval/rejection can be enabled in the project options).");
		}

		// The approval state records the new state, the acting user, the notes and the current
		// time in milliseconds, and the rule returned by with(...) is written back.
		IgnoreViolationRule updatedRule = rule.with(new IgnoreRuleApprovalState(
				newState, getUser().getUsername(), approveOrDenyNotes, DateTimeUtils.millisNow()));
		jFrogXrayIndex.storeIgnoreRules(List.of(updatedRule));
		return updatedRule;
	}

	/**
	 * Pushes the given ignore rule to Xray if possible and if not in shadow mode or test mode.
	 *
	 * @return a {@link XrayIgnoreRulePushResult} that has an optional ID of the ignore rule generated in Xray (only if
	 * the rule was successfully pushed to Xray), and a list of warning messages that occurred during the ignore request.
	 */
	private XrayIgnoreRulePushResult pushIgnoreRuleToXrayUnlessInTestMode(IgnoreViolationRequest ignoreRequest,
			JfrogXrayClient client) {
		// Shadow and test mode skip Xray completely and return no ID with the single warning "Test
		// Mode".
		if (isInShadowModeOrTestMode()) {
			return new XrayIgnoreRulePushResult(null, List.of("Test Mode"));
		}

		String xrayIdOfCreatedRule = null;
		List<String> warnings = new ArrayList<>();
		try {

			// The Xray request body is built from the ignore request, and the project key follows
			// the same null-if-empty rule as in delete.
			JfrogXrayClient.IgnoreRuleRequest xrayRequestBody = JfrogXrayClient.IgnoreRuleRequest.forTsRequest(
					ignoreRequest);

			String projectKey = StringUtils.nullIfEmpty(JfrogXrayClient.determineXrayApiProjectKey(
					ignoreRequest.externalProjectKey()));
			Response<ResponseBody> response = client.getClient()
					.createIgnoreRule(xrayRequestBody, projectKey).execute();

			if (response.isSuccessful()) {
				String responseText = response.message();
				// Xray reports the new rule's ID only inside the response status message, after
				// the first colon; any other success message leaves the ID null, so the rule is
				// stored in Melnevo without an Xray ID and a later delete has nothing to target
				// in Xray.
				if (responseText.startsWith("successfully added ignore rule with id:")) {
					// Example: the message "successfully added ignore rule with id: abc123" splits
					// on ':' to " abc123" and trims to "abc123"; only the text between the first
					// and second colon is kept.
					xrayIdOfCreatedRule = responseText.split(":")[1].trim();
				}
			} else {
				// A non-success status is logged and also returned to the caller as a warning that
				// includes the status code and message.
				String message = "Error while creating Ignore Rule in Xray: " + response.code() + ": " + response.message();
				LOGGER.error(message);
				warnings.add(message);
			}
		} catch (IOException e) {
			String error = e.getMessage();
			String message = "Request error while creating Ignore Rule in Xray: " + error;
			warnings.add(message);
		}

		return new XrayIgnoreRulePushResult(xrayIdOfCreatedRule, warnings);
	}

	/**
	 * Pairs the Xray ID of a created rule, null when none was created, with the warnings collected
	 * while pushing.
	 */
	public record XrayIgnoreRulePushResult(@Nullable String xrayIdOfCreatedRule, List<String> warnings) {
	}

	/**
	 * Returns composition violations for the latest version of each build.
	 *
	 * @param includeIgnored if true together with {@code includePendingIgnored}, all violations will be returned,
	 *                       including ignored ones
	 * @param includePendingIgnored if true, violations that are only matched by ignore rules that are not active
	 *                              (e.g. with approval state PENDING_EXCLUSION) will also be returned
	 */
	public static List<BuildScanResult> getViolationsForLatestBuilds(JFrogXrayIndex jFrogXrayIndex,
			boolean includeIgnored, boolean includePendingIgnored) throws StorageException {
		// Maps each build name to its latest version, then fetches the scan results for those
		// pairs in one call.
		Map<String, String> latestVersionsByBuildName = jFrogXrayIndex.getLatestBuildsVersions();
		List<BuildScanResult> scanInfos = jFrogXrayIndex.getScanResultsForBuilds(
				latestVersionsByBuildName.entrySet().stream()
						.map(entry -> new NameWithVersion(entry.getKey(), entry.getValue()))
						.toList());

		// Both flags true returns the scan results unfiltered, with each ignored violation
		// included.
		if (includeIgnored && includePendingIgnored) {
			return scanInfos;
		}

		List<IgnoreViolationRule> ignoreRules;
		// With includePendingIgnored, only active rules filter, so violations matched only by
		// pending or rejected rules stay. Without it, every stored rule filters; so (true, false)
		// filters the same way as (false, false).
		if (includePendingIgnored) {
			// only use active rules, i.e. exclude pending and rejected rules
			ignoreRules = getActiveIgnoreRules(jFrogXrayIndex);
		} else {
			ignoreRules = jFrogXrayIndex.getIgnoreRules();
		}

		// With no rules to apply, the scan results are returned as read.
		if (ignoreRules.isEmpty()) {
			return scanInfos;
		}

		List<BuildScanResult> filteredScanResults = new ArrayList<>();
		for (BuildScanResult scanInfo : scanInfos) {
			List<CompositionViolation> filteredViolations = scanInfo.violations().stream()
					.filter(violation ->
							ignoreRules.stream().noneMatch(ignoreRule -> ignoreRule.matches(violation))
					)
					.toList();

			// Each build is rebuilt with the violations that no rule matches, and null
			// vulnerabilities become an empty list; the unfiltered path above returns them as
			// read.
			filteredScanResults.add(new BuildScanResult(
					scanInfo.lastScanTimestamp(),
					CollectionUtils.emptyIfNull(scanInfo.vulnerabilities()),
					filteredViolations,
					scanInfo.build()
			));
		}
		return filteredScanResults;
	}

	/**
	 * Finds the first SCA connector whose "Account" option, with null read as empty, equals the
	 * identifier, then builds a client from that account's stored URI and password.
	 */
	private JfrogXrayClient getFrogClient(String accountIdentifier) throws StorageException {
		Optional<ConnectorConfiguration> softwareCompositionConnector = getSoftwareCompositionToolConnectorsInProject()
				.stream()
				.filter(connector -> StringUtils.emptyIfNull(connector.getOptionValue("Account"))
						.equals(accountIdentifier))
				.findFirst();

		if (softwareCompositionConnector.isEmpty()) {
			// No matching connector gives a 404, which callers such as deleteIgnoreRuleFromXray
			// may catch.
			throw new NotFoundException("Connector with id " + accountIdentifier + " was not found in project");
		}

		String accountName = softwareCompositionConnector.get().getOptionValue("Account");

		// check if connector account exists
		ExternalCredentials externalAccount = this.openGlobalIndex(
				ExternalCredentialsIndex.class).getExternalCredentials(accountName);
		if (externalAccount == null) {
			// A connector whose account has no stored credentials also gives a 404.
			throw new NotFoundException("Account with id " + accountIdentifier + " was not found in project");
		}

		return new JfrogXrayClient(externalAccount.uri, externalAccount.password);
	}
}
