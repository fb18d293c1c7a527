/*
 * Runs as a maintenance job that fills in the contributions of one instance comparison snapshot
 * whose metadata was stored before the job started. The job parameter names the snapshot; its
 * metadata supplies the options that choose projects, end timestamp, detail level and branch. The
 * global contributors run first, then, for each filtered project, the project contributors run in
 * parallel. Each contribution is written to the creation index under the snapshot id as soon as
 * its contributor returns. The metadata is then marked completed or failed and written back in
 * every case.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.UserGroupComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FilePathsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ParseLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectConfigurationComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.RepositoryActivityComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.SpecItemComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.WorkerLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContributor;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The main trigger for computing an instance comparison.
 */
public class InstanceComparisonSnapshotCreationTrigger extends MaintenanceTriggerBase {
	/** All contributors for computing instance-wide information. */
	private static final ImmutableSet<GlobalComparisonContributorFactory> GLOBAL_COMPARISON_CONTRIBUTORS = ImmutableSet
			.of(
					UserGroupComparisonContributor::new,
					MaintenanceLogErrorsComparisonContributor::new
			);

	/** All contributors for computing information for a single project. */
	private static final ImmutableSet<ProjectComparisonContributorFactory> PROJECT_COMPARISON_CONTRIBUTORS = ImmutableSet
			.of(
					RepositoryActivityComparisonContributor::new,
					MetricsComparisonContributor::new,
					FindingsComparisonContributor::new,
					FilePathsComparisonContributor::new,
					WorkerLogErrorsComparisonContributor::new,
					ParseLogErrorsComparisonContributor::new,
					TestGapAnalysisComparisonContributor::new,
					ProjectConfigurationComparisonContributor::new,
					SpecItemComparisonContributor::new
			);

	/** The number of projects per batch when running project contributors */
	private static final int PROJECT_PARALLEL_BATCH_SIZE = 1;

	/** {@inheritDoc} */
	@Override
	public void execute() throws Exception {
		// The job parameter is the snapshot id and doubles as the metadata key in the creation
		// index.
		String instanceComparisonId = jobDescriptor.getParameter();
		CCSMAssert.isFalse(StringUtils.isEmpty(instanceComparisonId),
				"Could not find instance comparison id (must be supplied as job parameter)");

		InstanceComparisonSnapshotCreationIndex snapshotIndex = indexLayer
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		// Metadata must already exist for this id; the job does not create it and fails here
		// otherwise.
		InstanceComparisonSnapshotMetaData snapshotMetadata = snapshotIndex
				.getSnapshotMetaData(instanceComparisonId)
				.orElseThrow(() -> new IllegalStateException("No instance comparison metadata found for id %s".formatted(instanceComparisonId)));

		try {
			// Contributions are persisted one by one through the callback, so those written before
			// a failure stay in the index.
			computeSnapshot(snapshotMetadata.getOptions(),
					contribution -> snapshotIndex
							.storeSnapshotContribution(instanceComparisonId, contribution));
			snapshotMetadata.setCompleted();
		} catch (Throwable e) {
			// Any throwable, including errors and cancellation, is recorded on the metadata and
			// then rethrown so the job itself still ends in failure.
			snapshotMetadata.setFailed(e);
			throw e;
		} finally {
			// Runs on success and on failure, overwriting the earlier metadata entry so its
			// completed or failed state becomes visible to readers.
			snapshotIndex.storeSnapshotMetaData(snapshotMetadata);
		}
	}

	private void computeSnapshot(
			InstanceComparisonSnapshotCreationOptions options,
			ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister
	) throws SolmeRioException, ExecutionException {
		// Applies the optional include and exclude patterns to the selected projects before any
		// contributor runs.
		List<PublicProjectId> publicIds = options.getFilteredProjectsIds();

		// One task per global contributor factory; these tasks take no project and do not depend
		// on the filtered list.
		executeInParallel(CollectionUtils.map(GLOBAL_COMPARISON_CONTRIBUTORS,
				globalComparisonContributorFactory -> () -> {
					// Checked at the start of each task, so a cancelled job stops before
					// contributors that have not started yet.
					verifyNotCanceled();

					runGlobalComparisonContributor(options, contributionPersister, globalComparisonContributorFactory);
				}
		));

		// Opened once and shared by every project task to turn public project ids into internal
		// ones.
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// With a batch size of one, each batch holds a single project and the loop below runs once
		// per batch.
		executeInParallelBatches(publicIds,
				batch -> {
					for (PublicProjectId publicId : batch) {
						runProjectComparisonContributorsInParallelForProject(options, contributionPersister,
								projectIndex,
								publicId);
					}
				},
				PROJECT_PARALLEL_BATCH_SIZE
		);
	}

	/**
	 * Runs every project contributor factory for one project as its own parallel task.
	 */
	private void runProjectComparisonContributorsInParallelForProject(
			InstanceComparisonSnapshotCreationOptions options,
			ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
			ProjectIndex projectIndex, PublicProjectId publicId
	) throws ExecutionException {
		executeInParallel(CollectionUtils.map(PROJECT_COMPARISON_CONTRIBUTORS,
				projectComparisonContributorFactory -> () -> {
					// Lets a cancellation be noticed between contributors of the same project, not
					// only between projects.
					verifyNotCanceled();

					runProjectComparisonContributor(options, contributionPersister, projectIndex, publicId,
							projectComparisonContributorFactory);
				}
		));
	}

	/**
	 * Builds the contributor for this project with the internal project id, the public id and the
	 * options' end timestamp, detail flag and branch name, then persists the single input it
	 * produces.
	 */
	private void runProjectComparisonContributor(
			InstanceComparisonSnapshotCreationOptions options,
			ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
			ProjectIndex projectIndex, PublicProjectId publicId,
			ProjectComparisonContributorFactory projectComparisonContributor) throws SolmeRioException {
		// create comparison contributor using the factory and persist its comparison input
		ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor
				.create(indexLayer,
						projectIndex.resolveToInternalId(publicId),
						publicId,
						options.getEndTimestamp(),
						options.isDetailedSnapshot(),
						options.getBranchName()
				);
		contributionPersister
				.accept(comparisonContributor.createComparisonInput());
	}

	/**
	 * Global contributors get only the end timestamp and the detail flag; project and branch do
	 * not apply to them.
	 */
	private void runGlobalComparisonContributor(
			InstanceComparisonSnapshotCreationOptions options,
			ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
			GlobalComparisonContributorFactory globalComparisonContributor
	) throws SolmeRioException {
		// create comparison contributor using the factory and persist its comparison input
		GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor
				.create(indexLayer,
						options.getEndTimestamp(),
						options.isDetailedSnapshot()
				);
		// The stored contribution is not project-specific, so its key in the creation index
		// carries no project id.
		contributionPersister
				.accept(comparisonContributor.createComparisonInput());
	}

}
