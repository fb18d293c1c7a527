/*
 * Collects the violation items for the latest scanned builds whose revisions lie on any of the
 * given branches. retrieve checks that a software composition tool is connected, reads the latest
 * build scan results from the JFrog Xray index, and keeps builds with at least one revision whose
 * known commits are on a requested branch. It then turns every violation of a kept build into an
 * item. Each item carries the vulnerability matched by id and severity, plus an exclusion state
 * derived from ignore rules.
 */
package com.melnevo.service.servicenow.software_composition;

import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;
import com.melnevo.service.software_composition.SoftwareCompositionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.jspecify.annotations.Nullable;

class ServiceNowViolationsRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ProjectStorageSystem projectStorageSystem;
	private final PublicProjectId primaryPublicProjectId;

	public ServiceNowViolationsRetriever(ProjectStorageSystem projectStorageSystem,
			PublicProjectId primaryPublicProjectId) {
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
	}

	List<ServiceNowViolationItem> retrieve(Collection<String> branches) throws StorageException {
		// Shortcut, if this information cannot exist in the first place
		if (!SoftwareCompositionService.hasSoftwareCompositionToolConnected(projectStorageSystem)) {
			// Returns an immutable empty list, so callers that modify the result must copy it
			// first.
			return Collections.emptyList();
		}

		var buildScanResults = getRelevantBuildScanResults(branches);
		// No ignore rules are passed, so deriveExclusionState finds no match and every item from
		// this path has a null exclusion state.
		return extractViolationsFromScanResults(buildScanResults, List.of());
	}

	private List<ServiceNowViolationItem> extractViolationsFromScanResults(List<BuildScanResult> scanResults,
			List<IgnoreViolationRule> ignoreRules) {
		List<ServiceNowViolationItem> items = new ArrayList<>();
		for (var buildScanResult : scanResults) {
			items.addAll(retrieveForBuild(buildScanResult, ignoreRules));
		}
		LOGGER.debug("Found {} relevant violations for project {}.", items.size(), primaryPublicProjectId);
		return items;
	}

	private List<BuildScanResult> getRelevantBuildScanResults(Collection<String> branches) throws StorageException {
		var jFrogXrayIndex = projectStorageSystem.openProjectIndex(JFrogXrayIndex.class, null);
		var repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
		var latestBuildScanResults = SoftwareCompositionService.getViolationsForLatestBuilds(jFrogXrayIndex, false,
				true);
		// The index call takes no branches, so branch filtering happens here on the loaded
		// results.
		return filterForBuildScanResultsOnBranches(jFrogXrayIndex, repositoryRevisionIndex, latestBuildScanResults,
				branches);
	}

	private static List<BuildScanResult> filterForBuildScanResultsOnBranches(
			JFrogXrayIndex jFrogXrayIndex,
			RepositoryRevisionIndex repositoryRevisionIndex,
			List<BuildScanResult> buildScanResults, Collection<String> branches) throws StorageException {
		List<BuildScanResult> filteredBuildScanResults = new ArrayList<>();

		for (BuildScanResult buildScanResult : buildScanResults) {
			// A build can map to several revisions; one revision on a requested branch is enough
			// to keep the build.
			List<String> revisions = jFrogXrayIndex.getRevisionsForBuild(buildScanResult.build());
			if (anyRevisionOnBranch(repositoryRevisionIndex, revisions, branches)) {
				filteredBuildScanResults.add(buildScanResult);
			}
		}

		return filteredBuildScanResults;
	}

	private static boolean anyRevisionOnBranch(RepositoryRevisionIndex repositoryRevisionIndex,
			List<String> revisions,
			Collection<String> branches) throws StorageException {
		// An empty revision list or an empty branch collection makes this return false, so the
		// build is dropped.
		for (String revision : revisions) {
			List<CommitDescriptor> commits = repositoryRevisionIndex
					.getKnownRepositoryCommits(revision)
					.getFirstList();

			for (CommitDescriptor commit : commits) {
				// Branch names are compared through contains of the given collection against each
				// known commit's branch name.
				if (branches.contains(commit.getBranchName())) {
					// Returns on the first match without looking up the remaining revisions.
					return true;
				}
			}
		}
		return false;
	}

	private static List<ServiceNowViolationItem> retrieveForBuild(BuildScanResult buildScanResult,
			List<IgnoreViolationRule> ignoreRules) {
		// Vulnerabilities are grouped per id in a ListMap, since one id can map to several
		// entries; findMatchingVulnerability then tells them apart by severity.
		var vulnerabilityById = new ListMap<String, CompositionVulnerability>();
		buildScanResult.vulnerabilities()
				.forEach(vulnerability -> vulnerabilityById.add(vulnerability.id(), vulnerability));

		List<ServiceNowViolationItem> results = new ArrayList<>();
		for (var violation : buildScanResult.violations()) {
			CompositionVulnerability vulnerability = findMatchingVulnerability(violation.getVulnerabilityId(),
					violation.severity, vulnerabilityById).orElse(null);
			// An unmatched violation is logged but still kept, with a null vulnerability that the
			// exporter handles.
			if (vulnerability == null) {
				LOGGER.warn("Could not find vulnerability for violation {} from build {}: {}", violation.getId(),
						buildScanResult.build(),
						violation.getVulnerabilityId());
			}
			ServiceNowViolationItem.ExclusionState exclusionState = deriveExclusionState(violation, ignoreRules);
			results.add(new ServiceNowViolationItem(violation, vulnerability, exclusionState));
		}
		return results;
	}

	private static Optional<CompositionVulnerability> findMatchingVulnerability(String vulnerabilityId,
			String severity,
			ListMap<String, CompositionVulnerability> vulnerabilityByIdLookup) {
		// The null check covers ids absent from the lookup.
		List<CompositionVulnerability> vulnerabilityCandidates = vulnerabilityByIdLookup.getCollection(vulnerabilityId);
		if (vulnerabilityCandidates == null) {
			return Optional.empty();
		}

		for (var vulnerabilityCandidate : vulnerabilityCandidates) {
			// The first candidate whose severity equals the violation's severity wins; for example
			// a "High" violation skips a "Medium" entry with the same id and takes a later "High"
			// one.
			if (Objects.equals(severity, vulnerabilityCandidate.severity())) {
				return Optional.of(vulnerabilityCandidate);
			}
		}

		return Optional.empty();
	}

	private static ServiceNowViolationItem.@Nullable ExclusionState deriveExclusionState(
			CompositionViolation violation, List<IgnoreViolationRule> ignoreRules) {
		// Only the first rule that matches, in list order, decides the state.
		Optional<IgnoreViolationRule> matchingRule = ignoreRules.stream()
				.filter(ignoreRule -> ignoreRule.matches(violation)).findFirst();
		// A matching rule without an approval state counts as no exclusion and yields null.
		if (matchingRule.isPresent() && matchingRule.get().approvalState() != null) {
			var flaggingType = matchingRule.get().ignoreFilters().flaggingType();
			// A rule that names no flagging type is reported as a false positive.
			if (flaggingType == null) {
				// Default fall-back
				flaggingType = EFindingBlacklistType.FALSE_POSITIVE;
			}
			// Any approval state other than PENDING_EXCLUSION counts as settled, so the readable
			// text gets no "Pending " prefix.
			boolean isPending = matchingRule.get().approvalState()
					.state() == FindingBlacklistEvent.EExtendedBlacklistChangeType.PENDING_EXCLUSION;

			return new ServiceNowViolationItem.ExclusionState(flaggingType, isPending);
		}
		return null;
	}
}
