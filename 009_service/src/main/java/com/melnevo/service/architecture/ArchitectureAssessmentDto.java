package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureConstraintInfo;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.commons.EAssessmentType;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.commons.EPolicyType;
import com.melnevo.index.architecture.commons.EStereotype;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Architecture assessment including additional DTOs used in requests, as well as data only used for detail view or
 * for provided Dashboard widgets.
 */
public record ArchitectureAssessmentDto(
	ArchitectureComponentDto root, List<String> orphans, List<ArchitectureDependencyPolicyDto> policies,
	boolean fileBased, boolean legacyCodeMapping, boolean structureOnly, EFindingCreationType findingCreation,
	List<ArchitectureConstraintInfo> constraints, Set<String> unsupportedLanguages, int violationCount,
	ArchitectureCreationModificationDto creationModificationInfo, String scopeIncludePattern,
	String scopeExcludePattern
) {

	/** An architecture component, including additional fields only used in detail view */
	public record ArchitectureComponentDto(
		String name, Point position, Dimension dimension, Map<String, String> matchedTypes, EStereotype stereotype,
		List<ArchitectureComponentDto> subComponents, OverlapsDto overlaps, List<String> redundantIncludePatterns,
		List<Integer> numberOfMatches, @Nullable String specItemMapping, List<MelnevoIssueId> matchedSpecItemIds,
		PairList<String, String> typeSearchResults, List<CodeMapping> codeMappings, @Nullable String comment
	) {
		/** Overlaps of a component with other components and types */
		public record OverlapsDto(Map<String, Set<String>> overlapsByComponent, Map<String, Set<String>> overlapsByType) {
		}
	}

	/** A dependency policy between two components, including additional fields only used in detail view */
	public record ArchitectureDependencyPolicyDto(
		String from, String to, List<Point> points, @Nullable EPolicyType policyType,
		@Nullable EAssessmentType assessmentType, List<ArchitectureTypeDependencyDto> dependencies,
		List<ArchitectureTypeDependencyDto> toleratedDependencies
	) {
		/** A dependency between two types */
		public record ArchitectureTypeDependencyDto(
			String from, String to, String fromPath, String toPath, @Nullable String findingId
		) {
		}
	}

	/** Contains information about who has created or modified the assessment */
	public record ArchitectureCreationModificationDto(
		@Nullable ArchitectureUserDto createdBy, @Nullable Long createdAt, @Nullable ArchitectureUserDto modifiedBy,
		@Nullable Long modifiedAt
	) {
		/** Information about a user */
		public record ArchitectureUserDto(String username, @Nullable String firstName, @Nullable String lastName) {
		}
	}
}
