/*
 * Builds a treemap of changed methods from a no-issue test gap request and lists the commits that
 * last changed them. Commits whose log author is the fixed import author are left out. Each
 * method's last-change timestamp is matched against commits in the history between baseline and
 * end. Those commits are then looked up in the repository log. Import commits are removed from the
 * commit set, and their methods from the method list, before the tree, state counts and ratio are
 * built.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaNoIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.treemap.TestGapTreeMapWrapper;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.treemap.TgaTreeMapService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for retrieving information about the unlinked changes. */
@Path("api/projects/{project}/unlinked-changes/treemap")
public class UnlinkedChangesTgaService extends CrossAnnotationServiceBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get unlinked commits", description = "Retrieves the commits for changes not linked to any issue.", tags = {
			"Test Gap Analysis", "Issues" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public UnlinkedChangesWrapper getNonIssueTgaCommitsAndTreemap(
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions)
			throws StorageException {

		// The request is keyed by the primary public id, while the commit lookup below opens its
		// index with the internal id.
		TgaNoIssueRequest noIssueRequest = TgaNoIssueRequest.createRequest(coverageSourceParameters,
				timeIntervalBasedParameters, assessmentQueryOptions.getAssessmentType(), serviceInfo.getIndexLayer(),
				serviceInfo.getPrimaryPublicId());
		List<AssessedTgaData.AssessedMethodData> methods =
				noIssueRequest.fetchAndAssessData().getChangedMethods(false);
		// A set keeps one entry per distinct timestamp, so many methods changed in the same commit
		// contribute one value.
		Set<Long> lastChangedTimestamps = new HashSet<>();
		for (AssessedTgaData.AssessedMethodData method : methods) {
			lastChangedTimestamps.add(method.getLastChangeTimestamp());
		}
		// Timestamps map to commits by exact equality. A timestamp with no matching commit in the
		// history adds no commit, and its methods still stay in the treemap.
		Set<CommitDescriptor> lastChangeCommits = getCommitDescriptors(timeIntervalBasedParameters,
				lastChangedTimestamps);
		Set<CommitDescriptor> importCommits = findImportCommits(lastChangeCommits);
		// This mutates the set returned above, which works because getCommitDescriptors hands back
		// its own new HashSet.
		lastChangeCommits.removeAll(importCommits);

		// Methods are matched to import commits by timestamp alone. Example: with timestamps 100
		// and 200, where the commit at 100 is by the import author, commit 200 stays in the set
		// and every method last changed at 100 is dropped.
		List<AssessedTgaData.AssessedMethodData> finalizedMethods = methods.stream()
				.filter(method -> importCommits.stream().noneMatch(
						importCommit -> method.getLastChangeTimestamp() == importCommit.getTimestamp()))
				.toList();

		// The ratio and state counts inside the wrapper therefore cover only the methods left
		// after the import filter.
		TestGapTreeMapWrapper wrapper = getTestGapTreeMapWrapper(noIssueRequest, finalizedMethods);
		return new UnlinkedChangesWrapper(wrapper, lastChangeCommits);
	}

	/** Returns the commits representing imports by Melnevo, which are ignored. */
	private @NonNull Set<CommitDescriptor> findImportCommits(Set<CommitDescriptor> finalizedCommits)
			throws StorageException {
		RepositoryLogIndex repositoryLogIndex =
				openProjectIndex(RepositoryLogIndex.class, null);
		Set<CommitDescriptor> importCommits = new HashSet<>();
		for (CommitDescriptor commit : finalizedCommits) {
			RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			// Each commit passed in came from the commit history, and each is required to have a
			// log entry. A missing entry fails this assertion rather than being skipped.
			CCSMAssert.isTrue(repositoryLogEntry != null, "Commit should have a corresponding log entry: " + commit);
			// Import commits are recognised solely by an exact, case-sensitive match on the author
			// name.
			if (repositoryLogEntry.getAuthor().equals("Melnevo import")) {
				importCommits.add(commit);
			}
		}
		return importCommits;
	}

	private static @NonNull TestGapTreeMapWrapper getTestGapTreeMapWrapper(TgaNoIssueRequest noIssueRequest,
			List<AssessedTgaData.AssessedMethodData> methods) throws StorageException {
		// All methods are placed under the code root, so the tree spans every path the filtered
		// methods live in.
		TgaMethodTreeMapNode treemap = TgaTreeMapService.createTreeMap(methods, UniformPath.codeRoot());
		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		double ratio = TgaAggregationUtils.calculateRatio(noIssueRequest.getTgaAssessmentType(), stateCounter);
		// Besides the computed tree, counts and ratio, the wrapper carries the request's index
		// access commit, baseline timestamp, partitions and cross-annotation projects unchanged.
		return new TestGapTreeMapWrapper(treemap, stateCounter, ratio,
				noIssueRequest.getIndexAccessCommit(),
				noIssueRequest.getBaselineTimestamp(),
				noIssueRequest.getPartitions(),
				noIssueRequest.getCrossAnnotationProjects());
	}

	private @NonNull Set<CommitDescriptor> getCommitDescriptors(
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, Set<Long> lastChangedTimestamps)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(getIndexLayer(),
				serviceInfo.getInternalId());
		CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(this::getProjectStorageSystem);
		CommitDescriptor baselineCommit =
				timeIntervalParameters.resolveBaselineCommit(this::getProjectStorageSystem);
		// History runs back from the resolved end commit, bounded by the baseline commit's
		// timestamp, so only commits in that range can be reported.
		List<ParentedCommitDescriptor> commits = commitDescriptorIndex.getCommitHistory(endCommit,
				baselineCommit.getTimestamp());
		Set<CommitDescriptor> finalizedCommits = new HashSet<>();
		for (ParentedCommitDescriptor commit : commits) {
			// Commits are kept or dropped by timestamp alone; their other fields play no part in
			// the match.
			if (lastChangedTimestamps.contains(commit.getTimestamp())) {
				finalizedCommits.add(commit);
			}
		}
		return finalizedCommits;
	}

	/** All necessary information to visualize a non-issue treemap in the frontend. */
	public static class UnlinkedChangesWrapper {

		/**
		 * Filled in the constructor by copying elements into this own set, so later changes to the
		 * caller's set do not reach this wrapper.
		 */
		@JsonProperty("commits")
		private final Set<CommitDescriptor> commits = new HashSet<>();

		@JsonProperty("treemapData")
		private final @NonNull TestGapTreeMapWrapper treemapData;

		public UnlinkedChangesWrapper(@NonNull TestGapTreeMapWrapper treemapData, Set<CommitDescriptor> commits) {
			this.treemapData = treemapData;
			this.commits.addAll(commits);
		}

		/**
		 * Looks only at the commits. A wrapper whose treemap holds methods but that has no
		 * surviving commit still counts as empty.
		 */
		public boolean isEmpty() {
			return commits.isEmpty();
		}
	}

}
