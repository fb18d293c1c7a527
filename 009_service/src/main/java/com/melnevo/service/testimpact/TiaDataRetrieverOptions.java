/*
 * Resolves a request's baseline and end descriptors into concrete commits and fixes the set of
 * partitions to analyse, bundling them with the original request in a record. The create method
 * resolves both commits under the requesting user's name, then derives the partitions at the end
 * commit. The accessors expose these resolved values to the retriever.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Converts a {@link TiaRequestOptions} request object into a state object with additional options.
 */
public record TiaDataRetrieverOptions(TiaRequestOptions tiaRequestOptions, CommitDescriptor baselineCommit,
									  CommitDescriptor endCommit, Set<String> partitions) {


	public static TiaDataRetrieverOptions create(TiaRequestOptions tiaRequestOptions,
												 InternalProjectId projectId, User user,
												 IndexLayer indexLayer) throws StorageException {
		CommitDescriptor baselineCommit =
				RevisionResolver.resolveRevisionOrCommit(tiaRequestOptions.getBaselineDescriptor(), user.getUsername(),
						projectId, indexLayer);
		CommitDescriptor endCommit =
				RevisionResolver.resolveRevisionOrCommit(tiaRequestOptions.getEndDescriptor(), user.getUsername(),
						projectId, indexLayer);
		// Partitions are read as of the end commit, so the end commit must be resolved before this
		// call.
		Set<String> partitions =
				getPartitions(tiaRequestOptions.getPartitionInfo(), endCommit,
						indexLayer.openProjectStorageSystem(projectId));
		return new TiaDataRetrieverOptions(tiaRequestOptions, baselineCommit, endCommit,
				partitions);
	}

	private static Set<String> getPartitions(TiaPartitionsQueryParams partitionInfo,
											 CommitDescriptor endCommit,
											 CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// When all partitions are requested, the request's own list is ignored and the partitions
		// known to the coverage-unit-to-methods index at the end commit are used instead.
		if (partitionInfo.isAllPartitions()) {
			CoverageUnitToMethodsMapIndex testsToMethodsMapIndex =
					projectStorageSystem.openProjectIndex(CoverageUnitToMethodsMapIndex.class,
							HistoryAccessOption.readCommit(endCommit));
			return new HashSet<>(testsToMethodsMapIndex.getPartitions());
		}
		// Both branches copy into a new HashSet, so the record holds its own set rather than the
		// request's or the index's collection.
		return new HashSet<>(partitionInfo.getPartitions());
	}

	public CommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	/**
	 * Acts as the cutoff for the retriever: a test implementation or code change counts as changed
	 * only if its timestamp is strictly greater than this value.
	 */
	public long getResolvedBaselineTimestamp() {
		return baselineCommit.getTimestamp();
	}

	public CommitDescriptor getEndCommit() {
		return endCommit;
	}

	public Set<String> getPartitions() {
		return partitions;
	}
}
