/*
 * Bundles a snapshot's metadata and its comparison contributions into one Jackson-serializable
 * record, and splits a mixed collection of contributions into global and project lists.
 * InstanceComparisonSnapshotDto.of reads id, status, options, error, creation time and instance
 * name from the metadata and takes both lists from an InstanceComparisonSnapshotContributions. It
 * stamps the version of the running code, not a stored one. The nested contributions record is
 * built by partitioning contributions by type, and both records can flatten their two lists back
 * into one, globals first.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.version.Version;

public record InstanceComparisonSnapshotDto(@JsonProperty("id") String id,
											@JsonProperty("status") EInstanceComparisonStatus status,
											@JsonProperty("options") InstanceComparisonSnapshotCreationOptions options,
											@JsonProperty("globalComparisonInputs") List<GlobalComparisonContributionBase> globalComparisonInputs,
											@JsonProperty("projectComparisonInputs") List<ProjectComparisonContributionBase> projectComparisonInputs,
											@JsonProperty("error") @Nullable String error, @JsonProperty("createdOn") long createdOn,
											@JsonProperty("instanceName") String instanceName,
											@JsonProperty("melnevoVersion") @Nullable Version melnevoVersion) {

	@JsonCreator
	public InstanceComparisonSnapshotDto {
	}

	/**
	 * Creates a {@link InstanceComparisonSnapshotDto} from the given parameters.
	 */
	public static InstanceComparisonSnapshotDto of(
			InstanceComparisonSnapshotMetaData metaData,
			InstanceComparisonSnapshotContributions contributions
	) {
		// The version comes from EMelnevoVersion.CURRENT_VERSION at call time, so a DTO built here
		// always records the running version. Only a DTO deserialized from JSON can carry an older
		// or null melnevoVersion.
		return new InstanceComparisonSnapshotDto(
				metaData.getId(),
				metaData.getStatus(),
				metaData.getOptions(),
				contributions.globalComparisonInputs(),
				contributions.projectComparisonInputs(),
				metaData.getError(),
				metaData.getCreatedOn(),
				metaData.getInstanceName(),
				EMelnevoVersion.CURRENT_VERSION.toVersionObject()
		);
	}

	public List<InstanceComparisonContributionBase> getAllComparisonInputs() {
		// Concatenates global inputs before project inputs. Stream.toList returns an unmodifiable
		// list, so callers cannot add to the result. With 2 global and 3 project inputs the result
		// has 5 entries, and the globals sit at indices 0 and 1.
		return Stream.of(this.globalComparisonInputs, projectComparisonInputs).<InstanceComparisonContributionBase>flatMap(Collection::stream).toList();
	}

	public record InstanceComparisonSnapshotContributions(
			List<GlobalComparisonContributionBase> globalComparisonInputs,
			List<ProjectComparisonContributionBase> projectComparisonInputs
	) {

		/**
		 * The empty {@link InstanceComparisonSnapshotContributions}.
		 */
		public static final InstanceComparisonSnapshotContributions EMPTY = new InstanceComparisonSnapshotContributions(
				Collections.emptyList(),
				Collections.emptyList()
		);

		/**
		 * Creates a {@link InstanceComparisonSnapshotContributions} from the given contributions.
		 */
		public static InstanceComparisonSnapshotContributions of(Collection<? extends InstanceComparisonContributionBase> contributions) {
			// Each call creates fresh mutable lists, so every result owns its lists, unlike EMPTY,
			// whose lists are immutable.
			List<GlobalComparisonContributionBase> globalComparisonInputs = new ArrayList<>();
			List<ProjectComparisonContributionBase> projectComparisonInputs = new ArrayList<>();
			for(InstanceComparisonContributionBase contribution: contributions) {
				// The project type is tested first, so a contribution that is an instance of both
				// bases lands only in the project list.
				if (contribution instanceof ProjectComparisonContributionBase projectContribution) {
					projectComparisonInputs.add(projectContribution);
				} else if (contribution instanceof GlobalComparisonContributionBase globalContribution) {
					globalComparisonInputs.add(globalContribution);
				} else {
					// A contribution of neither type aborts the whole call, and no partially
					// filled result is returned.
					throw new UnsupportedOperationException(
							"Contribution %s is of type %s, which is neither %s nor %s".formatted(
									contribution,
									contribution.getClass(),
									ProjectComparisonContributionBase.class,
									GlobalComparisonContributionBase.class
							)
					);
				}
			}
			// Input order is kept within each list, but the interleaving of global and project
			// items in the input is lost.
			return new InstanceComparisonSnapshotContributions(globalComparisonInputs, projectComparisonInputs);
		}

		/**
		 * Returns all contained {@link InstanceComparisonContributionBase InstanceComparisonContributions}.
		 */
		public List<InstanceComparisonContributionBase> getAllComparisonInputs() {
			// Uses the same flattening as the outer record: globals then projects, in an
			// unmodifiable list.
			return Stream.of(this.globalComparisonInputs, projectComparisonInputs).<InstanceComparisonContributionBase>flatMap(Collection::stream).toList();
		}
	}
}
