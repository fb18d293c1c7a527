/*
 * Builds a test gap request for one issue, optionally widened to its child issues, using the
 * issue-to-commit mapping cache to pick the branch. The cache also sets a baseline just before the
 * earliest linked commit and the latest linked commit timestamp. The public createRequest
 * overloads all delegate to the last one, which resolves these values and calls the private
 * constructor. The request then supplies the base class with an issue-based data retriever and a
 * cross annotator bounded by the latest linked commit.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.IssueDataRetriever;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Requests test gap data for all tests touching the code scopes of a specific issue between {@code firstCommitToIssue}
 * and {@code lastCommitToIssue} (from the {@link RepositoryCommitIssueMappingIndexCache}).
 */
public class TgaIssueRequest extends TgaRequestBase {

	/**
	 * Holds the primary issue plus, when requested, its child issues; passed to the data retriever
	 * and shown in the request prefix.
	 */
	protected final Set<MelnevoIssueId> issueIds;

	/**
	 * The maximum timestamp of the last commits linked to any of the specified {@link #issueIds}.
	 */
	private final long lastCommitToIssueTimestamp;

	/**
	 * Private, so instances only come from the static createRequest methods, which compute the
	 * branch, baseline and last-commit timestamp first.
	 */
	private TgaIssueRequest(Set<MelnevoIssueId> issueIds, CommitDescriptor endCommit, long baseline,
							long lastCommitToIssueTimestamp, CoverageSourceParameterBase coverageSourceOptions,
							ETgaAssessmentType assessmentType, IProjectId projectId, IndexLayer indexLayer) {
		super(coverageSourceOptions, assessmentType, baseline, endCommit, projectId, indexLayer);
		this.issueIds = issueIds;
		this.lastCommitToIssueTimestamp = lastCommitToIssueTimestamp;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
													CrossAnnotator crossAnnotator,
													CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		// The retriever gets the whole issue set, so data for child issues is included alongside
		// the primary issue.
		return new IssueDataRetriever(issueIds, getPartitions(), dataRetrieverIndexes, crossAnnotator,
				testInfoFilter, tgaEnablementPerCodeScope);
	}

	@Override
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
												  ProjectStorageSystem projectStorageSystem) {
		// The timestamp is -1 when none of the issues had mapped commits.
		return CrossAnnotator.createForIssueRequest(crossAnnotationIndexes, projectStorageSystem,
				lastCommitToIssueTimestamp);
	}

	/** Creates a TGA request for {@link ETgaAssessmentType}. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId,
												CoverageSourceParameterBase coverageSourceOptions,
												IssueTgaParameters issueTgaParameters,
												ETgaAssessmentType assessmentType,
												RepositoryCommitIssueMappingIndexCache mappingIndexCache,
												TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
												IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		// Patches the branch name in the parameters before delegating, so the later branch choice
		// sees the patched value.
		issueTgaParameters.patchBranchName(timeIntervalParameters);
		return createRequest(issueId, coverageSourceOptions, issueTgaParameters,
				assessmentType, mappingIndexCache, indexLayer, projectId);
	}

	/** Creates a TGA request for {@link ETgaAssessmentType}. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId,
												CoverageSourceParameterBase coverageSourceOptions,
												IssueTgaParameters issueTgaParameters,
												ETgaAssessmentType assessmentType,
												RepositoryCommitIssueMappingIndexCache mappingIndexCache,
												IndexLayer indexLayer,
												IProjectId projectId) throws StorageException {
		// Long.MAX_VALUE places no upper time bound on the end commit.
		return createRequest(issueId, coverageSourceOptions, issueTgaParameters, assessmentType,
				/* endCommitTimestamp= */ Long.MAX_VALUE, projectId, indexLayer, mappingIndexCache);
	}

	/** Creates a TGA request for {@link ETgaAssessmentType}. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId,
												CoverageSourceParameterBase coverageSourceOptions,
												IssueTgaParameters issueTgaParameters,
												ETgaAssessmentType assessmentType, long endCommitTimestamp,
												IProjectId projectId, IndexLayer indexLayer,
												RepositoryCommitIssueMappingIndexCache mappingIndexCache)
			throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		Set<MelnevoIssueId> issueIds = new HashSet<>();
		issueIds.add(issueId);
		// The set removes duplicates, so a child issue already present as the primary issue is
		// kept once.
		if (issueTgaParameters.shouldIncludeChildIssues()) {
			issueIds.addAll(IssueUtils.determineChildIssues(issueId, projectStorageSystem,
					indexLayer.openGlobalStorageSystem()));
		}
		// Only the primary issue's mapping decides the branch, not those of its children. The
		// value may be null when the issue has no linked commits.
		FirstLastCommit firstLastCommit = mappingIndexCache.getValue(issueId);

		String selectedBranch = determineIssueBranch(issueTgaParameters, firstLastCommit, projectStorageSystem);
		CommitDescriptor endCommit = new CommitDescriptor(selectedBranch, endCommitTimestamp);

		// Entries may be null for issues without mapped commits, hence the nonNull filters below.
		List<FirstLastCommit> firstLastCommits = mappingIndexCache.getValues(new ArrayList<>(issueIds));

		// One less than the earliest first commit, so that commit lies after the baseline. For
		// first commits at 1000 and 800 the baseline is 799; with no mapped commits it is 0.
		long baselineTimestamp = firstLastCommits.stream()
				.filter(Objects::nonNull)
				.mapToLong(issueCommits -> issueCommits.firstCommit.getTimestamp() - 1)
				.min()
				.orElse(0L);
		// The latest last commit among all issues. For last commits at 1500 and 1200 this gives
		// 1500; with no mapped commits it is -1.
		long lastCommitToIssueTimestamp = firstLastCommits.stream()
				.filter(Objects::nonNull)
				.mapToLong(issueCommits -> issueCommits.lastCommit.getTimestamp())
				.max()
				.orElse(-1L);
		return new TgaIssueRequest(issueIds, endCommit, baselineTimestamp, lastCommitToIssueTimestamp, coverageSourceOptions,
				assessmentType, projectId, indexLayer);
	}

	/**
	 * An explicitly given branch wins; otherwise the branch of the issue's last commit is used;
	 * otherwise the project's default branch.
	 */
	public static String determineIssueBranch(IssueTgaParameters issueTgaParameters,
											  @Nullable FirstLastCommit firstLastCommit,
											  CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		if (issueTgaParameters.isBranchExplicitlySpecified()) {
			return issueTgaParameters.getBranchName();
		} else if (firstLastCommit != null) {
			return firstLastCommit.lastCommit.getBranchName();
		} else {
			return getDefaultBranchName(projectStorageSystem);
		}
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Uses the set's toString, so with several issues their order follows HashSet iteration,
		// not insertion.
		return "Test gap data for issue(s) '" + issueIds + "'";
	}
}
