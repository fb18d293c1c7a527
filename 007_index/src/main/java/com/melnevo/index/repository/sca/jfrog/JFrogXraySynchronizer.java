/*
 * Mirrors JFrog Xray data for each configured project key into the Xray index. For every project
 * it pages through the build list, drops builds matched by the name patterns, and keeps those
 * whose update time differs from the stored copy. For each kept build it pages through the
 * versions and fetches scan summary, violations and VCS revisions, but only for versions whose
 * scan is done and whose scan time changed. Results of one batch of builds are gathered in a
 * shared BuildScanData, written to the index together and announced through a webhook. After a
 * project's builds, its ignore rules are loaded and stored, and stored rules that Xray no longer
 * lists are deleted.
 */
package com.melnevo.index.repository.sca.jfrog;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.repository.sca.BuildComponent;
import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.CveInfo;
import com.melnevo.index.repository.sca.IgnoreRuleApprovalState;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.webhook.XrayBuildsWebhookPayload;
import com.melnevo.index.webhook.XrayBuildsWebhookUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SynchronizedPairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Analysis step that synchronizes Melnevo index data with the builds, violations and ignore rules of JFrog Xray.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class JFrogXraySynchronizer extends ChangeRetrieverAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Build property whose value is taken as a TFVC source revision, in addition to the Git
	 * revisions read from the VCS entries; see extractTfvcRevisions.
	 */
	private static final String TFVC_SOURCE_VERSION_PROPERTY = "buildInfo.env.BUILD_SOURCEVERSION";

	/** Account from which data should be grabbed. */
	@StepParameter(value = "account-identifier")
	private String accountIdentifier;

	/**
	 * JFrog Project Keys for filtering the builds. Only builds within the specified projects will get crawled.
	 */
	@StepParameter(value = "JFrog Project Keys")
	private Set<String> xrayProjectKeys;

	/** Build-name patterns that should be excluded from indexation. */
	@StepParameter(value = "Build Exclude Patterns")
	private List<String> buildExcludePatterns;

	/** Build-name patterns that should be included in indexation. */
	@StepParameter(value = "Build Include Patterns")
	private List<String> buildIncludePatterns;

	/** Index for external credentials. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** Index for global configuration */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** Index for project specific configuration */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	/** Index for JFrog Xray data. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private JFrogXrayIndex jfrogXrayIndex;

	/** Finds the credentials entered in the global configuration identified by a {@link #accountIdentifier}. */
	private @Nullable ExternalCredentials getExternalCredentials() throws StorageException {
		// Rethrows storage failures with the account identifier in the message and keeps the
		// original as cause; a null result is passed on for initializeJFrogClient to reject.
		try {
			return externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		} catch (StorageException e) {
			throw new StorageException("Account '" + accountIdentifier + "' could not be retrieved.", e);
		}
	}

	/**
	 * Fetches all data necessary to index Build and Security data of XRay.
	 *
	 * <ol>
	 *     <li>Retrieve all data from the JFrog Xray API</li>
	 *     <li>Index build data</li>
	 * </ol>
	 */
	@Override
	protected @Nullable CommitDescriptor executeAndReturnCommitResult() throws Exception {
		// With no project keys configured the step logs an error and returns instead of failing;
		// no client is created, so account problems go unreported in that case.
		if (xrayProjectKeys.isEmpty()) {
			LOGGER.error("Empty list for Xray project keys in project configuration. Skipping synchronization");
			return null;
		}

		// Client creation throws StorageException when the account is missing or has no URL, which
		// ends the step before any request is made.
		JFrogClientWithUrl client = initializeJFrogClient();
		try {
			// One client is shared by all project keys. The lambda reads only the first entry of
			// each batch it receives, with 1 passed as the last argument.
			executeInParallelBatches(new ArrayList<>(xrayProjectKeys), projects -> {
				processXrayProjects(client.client(), client.jfrogUrl(), projects.get(0));
			}, 1);
		} catch (ExecutionException e) {
			// Failures from the parallel run are rethrown unchecked, so the step fails as a whole.
			throw new RuntimeException(e);
		}

		// The step only fills the JFrog Xray index and creates no commit.
		return null;
	}

	private void processXrayProjects(JfrogXrayClient.RJFrogRetrofitApi client, String jfrogUrl, String projectKey)
			throws StorageException {
		// Build and ignore-rule loading are kept apart: an IOException or ExecutionException while
		// handling builds is only logged, so ignore rules are still loaded. A StorageException
		// from processProjectBuilds is not caught here and propagates.
		try {
			processProjectBuilds(client, jfrogUrl, projectKey);
		} catch (IOException | ExecutionException e) {
			LOGGER.error("Error while retrieving build data from JFrog Xray", e);
		}

		// Ignore-rule failures, storage errors included, are logged per project and do not stop
		// the other project keys.
		try {
			loadRulesForIgnoredViolations(client, projectKey);
		} catch (StorageException | IOException e) {
			LOGGER.error("Error while loading ignore rules for Xray project '{}'", projectKey, e);
		}
	}

	/**
	 * Processes all Xray builds for the given project.
	 *
	 * <ul>
	 *     <li>downloads all new or updated builds from the given project key</li>
	 *     <li>processes them</li>
	 *     <li>deletes all locally known builds for exclude patterns</li>
	 * </ul>
	 *
	 */
	private void processProjectBuilds(JfrogXrayClient.RJFrogRetrofitApi client, String jfrogUrl, String projectKey)
			throws StorageException, ExecutionException, IOException {
		// The fetch result holds the non-excluded builds keyed by name and latest version, plus
		// the names dropped by the patterns.
		BuildFetchResult buildFetchResult = loadBuildsFromXray(client, projectKey);

		// Only builds that are not stored yet, or whose update time differs from the stored copy,
		// are processed further.
		List<JFrogClasses.XrayBuildInfo> newOrUpdatedBuilds = filterNewOrUpdatedBuild(
				buildFetchResult.buildsWithLatestKnownVersion());

		// Because of this early return, excluded builds are deleted only in runs where at least
		// one build is new or updated.
		if (newOrUpdatedBuilds.isEmpty()) {
			LOGGER.debug("No builds are new or updated (based on updatedAt() property) for project {}, finished",
					projectKey);
			return;
		}

		LOGGER.debug("Project {}: {} new/updated builds", projectKey, newOrUpdatedBuilds.size());
		// Build headers are stored before their versions are fetched, each tagged with the server
		// URL and the project key.
		jfrogXrayIndex.storeBuilds(newOrUpdatedBuilds.stream()
				.map(jfrogBuild -> BuildInfo.forJfrogBuild(jfrogBuild, jfrogUrl, projectKey)).toList());

		// Builds are handed to processXrayBuildBatch in groups, with 3 passed as the last
		// argument; each group gets its own BuildScanData, its own index writes and its own
		// webhook call.
		executeInParallelBatches(newOrUpdatedBuilds, batch -> {
			processXrayBuildBatch(batch, client, projectKey);
		}, 3);

		LOGGER.debug("Project {}: Deleting excluded builds {}", projectKey, buildFetchResult.excludedBuildNames());
		// Removes all versions of builds whose names now match an exclude pattern or no include
		// pattern, so a pattern change also removes data indexed earlier.
		jfrogXrayIndex.deleteAllVersionsForBuildNames(buildFetchResult.excludedBuildNames());
	}

	private BuildFetchResult loadBuildsFromXray(JfrogXrayClient.RJFrogRetrofitApi client, String projectKey)
			throws IOException {
		// Accumulates across pages; a later page with the same name and latest version replaces
		// the earlier entry.
		Map<NameWithVersion, JFrogClasses.XrayBuildInfo> buildsWithLatestKnownVersion = new HashMap<>();
		List<String> excludedBuildNames = new ArrayList<>();

		// Offset paging: the offset advances by the number of builds received, e.g. a first page
		// of 100 builds makes the next request start at 100.
		int buildOffset = 0;
		while (true) {
			LOGGER.debug("Loading Xray builds for project {} with offset {}", projectKey, buildOffset);
			JfrogXrayClient.BuildsResponse buildsResponse = client.getXrayBuilds(buildOffset,
					JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();
			// An empty or missing page ends paging, and the warning is logged also when earlier
			// pages did return builds.
			if (buildsResponse == null || CollectionUtils.emptyIfNull(buildsResponse.data()).isEmpty()) {
				LOGGER.warn("Received no builds for project {}, is your JFrog access token valid?", projectKey);
				break;
			}
			List<JFrogClasses.XrayBuildInfo> buildsInXray = CollectionUtils.emptyIfNull(buildsResponse.data());

			buildOffset += buildsInXray.size();
			LOGGER.debug("New builds offset {}", buildOffset);

			BuildFetchResult batchResult = processBuildsBatch(buildsInXray);
			buildsWithLatestKnownVersion.putAll(batchResult.buildsWithLatestKnownVersion());
			excludedBuildNames.addAll(batchResult.excludedBuildNames());

			// An offset of -1 marks the last page
			if (buildsResponse.offset() == -1) {
				break;
			}
		}

		return new BuildFetchResult(buildsWithLatestKnownVersion, excludedBuildNames);
	}

	private BuildFetchResult processBuildsBatch(List<JFrogClasses.XrayBuildInfo> buildsInXray) {
		Map<NameWithVersion, JFrogClasses.XrayBuildInfo> buildsWithLatestKnownVersion = new HashMap<>();
		List<String> excludedBuildNames = new ArrayList<>();
		// Excluded builds are recorded by name only, because their later deletion covers every
		// version of that name.
		for (JFrogClasses.XrayBuildInfo build : buildsInXray) {
			if (isExcludedByPatterns(build.name())) {
				excludedBuildNames.add(build.name());
				continue;
			}
			// With name and latest version as key, a build whose latest version changed is missing
			// from the index under the new key and so counts as new.
			buildsWithLatestKnownVersion.put(new NameWithVersion(build.name(), build.latestVersion()), build);
		}

		return new BuildFetchResult(buildsWithLatestKnownVersion, excludedBuildNames);
	}

	/**
	 * Filters out new or updated builds (based on {@link JFrogClasses.XrayBuildInfo#updatedAt()}) which must be
	 * downloaded again.
	 */
	private List<JFrogClasses.XrayBuildInfo> filterNewOrUpdatedBuild(
			Map<NameWithVersion, JFrogClasses.XrayBuildInfo> buildsWithLatestKnownVersion) throws StorageException {
		// Looks up the stored builds for exactly these keys in a single index call.
		Map<NameWithVersion, BuildInfo> alreadyKnownBuilds = jfrogXrayIndex.getBuilds(
				buildsWithLatestKnownVersion.keySet());

		List<JFrogClasses.XrayBuildInfo> newOrUpdatedBuilds = new ArrayList<>();
		buildsWithLatestKnownVersion.forEach((buildNameAndVersion, build) -> {
			// A build is new or updated when the index has no entry for its key, maps the key to
			// null, or holds a different updatedAt value. E.g. a stored updatedAt T1 against T2
			// from Xray marks it updated, and equal values skip it.
			boolean isNewOrUpdated = !alreadyKnownBuilds.containsKey(buildNameAndVersion)
					|| alreadyKnownBuilds.get(buildNameAndVersion) == null
					|| !alreadyKnownBuilds.get(buildNameAndVersion).updatedAt().equals(build.updatedAt());
			if (isNewOrUpdated) {
				newOrUpdatedBuilds.add(build);
			}
		});

		return newOrUpdatedBuilds;
	}

	private boolean isExcludedByPatterns(String buildName) {
		// Exclude patterns win over include patterns, and String.matches needs a pattern to cover
		// the whole name. Example: with exclude [test-.*] and include [app-.*], test-app is
		// excluded and app-web is kept. The name lib is excluded because no include pattern
		// matches it; with an empty include list it would be kept.
		if (!buildExcludePatterns.isEmpty() && buildExcludePatterns.stream().anyMatch(buildName::matches)) {
			return true;
		}

		// An empty include list admits every name that no exclude pattern matched.
		return !buildIncludePatterns.isEmpty() && buildIncludePatterns.stream().noneMatch(buildName::matches);
	}

	/**
	 * Initializes the JFrog Xray client with credentials and URL from the account.
	 */
	private JFrogClientWithUrl initializeJFrogClient() throws StorageException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		if (externalCredentials == null) {
			throw new StorageException("No external account found.");
		}
		// The account URI serves as the server base URL, and the account password is used as the
		// Xray access token.
		if (StringUtils.isEmpty(externalCredentials.uri)) {
			throw new StorageException("URL must not be empty in account " + accountIdentifier);
		}
		String jfrogUrl = externalCredentials.uri;
		String accessToken = externalCredentials.password;
		// The URL is kept next to the client because the stored builds record it.
		return new JFrogClientWithUrl(new JfrogXrayClient(jfrogUrl, accessToken).getClient(), jfrogUrl);
	}

	/**
	 * Loads ignore rules (quality exemptions) for a given JFrog Xray project key from the Xray API and stores them in
	 * Melnevo.
	 */
	private void loadRulesForIgnoredViolations(JfrogXrayClient.RJFrogRetrofitApi client, String projectKey)
			throws StorageException, IOException {
		// Ignore rules are requested per project key, translated through
		// determineXrayApiProjectKey like every other request here.
		JFrogClasses.IgnoreRulesResponse ignoreRulesResponse = client.getIgnoreRules(
				JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();
		// A null body returns before storing or deleting, so the project's stored rules stay as
		// they are.
		if (ignoreRulesResponse == null) {
			LOGGER.warn("Received null-response for ignore rules for project {}", projectKey);
			return;
		}

		// Imported rules get PENDING_EXCLUSION when the project option asks for an approval
		// workflow for composition violations, otherwise EXCLUSION.
		FindingBlacklistEvent.EExtendedBlacklistChangeType importedRuleState = determineImportedRuleState();

		List<IgnoreViolationRule> convertedIgnoreRules = convertIgnoreRules(projectKey, ignoreRulesResponse,
				importedRuleState);
		// Rules are stored before the cleanup below, which reads the full rule list back from the
		// index.
		jfrogXrayIndex.storeIgnoreRules(convertedIgnoreRules);

		// Delete ignore rules that no longer exist in Xray.
		Set<String> allIgnoreRuleIdsInXray = CollectionUtils.emptyIfNull(ignoreRulesResponse.data()).stream()
				.map(JFrogClasses.XrayViolationRule::id).collect(Collectors.toSet());
		// Only stored rules of this project key are removed, and only when they have an Xray rule
		// id that the response no longer lists; rules without an Xray id are kept. The id set
		// covers every rule in the response, including rules that convertIgnoreRules skipped.
		List<IgnoreViolationRule> allIgnoreRules = jfrogXrayIndex.getIgnoreRules();
		List<String> ignoreRuleIdsNoLongerPresentInXray = allIgnoreRules.stream()
				.filter(ignoreRule -> projectKey.equals(ignoreRule.xrayProjectKey()))
				.filter(ignoreRule -> ignoreRule.xrayRuleId() != null && !allIgnoreRuleIdsInXray.contains(
						ignoreRule.xrayRuleId())).map(IgnoreViolationRule::id).toList();
		jfrogXrayIndex.deleteIgnoreRules(ignoreRuleIdsNoLongerPresentInXray);
	}

	private FindingBlacklistEvent.EExtendedBlacklistChangeType determineImportedRuleState() throws StorageException {
		FindingExclusionApprovalOption approvalOption = FindingExclusionApprovalOption.getInstance(
				projectOptionIndex);
		if (approvalOption.shouldUseApprovalWorkFlowForCompositionViolations()) {
			return FindingBlacklistEvent.EExtendedBlacklistChangeType.PENDING_EXCLUSION;
		} else {
			return FindingBlacklistEvent.EExtendedBlacklistChangeType.EXCLUSION;
		}
	}

	private List<IgnoreViolationRule> convertIgnoreRules(String projectKey,
														 JFrogClasses.IgnoreRulesResponse ignoreRulesResponse,
														 FindingBlacklistEvent.EExtendedBlacklistChangeType importedRuleState) {
		List<IgnoreViolationRule> convertedIgnoreRules = new ArrayList<>();
		// Each Xray rule becomes at most one IgnoreViolationRule, and only the first listed
		// vulnerability, watch and build are carried over.
		for (JFrogClasses.XrayViolationRule xrayViolationRule : CollectionUtils.emptyIfNull(
				ignoreRulesResponse.data())) {
			JfrogXrayClient.IgnoreRuleRequest.IgnoreFilters filters = xrayViolationRule.ignoreFilters();

			List<String> targetProjects = CollectionUtils.emptyIfNull(filters.projectKeys());
			// A rule applies when its project list contains this key, or when the list is empty
			// and this key is the default one. E.g. projectKeys [a, b] with key c is skipped, and
			// so is an empty list with the non-default key a.
			if ((targetProjects.isEmpty() && !JfrogXrayClient.isDefaultProjectKey(projectKey)) || (!targetProjects.isEmpty() && !targetProjects.contains(
					projectKey))) {
				// Ignore rule is not meant for the project
				continue;
			}

			String xrayIssueId = null; // null means all issues
			// An empty list, or one containing the literal any, leaves the issue id null, so the
			// rule covers all issues.
			if (!filters.vulnerabilities().isEmpty() && !filters.vulnerabilities().contains("any")) {
				xrayIssueId = filters.vulnerabilities().getFirst();
			}
			String watchName = null; // null means all watches
			// The watch list may be null here; null, an empty list or one containing any leaves
			// the watch unrestricted.
			if (!CollectionUtils.emptyIfNull(filters.watches()).isEmpty() && !CollectionUtils.emptyIfNull(
					filters.watches()).contains("any")) {
				watchName = filters.watches().getFirst();
			}

			NameWithVersion build = determineBuild(filters);
			// The notes serve both as the rule text and as the request comment. The blacklist type
			// is FALSE_POSITIVE for every converted rule, and the approval state carries only the
			// state chosen by determineImportedRuleState.
			convertedIgnoreRules.add(new IgnoreViolationRule(null,
					xrayViolationRule.id(),
					xrayViolationRule.created(),
					xrayViolationRule.notes(),
					xrayViolationRule.expiresAt(),
					new IgnoreViolationRequest(accountIdentifier, EFindingBlacklistType.FALSE_POSITIVE,
							xrayViolationRule.notes(), CollectionUtils.emptyIfNull(filters.components()), build,
							xrayIssueId, watchName, projectKey), xrayViolationRule.id(), projectKey, accountIdentifier,
					new IgnoreRuleApprovalState(importedRuleState, null, null, null)));
		}
		return convertedIgnoreRules;
	}

	private static @Nullable NameWithVersion determineBuild(JfrogXrayClient.IgnoreRuleRequest.IgnoreFilters filters) {
		// Returns null, meaning any build, for an empty list or when some entry is named any;
		// otherwise the first entry is used, and a version of any becomes an empty version. E.g.
		// [(api, any)] yields (api, empty version) and [(api, 1.2)] yields (api, 1.2).
		List<NameWithVersion> builds = filters.builds();
		if (builds.isEmpty() || builds.stream().anyMatch(b -> b.name().equals("any"))) {
			return null;
		}
		NameWithVersion build = builds.getFirst();
		if (build.version().equals("any")) {
			return new NameWithVersion(build.name(), "");
		}
		return build;
	}

	/**
	 * Processes a batch of Xray builds, and their versions.
	 * This method retrieves detailed scan information for each build version, including:
	 * <ul>
	 *   <li>Build versions and creation dates</li>
	 *   <li>Scan results and status</li>
	 *   <li>Security issues and violations</li>
	 *   <li>Source control information (VCS)</li>
	 * </ul>
	 */
	private void processXrayBuildBatch(List<JFrogClasses.XrayBuildInfo> buildsInBatch,
									   JfrogXrayClient.RJFrogRetrofitApi client, String projectKey) {
		// One BuildScanData collects the results of all builds in this batch and of their version
		// workers.
		BuildScanData scanData = new BuildScanData();
		try {
			// Latest versions are recorded before any scanning, so storeLatestBuildVersions sees
			// every build of the batch, even builds whose versions are all skipped.
			populateLatestVersions(buildsInBatch, scanData);

			// Entries with the same name and repository collapse into one, so each is fetched
			// once.
			Set<BuildWithRepository> uniqueBuilds = extractUniqueBuilds(buildsInBatch);

			for (BuildWithRepository build : uniqueBuilds) {
				processSingleBuild(client, projectKey, build, scanData);
			}

			// Index writes happen only after every build of the batch was processed, and the
			// webhook fires after storing. An exception anywhere in the batch skips both and
			// leaves only a log entry.
			storeScanData(scanData);
			triggerViolationsWebhook(scanData);
		} catch (IOException | StorageException | ExecutionCanceledException | ExecutionException e) {
			LOGGER.error("Error processing Xray builds", e);
		}
	}

	private static void populateLatestVersions(List<JFrogClasses.XrayBuildInfo> buildsInBatch,
											   BuildScanData scanData) {
		for (JFrogClasses.XrayBuildInfo build : buildsInBatch) {
			scanData.newestVersionByBuildName().put(build.name(), build.latestVersion());
		}
	}

	private static Set<BuildWithRepository> extractUniqueBuilds(List<JFrogClasses.XrayBuildInfo> buildsInBatch) {
		return buildsInBatch.stream()
				.map(build -> new BuildWithRepository(build.name(), build.buildRepository()))
				.collect(Collectors.toSet());
	}

	private void processSingleBuild(JfrogXrayClient.RJFrogRetrofitApi client, String projectKey,
									BuildWithRepository build, BuildScanData scanData)
			throws IOException, StorageException, ExecutionCanceledException, ExecutionException {

		// All version pages are fetched first; the versions are then converted and compared with
		// stored scan results obtained in one index query.
		List<JFrogClasses.XrayBuildVersion> allVersionsForThisBuild = loadAllVersionsForBuild(client, projectKey,
				build);
		ArrayList<BuildVersion> buildVersions = convertBuildVersions(allVersionsForThisBuild);

		LOGGER.debug("Loaded {} versions for build {}:\n{}", allVersionsForThisBuild.size(), build.name(),
				allVersionsForThisBuild.stream().map(JFrogClasses.XrayBuildVersion::version)
						.collect(Collectors.joining(", ")));
		// A build without versions adds nothing to scanData beyond the latest version recorded
		// earlier.
		if (buildVersions.isEmpty()) {
			LOGGER.warn("No build versions for {} in repository {}", build.name(), build.buildRepository());
			return;
		}

		// Stored scan results for all versions of this build are loaded once and read by every
		// version batch.
		List<BuildScanResult> existingScanResultsForBuilds = jfrogXrayIndex.getScanResultsForBuilds(
				buildVersions.stream().map(version ->
						new NameWithVersion(build.name(), version.version())).toList());

		try {
			// Versions are processed in groups, with 30 passed as the last argument, and each
			// group gets its own copy of the list.
			executeInParallelBatches(buildVersions, versionsInBatch -> {
				processBuildVersions(client, build, new ArrayList<>(versionsInBatch), existingScanResultsForBuilds,
						scanData, projectKey);
			}, 30);
		} catch (ExecutionException e) {
			// A failure in the parallel run is logged, and the build's versions are still recorded
			// below.
			LOGGER.error("Error during parallel processing of build versions for {}", build.name, e);
		}

		// Records all versions of the build, skipped ones included, for storeBuildVersions.
		scanData.buildNamesWithVersions().add(build.name(), buildVersions);
	}

	private List<JFrogClasses.XrayBuildVersion> loadAllVersionsForBuild(JfrogXrayClient.RJFrogRetrofitApi client,
																		String projectKey, BuildWithRepository build)
			throws IOException, ExecutionCanceledException {
		List<JFrogClasses.XrayBuildVersion> allVersionsForThisBuild = new ArrayList<>();

		// Versions page by offset like the build list, advancing by the count received; paging
		// ends on an empty page or when the response offset is -1.
		int seenVersionsOffset = 0;
		JfrogXrayClient.BuildsVersionsResponse versionsResponse;
		do {
			// Cancellation is checked before each page request.
			verifyNotCanceled();
			// This endpoint receives the build name Base64-encoded from UTF-8, e.g. app becomes
			// YXBw; the other requests pass the plain name.
			versionsResponse = client.getBuildVersions(toBase64(build.name()), build.buildRepository(),
					seenVersionsOffset, JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();

			if (versionsResponse == null || CollectionUtils.emptyIfNull(versionsResponse.data()).isEmpty()) {
				break;
			}

			List<String> versionStrings = versionsResponse.data().stream()
					.map(JFrogClasses.XrayBuildVersion::version).toList();
			LOGGER.debug("Versions for build {} (repo {}), offset {}:\n{}", build.name(), build.buildRepository(),
					seenVersionsOffset, String.join("\n", versionStrings));

			allVersionsForThisBuild.addAll(versionsResponse.data());
			seenVersionsOffset += versionsResponse.data().size();

		} while (versionsResponse.offset() != -1);

		return allVersionsForThisBuild;
	}

	/**
	 * Name and repository pair that identifies a build to fetch; record equality provides the
	 * deduplication in extractUniqueBuilds.
	 */
	private record BuildWithRepository(String name, String buildRepository) {
	}

	private void storeScanData(BuildScanData scanData) throws StorageException {
		// The synchronized pair lists are copied into plain PairList instances before storing.
		jfrogXrayIndex.storeBuildVersions(new PairList<>(scanData.buildNamesWithVersions()));
		jfrogXrayIndex.storeScanResultsForBuilds(scanData.scanResults());
		jfrogXrayIndex.storeCommitHashesForBuild(new PairList<>(scanData.buildsToCommitHashes()));
		jfrogXrayIndex.storeLatestBuildVersions(scanData.newestVersionByBuildName());
	}

	private static ArrayList<BuildVersion> convertBuildVersions(@Nullable List<JFrogClasses.XrayBuildVersion> versions) {
		// Null or empty input yields a new, mutable empty list.
		if (CollectionUtils.isNullOrEmpty(versions)) {
			return new ArrayList<>();
		}

		return versions.stream().map(xrayVersion -> {
			// A missing overall scan status leaves status and date empty, which makes
			// determineScanTimestamp return 0 and leads shouldSkipBuildVersion to skip the
			// version.
			String scanStatus = "";
			String scanDate = "";
			if (xrayVersion.scanStatus() != null && xrayVersion.scanStatus().overall() != null) {
				scanStatus = xrayVersion.scanStatus().overall().status();
				scanDate = xrayVersion.scanStatus().overall().time();
			}

			// Missing security-issue data counts as zero issues.
			int securityIssuesCount = xrayVersion.sec_issues() == null
					? 0
					: xrayVersion.sec_issues().total();

			return new BuildVersion(xrayVersion.version(), xrayVersion.violations(), xrayVersion.created_at(),
					xrayVersion.status(), xrayVersion.componentId(), securityIssuesCount,
					xrayVersion.package_id(), scanStatus, scanDate);
		}).collect(CollectionUtils.toArrayList());
	}

	private void processBuildVersions(JfrogXrayClient.RJFrogRetrofitApi client,
									  BuildWithRepository xrayBuildInfo, ArrayList<BuildVersion> buildVersions,
									  List<BuildScanResult> existingScanResultsForBuilds,
									  BuildScanData scanData, String projectKey)
			throws ExecutionCanceledException {
		// A cancel noticed before a version propagates, while a cancel or I/O error raised inside
		// a version is logged and the loop moves on to the next version.
		for (BuildVersion buildVersion : buildVersions) {
			verifyNotCanceled();

			NameWithVersion buildDescriptor = new NameWithVersion(xrayBuildInfo.name(), buildVersion.version());
			LOGGER.debug("Processing build version {} @ {}", buildDescriptor.name(), buildVersion.version());

			try {
				processSingleBuildVersion(client, xrayBuildInfo, buildVersion, buildDescriptor,
						existingScanResultsForBuilds, scanData, projectKey);
			} catch (IOException | ExecutionCanceledException e) {
				LOGGER.error("Error processing version {} of {} ,  skipping", buildVersion.version(),
						xrayBuildInfo.name(), e);
			}
		}
	}

	private void processSingleBuildVersion(JfrogXrayClient.RJFrogRetrofitApi client,
										   BuildWithRepository xrayBuildInfo, BuildVersion buildVersion,
										   NameWithVersion buildDescriptor,
										   List<BuildScanResult> existingScanResultsForBuilds,
										   BuildScanData scanData, String projectKey)
			throws IOException, ExecutionCanceledException {
		// The skip test needs the scan timestamp, and only versions that pass it cost the summary,
		// violation and build-detail requests.
		long lastScanTimestampInXray = determineScanTimestamp(buildVersion);

		if (shouldSkipBuildVersion(buildVersion, buildDescriptor, existingScanResultsForBuilds,
				lastScanTimestampInXray, xrayBuildInfo)) {
			return;
		}

		JFrogClasses.BuildSummary buildSummary = client.getBuildSummary(xrayBuildInfo.name(),
				buildVersion.version(), xrayBuildInfo.buildRepository(), JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();

		List<JfrogXrayClient.XrayViolation> loadedViolations = loadViolationsForBuild(client, buildDescriptor,
				xrayBuildInfo, projectKey);
		LOGGER.debug("Loaded {} violations for {}", loadedViolations.size(), buildVersion);

		List<CompositionViolation> violations = convertViolations(loadedViolations, buildDescriptor, projectKey);
		// The stored timestamp is the Xray scan time, which the next run compares in
		// shouldSkipBuildVersion.
		scanData.scanResults().add(new BuildScanResult(lastScanTimestampInXray, convertVulnerabilities(buildSummary),
				violations, buildDescriptor));
		// Commit hashes are fetched after the scan result is added, so a failure there keeps the
		// result in scanData while the version is logged as an error.
		storeBuildCommitHashes(client, xrayBuildInfo, buildVersion, buildDescriptor, scanData, projectKey);
	}

	private static long determineScanTimestamp(BuildVersion buildVersion) {
		// Yields 0 when no scan date is known; otherwise Instant.parse expects ISO-8601 instant
		// text, and its epoch milliseconds are returned.
		long lastScanTimestampInXray = 0;
		if (buildVersion.scanStatus() != null && !StringUtils.isEmpty(buildVersion.scanDate())) {
			lastScanTimestampInXray = Instant.parse(buildVersion.scanDate()).toEpochMilli();
		}
		return lastScanTimestampInXray;
	}

	private static boolean shouldSkipBuildVersion(BuildVersion buildVersion, NameWithVersion buildDescriptor,
												  List<BuildScanResult> existingScanResultsForBuilds,
												  long lastScanTimestampInXray, BuildWithRepository xrayBuildInfo) {
		// Stored results are matched by exact name and version.
		Optional<BuildScanResult> existingScanResult = existingScanResultsForBuilds.stream()
				.filter(knownScanResult -> knownScanResult.build().equals(buildDescriptor)).findFirst();

		// Equal timestamps mean Xray has not rescanned since the stored result, so the version is
		// skipped whatever its current status.
		boolean isUnchangedBuildVersion = existingScanResult.isPresent() &&
				existingScanResult.get().lastScanTimestamp() == lastScanTimestampInXray;
		if (isUnchangedBuildVersion) {
			LOGGER.debug("Skipping processing for build {} @ {} due to unchanged last scan timestamp {}",
					xrayBuildInfo.name(), buildVersion.version(), lastScanTimestampInXray);
			return true;
		}

		// A version that passed the timestamp test is processed only when its status equals done,
		// compared case-insensitively.
		if (buildVersion.scanStatus() == null || !buildVersion.scanStatus().equalsIgnoreCase("done")) {
			LOGGER.info("Skipping processing for build {} because build status is {}", xrayBuildInfo.name(),
					buildVersion.scanStatus());
			return true;
		}

		return false;
	}

	private List<JfrogXrayClient.XrayViolation> loadViolationsForBuild(
			JfrogXrayClient.RJFrogRetrofitApi client,
			NameWithVersion buildDescriptor, BuildWithRepository xrayBuildInfo,
			String xrayProjectKey) throws IOException, ExecutionCanceledException {
		List<JfrogXrayClient.XrayViolation> loadedViolations = new ArrayList<>();
		// Violations page by number starting at 1, unlike the offset paging of builds and
		// versions.
		int violationsPage = 1;

		while (true) {
			verifyNotCanceled();
			LOGGER.debug("Loading violations for {} @ {}, page {}", buildDescriptor.name(),
					buildDescriptor.version(), violationsPage);

			JFrogClasses.XrayListResponse<JfrogXrayClient.XrayViolation> allViolations = client.getAllViolations(
					JfrogXrayClient.ViolationFilter.forBuild(buildDescriptor.name(),
							buildDescriptor.version(), xrayBuildInfo.buildRepository()), violationsPage,
					JfrogXrayClient.determineXrayApiProjectKey(xrayProjectKey)).execute().body();

			List<JfrogXrayClient.XrayViolation> thisBatch = CollectionUtils.emptyList();
			if (allViolations != null) {
				thisBatch = CollectionUtils.emptyIfNull(allViolations.data());
			}

			loadedViolations.addAll(thisBatch);

			// Stops on a missing body, an empty page, or once the collected count reaches
			// totalCount. E.g. totalCount 250 with pages of 100 stops after page 3 with 250
			// entries.
			if (allViolations == null || thisBatch.isEmpty() ||
					loadedViolations.size() >= allViolations.totalCount()) {
				break;
			}
			violationsPage++;
		}
		return loadedViolations;
	}

	private static void storeBuildCommitHashes(JfrogXrayClient.RJFrogRetrofitApi client, BuildWithRepository xrayBuildInfo,
											   BuildVersion buildVersion, NameWithVersion buildDescriptor,
											   BuildScanData scanData, String projectKey)
			throws IOException {
		JFrogClasses.BuildDetails buildInfo = client.getBuildDetails(xrayBuildInfo.name(),
				buildVersion.version(), JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();
		// A missing body or missing build info adds no revisions for this version.
		if (buildInfo == null || buildInfo.buildInfo() == null) {
			return;
		}

		// Git revisions come first, followed by the TFVC revision, and the version is recorded
		// only when at least one revision was found.
		ArrayList<String> revisions = new ArrayList<>();
		revisions.addAll(extractGitRevisions(buildInfo.buildInfo()));
		revisions.addAll(extractTfvcRevisions(buildInfo.buildInfo()));

		if (!revisions.isEmpty()) {
			scanData.buildsToCommitHashes().add(buildDescriptor, revisions);
		}
	}

	@VisibleForTesting
	static List<String> extractGitRevisions(JFrogClasses.DetailedBuildInfo buildInfo) {
		// VCS entries without a revision are dropped.
		return CollectionUtils.emptyIfNull(buildInfo.vcs()).stream()
				.map(JFrogClasses.Vcs::revision)
				.filter(Objects::nonNull)
				.collect(CollectionUtils.toArrayList());
	}

	@VisibleForTesting
	static List<String> extractTfvcRevisions(JFrogClasses.DetailedBuildInfo buildInfo) {
		Map<String, String> properties = buildInfo.properties();
		// Without properties, or without the TFVC key, an empty list is returned; otherwise a list
		// holding the single property value.
		if (properties == null || !properties.containsKey(TFVC_SOURCE_VERSION_PROPERTY)) {
			return CollectionUtils.emptyList();
		}
		return List.of(properties.get(TFVC_SOURCE_VERSION_PROPERTY));
	}

	private List<CompositionViolation> convertViolations(List<JfrogXrayClient.XrayViolation> xrayViolations,
														 NameWithVersion buildDescriptor, String xrayProjectKey) {
		// Every violation is tagged with the build descriptor, the account and the project key,
		// and its sources become BuildComponents, with a null source list treated as empty.
		return xrayViolations.stream().map(xrayViolation -> new CompositionViolation(
				buildDescriptor, xrayViolation.issue_id(),
				xrayViolation.summary(), xrayViolation.severity(),
				xrayViolation.type(), xrayViolation.updated(),
				xrayViolation.watcher_name(), accountIdentifier,
				CollectionUtils.emptyIfNull(xrayViolation.sources()).stream()
						.map(source -> new BuildComponent(
								source.source(), source.source_version(),
								source.source_id())).toList(),
				xrayProjectKey)
		).collect(CollectionUtils.toArrayList());
	}

	private static List<CompositionVulnerability> convertVulnerabilities(JFrogClasses.BuildSummary buildSummary) {
		// A missing summary or issue list gives an empty vulnerability list, so such versions
		// still get a scan result carrying their violations.
		if (buildSummary == null || CollectionUtils.isNullOrEmpty(buildSummary.issues())) {
			return CollectionUtils.emptyList();
		}

		return buildSummary.issues().stream().map(xrayIssue -> new CompositionVulnerability(
				xrayIssue.issueId(), xrayIssue.summary(),
				xrayIssue.description(), xrayIssue.issueType(),
				xrayIssue.severity(), xrayIssue.provider(),
				xrayIssue.created(), CollectionUtils.emptyIfNull(
				xrayIssue.impactPath()), convertCveInfo(
				CollectionUtils.emptyIfNull(xrayIssue.cves())),
				CollectionUtils.emptyIfNull(xrayIssue.componentPhysicalPaths()))).toList();
	}

	private static List<CveInfo> convertCveInfo(List<JFrogClasses.XrayCve> cves) {
		// Null CVE and CVSS strings become empty strings, and a null CWE list becomes an empty
		// list.
		return cves.stream().map(xrayCve -> new CveInfo(StringUtils.emptyIfNull(xrayCve.cve()),
				CollectionUtils.emptyIfNull(xrayCve.cwe()),
				StringUtils.emptyIfNull(xrayCve.cvss_v2()), StringUtils.emptyIfNull(xrayCve.cvss_v3()))).toList();
	}

	private static String toBase64(String buildName) {
		return Base64.getEncoder().encodeToString(buildName.getBytes(StandardCharsets.UTF_8));
	}

	private void triggerViolationsWebhook(BuildScanData scanData) throws StorageException {
		// The payload lists every build version that got a scan result in this batch, together
		// with the step's project id; skipped versions are not included.
		List<NameWithVersion> builds = CollectionUtils.map(scanData.scanResults, BuildScanResult::build);
		XrayBuildsWebhookUtils.triggerWebhook(serverOptionIndex,
				new XrayBuildsWebhookPayload(getProjectId().toString(), builds));
	}

	/**
	 * Keeps the client together with the base URL that stored builds are tagged with.
	 */
	private record JFrogClientWithUrl(JfrogXrayClient.RJFrogRetrofitApi client, String jfrogUrl) {
	}

	/**
	 * Result of the build listing: kept builds by name and latest version, and the names excluded
	 * by pattern.
	 */
	private record BuildFetchResult(Map<NameWithVersion, JFrogClasses.XrayBuildInfo> buildsWithLatestKnownVersion,
									List<String> excludedBuildNames) {
	}

	/**
	 * Collector for one batch of builds, written to the index by storeScanData.
	 */
	private record BuildScanData(List<BuildScanResult> scanResults,
								 Map<String, String> newestVersionByBuildName,
								 SynchronizedPairList<NameWithVersion, ArrayList<String>> buildsToCommitHashes,
								 SynchronizedPairList<String, ArrayList<BuildVersion>> buildNamesWithVersions) {

		BuildScanData() {
			// Each collection is wrapped for synchronized access because processBuildVersions adds
			// to the same instance from each batch passed through executeInParallelBatches.
			this(Collections.synchronizedList(new ArrayList<>()),
					Collections.synchronizedMap(new HashMap<>()),
					new SynchronizedPairList<>(),
					new SynchronizedPairList<>()
			);
		}
	}
}
