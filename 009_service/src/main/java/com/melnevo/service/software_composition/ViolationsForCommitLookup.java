/*
 * Turns unresolved commits into the composition violations of the builds made from them. find
 * resolves each commit, maps it to its repository revision, then asks the build index for the
 * builds of those revisions and their scan results. The scan violations are filtered by the
 * caller's predicate, joined with external properties by id, and paired with the first matching
 * ignore rule. Each stage feeds the next, and every response carries the resolved commits, even
 * when a later stage finds nothing.
 */
package com.melnevo.service.software_composition;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.ViolationWithProperties;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.jspecify.annotations.NonNull;

/**
 * Looks up all violations for a given commit.
 */
public class ViolationsForCommitLookup {

	private static final Logger LOGGER = LogManager.getLogger();
	private final JFrogXrayIndex jFrogXrayIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final ExternalPropertiesIndex externalPropertiesIndex;
	private final CommitDescriptorIndex commitDescriptorIndex;
	private final CommitResolver commitResolver;

	/**
	 * Supplied by the caller to turn an unresolved commit into a concrete one; a storage failure
	 * here propagates out of find.
	 */
	@FunctionalInterface
	public interface CommitResolver {
		@NonNull CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommit) throws StorageException;
	}

	public ViolationsForCommitLookup(
			JFrogXrayIndex jFrogXrayIndex,
			RepositoryLogIndex repositoryLogIndex,
			ExternalPropertiesIndex externalPropertiesIndex,
			CommitDescriptorIndex commitDescriptorIndex,
			CommitResolver commitResolver
	) {
		this.jFrogXrayIndex = jFrogXrayIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.externalPropertiesIndex = externalPropertiesIndex;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.commitResolver = commitResolver;
	}

	/**
	 * Looks up all violations for the given commits.
	 */
	public ViolationsForCommitResponse find(
			List<UnresolvedCommitDescriptor> unresolvedCommits,
			Predicate<CompositionViolation> typeFilter
	) throws StorageException {
		// Keys keep input order and are unique, so two inputs that reach the same actual commit
		// yield one entry; these keys become the commits reported in the response.
		Map<CommitDescriptor, String> commitToRevision = resolveCommitsToRevisions(unresolvedCommits);
		List<CommitDescriptor> resolvedCommits = new ArrayList<>(commitToRevision.keySet());

		// No input could be resolved to a log entry, so no build lookup is made and every list in
		// the response is empty.
		if (commitToRevision.isEmpty()) {
			return new ViolationsForCommitResponse(resolvedCommits, Collections.emptyList(), Collections.emptyList(),
					Collections.emptyList()
			);
		}

		// Revisions are deduplicated first because several commits may share one: commits with
		// revisions a, a and b lead to a query for just a and b.
		SetMap<String, NameWithVersion> buildsForRevisions =
				jFrogXrayIndex.getBuildsForRevisions(new ArrayList<>(new HashSet<>(commitToRevision.values())));
		List<NameWithVersion> allBuilds = new ArrayList<>(buildsForRevisions.getValues());
		List<BuildsForCommit> buildsPerCommit = buildPerCommitMapping(commitToRevision, buildsForRevisions);

		// Without builds there are no scan results to fetch, but the per-commit mapping is still
		// returned so callers see which commits had no builds.
		if (allBuilds.isEmpty()) {
			return new ViolationsForCommitResponse(resolvedCommits, Collections.emptyList(), Collections.emptyList(),
					buildsPerCommit
			);
		}

		List<BuildScanResult> scanResults = jFrogXrayIndex.getScanResultsForBuilds(allBuilds);
		// Violations from all scan results are flattened into one list, and only those the
		// predicate accepts are enriched and matched.
		List<ViolationWithProperties> allViolations =
				enrichViolationsWithProperties(
						scanResults.stream().flatMap(scanResult -> scanResult.violations().stream())
								.filter(typeFilter).toList(), externalPropertiesIndex
				);

		List<ViolationWithIgnoreRule> violationsWithIgnoreRule = matchViolationsToIgnoreRules(allViolations, jFrogXrayIndex);
		return new ViolationsForCommitResponse(resolvedCommits, violationsWithIgnoreRule, allBuilds, buildsPerCommit);
	}

	/**
	 * Builds the ordered commit-to-revision map that find works from. An input is dropped, with
	 * only a debug log, when no actual commit is found for it or that commit has no log entry; a
	 * resolver failure aborts the whole call.
	 */
	private Map<CommitDescriptor, String> resolveCommitsToRevisions(List<UnresolvedCommitDescriptor> unresolvedCommits)
			throws StorageException {
		Map<CommitDescriptor, String> commitToRevision = new LinkedHashMap<>();
		for (UnresolvedCommitDescriptor unresolvedCommit : unresolvedCommits) {
			CommitDescriptor commit = commitResolver.resolve(unresolvedCommit);

			Optional<CommitDescriptor> actualCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0);
			if (actualCommit.isEmpty()) {
				LOGGER.debug("Could not find commit at {}", unresolvedCommit);
				continue;
			}

			RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(actualCommit.get());
			if (logEntry == null) {
				LOGGER.debug("Could not find log entry for {}", actualCommit);
				continue;
			}

			// The actual commit, not the resolved one, is the key, so the response refers to the
			// commit that has a log entry.
			commitToRevision.put(actualCommit.get(), logEntry.getRevision());
		}
		return commitToRevision;
	}

	/**
	 * Gives one entry per resolved commit in map order; a revision absent from the lookup result
	 * gets an empty list instead of null.
	 */
	private static List<BuildsForCommit> buildPerCommitMapping(
			Map<CommitDescriptor, String> commitToRevision,
			SetMap<String, NameWithVersion> buildsForRevisions
	) {
		List<BuildsForCommit> buildsPerCommit = new ArrayList<>();
		for (Map.Entry<CommitDescriptor, String> entry : commitToRevision.entrySet()) {
			Set<NameWithVersion> builds = buildsForRevisions.getCollection(entry.getValue());
			buildsPerCommit.add(
					new BuildsForCommit(entry.getKey(), builds != null ? new ArrayList<>(builds) : Collections.emptyList()));
		}
		return buildsPerCommit;
	}

	/**
	 * Matches violations with ignoring rules.
	 *
	 * @param violations The violations to match rules for.
	 * @return A list of violations including rule (or {@code null}).
	 */
	private static List<ViolationWithIgnoreRule> matchViolationsToIgnoreRules(
			List<ViolationWithProperties> violations,
			JFrogXrayIndex jFrogXrayIndex
	) throws StorageException {
		// Rules are loaded once and shared by all violations; for each violation the first rule in
		// list order that matches wins, and a violation with no match carries a null rule.
		List<IgnoreViolationRule> ignoreRules = jFrogXrayIndex.getIgnoreRules();
		List<ViolationWithIgnoreRule> result = new ArrayList<>();
		for (ViolationWithProperties violation : violations) {
			Optional<IgnoreViolationRule> firstMatchingRule =
					ignoreRules.stream().filter(ignoreRule -> ignoreRule.matches(violation.violation())).findFirst();
			result.add(new ViolationWithIgnoreRule(violation, firstMatchingRule.orElse(null)));
		}
		return result;
	}

	/**
	 * Some violations are enriched with external properties. Retrieve these properties for each violation.
	 *
	 * @return A list of passed {@link CompositionViolation}s extended by the additional external properties.
	 */
	public static List<ViolationWithProperties> enrichViolationsWithProperties(
			List<CompositionViolation> violations, ExternalPropertiesIndex externalPropertiesIndex
	) throws StorageException {
		// Ids go into a set so each is requested once, while the mapping below keeps every
		// violation in input order, duplicates included.
		Set<String> violationIds = violations.stream().map(CompositionViolation::getId).collect(Collectors.toSet());
		Map<String, ExternalProperties> externalPropertiesById =
				externalPropertiesIndex.getViolationProperties(violationIds);
		return violations.stream().map(violation -> {
			ExternalProperties properties = externalPropertiesById.get(violation.getId());
			return new ViolationWithProperties(violation, properties.dueDate(), properties.genericProperties());
		}).toList();
	}

}
