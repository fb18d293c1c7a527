/*
 * Posts a per-issue summary row of finding churn and test gap ratio to Jira issues linked to an
 * analysed commit. The run goes from execute through connector loading and client setup, then
 * issue selection, then updateIssues, which builds each message and sends it under a named lock.
 * Issues come from the scheduling commit's commit types, or from the job parameter when there is
 * no scheduling commit (debug-service scheduling). The same null-or-not scheduling commit also
 * decides the blacklisting branch and the upper timestamp for test gap data. When resolved
 * findings are hidden, a second pass updates issues that share findings removed in the first pass.
 */
package com.melnevo.index.issues.jira;

import com.google.common.collect.Lists;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.EJiraIssueUpdateCategory;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateTgaBranchConfiguration;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.FindingIssuesMappingIndex;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Registers to each rollback index job and writes a message with findings overview to the linked Jira ticket.
 */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Lock prefix in order to identify locks required to prevent race conditions between different analyses trying to
	 * update the same Jira issue.
	 */
	private static final String JIRA_UPDATE_LOCK_PREFIX = "jira-update-lock_";

	/**
	 * Returns early, without touching Jira, in shadow mode, when no Jira connector is configured,
	 * or when no client can be built; in the last two cases the helper methods have already logged
	 * the error.
	 */
	@Override
	public void execute() throws StorageException, ExecutionCanceledException {
		// Shadow mode: Do not interact with the Jira server.
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			return;
		}

		Optional<JiraBugTrackerConnectorDescriptor> connectorDescriptorOptional = loadConnectorDescriptor();
		if (connectorDescriptorOptional.isEmpty()) {
			return;
		}
		JiraBugTrackerConnectorDescriptor connectorDescriptor = connectorDescriptorOptional.get();

		Optional<JiraIssueUpdater> jiraClient = setupJiraClient(connectorDescriptor);
		if (jiraClient.isEmpty()) {
			LOGGER.debug("Could not create a Jira client from the loaded Jira connector descriptor.");
			return;
		}

		// This one mapping index is passed everywhere it is needed: issue selection, per-issue
		// branch lookup and finding churn computation.
		RepositoryCommitIssueMappingIndex mappingIndex = openIndexInProject(RepositoryCommitIssueMappingIndex.class,
				null);
		Set<EJiraIssueUpdateCategory> categories = connectorDescriptor.getIssueUpdateCategories();
		Set<MelnevoIssueId> primaryIssuesToUpdate = determineIssueIdsToUpdate(mappingIndex, categories);
		LOGGER.debug("Fetched {} issues to update: {}", primaryIssuesToUpdate.size(),
				primaryIssuesToUpdate);
		// The same flag is used both to build each message's findings link and to decide whether
		// the related-issue pass below runs.
		boolean hideResolvedFindings = JiraConnectorUtils.shouldHideResolveFindingsInBadges(openProjectStorageSystem(),
				LOGGER);
		JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig = connectorDescriptor.getTgaBranchConfiguration();
		Map<MelnevoIssueId, FindingChurnList> updatedIssuesWithFindings = updateIssues(jiraClient.get(),
				primaryIssuesToUpdate,
				mappingIndex, categories, tgaBranchConfig, hideResolvedFindings);

		// Removed findings can belong to other issues too, so those issues are recomputed once
		// with resolved findings hidden; the churn map returned by this second call is discarded,
		// so the propagation goes only one level deep.
		if (hideResolvedFindings) {
			Set<MelnevoIssueId> relatedIssueIds = calculateRelatedIssues(updatedIssuesWithFindings);
			updateIssues(jiraClient.get(), relatedIssueIds,
					mappingIndex, categories, tgaBranchConfig,
					true);
		}
	}

	/**
	 * Scheduling decides the source of issue IDs: a normal run derives them from the scheduling
	 * commit, and a debug-service run reads them from the job parameter.
	 */
	@VisibleForTesting
	Set<MelnevoIssueId> determineIssueIdsToUpdate(RepositoryCommitIssueMappingIndex mappingIndex,
													Set<EJiraIssueUpdateCategory> categories) throws StorageException {
		if (!isScheduledByDebugService()) {
			return getIssuesToUpdate(getSchedulingCommit(), mappingIndex, categories);
		} else {
			// A debug-service run without a parameter fails here with a NullPointerException
			// instead of updating nothing.
			String concatenatedIssueIds = Objects.requireNonNull(getJobParameter());
			// Parts are not trimmed, and String.split drops trailing empty strings; for example
			// "A,B," yields the two IDs "A" and "B", and repeated IDs collapse in the resulting
			// set.
			List<String> issueIds = List.of(concatenatedIssueIds.split(","));

			return CollectionUtils.mapToSet(issueIds, MelnevoIssueId::fromInternalId);
		}
	}

	/**
	 * Updates Jira Issues
	 *
	 * @return the issues from {@code issuesToUpdate} for which finding churn was computed, with that churn
	 */
	private Map<MelnevoIssueId, FindingChurnList> updateIssues(JiraIssueUpdater jiraClient,
																 Set<MelnevoIssueId> issuesToUpdate,
																 RepositoryCommitIssueMappingIndex mappingIndex,
																 Set<EJiraIssueUpdateCategory> categories,
																 JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig,
																 boolean hideResolvedFindings)
			throws StorageException, ExecutionCanceledException {
		// Only issues with available churn are collected here, whether or not a Jira update was
		// actually sent for them.
		Map<MelnevoIssueId, FindingChurnList> issuesWithFindingChurn = new HashMap<>();
		IssueIndex issueIndex = openIndexInProject(IssueIndex.class);
		for (MelnevoIssueId issueId : issuesToUpdate) {
			// Checked before each issue so a cancelled job stops between Jira calls rather than
			// after the whole batch.
			verifyNotCanceled();

			// IDs taken from commit mappings or the debug parameter may not exist in the issue
			// index; such issues get no message and no churn entry.
			if (issueIndex.getIssue(issueId) == null) {
				LOGGER.debug("Could not find issue {} in the issue index. Skipping update!", issueId);
				continue;
			}

			// Only Jira communication errors are caught per issue, so one failing issue does not
			// stop the rest; StorageException and any exception from the branch lookup escape and
			// end the whole run.
			try {
				Pair<MelnevoJiraMessageRow, Optional<FindingChurnList>> messageAndFindings = computeMessageForIssue(
						issueId, categories, mappingIndex, getBlacklistingBranchName(issueId, mappingIndex),
						tgaBranchConfig, hideResolvedFindings);

				if (messageAndFindings.getSecond().isPresent()) {
					issuesWithFindingChurn.put(issueId, messageAndFindings.getSecond().get());
				}

				// An empty row means nothing was computed for this issue, so no Jira request is
				// made.
				if (!messageAndFindings.getFirst().isEmpty()) {
					updateIssueConcurrent(jiraClient,
							issueId, messageAndFindings.getFirst());
				}
			} catch (BugTrackerException | ServiceCallException ex) {
				// The placeholder receives the class name, and log4j treats the trailing exception
				// as the throwable to log.
				LOGGER.error("Unable to send data to Jira server. Skipping to next issue. ({}).",
						this.getClass().getName(), ex);
			}
		}

		return issuesWithFindingChurn;
	}

	/**
	 * Collects the IDs of every finding reported as removed across all churn lists and returns the
	 * issues mapped to any of them.
	 */
	private Set<MelnevoIssueId> calculateRelatedIssues(Map<MelnevoIssueId, FindingChurnList> issueIdsWithFindings) {
		Set<String> removedFindingIds = issueIdsWithFindings.values().stream()
				.map(FindingChurnList::getRemovedFindings)
				.flatMap(Collection::stream)
				.map(TrackedFinding::getId)
				.collect(Collectors.toSet());

		// A storage failure is logged and turned into an empty set, so the related-issue pass then
		// updates nothing.
		try {
			return openIndexInProject(FindingIssuesMappingIndex.class).getIssuesForFindingIds(
					new ArrayList<>(removedFindingIds));
		} catch (StorageException e) {
			LOGGER.error("Error calculating related issues, falling back to empty list. Finding Ids: {}",
					removedFindingIds, e);
			return Collections.emptySet();
		}

	}

	/**
	 * Issues are gathered from every commit type on the log entry, because one commit can carry
	 * several types; coverage-based issues are added only when the test gap category is enabled.
	 */
	@VisibleForTesting
	Set<MelnevoIssueId> getIssuesToUpdate(CommitDescriptor schedulingCommit,
											RepositoryCommitIssueMappingIndex mappingIndex,
											Set<EJiraIssueUpdateCategory> categories)
			throws StorageException {
		RepositoryLogIndex logIndex = openIndexInProject(RepositoryLogIndex.class);
		RepositoryLogEntryAggregate logEntry = logIndex.getEntry(schedulingCommit);
		// A commit unknown to the log index, or one without commit types, yields no issues.
		if (logEntry == null || logEntry.getCommitTypes() == null) {
			return Collections.emptySet();
		}
		Set<MelnevoIssueId> issuesToUpdate = new HashSet<>();
		Set<ECommitType> commitTypes = logEntry.getCommitTypes();
		if (commitTypes.contains(ECommitType.EXTERNAL_ANALYSIS)
				&& categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			issuesToUpdate.addAll(getIssuesAffectedByCoverageUpload(schedulingCommit));
		}

		if (commitTypes.contains(ECommitType.CODE_COMMIT)) {
			issuesToUpdate.addAll(getIssuesForCodeCommit(schedulingCommit, mappingIndex));
		}

		if (commitTypes.contains(ECommitType.BLACKLIST_COMMIT)) {
			issuesToUpdate.addAll(getIssuesAffectedByBlacklistingEvent(schedulingCommit));
		}
		return issuesToUpdate;
	}

	/**
	 * Returns the issues mapped to the commit, or an empty list when the mapping index returns
	 * null.
	 */
	private static List<MelnevoIssueId> getIssuesForCodeCommit(CommitDescriptor schedulingCommit,
																 RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {
		// if a code commit is related to issues we update them
		List<MelnevoIssueId> issuesForCommit = mappingIndex.getIssuesForCommit(schedulingCommit);
		return CollectionUtils.emptyIfNull(issuesForCommit);
	}

	/**
	 * Reads the blacklist staging state at the commit's branch and timestamp, then maps each
	 * affected finding ID to its issues; no staging commit info means no issues.
	 */
	private Set<MelnevoIssueId> getIssuesAffectedByBlacklistingEvent(CommitDescriptor schedulingCommit)
			throws StorageException {
		FindingBlacklistStagingIndex findingBlacklistStagingIndex = openIndexInProject(
				FindingBlacklistStagingIndex.class, HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp()));

		FindingBlacklistCommit commitInfo = findingBlacklistStagingIndex.getCommitInfo();
		if (commitInfo == null) {
			return Collections.emptySet();
		}

		Set<String> findingIds = CollectionUtils.mapToSet(commitInfo.getBlacklistEvents(),
				FindingBlacklistEvent::getFindingId);

		FindingIssuesMappingIndex findingIssuesMappingIndex = openIndexInProject(FindingIssuesMappingIndex.class);
		return findingIssuesMappingIndex.getIssuesForFindingIds(new ArrayList<>(findingIds));
	}

	/**
	 * Finds methods executed after a change in the coverage partitions visible at the commit, then
	 * maps their locations to issues through path-based method mappings.
	 */
	@VisibleForTesting
	Set<MelnevoIssueId> getIssuesAffectedByCoverageUpload(CommitDescriptor schedulingCommit)
			throws StorageException {
		LineCoverageIndex coverageIndex = openIndexInProject(LineCoverageIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp()));
		List<String> partitionNames = coverageIndex.getPartitions();
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = openIndexInProject(NewlyCoveredMethodsIndex.class, null);
		Set<MethodLocation> newlyCoveredMethods = newlyCoveredMethodsIndex.getNewlyCoveredMethodLocations(
				schedulingCommit, partitionNames, NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp());
		return openIndexInProject(MethodIssueIndex.class, historyAccessOption).getIssuesFromPathBasedMappings(
				Lists.newArrayList(newlyCoveredMethods));
	}

	/**
	 * The lock name combines the prefix, the Jira server base URL and the issue ID. Parallel runs
	 * of this trigger (see getConcurrency) updating the same issue on the same server are
	 * therefore serialized, while different issues proceed independently.
	 */
	private void updateIssueConcurrent(JiraIssueUpdater jiraClient, MelnevoIssueId issueId,
									   MelnevoJiraMessageRow message)
			throws BugTrackerException, ServiceCallException {
		// setup a unique lock id, which is used to prevent several triggers for the same project trying to update
		// a Jira issue and thus leading to race conditions
		String lockName = JIRA_UPDATE_LOCK_PREFIX + jiraClient.getJiraServerBaseUrl() + "_" + issueId;
		Lock jiraUpdateLock = lockProvider.obtainLock(lockName);

		try {
			jiraUpdateLock.lock();
			jiraClient.updateIssue(issueId.getExternalId(), message);
		} finally {
			jiraUpdateLock.unlock();
		}
	}

	/**
	 * Each part is computed independently and may be absent; absent values reach the message
	 * builder as null, and the churn is also returned so the caller can find related issues.
	 */
	@VisibleForTesting
	Pair<MelnevoJiraMessageRow, Optional<FindingChurnList>> computeMessageForIssue(MelnevoIssueId issueId,
																					 Set<EJiraIssueUpdateCategory> categories,
																					 RepositoryCommitIssueMappingIndex mappingIndex,
																					 String branch,
																					 JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig,
																					 boolean hideResolvedFindings)
			throws StorageException {

		Optional<FindingChurnList> issueFindingChurn = computeIssueFindingChurn(issueId, categories, mappingIndex,
				branch, hideResolvedFindings);
		Optional<Pair<Double, Boolean>> issueTestGapRatio = computeIssueTgaRatio(issueId, categories, tgaBranchConfig);

		return Pair.createPair(
				buildMessageForIssue(issueId, issueFindingChurn.orElse(null),
						issueTestGapRatio.orElse(null), tgaBranchConfig, hideResolvedFindings),
				issueFindingChurn);
	}

	private Optional<FindingChurnList> computeIssueFindingChurn(MelnevoIssueId issueId,
																Set<EJiraIssueUpdateCategory> categories,
																RepositoryCommitIssueMappingIndex mappingIndex,
																String branch,
																boolean hideResolvedFindings)
			throws StorageException {
		// With the findings-balance category disabled, no churn is computed, and the related-issue
		// pass has nothing to work from.
		if (!categories.contains(EJiraIssueUpdateCategory.FINDINGS_BALANCE)) {
			return Optional.empty();
		}

		// The churn is computed on the branch chosen by getBlacklistingBranchName, so blacklisting
		// on that branch is taken into account.
		Optional<FindingChurnList> issueFindingChurn = FindingsServiceUtils
				.getBlacklistAwareFindingChurnForIssue(openProjectStorageSystem(),
						issueId, branch, mappingIndex, hideResolvedFindings);
		if (issueFindingChurn.isEmpty()) {
			LOGGER.info("Finding churn data for issue '{}' not available. Skipping. ({}).",
					issueId,
					this.getClass().getName());
		}
		return issueFindingChurn;
	}

	private Optional<Pair<Double, Boolean>> computeIssueTgaRatio(MelnevoIssueId issueId,
																 Set<EJiraIssueUpdateCategory> categories,
																 JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig)
			throws StorageException {
		if (!categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			return Optional.empty();
		}

		// An explicit branch applies only when auto-selection is off and a name is configured;
		// otherwise the branch name is ignored and the utility picks the branch itself.
		boolean autoSelectBranch = tgaBranchConfig.isAutoSelectBranch();
		String tgaBranch = tgaBranchConfig.getBranchName();
		// A configured branch that does not exist is logged as an error instead of being passed
		// on, so the message simply has no test gap part.
		if (!autoSelectBranch && tgaBranch != null && !isBranchPresent(tgaBranch)) {
			LOGGER.error("Test gap data for issue '{}' cannot be obtained because the branch '{}' (explicitly configured as TGA branch in the Jira connector settings) does not exist. Skipping. ({})",
					issueId,
					tgaBranch,
					this.getClass().getName());
			return Optional.empty();
		}

		// The ratio is limited to data up to the scheduling commit's timestamp, or has no upper
		// limit in debug-service runs.
		Optional<Pair<Double, Boolean>> issueTestGapRatio = TgaRequestUtils
				.calculateTestGapRatioForIssue(issueId, getIndexLayer(), getProjectId(),
						autoSelectBranch, tgaBranch, getEndCommitTimestamp());
		if (issueTestGapRatio.isEmpty()) {
			// The log text names the branch that was used, explicit or auto-selected, to make a
			// missing ratio easier to trace.
			String message = "Test gap data for issue '{}' not available on ";
			if (!autoSelectBranch && tgaBranch != null) {
				message += "branch '" + tgaBranch + "' (explicitly configured as TGA branch in the Jira connector settings)";
			} else {
				message += "auto-selected branch";
			}
			message += ". Skipping. ({}).";
			LOGGER.info(message, issueId, this.getClass().getName());
		}
		return issueTestGapRatio;
	}

	@VisibleForTesting
	boolean isBranchPresent(String branchName) throws StorageException {
		// Only non-precommit branch names count, so a configured branch that exists only as a
		// precommit branch is treated as absent.
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectStorageSystem().openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
		return repositoryStatus.getNonPrecommitBranchNames().contains(branchName);
	}

	private MelnevoJiraMessageRow buildMessageForIssue(MelnevoIssueId issueId,
														 FindingChurnList issueFindingChurn,
														 Pair<Double, Boolean> issueTestGapRatio,
														 JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig,
														 boolean hideResolvedFindingsInLink)
			throws StorageException {
		PublicProjectId projectId = getPrimaryPublicId();
		@SuppressWarnings("ConstantConditions")
		String baseUrl = BaseUrlOption.getBaseUrl(openGlobalIndex(ServerOptionIndex.class));
		// This follows the same rule as computeIssueTgaRatio; null means the generated links carry
		// no explicit branch.
		String branch = null;
		if (!tgaBranchConfig.isAutoSelectBranch() && tgaBranchConfig.getBranchName() != null) {
			branch = tgaBranchConfig.getBranchName();
		}
		@SuppressWarnings("ConstantConditions")
		String projectName = openGlobalIndex(ProjectIndex.class).findProjectName(projectId);

		// Finding churn and test gap ratio are written into one row, and either may be null; the
		// row is then advanced to the next line before it is returned.
		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow();
		message.setProjectName(projectName);
		message.setFindingChurn(projectId, baseUrl, issueId, branch, issueFindingChurn, hideResolvedFindingsInLink);
		message.setTgaRatio(projectId, baseUrl, issueId, branch, issueTestGapRatio, hideResolvedFindingsInLink);
		message.skipToNextLine();

		return message;
	}

	/**
	 * A ProjectConfigurationException is logged and returned as empty; the cast assumes the stored
	 * connector for the Jira tracker type is a Jira descriptor.
	 */
	@VisibleForTesting
	Optional<JiraBugTrackerConnectorDescriptor> loadConnectorDescriptor() throws StorageException {
		JiraBugTrackerConnectorDescriptor connectorDescriptor;
		try {
			connectorDescriptor = (JiraBugTrackerConnectorDescriptor) ConnectorUtils.loadIssueTrackerConnectorFromStorage(getProjectId(), getIndexLayer(),
					EIssueTracker.JIRA);
		} catch (ProjectConfigurationException ex) {
			LOGGER.error("Could not load Jira connector configuration. Updating Jira issues not possible. ({}).",
					this.getClass().getName(), ex);
			return Optional.empty();
		}

		return Optional.of(connectorDescriptor);
	}

	/**
	 * The updater is built from the connector settings and the global external credentials index;
	 * construction errors are logged and yield empty so that execute can stop quietly.
	 */
	@VisibleForTesting
	Optional<JiraIssueUpdater> setupJiraClient(JiraBugTrackerConnectorDescriptor connectorDescriptor)
			throws StorageException {
		try {
			return Optional
					.of(new JiraIssueUpdater(connectorDescriptor, openGlobalIndex(ExternalCredentialsIndex.class)));
		} catch (BugTrackerException | ServiceCallException e) {
			LOGGER.error("Jira issue updater setup error.", e);
			return Optional.empty();
		}
	}

	// Commit that scheduled this job. If we were scheduled manually by the debug service, this is null.
	@VisibleForTesting
	protected @Nullable CommitDescriptor getSchedulingCommit() {
		return jobDescriptor.getSchedulingCommit();
	}

	// Parameters put in by scheduler. If we were scheduled manually, this contains the concatenated list of
	// issueIds.
	@VisibleForTesting
	protected @Nullable String getJobParameter() {
		return jobDescriptor.getParameter();
	}

	/** Determines if an analysis request for this post-trigger was issued by the debug service */
	@VisibleForTesting
	boolean isScheduledByDebugService() {
		// A null scheduling commit is the only marker of a debug-service run; the other
		// scheduling-dependent methods rely on this.
		return getSchedulingCommit() == null;
	}

	/**
	 * A normal run uses the scheduling commit's branch. A debug run uses the branch of the last
	 * commit mapped to the issue, and an issue with no mapped commits makes orElseThrow throw
	 * NoSuchElementException, which updateIssues does not catch.
	 */
	@VisibleForTesting
	String getBlacklistingBranchName(MelnevoIssueId issueId, RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {
		if (!isScheduledByDebugService()) {
			return Objects.requireNonNull(getSchedulingCommit()).getBranchName();
		}
		return mappingIndex.getFirstAndLastCommitForIssue(issueId).orElseThrow().lastCommit.getBranchName();
	}

	@VisibleForTesting
	long getEndCommitTimestamp() {
		// Long.MAX_VALUE places no upper bound on the commit timestamp, so debug runs use all
		// available test gap data.
		if (isScheduledByDebugService()) {
			return Long.MAX_VALUE;
		}
		return getContext().getSchedulingCommit().getTimestamp();
	}

	/**
	 * A single write store named after this class is declared, and it also serves as the
	 * transitive write store set.
	 */
	@Override
	public Set<String> getWriteStores() {
		return Set.of(JiraIssueUpdatePostAnalysisTrigger.class.getName());
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return getWriteStores();
	}

	/**
	 * Runs may execute in parallel, which is why the Jira update in updateIssueConcurrent is
	 * guarded by a per-issue lock.
	 */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PARALLEL;
	}
}
