/*
 * Produces the test gap contribution for one project at a fixed end timestamp. It first resolves
 * that timestamp to a commit on the branch given by the history access option. It then runs three
 * queries against that commit: a test gap assessment covering the 30 days before the end
 * timestamp, a trend over the same interval, and an execution-only assessment starting at
 * timestamp 0. The results feed the builder and are built under the fixed contributor name and the
 * public project id. All queries use all coverage partitions.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.trend.TgaTrendComputer;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link IProjectComparisonContributor} implementation which returns a corresponding
 * {@link TestGapAnalysisComparisonContribution}.
 */
public class TestGapAnalysisComparisonContributor extends ProjectComparisonContributorBase {

	private static final String CONTRIBUTOR_NAME = "Test Gap Analysis";
	/** 30 days TGA */
	static final int RELATIVE_BASELINE_DAYS = 30;

	/**
	 * Constructor
	 *
	 * @param endTimestamp Timestamp to end the diff analyses at.
	 * @param detailed     If {@code true} {@link TestGapAnalysisComparisonDetailContribution} contains all executed
	 *                     methods
	 */
	public TestGapAnalysisComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId,
			long endTimestamp, boolean detailed, @Nullable String branchName) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId, branchName);
	}

	@Override
	public TestGapAnalysisComparisonContribution createComparisonInput() throws StorageException {
		// All three queries use this one resolved commit, so they are evaluated against the same
		// end state.
		CommitDescriptor endCommit = resolveEndCommitFromEndTimestamp();

		TestGapAnalysisComparisonContribution.Builder builder = TestGapAnalysisComparisonContribution.builder(detailed,
				endCommit);

		return builder.addTgaAssessment(buildTga(endCommit))
				.setTgaTrend(buildTgaTrend(endCommit))
				.addExecutionAssessment(buildAllTimeExecutions(endCommit))
				.build(CONTRIBUTOR_NAME, publicProjectId.toString());
	}

	private TgaTrend buildTgaTrend(CommitDescriptor endCommit) throws StorageException {
		// The baseline comes from the raw end timestamp, while the interval's end below uses the
		// resolved commit's timestamp, which can differ from it.
		long baseline = getBaseline();

		TgaTrendComputer tgaTrendComputer = new TgaTrendComputer(indexLayer, getInternalProjectId(),
				getProjectStorageSystem());

		// Both ends of the interval are on the end commit's branch, running from the commit back
		// to the baseline.
		TimeIntervalBasedServiceQueryOptions timeIntervalParameters = new TimeIntervalBasedServiceQueryOptions(
				new UnresolvedCommitDescriptor(endCommit.getBranchName(), endCommit.getTimestamp()),
				new UnresolvedCommitDescriptor(endCommit.getBranchName(), baseline));

		// The trend query is limited to the path built from the CODE segment type.
		TgaRequestQueryOptions requestOptions = new TgaRequestQueryOptions(false, null, false,
				UniformPath.ofSegments(UniformPath.EType.CODE), null);

		List<TgaTrendComputer.TgaTrendEntry> tgaTrendEntries = tgaTrendComputer.processTgaTrendRequest(
				timeIntervalParameters, requestOptions, CoverageSourceQueryParameters.ALL_PARTITIONS,
				ETgaAssessmentType.TEST_GAP);

		// Each trend entry is converted to a TgaTrendElement, keeping the order of the computed
		// list.
		return new TgaTrend(baseline, endCommit, CollectionUtils.map(tgaTrendEntries, TgaTrend.TgaTrendElement::of));
	}

	private AssessedTgaData buildTga(CommitDescriptor endCommit) throws StorageException {
		return getTga(ETgaAssessmentType.TEST_GAP, getBaseline(), endCommit);
	}

	private long getBaseline() {
		// Subtracts 30 days, which is 2,592,000,000 ms. An end timestamp of 3,000,000,000 gives a
		// baseline of 408,000,000.
		return Instant.ofEpochMilli(endTimestamp).minus(Duration.ofDays(RELATIVE_BASELINE_DAYS)).toEpochMilli();
	}

	private AssessedTgaData buildAllTimeExecutions(CommitDescriptor endCommit) throws StorageException {
		// A baseline of 0 is the epoch start, so executions from the whole stored history are
		// included.
		return getTga(ETgaAssessmentType.EXECUTION_ONLY, 0, endCommit);
	}

	private AssessedTgaData getTga(ETgaAssessmentType assessmentType, long baseline, CommitDescriptor endCommit)
			throws StorageException {
		ITgaRequest tgaRequest = buildTgaRequest(assessmentType, baseline, endCommit);
		return tgaRequest.fetchAndAssessData();
	}

	private ITgaRequest buildTgaRequest(ETgaAssessmentType assessmentType, long baseline, CommitDescriptor endCommit) {
		return new TgaPathRequest("", baseline, endCommit, CoverageSourceQueryParameters.ALL_PARTITIONS, assessmentType,
				getInternalProjectId(), indexLayer);
	}

	private CommitDescriptor resolveEndCommitFromEndTimestamp() throws StorageException {
		HistoryAccessOption historyAccessOption = getHistoryAccessOption();
		// The storage system is passed as a supplier, so it is opened only if resolution needs it.
		return UnresolvedCommitDescriptorUtils.resolve(new UnresolvedCommitDescriptor(historyAccessOption.getBranchName(),
						endTimestamp),
				() -> indexLayer.openProjectStorageSystem(getInternalProjectId()));
	}
}
