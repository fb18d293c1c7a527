/*
 * Describes a test gap request and picks the implementation that serves it. Callers read the
 * assessment type, baseline timestamp, index commit, partitions and cross-annotation projects from
 * a request. They then fetch data either unassessed or already assessed, each filtered by a
 * MethodInfoFilter. The static factory checks the query options in a fixed priority: single test
 * path, test query, concrete issue, merge request, plain path, and finally the no-issue request.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.NotFoundException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An interface for the queries processed by the test gap assessment
 */
public interface ITgaRequest {

    ETgaAssessmentType getTgaAssessmentType();

    long getBaselineTimestamp();

    CommitDescriptor getIndexAccessCommit();

    List<String> getPartitions() throws StorageException;

    Set<PublicProjectId> getCrossAnnotationProjects() throws StorageException;

    TgaAssessor createAssessor();

    UnassessedTestGapData fetchUnassessedData(MethodInfoFilter methodInfoFilter) throws StorageException;

    /**
     * Convenience overload that passes MethodInfoFilter.DEFAULT to the filtered variant.
     */
    default AssessedTgaData fetchAndAssessData() throws StorageException {
        return fetchAndAssessData(MethodInfoFilter.DEFAULT);
    }

    AssessedTgaData fetchAndAssessData(MethodInfoFilter methodInfoFilter) throws StorageException;

    /** Factory method determining the correct request implementation according to the given parameters. */
    static ITgaRequest createRequest(CoverageSourceParameterBase coverageSourceParameters,
            TimeIntervalBasedServiceQueryOptions timeIntervalBasedServiceQueryOptions,
            TgaRequestQueryOptions tgaRequestQueryOptions,
            IssueTgaParameters issueTgaParameters,
            ETgaAssessmentType assessmentType, IndexLayer indexLayer,
            IProjectId projectId, User user) throws StorageException, RepositoryException, BranchPointNotFoundException {
        // Test options take precedence over everything else. A test uniform path yields a
        // single-test request even if a test query or issue id is also given.
        if (tgaRequestQueryOptions.getTestUniformPath() != null) {
            return TgaTestQueryRequest
                    .createSingleTestRequest(coverageSourceParameters,
                            timeIntervalBasedServiceQueryOptions,
                            tgaRequestQueryOptions, assessmentType,
                            indexLayer, projectId);
        } else if (tgaRequestQueryOptions.getTestQuery() != null) {
            // Reached only for a test query without a test path. This is the only branch that also
            // receives the user.
            return TgaTestQueryRequest.createRequest(coverageSourceParameters,
                    timeIntervalBasedServiceQueryOptions, tgaRequestQueryOptions,
                    assessmentType,
                    indexLayer, projectId, user);
        }

        String issueIdFromQuery = tgaRequestQueryOptions.getIssueId();

        // The no-issue marker may arrive as either its external or its internal id. Either match
        // skips this whole block and falls through to the no-issue request at the end.
        if (!Objects.equals(issueIdFromQuery, MethodIssueIndex.NO_ISSUE.getExternalId()) &&
            !Objects.equals(issueIdFromQuery, MethodIssueIndex.NO_ISSUE.getInternalId())) {
            // The issue is resolved before any storage system is opened, so an unknown id fails
            // early with a NotFoundException.
            if (issueIdFromQuery != null) {
                MelnevoIssueId issueId = determineIssueId(issueIdFromQuery, indexLayer, projectId);
                CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
                // The issue mapping cache is created and preloaded for this single issue id only.
                return TgaIssueRequest
                        .createRequest(issueId, coverageSourceParameters,
                                issueTgaParameters,
                                assessmentType,
                                TgaRequestUtils.createAndPreloadIssueMappingCache(
                                        Collections.singletonList(issueId), projectStorageSystem),
                                timeIntervalBasedServiceQueryOptions,
                                indexLayer, projectId);
            } else {
                // Without an issue id, a merge request takes precedence over a plain path request.
                if (tgaRequestQueryOptions.isMergeRequest()) {
                    return TgaBranchMergeRequest
                            .createRequest(coverageSourceParameters,
                                    timeIntervalBasedServiceQueryOptions,
                                    tgaRequestQueryOptions, assessmentType,
                                    indexLayer, projectId);
                }
                return TgaPathRequest
                        .createRequest(coverageSourceParameters,
                                timeIntervalBasedServiceQueryOptions,
                                tgaRequestQueryOptions,
                                assessmentType, indexLayer, projectId);
            }
        }

        // Reached only when no test option is set and the issue id equals one of the two no-issue
        // ids.
        return TgaNoIssueRequest.createRequest(coverageSourceParameters,
                timeIntervalBasedServiceQueryOptions, assessmentType, indexLayer,
                projectId);
    }

    /** Resolves the issue for the given id, throwing a {@link NotFoundException} if there is none. */
    private static MelnevoIssueId determineIssueId(String issueIdFromQuery, IndexLayer indexLayer,
            IProjectId projectId) throws StorageException {
        IssueHistoryIndex historyIndex = indexLayer.openProjectIndex(projectId, IssueHistoryIndex.class, null);
        IssueIndex issueIndex = indexLayer.openProjectIndex(projectId, IssueIndex.class, null);
        Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueHistoryForId(historyIndex, issueIndex,
                issueIdFromQuery, true);
        // For example, an id "ABC-1" without a matching issue throws a NotFoundException with the
        // message "No issue found for the provided id 'ABC-1'". Otherwise the found issue's id is
        // returned.
        return issue.orElseThrow(
                () -> new NotFoundException(
                        String.format("No issue found for the provided id '%s'", issueIdFromQuery)))
                .getId();
    }
}
