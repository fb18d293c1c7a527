/*
 * Copies builds, build versions, scan summaries, violations, commit revisions and ignore rules
 * from a JFrog Xray server into the Xray index as an analysis step. One API client is made from
 * the configured external account. Each configured project key is then handled on its own: its
 * builds are paged in, filtered by name patterns and compared with the stored updatedAt values,
 * and after that its ignore rules are reconciled. New or updated builds are handed to
 * executeInParallelBatches in groups. For each group a fresh BuildScanData collects results from
 * concurrent version workers, and it is written to the index and sent to a webhook only after
 * every build in the group is done. On both normal exits executeChangeRetriever returns an empty
 * action list.
 */
package com.melnevo.index.repository.sca.jfrog;

import static com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.ViolationFilter.forBuild;
import static com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.determineXrayApiProjectKey;
import static com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.isDefaultProjectKey;
import static org.solmerio.lib.commons.collections.CollectionUtils.emptyIfNull;
import static org.solmerio.lib.commons.collections.CollectionUtils.isNullOrEmpty;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.IChangeRetrieverPostTriggerAction;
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
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.BuildDetails;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.BuildSummary;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.DetailedBuildInfo;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.IgnoreRulesResponse;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.Vcs;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayBuildInfo;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayBuildVersion;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayCve;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayListResponse;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayViolationRule;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.BuildsResponse;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.BuildsVersionsResponse;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.IgnoreRuleRequest.IgnoreFilters;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.RJFrogRetrofitApi;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.XrayViolation;
import com.melnevo.index.webhook.XrayBuildsWebhookPayload;
import com.melnevo.index.webhook.XrayBuildsWebhookUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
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
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SynchronizedPairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import retrofit2.Response;

/**
 * Synchronizes build data and findings (violations, vulnerabilities) from
 * JFrog Xray and stores the data in the JFrog Xray index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class JFrogXraySynchronizer extends ChangeRetrieverAnalysisStep {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Build-info property key read by extractTfvcRevisions. It is looked up as one literal key of
	 * the properties map, not as a nested path, and its value becomes the build version's only
	 * TFVC revision.
	 */
	private static final String TFVC_SOURCE_VERSION_PROPERTY = "buildInfo.env.BUILD_SOURCEVERSION";

	/** The identifier of the account used to retrieve builds/findings. */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/** Set of all Jfrog Xray Projects that are to be synchronized */
	@StepParameter("JFrog Project Keys")
	private Set<String> xrayProjectKeys;

	/**
	 * Patterns to exclusively include builds with names that match one of them. By
	 * default will include everything.
	 */
	@StepParameter("Build Include Patterns")
	private List<String> buildIncludePatterns;

	/**
	 * Patterns to exclude builds from being re-synchronized if the build's name
	 * matches one of them.
	 */
	@StepParameter("Build Exclude Patterns")
	private List<String> buildExcludePatterns;

	/** Index that stores available accounts. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	/** Index that stores server configuration, used to trigger webhook. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** Index that stores project configuration. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	/**
	 * Index that stores JFrog Xray/Governance build status and violations data.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private JFrogXrayIndex jfrogXrayIndex;

	/** Returns ExternalAccount for a given accountIdentifier. */
	private @Nullable ExternalAccount getExternalAccount() throws StorageException {
		// The lookup is wrapped so that a storage failure is rethrown with the account identifier
		// in its message, keeping the original as cause. A null result is passed on unchanged and
		// rejected in initializeJFrogClient.
		try {
			ExternalAccount externalAccount = externalAccountIndex
					.getExternalAccount(accountIdentifier);
			return externalAccount;
		} catch (StorageException e) {
			throw new StorageException("Account '" + accountIdentifier + "' could not be retrieved.", e);
		}
	}

	/**
	 * Runs the whole synchronization. One client is shared by all projects, and projects are
	 * processed one after another through executeInParallelBatches. Neither exit schedules
	 * follow-up actions.
	 */
	@Override
	protected Collection<IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception {

		// Stops before any account lookup or HTTP call when no project key is configured.
		if (xrayProjectKeys.isEmpty()) {
			LOGGER.error("Empty list for Xray project keys in project configuration. Skipping synchronization");
			return Collections.emptyList();
		}

		// Built once before any project is touched. A missing account or an empty URI throws
		// StorageException here, so no project is processed at all.
		JFrogXraySynchronizer.JFrogClientWithUrl client = initializeJFrogClient();

		try {
			// The set is copied into a list because the batching helper works on lists. With a
			// batch size of 1 each batch holds exactly one key, which is why get(0) reaches every
			// project.
			executeInParallelBatches(new ArrayList<>(xrayProjectKeys), projects -> {
				processXrayProjects(client.client, client.jfrogUrl, projects.get(0));
			}, 1 /* We only process a single project at a time */);
		} catch (ExecutionException e) {
			// An ExecutionException from the batching helper is rethrown unchecked and ends the
			// step.
			throw new RuntimeException(e);
		}

		return Collections.emptyList();
	}

	/**
	 * The two phases run independently. An IO or execution error while loading builds is logged,
	 * and ignore rules are still reconciled afterwards. A StorageException from the build phase is
	 * not caught here, so it propagates and the rule phase does not run.
	 */
	private void processXrayProjects(RJFrogRetrofitApi client, String jfrogUrl, String projectKey)
			throws StorageException {
		try {
			processProjectBuilds(client, jfrogUrl, projectKey);
		} catch (IOException | ExecutionException e) {
			LOGGER.error("Error while retrieving build data from JFrog Xray", e);
		}
		// Ignore rules get their own try block, so a broken rules endpoint neither undoes nor
		// blocks the builds already stored.
		try {
			loadRulesForIgnoredViolations(client, projectKey);
		} catch (StorageException | IOException e) {
			LOGGER.error("Error while loading ignore rules for Xray project '{}'", projectKey, e);
		}
	}

	/**
	 * The order is fixed: build records are stored first, then the versions and findings of each
	 * group, and only at the end are excluded builds deleted from the index.
	 */
	private void processProjectBuilds(RJFrogRetrofitApi client, String jfrogUrl, String projectKey)
			throws StorageException, ExecutionException, IOException {
		BuildFetchResult buildFetchResult = loadBuildsFromXray(client, projectKey);

		// Example: Xray reports app at latest version 12 with updatedAt T2, and the index holds
		// app at 12 with T1, so app is returned. If the stored value is still T2, app is dropped.
		List<XrayBuildInfo> newOrUpdatedBuilds = filterNewOrUpdatedBuild(
				buildFetchResult.buildsWithLatestKnownVersion());
		// Returning here also skips deleteAllVersionsForBuildNames. Excluded builds are therefore
		// removed only in runs that also find new or updated builds.
		if (newOrUpdatedBuilds.isEmpty()) {
			LOGGER.debug("No builds are new or updated (based on updatedAt() property) for project {}, finished",
					projectKey);
			return;
		}

		LOGGER.debug("Project {}: {} new/updated builds", projectKey, newOrUpdatedBuilds.size());

		// The build records of all new or updated builds are written up front, before any version
		// is fetched. BuildInfo.forJfrogBuild ties each record to the server URL and the project
		// key.
		jfrogXrayIndex.storeBuilds(
				newOrUpdatedBuilds.stream()
						.map(jfrogBuild -> BuildInfo.forJfrogBuild(jfrogBuild, jfrogUrl, projectKey))
						.toList());

		// Each group of builds gets its own BuildScanData and its own index writes. A group that
		// fails is logged inside processXrayBuildBatch and does not stop the other groups.
		executeInParallelBatches(newOrUpdatedBuilds,
				buildsInBatch -> processXrayBuildBatch(buildsInBatch, client, projectKey),
				3
		);

		LOGGER.debug("Project {}: Deleting excluded builds {}", projectKey, buildFetchResult.excludedBuildNames());
		// Names are collected from every page. A name that fails the include patterns is listed
		// here too, so all of its stored versions are removed.
		jfrogXrayIndex.deleteAllVersionsForBuildNames(buildFetchResult.excludedBuildNames());
	}

	/** Carries the result of loading builds for a single project. */
	private record BuildFetchResult(
			/* build name + latest version -> build info, filtered on include/exclude patterns */
			Map<NameWithVersion, XrayBuildInfo> buildsWithLatestKnownVersion,
			/* names of builds that are matching the exclude patterns */
			List<String> excludedBuildNames
	) { }

	/**
	 * Pages through the builds endpoint by item offset. The request offset grows by the number of
	 * builds received, and a response offset of -1 marks the last page. Example: pages of 100, 100
	 * and 40 builds are requested with offsets 0, 100 and 200, and the loop stops when the third
	 * page reports -1. A non-2xx response or an empty page stops paging but keeps what was
	 * collected so far.
	 */
	private BuildFetchResult loadBuildsFromXray(RJFrogRetrofitApi client, String projectKey)
			throws IOException {
		Map<NameWithVersion, XrayBuildInfo> buildsWithLatestKnownVersion = new HashMap<>();
		List<String> excludedBuildNames = new ArrayList<>();
		int buildOffset = 0;

		// Ends only on a failed response, an empty page or an offset of -1 in the response.
		while (true) {
			/* Requesting builds for this project */
			LOGGER.debug("Loading Xray builds for project {} with offset {}", projectKey, buildOffset);
			// determineXrayApiProjectKey converts the configured key into the form the API call
			// takes. Every request in this class uses the same conversion.
			Response<BuildsResponse> response = client
					.getXrayBuilds(buildOffset, determineXrayApiProjectKey(projectKey)).execute();

			if (!response.isSuccessful()) {
				LOGGER.warn(
						"Failed to load builds list for project {}: HTTP {} {}. "
								+ "Check that the JFrog access token is valid and has Xray view permissions.",
						projectKey, response.code(), response.message());
				// Breaks instead of throwing, so a failure on a later page still returns the
				// builds from earlier pages.
				break;
			}

			BuildsResponse buildsResponse = response.body();
			// A missing body and an empty data list are treated alike, as the end of the list.
			if (buildsResponse == null || emptyIfNull(buildsResponse.data()).isEmpty()) {
				LOGGER.warn("Received empty builds list for project {}", projectKey);
				break;
			}

			/* Calculate next offset for pagination */
			List<XrayBuildInfo> buildsInXray = emptyIfNull(buildsResponse.data());
			// The next request uses the local count of builds received; the server's offset value
			// is only checked for -1.
			buildOffset += buildsInXray.size();
			LOGGER.debug("New builds offset {}", buildOffset);

			BuildFetchResult batchResult = processBuildsBatch(buildsInXray);
			// putAll lets a later page overwrite an earlier entry that has the same name and
			// latest version.
			buildsWithLatestKnownVersion.putAll(batchResult.buildsWithLatestKnownVersion());
			excludedBuildNames.addAll(batchResult.excludedBuildNames());

			if (buildsResponse.offset() == -1) { /* Last batch */
				break;
			}
		}

		return new BuildFetchResult(buildsWithLatestKnownVersion, excludedBuildNames);
	}

    /**
     * Splits one page by name patterns alone. Each excluded entry adds its name, so a name listed
     * twice on the page is recorded twice.
     */
    private BuildFetchResult processBuildsBatch(List<XrayBuildInfo> buildsInXray) {
		Map<NameWithVersion, XrayBuildInfo> buildsWithLatestKnownVersion = new HashMap<>();
		List<String> excludedBuildNames = new ArrayList<>();

		for (XrayBuildInfo build : buildsInXray) {
			if (isExcludedByPatterns(build.name())) {
				excludedBuildNames.add(build.name());
			} else {
				buildsWithLatestKnownVersion.put(new NameWithVersion(build.name(), build.latestVersion()), build);
			}
		}

		return new BuildFetchResult(buildsWithLatestKnownVersion, excludedBuildNames);
	}

	/**
	 * For all builds retrieved from Xray, check the updatedAt property and compare
	 * to any build we might have in our database. If no build existed, or the
	 * update time stamp changed, we consider it updated and trigger processing.
	 *
	 * @param buildsWithLatestKnownVersion
	 *            builds that we obtained via the Xray build endpoint
	 */
	private List<XrayBuildInfo> filterNewOrUpdatedBuild(Map<NameWithVersion, XrayBuildInfo> buildsWithLatestKnownVersion)
			throws StorageException {
		// One bulk lookup covers all keys, instead of one index read per build.
		Map<NameWithVersion, BuildInfo> alreadyKnownBuilds = jfrogXrayIndex
				.getBuilds(buildsWithLatestKnownVersion.keySet());

		List<XrayBuildInfo> newOrUpdatedBuilds = new ArrayList<>();
		buildsWithLatestKnownVersion.forEach((buildNameAndVersion, build) -> {
			// A build counts as new or updated when no record exists for its name and latest
			// version, when that record is null, or when updatedAt differs by equals. Because the
			// key includes the latest version, a build whose latest version moved from 12 to 13 is
			// always new, whatever its updatedAt.
			boolean isNewOrUpdated = !alreadyKnownBuilds.containsKey(buildNameAndVersion)
					|| alreadyKnownBuilds.get(buildNameAndVersion) == null
					|| !alreadyKnownBuilds.get(buildNameAndVersion).updatedAt().equals(build.updatedAt());
			if (isNewOrUpdated) {
				newOrUpdatedBuilds.add(build);
			}
		});
		return newOrUpdatedBuilds;
	}

	/**
	 * Patterns are Java regexes matched against the whole name through String.matches. For
	 * example, "release-.*" matches "release-7" but not "my-release-7". Exclude patterns are
	 * checked first, so a name that matches both lists is excluded.
	 */
	private boolean isExcludedByPatterns(String buildName) {
		// An empty exclude list excludes nothing. An empty include list admits every name that was
		// not excluded, while a non-empty one rejects every name that matches none of its
		// patterns.
		if (!buildExcludePatterns.isEmpty() && buildExcludePatterns.stream().anyMatch(buildName::matches)) {
			return true;
		} else if (!buildIncludePatterns.isEmpty() && buildIncludePatterns.stream().noneMatch(buildName::matches)) {
			return true;
		}
		return false;
	}

	/** Connection details for JFrog API. */
	private record JFrogClientWithUrl(RJFrogRetrofitApi client, String jfrogUrl) {
	}

	/** Generates JFrog API client using the configured account. */
	private JFrogXraySynchronizer.JFrogClientWithUrl initializeJFrogClient() throws StorageException {
		// The account's uri is used as the server base URL and its password field as the access
		// token. Only the URL is checked for emptiness.
		ExternalAccount externalAccount = getExternalAccount();

		if (externalAccount == null) {
			throw new StorageException("No external account found.");
		}

		if (StringUtils.isEmpty(externalAccount.uri)) {
			throw new StorageException("URL must not be empty in account " + accountIdentifier);
		}

		String jfrogUrl = externalAccount.uri;
		String accessToken = externalAccount.password;

		// The URL is kept next to the client because the BuildInfo records store it.
		return new JFrogXraySynchronizer.JFrogClientWithUrl(
				new JfrogXrayClient(jfrogUrl, accessToken).getClient(), jfrogUrl);
	}

	/**
	 * Loads all rules that may be used to ignore violations. Removes all rules
	 * currently in DB that are not present anymore, and stores the retrieved
	 * IgnoreRules
	 */
	private void loadRulesForIgnoredViolations(RJFrogRetrofitApi client, String projectKey)
			throws StorageException, IOException {
		// Fetches the rules, converts and stores those that apply to this project, then deletes
		// stored rules of this project whose Xray rule id no longer appears in the response. A
		// failed response or a null body returns before anything is stored or deleted, so the
		// stored rules stay as they are.
		Response<IgnoreRulesResponse> response = client.getIgnoreRules(determineXrayApiProjectKey(projectKey)).execute();

		if (!response.isSuccessful()) {
			LOGGER.warn("Failed to load ignore rules for project {}: HTTP {} {}",
					projectKey, response.code(), response.message());
			return;
		}

		IgnoreRulesResponse ignoreRulesResponse = response.body();
		// A successful response without a body is treated like a failure: nothing is stored or
		// deleted.
		if (ignoreRulesResponse == null) {
			return;
		}

		FindingBlacklistEvent.EExtendedBlacklistChangeType importedRuleState = determineImportedRuleState();
		List<IgnoreViolationRule> convertedIgnoreRules = convertIgnoreRules(projectKey, ignoreRulesResponse,
				importedRuleState);
		jfrogXrayIndex.storeIgnoreRules(convertedIgnoreRules);

		/* Collect the IDs of all ignore rules currently present in Xray */
		Set<String> allIgnoreRuleIdsInXray = emptyIfNull(ignoreRulesResponse.data()).stream()
				.map(XrayViolationRule::id).collect(Collectors.toSet());
		// Every stored rule is read back and then narrowed to this project key. The Xray ids come
		// from the full response, including rules that convertIgnoreRules skipped, and stored
		// rules with a null xrayRuleId are never deleted here.
		List<IgnoreViolationRule> allIgnoreRules = jfrogXrayIndex.getIgnoreRules();
		List<String> ignoreRuleIdsNoLongerPresentInXray = allIgnoreRules.stream()
				.filter(ignoreRule -> projectKey.equals(ignoreRule.xrayProjectKey()))
				.filter(ignoreRule -> ignoreRule.xrayRuleId() != null
						&& !allIgnoreRuleIdsInXray.contains(ignoreRule.xrayRuleId()))
				.map(IgnoreViolationRule::id).toList();

		/* Delete IgnoreRules that aren't in list of returned IgnoreRules anymore */
		jfrogXrayIndex.deleteIgnoreRules(ignoreRuleIdsNoLongerPresentInXray);

	}

	/**
	 * When the project's approval workflow for composition violations is enabled, imported rules
	 * start as PENDING_EXCLUSION. Otherwise they are imported as EXCLUSION and take effect at
	 * once.
	 */
	private FindingBlacklistEvent.EExtendedBlacklistChangeType determineImportedRuleState() throws StorageException {
		FindingExclusionApprovalOption approvalOption = FindingExclusionApprovalOption
				.getInstance(projectOptionIndex);

		if (approvalOption.shouldUseApprovalWorkFlowForCompositionViolations()) {
			return FindingBlacklistEvent.EExtendedBlacklistChangeType.PENDING_EXCLUSION;
		}
		return FindingBlacklistEvent.EExtendedBlacklistChangeType.EXCLUSION;
	}

	/**
	 * Converts IgnoreRules to objects that are stored in DB. Ignored fields will be
	 * used when unignoring or deleting findings
	 */
	private List<IgnoreViolationRule> convertIgnoreRules(String projectKey,
			IgnoreRulesResponse ignoreRulesResponse,
			FindingBlacklistEvent.EExtendedBlacklistChangeType importedRuleState) {

		// Each rule that is kept becomes one IgnoreViolationRule. It has a null first id, the Xray
		// rule id in two places, and an approval state that holds only the imported state.
		List<IgnoreViolationRule> convertedIgnoreRules = new ArrayList<>();
		for (XrayViolationRule xrayViolationRule : emptyIfNull(ignoreRulesResponse.data())) {
			IgnoreFilters filters = xrayViolationRule.ignoreFilters();

			List<String> targetProjects = emptyIfNull(filters.projectKeys());
			/*
			 * Only store ignoreRules that either target this specific project or are valid
			 * for the complete JFrog instance. Skip all other rules
			 */
			if ((targetProjects.isEmpty() && !isDefaultProjectKey(projectKey)) ||
					(!targetProjects.isEmpty() && !targetProjects.contains(projectKey))) {
				// Rules without project keys apply to the whole instance and are kept only while
				// syncing the default project key. Rules with keys are kept only if this key is
				// listed. Example: keys ["web"] while syncing "api" means the rule is skipped, and
				// no keys while syncing a non-default key also means it is skipped.
				continue;
			}

			/* Extract issueId */
			String xrayIssueId = null;
			// Only the first listed vulnerability is used. A list that contains "any" does not tie
			// the rule to one issue, so the issue id stays null.
			if (!filters.vulnerabilities().isEmpty() && !filters.vulnerabilities().contains("any")) {
				xrayIssueId = filters.vulnerabilities().getFirst();
			}

			/* Extract watch name from filters */
			String watchName = null;
			// Watches follow the same rule: the first name is used, or null when none is listed or
			// "any" appears. A null watches list counts as empty.
			if (!emptyIfNull(filters.watches()).isEmpty() && !emptyIfNull(filters.watches()).contains("any")) {
				watchName = filters.watches().getFirst();
			}

			/* Extract build name with version from filters build. */
			NameWithVersion build = determineBuild(filters);

			// Imported rules are always recorded as FALSE_POSITIVE, with the rule's notes as the
			// reason and an empty component list when the filter lists none.
			convertedIgnoreRules.add(new IgnoreViolationRule(null, xrayViolationRule.id(), xrayViolationRule.created(),
					xrayViolationRule.notes(), xrayViolationRule.expiresAt(),
					new IgnoreViolationRequest(
							accountIdentifier,
							EFindingBlacklistType.FALSE_POSITIVE,
							xrayViolationRule.notes(),
							emptyIfNull(filters.components()),
							build,
							xrayIssueId,
							watchName,
							projectKey),
					xrayViolationRule.id(),
					projectKey,
					accountIdentifier,
					new IgnoreRuleApprovalState(importedRuleState, null, null, null)));

		}
		return convertedIgnoreRules;
	}

	/**
	 * Returns null when no build is listed or any listed build is named "any". Otherwise it uses
	 * the first build and maps a version of "any" to an empty version. Example: [app/any] gives
	 * app with version "", and [app/12, lib/3] gives app/12.
	 */
	@Nullable
	private static NameWithVersion determineBuild(IgnoreFilters filters) {
		/*
		 * if the filters.builds are "any/any", In this case we don't know the exact
		 * build build will stay null
		 */
		List<NameWithVersion> builds = filters.builds();
		if (builds.isEmpty() || builds.stream().anyMatch(b -> b.name().equals("any"))) {
			return null;
		}

		NameWithVersion build = builds.getFirst();
		if (build.version().equals("any")) {
			/*
			 * if version is "any", keep the build name but set version to "" Build can not
			 * be null in IgnoreViolationRequest
			 */
			return new NameWithVersion(build.name(), "");
		}
		return build;
	}

	/**
	 * Processes a batch of Xray builds and populates the data holder with versions
	 * and violations.
	 */
    private void processXrayBuildBatch(List<XrayBuildInfo> buildsInBatch, RJFrogRetrofitApi client, String projectKey) {
		// One BuildScanData per group keeps that group's writes together. The store and webhook
		// steps run only if every build of the group got through without an IO, storage,
		// cancellation or execution exception. Otherwise the whole group's results are dropped
		// after logging.
		BuildScanData scanData = new BuildScanData();

		try {
			// The latest version of each build is recorded before any request, so
			// storeLatestBuildVersions writes it even for builds whose version list turns out
			// empty.
			populateLatestVersions(buildsInBatch, scanData);
			// Deduplicates by name and repository together, so a build name present in two
			// repositories is processed twice, once per repository.
			Set<BuildWithRepository> uniqueBuilds = extractUniqueBuilds(buildsInBatch);

			for (BuildWithRepository build : uniqueBuilds) {
				processSingleBuild(client, projectKey, build, scanData);
			}

			storeScanData(scanData);
			triggerViolationsWebhook(scanData);

		} catch (IOException | StorageException | ExecutionCanceledException | ExecutionException e) {
			LOGGER.error("Error processing Xray builds", e);
		}
	}

	private static void populateLatestVersions(List<XrayBuildInfo> buildsInBatch, BuildScanData scanData) {
		for (XrayBuildInfo build : buildsInBatch) {
			scanData.newestVersionByBuildName.put(build.name(), build.latestVersion());
		}
	}

	private static Set<BuildWithRepository> extractUniqueBuilds(List<XrayBuildInfo> buildsInBatch) {
		return buildsInBatch.stream()
			.map(build -> new BuildWithRepository(build.name(), build.buildRepository()))
			.collect(Collectors.toSet());
	}

	/**
	 * Loads every version of one build and fetches the stored scan results for all of them in one
	 * query. It then processes the versions concurrently in chunks of up to 30. The version list
	 * is recorded afterwards, even if some versions failed.
	 */
	private void processSingleBuild(RJFrogRetrofitApi client, String projectKey, BuildWithRepository build, BuildScanData scanData)
			throws IOException, StorageException, ExecutionCanceledException, ExecutionException {
		// A failed first request gives an empty list here, so the build is then skipped with only
		// a warning.
		List<XrayBuildVersion> allVersionsForThisBuild = loadAllVersionsForBuild(client, projectKey, build);
		ArrayList<BuildVersion> buildVersions = convertBuildVersions(allVersionsForThisBuild);

		LOGGER.debug("Loaded {} versions for build {}:\n{}",
			allVersionsForThisBuild.size(),
			build.name(),
			allVersionsForThisBuild.stream().map(XrayBuildVersion::version).collect(Collectors.joining(", ")));

		if (buildVersions.isEmpty()) {
			LOGGER.warn("No build versions for {} in repository {}", build.name(), build.buildRepository());
			return;
		}

		// Read once up front, so the workers compare scan timestamps without index reads of their
		// own.
		List<BuildScanResult> existingScanResultsForBuilds = jfrogXrayIndex.getScanResultsForBuilds(
			buildVersions.stream()
				.map(version -> new NameWithVersion(build.name(), version.version()))
				.toList()
		);

		try {
			// The workers share scanData. Its lists and map are synchronized wrappers, which is
			// what allows concurrent adds from the chunks.
			executeInParallelBatches(buildVersions, builds -> {
					processBuildVersions(client, build, new ArrayList<>(builds), existingScanResultsForBuilds, scanData, projectKey);
				},
				30
		);
		} catch (ExecutionException e) {
			// The error is logged, and the build's versions are still recorded below.
			LOGGER.error("Error during parallel processing of build versions for {}", build.name(), e);
		}

		// Records all converted versions, including those skipped as unchanged or not yet scanned.
		scanData.buildNamesWithVersions.add(build.name(), buildVersions);
	}

	/**
	 * Pages by item offset like the build list. It checks for cancellation before each request and
	 * ends when the response offset is -1. A failed or empty page returns what was gathered so
	 * far.
	 */
	private List<XrayBuildVersion> loadAllVersionsForBuild(RJFrogRetrofitApi client, String projectKey, BuildWithRepository build)
			throws IOException, ExecutionCanceledException {
		List<XrayBuildVersion> allVersionsForThisBuild = new ArrayList<>();
		int seenVersionsOffset = 0;
		BuildsVersionsResponse versionsResponse;

		do {
			// Lets a cancelled analysis stop between pages instead of finishing a long paging run.
			verifyNotCanceled();

			// Only the build name is base64-encoded; the repository is sent as it is.
			Response<BuildsVersionsResponse> response = client
				.getBuildVersions(toBase64(build.name()), build.buildRepository(), seenVersionsOffset, determineXrayApiProjectKey(projectKey))
				.execute();

			if (!response.isSuccessful()) {
				LOGGER.warn("Failed to load versions for build {} (repo {}, offset {}): HTTP {} {}",
					build.name(), build.buildRepository(), seenVersionsOffset, response.code(), response.message());
				return allVersionsForThisBuild;
			}

			versionsResponse = response.body();
			if (versionsResponse == null || emptyIfNull(versionsResponse.data()).isEmpty()) {
				return allVersionsForThisBuild;
			}

			List<String> versionStrings = versionsResponse.data().stream().map(XrayBuildVersion::version).toList();
			LOGGER.debug("Versions for build {} (repo {}), offset {}:\n{}",
				build.name(), build.buildRepository(), seenVersionsOffset, String.join("\n", versionStrings));

			allVersionsForThisBuild.addAll(versionsResponse.data());
			// The offset grows by the page size, for example 0, then 50, then 100 for pages of 50.
			seenVersionsOffset += versionsResponse.data().size();

		} while (versionsResponse.offset() != -1); /* Last batch has offset -1 */

		return allVersionsForThisBuild;
	}

	/**
	 * Writes the four parts in a fixed order: versions, scan results, commit revisions, latest
	 * versions. The two synchronized pair lists are passed on wrapped in new PairList instances.
	 */
	private void storeScanData(BuildScanData scanData) throws StorageException {
		jfrogXrayIndex.storeBuildVersions(new PairList<>(scanData.buildNamesWithVersions));
		jfrogXrayIndex.storeScanResultsForBuilds(scanData.scanResults);
		jfrogXrayIndex.storeCommitHashesForBuild(new PairList<>(scanData.buildsToCommitHashes));
		jfrogXrayIndex.storeLatestBuildVersions(scanData.newestVersionByBuildName);
	}

	/** Holds all data accumulated during the scanning process of a batch of builds. */
	private record BuildScanData(
		List<BuildScanResult> scanResults,
		Map<String, String> newestVersionByBuildName,
		SynchronizedPairList<NameWithVersion,  ArrayList<String>> buildsToCommitHashes,
		SynchronizedPairList<String, ArrayList<BuildVersion>> buildNamesWithVersions) {

		/**
		 * All four containers are synchronized, so version workers running in parallel can add to
		 * the same instance.
		 */
		BuildScanData() {
			this(
					Collections.synchronizedList(new ArrayList<>()),
					Collections.synchronizedMap(new HashMap<>()),
					new SynchronizedPairList<>(),
					new SynchronizedPairList<>());
		}
	}

	/**
	 * A value record. Its equals on name and repository drives deduplication in
	 * extractUniqueBuilds.
	 */
	private record BuildWithRepository(String name, String buildRepository) {}

	/**
	 * Null or empty input gives a new mutable list. Each Xray version maps to one BuildVersion in
	 * the same order.
	 */
	private static ArrayList<BuildVersion> convertBuildVersions(
			@Nullable List<XrayBuildVersion> versions) {
		if (isNullOrEmpty(versions)) {
			return new ArrayList<>();
		}

		return versions.stream().map(xrayVersion -> {
			String scanStatus = "";
			String scanDate = "";
			// Without an overall scan status, scanStatus and scanDate stay empty. Such a version
			// later gets timestamp 0 and is skipped as not done, unless it matches a stored
			// result.
			if (xrayVersion.scanStatus() != null && xrayVersion.scanStatus().overall() != null) {
				scanStatus = xrayVersion.scanStatus().overall().status();
				scanDate = xrayVersion.scanStatus().overall().time();
			}
			// Missing security issue data counts as 0 issues.
			int securityIssuesCount = xrayVersion.sec_issues() == null ? 0 : xrayVersion.sec_issues().total();
			return new BuildVersion(
					xrayVersion.version(), xrayVersion.violations(), xrayVersion.created_at(), xrayVersion.status(),
					xrayVersion.componentId(), securityIssuesCount, xrayVersion.package_id(), scanStatus, scanDate);
		}).collect(CollectionUtils.toArrayList());
	}

	/**
	 * Processes the given build versions: loads their build summaries
	 * (vulnerabilities), violations and commit hashes and fills the given scan data
	 * with the obtained results.
	 */
	private void processBuildVersions(RJFrogRetrofitApi client, BuildWithRepository xrayBuildInfo,
			ArrayList<BuildVersion> buildVersions, List<BuildScanResult> existingScanResultsForBuilds,
			BuildScanData scanData, String projectKey) throws ExecutionCanceledException {

		// Errors are caught per version, so one failing version is logged and the rest of the
		// chunk continues. A cancellation check before each version throws outside that catch and
		// ends the chunk.
		for (BuildVersion buildVersion : buildVersions) {
			verifyNotCanceled();

			NameWithVersion buildDescriptor = new NameWithVersion(xrayBuildInfo.name(), buildVersion.version());
			LOGGER.debug("Processing build version {} @ {}", buildDescriptor.name(), buildVersion.version());

			try {
				processSingleBuildVersion(client, xrayBuildInfo, buildVersion, buildDescriptor, existingScanResultsForBuilds,
						scanData, projectKey);
			} catch (IOException | ExecutionCanceledException e) {
				LOGGER.error(
						"Error processing version {} of {} ,  skipping",
						buildVersion.version(), xrayBuildInfo.name(), e);
			}
		}
    }

	private void processSingleBuildVersion(
			RJFrogRetrofitApi client, BuildWithRepository xrayBuildInfo,
			BuildVersion buildVersion, NameWithVersion buildDescriptor, List<BuildScanResult> existingScanResultsForBuilds,
			BuildScanData scanData, String projectKey) throws IOException, ExecutionCanceledException {

		// Computed before the skip check, because that check compares this exact value with the
		// stored one.
		long lastScanTimestampInXray = determineScanTimestamp(buildVersion);

		// Skipped versions add nothing to scanResults, so their stored results are not touched.
		if (shouldSkipBuildVersion(buildVersion, buildDescriptor, existingScanResultsForBuilds, lastScanTimestampInXray,
				xrayBuildInfo)) {
			return;
		}

		Response<BuildSummary> buildSummaryResponse = client
				.getBuildSummary(xrayBuildInfo.name(), buildVersion.version(), xrayBuildInfo.buildRepository(),
						determineXrayApiProjectKey(projectKey))
				.execute();

		// A failed summary request is only logged. body() is then null, and convertVulnerabilities
		// turns that into an empty list, so the version is still stored with its violations.
		if (!buildSummaryResponse.isSuccessful()) {
			LOGGER.warn("Failed to load build summary for {} @ {}: HTTP {} {}",
					xrayBuildInfo.name(), buildVersion.version(), buildSummaryResponse.code(),
					buildSummaryResponse.message());
		}

		BuildSummary buildSummary = buildSummaryResponse.body();

		List<XrayViolation> loadedViolations = loadViolationsForBuild(client, buildDescriptor, xrayBuildInfo, projectKey);
		LOGGER.debug("Loaded {} violations for {}", loadedViolations.size(), buildVersion);

		List<CompositionViolation> violations = convertViolations(loadedViolations, buildDescriptor, projectKey);

		// The Xray scan timestamp is stored with the result, so a later run skips this version
		// while the timestamp stays the same.
		scanData.scanResults.add(
				new BuildScanResult(
						lastScanTimestampInXray,
						convertVulnerabilities(buildSummary),
						violations,
						buildDescriptor));

		// Commit revisions are fetched last. An IOException there is caught in
		// processBuildVersions, but the scan result above has already been added.
		storeBuildCommitHashes(client, xrayBuildInfo, buildVersion, buildDescriptor, scanData, projectKey);

    }

	/**
	 * Instant.parse expects ISO-8601 instant text, such as one ending in Z; any other text throws
	 * DateTimeParseException. An empty date gives 0.
	 */
	private static long determineScanTimestamp(BuildVersion buildVersion) {
		// versions without an overall scan have an empty scan date
		if (!StringUtils.isEmpty(buildVersion.scanDate())) {
			return Instant.parse(buildVersion.scanDate()).toEpochMilli();
		}
		return 0L;
	}

	/**
	 * There are two skip cases: a stored result for the same name and version with an equal
	 * timestamp, or a scan status other than done (ignoring case). Example: stored 1000 and Xray
	 * 1000 means skip, Xray 2000 with "DONE" means process, and no stored result with "pending"
	 * means skip.
	 */
	private static boolean shouldSkipBuildVersion(
			BuildVersion buildVersion, NameWithVersion buildDescriptor,
			List<BuildScanResult> existingScanResultsForBuilds,
			long lastScanTimestampInXray,
			BuildWithRepository xrayBuildInfo) {
		// Only the first stored result for this name and version is compared.
		Optional<BuildScanResult> existingScanResult = existingScanResultsForBuilds.stream()
				.filter(knownScanResult -> knownScanResult.build().equals(buildDescriptor))
				.findFirst();

		boolean isUnchangedBuildVersion = existingScanResult.isPresent()
				&& existingScanResult.get().lastScanTimestamp() == lastScanTimestampInXray;

		if (isUnchangedBuildVersion) {
			LOGGER.debug("Skipping processing for build {} @ {} due to unchanged last scan timestamp {}",
					xrayBuildInfo.name(),
					buildVersion.version(),
					lastScanTimestampInXray);
			return true;
		}

		// A timestamp that changed is still skipped unless the scan has finished.
		if (buildVersion.scanStatus() != null && buildVersion.scanStatus().equalsIgnoreCase("done")) {
			return false;
		}

		LOGGER.info("Skipping processing for build {} because build status is {}",
				xrayBuildInfo.name(),
				buildVersion.scanStatus());
		return true;
	}

	/**
	 * Pages are numbered from 1. Paging stops on an HTTP failure, a null body, an empty page, or
	 * once the collected count reaches totalCount. Example: with totalCount 250 and pages of 100,
	 * pages 1, 2 and 3 are requested and paging stops at 250.
	 */
	private List<XrayViolation> loadViolationsForBuild(
			RJFrogRetrofitApi client, NameWithVersion buildDescriptor, BuildWithRepository xrayBuildInfo, String projectKey)
			throws IOException, ExecutionCanceledException {

		List<XrayViolation> loadedViolations = new ArrayList<>();
		int violationsPage = 1;

		while (true) {
			verifyNotCanceled();

			LOGGER.debug("Loading violations for {} @ {}, page {}", buildDescriptor.name(), buildDescriptor.version(),
					violationsPage);

			Response<XrayListResponse<XrayViolation>> response = client
					.getAllViolations(forBuild(buildDescriptor.name(), buildDescriptor.version(),
									xrayBuildInfo.buildRepository()),
							violationsPage, determineXrayApiProjectKey(projectKey))
					.execute();

			if (!response.isSuccessful()) {
				LOGGER.warn(
						"Failed to load violations for {} @ {} (page {}): HTTP {} {}",
						buildDescriptor.name(), buildDescriptor.version(), violationsPage,
						response.code(), response.message());
				break;
			}

			XrayListResponse<XrayViolation> allViolations = response.body();
			// A null body ends paging and keeps the violations from earlier pages.
			if (allViolations == null) {
				break;
			}

			List<XrayViolation> thisBatch = emptyIfNull(allViolations.data());
			loadedViolations.addAll(thisBatch);

			// The empty-page check also stops paging if totalCount is larger than what the server
			// ever returns.
			if (thisBatch.isEmpty() || loadedViolations.size() >= allViolations.totalCount()) {
				break;
			}
			violationsPage++;
		}
		return loadedViolations;
	}

	/**
	 * Builds the revision list from the git VCS entries followed by the TFVC property, and records
	 * it only if at least one revision was found. A failed response or a missing body adds
	 * nothing.
	 */
	private static void storeBuildCommitHashes(
			RJFrogRetrofitApi client, BuildWithRepository xrayBuildInfo,
			BuildVersion buildVersion, NameWithVersion buildDescriptor,
			BuildScanData scanData, String projectKey) throws IOException {
		Response<BuildDetails> response = client
				.getBuildDetails(xrayBuildInfo.name(), buildVersion.version(), determineXrayApiProjectKey(projectKey))
				.execute();

		if (!response.isSuccessful()) {
			LOGGER.warn(
					"Failed to load build details for {} @ {}: HTTP {} {}. ",
					xrayBuildInfo.name(), buildVersion.version(),
					response.code(), response.message());
			return;
		}

		BuildDetails buildInfo = response.body();

		// The outer response and its nested buildInfo are both required.
		if (buildInfo == null || buildInfo.buildInfo() == null) {
			return;
		}

		ArrayList<String> revisions = new ArrayList<>();

		// store Git-based VCS revisions
		revisions.addAll(extractGitRevisions(buildInfo.buildInfo()));

		// retrieve TFVC changeset ID from the build info in terms of:
		// buildInfo.properties["buildInfo.env.BUILD_SOURCEVERSION"]
		revisions.addAll(extractTfvcRevisions(buildInfo.buildInfo()));

		// Versions without revisions leave no entry in buildsToCommitHashes.
		if (!revisions.isEmpty()) {
			scanData.buildsToCommitHashes.add(buildDescriptor, revisions);
		}

    }

	/**
	 * Takes the revision of every VCS entry and drops null ones. A null vcs list gives an empty
	 * list.
	 */
	@VisibleForTesting
	static List<String> extractGitRevisions(DetailedBuildInfo buildInfo) {
		return emptyIfNull(buildInfo.vcs())
				.stream()
				.map(Vcs::revision)
				.filter(Objects::nonNull)
				.collect(CollectionUtils.toArrayList());
	}

	/**
	 * Returns at most one element: the value of the TFVC property, or nothing when the map or the
	 * key is absent.
	 */
	@VisibleForTesting
	static List<String> extractTfvcRevisions(DetailedBuildInfo buildInfo) {
		// if the Jfrog BuildInfo contains no properties or the property is missing, return an empty list
		Map<String, String> properties = buildInfo.properties();
		if (properties == null) {
			LOGGER.debug("Build {} (version {}) has no properties map; skipping TFVC revision extraction",
					buildInfo.name(), buildInfo.version());
			return CollectionUtils.emptyList();
		}
		if (!properties.containsKey(TFVC_SOURCE_VERSION_PROPERTY)) {
			LOGGER.debug("Build {} (version {}) has no '{}' property. Available property keys: {}",
					buildInfo.name(), buildInfo.version(), TFVC_SOURCE_VERSION_PROPERTY, properties.keySet());
			return CollectionUtils.emptyList();
		}
		//otherwise return the property in a singleton list
		return List.of(properties.get(TFVC_SOURCE_VERSION_PROPERTY));
	}

	/** Extract Violations and enrich them with Watcher names */
	private List<CompositionViolation> convertViolations(List<XrayViolation> xrayViolations,
			NameWithVersion buildDescriptor, String xrayProjectKey) {
		// Each violation maps to one CompositionViolation that carries the build, the account
		// identifier and the project key. Its sources become BuildComponents, and a null sources
		// list gives none.
		return xrayViolations.stream()
				.map(xrayViolation -> new CompositionViolation(buildDescriptor, xrayViolation.issue_id(),
						xrayViolation.summary(), xrayViolation.severity(), xrayViolation.type(),
						xrayViolation.updated(), xrayViolation.watcher_name(), accountIdentifier,
						emptyIfNull(xrayViolation.sources())
								.stream()
								.map(source -> new BuildComponent(source.source(), source.source_version(),
										source.source_id()))
								.toList(),
						xrayProjectKey))
				.collect(CollectionUtils.toArrayList());
	}

	/**
	 * A null summary, including one from a failed request, or a summary without issues gives an
	 * empty list. Otherwise there is one CompositionVulnerability per issue, with null lists
	 * replaced by empty ones.
	 */
	private static List<CompositionVulnerability> convertVulnerabilities(
			@Nullable BuildSummary buildSummary) {
		if (buildSummary == null || isNullOrEmpty(buildSummary.issues())) {
			return CollectionUtils.emptyList();
		}

		return buildSummary
				.issues()
				.stream()
				.map(xrayIssue -> new CompositionVulnerability(
						xrayIssue.issueId(),
						xrayIssue.summary(),
						xrayIssue.description(),
						xrayIssue.issueType(),
						xrayIssue.severity(),
						xrayIssue.provider(),
						xrayIssue.created(),
						emptyIfNull(xrayIssue.impactPath()),
						convertCveInfo(emptyIfNull(xrayIssue.cves())),
						emptyIfNull(xrayIssue.componentPhysicalPaths()))
				).toList();
	}

	/**
	 * Null strings become empty strings and a null CWE list becomes an empty list, so these
	 * CveInfo fields never receive null from here.
	 */
	private static List<CveInfo> convertCveInfo(List<XrayCve> cves) {
		return cves.stream()
				.map(xrayCve -> new CveInfo(
						StringUtils.emptyIfNull(xrayCve.cve()),
						emptyIfNull(xrayCve.cwe()),
						StringUtils.emptyIfNull(xrayCve.cvss_v2()),
						StringUtils.emptyIfNull(xrayCve.cvss_v3())))
				.toList();
	}

	/**
	 * Translates a string to base64 encoding. For example "Release" to
	 * "UmVsZWFzZQ==". Needed to request JFrog Xray endpoints.
	 *
	 * @param buildName
	 *            Build name that is to be translated
	 * @return the base64-encoded representation of the build name
	 */
	private static String toBase64(String buildName) {
		// Standard base64 with padding over UTF-8 bytes, so non-ASCII names are encoded from their
		// multi-byte form.
		return Base64.getEncoder().encodeToString(buildName.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the build descriptors of this group's scan results together with the project id. The
	 * list is empty when every version was skipped.
	 */
	private void triggerViolationsWebhook(BuildScanData scanData) throws StorageException {
		List<NameWithVersion> builds = CollectionUtils.map(scanData.scanResults, BuildScanResult::build);
		XrayBuildsWebhookUtils.triggerWebhook(serverOptionIndex,
				new XrayBuildsWebhookPayload(getProjectId().toString(), builds));
	}

}
