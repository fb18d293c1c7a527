package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Interface to load findings from projectStorageSystem.
 */
public interface IFindingsRetriever {

	/**
	 * Depending on the arguments, different retrievers are picked.
	 */
	static IFindingsRetriever getFindingsRetriever(boolean isOnlySpecItemFindings, boolean isOnlyNonCodePath,
			String branch, FindingsCalculationInfo calculationInfo) throws StorageException {
		ProjectStorageSystem projectStorageSystem = calculationInfo.projectStorageSystem();
		if (isOnlySpecItemFindings) {
			// Spec item findings take precedence over the non-code path option.
			return SpecItemFindingsRetriever.create(branch, calculationInfo.projectId(), calculationInfo.indexLayer(),
					projectStorageSystem);
		} else if (EFeatureToggle.ENABLE_BINARY_SIZE_ELEMENT_FINDINGS_FILTERING.isEnabled() && isOnlyNonCodePath) {
			return NonCodeBinarySizeElementFindingsRetriever.create(projectStorageSystem);
		} else {
			return new CodeFindingsRetriever(projectStorageSystem);
		}
	}

	/**
	 * Retrieves all the {@link TrackedFinding}s for the given URI.
	 *
	 * @param uniformPath the URI to retrieve findings for.
	 * @return a list of all {@link TrackedFinding TrackedFindings} at the given URI.
	 */
	List<TrackedFinding> getFindings(@NonNull String uniformPath,
			@NonNull CommitDescriptor commit) throws StorageException;

	/**
	 * Retrieves all {@link TrackedFinding}s for the given URIs.
	 *
	 * @param uniformPath the URIs to retrieve findings for.
	 * @param commit      the commit to retrieve findings in
	 * @return a list of {@link TrackedFinding}s
	 */
	List<@Nullable TrackedFinding> getFindings(List<String> uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException;

	/**
	 * Retrieves findings as {@link #getFindings} but returns a mapping from the finding id to the finding instead of a
	 * flat list.
	 */
	default Map<String, TrackedFinding> getFindingsById(@NonNull String uniformPath,
			@NonNull CommitDescriptor commit) throws StorageException {
		List<TrackedFinding> findings = getFindings(uniformPath, commit);
		// Collectors.toMap throws IllegalStateException if two findings share an id, so ids must
		// be unique per path.
		return findings.stream()
				.collect(Collectors.toMap(TrackedFinding::getId, Function.identity()));
	}

	/**
	 * Retrieves findings as {@link #getFindings} but returns just the finding ids instead of the complete findings.
	 */
	default Set<String> getFindingIds(@NonNull String uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException {
		List<TrackedFinding> findings = getFindings(uniformPath, commit);
		// Duplicate ids collapse into one entry of the set.
		return CollectionUtils.mapToSet(findings, TrackedFinding::getId);
	}

	/** Retrieve findings that are located in the changed code */
	<T extends TrackedFinding> List<T> getFindingsInChangedCode(long referenceId,
			@NonNull CommitDescriptor commit, List<T> findings) throws StorageException;

	/** Retrieve flagged findings. */
	Map<String, FindingBlacklistInfo> getFlaggedFindings(Collection<TrackedFinding> findingsInChangedCodeWithOverlap,
			@NonNull CommitDescriptor commitResolved)
			throws StorageException;

}
