package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.commons.EAssessmentType;
import com.melnevo.index.architecture.commons.EFindingCreationType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** An assessed software system. */
@IndexValueClass
public class ArchitectureAssessmentInfo implements Serializable {

	/**
	 * Stored values are Java-serialized; changing the fields without updating this id can break
	 * reading of already stored assessments.
	 */
	private static final long serialVersionUID = 1L;

	/** JSON key of the root component */
	private static final String ROOT_PROPERTY = "root";

	/** JSON key of orphans */
	private static final String ORPHANS_PROPERTY = "orphans";

	/** JSON key of file based architecture flag */
	private static final String FILE_BASED_PROPERTY = "fileBased";

	/** JSON key of the legacy code mapping flag */
	private static final String LEGACY_CODE_MAPPING_PROPERTY = "legacyCodeMapping";

	/** JSON key of the structure only flag */
	private static final String STRUCTURE_ONLY_PROPERTY = "structureOnly";

	/** JSON key of @findingCreation for this architecture */
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";

	/** JSON key of the unsupported languages. */
	private static final String UNSUPPORTED_LANGUAGES_PROPERTY = "unsupportedLanguages";

	/** The root component. */
	@JsonProperty(ROOT_PROPERTY)
	public final ArchitectureComponentInfo root;

	/** The architecture creation info */
	@JsonProperty("creationModificationInfo")
	private @Nullable ArchitectureCreationModificationInfo creationModificationInfo;

	/** List of orphan uniform paths */
	@JsonProperty(ORPHANS_PROPERTY)
	private final List<String> orphans;

	/** The policies. */
	@JsonProperty("policies")
	private final List<DependencyPolicyInfo> policies = new ArrayList<>();

	/** Defines whether the architecture is a filesystem-based or a process-architecture. */
	@JsonProperty(FILE_BASED_PROPERTY)
	public final boolean fileBased;

	/** Defines whether the legacy code mapping was used for this architecture. */
	@JsonProperty(LEGACY_CODE_MAPPING_PROPERTY)
	public final boolean legacyCodeMapping;

	/** Defines whether this assessment contains structure information or not. */
	@JsonProperty(STRUCTURE_ONLY_PROPERTY)
	public final boolean structureOnly;

	/** Defines the creation setting of the corresponding findings */
	@JsonProperty(FINDING_CREATION_PROPERTY)
	public final EFindingCreationType findingCreation;

	/** The include scope pattern. */
	@JsonProperty("scopeIncludePattern")
	private String scopeIncludePattern = "";

	/** The exclude scope pattern. */
	@JsonProperty("scopeExcludePattern")
	private String scopeExcludePattern = "";

	/** The constraints. */
	@JsonProperty("constraints")
	private final List<ArchitectureConstraintInfo> constraints = new ArrayList<>();

	/** Languages that are in the project but not supported by the architecture analysis. */
	@JsonProperty(UNSUPPORTED_LANGUAGES_PROPERTY)
	private final Set<String> unsupportedLanguages = new HashSet<>();

	@JsonCreator
	public ArchitectureAssessmentInfo(@JsonProperty(ROOT_PROPERTY) ArchitectureComponentInfo root,
			@JsonProperty(ORPHANS_PROPERTY) Collection<String> orphans,
			@JsonProperty(FILE_BASED_PROPERTY) boolean fileBased,
			@JsonProperty(LEGACY_CODE_MAPPING_PROPERTY) boolean legacyCodeMapping,
			@JsonProperty(STRUCTURE_ONLY_PROPERTY) boolean structureOnly,
			@JsonProperty(FINDING_CREATION_PROPERTY) EFindingCreationType findingCreation,
			@JsonProperty(UNSUPPORTED_LANGUAGES_PROPERTY) Collection<String> unsupportedLanguages) {
		// Root and finding creation must be non-null, even when values come from JSON.
		CCSMAssert.isNotNull(root);
		CCSMAssert.isNotNull(findingCreation);
		this.root = root;
		// Orphans are copied into a new list, so later changes to the caller's collection do not
		// affect this object; a null collection throws here.
		this.orphans = new ArrayList<>(orphans);
		this.fileBased = fileBased;
		this.legacyCodeMapping = legacyCodeMapping;
		this.structureOnly = structureOnly;
		this.findingCreation = findingCreation;
		// Unsupported languages are copied into the own set as well; duplicates collapse.
		this.unsupportedLanguages.addAll(unsupportedLanguages);
	}

	/** Adds a policy. */
	public void addPolicy(DependencyPolicyInfo policy) {
		policies.add(policy);
	}

	/** Adds a constraint. */
	public void addConstraint(ArchitectureConstraintInfo constraint) {
		constraints.add(constraint);
	}

	/** Returns the number of orphans. */
	public int orphanCount() {
		return orphans.size();
	}

	/** Returns the orphan classes. */
	public List<String> getOrphans() {
		return orphans;
	}

	/** Returns the overall number of violations. */
	@JsonGetter("violationCount")
	public int getViolationCount() {
		// Counts violations from two sources: constraint violation counts, plus untolerated
		// dependencies of INVALID policies. Example: one constraint with 3 violations and an
		// INVALID policy with 5 dependencies of which 2 are tolerated gives 3 + 3 = 6.
		int violations = 0;
		violations += constraints.stream().map(ArchitectureConstraintInfo::getViolatingDependenciesCount).reduce(0,
				Integer::sum);
		for (DependencyPolicyInfo policy : policies) {
			if (policy.getAssessmentType() == EAssessmentType.INVALID) {
				// Tolerated dependencies are put in a set so each dependency check is a hash
				// lookup instead of a list scan.
				Set<TypeDependencyInfo> toleratedDependencies = new HashSet<>(policy.getToleratedDependencies());
				violations += policy.getDependencies().stream()
						.filter(typeDependencyInfo -> !toleratedDependencies.contains(typeDependencyInfo)).count();
			}
		}
		return violations;
	}

	/** Returns the @findingCreation for this project */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the policies of this architecture. */
	public List<DependencyPolicyInfo> getPolicies() {
		// Policies are returned read-only; addPolicy is the way to add one.
		return CollectionUtils.asUnmodifiable(policies);
	}

	/** Returns the root component of this architecture. */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/** Sets the scope include pattern of this architecture. */
	public void setIncludeScopePattern(String scopeIncludePattern) {
		this.scopeIncludePattern = scopeIncludePattern;
	}

	/** Sets the scope exclude pattern of this architecture. */
	public void setExcludeScopePattern(String scopeExcludePattern) {
		this.scopeExcludePattern = scopeExcludePattern;
	}

	/** Returns the constraints. */
	public List<ArchitectureConstraintInfo> getConstraints() {
		// Constraints, unlike policies, are returned as the mutable backing list.
		return constraints;
	}

	/** Sets the architecture creation info */
	public void setCreationModificationInfo(@Nullable ArchitectureCreationModificationInfo creationModificationInfo) {
		this.creationModificationInfo = creationModificationInfo;
	}

	/** Returns the architecture creation info */
	public @Nullable ArchitectureCreationModificationInfo getCreationModificationInfo() {
		return creationModificationInfo;
	}

	/** Returns the unsupported languages that need to be excluded. */
	public Set<String> getUnsupportedLanguages() {
		return unsupportedLanguages;
	}

	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Stores type dependencies with associated findings */
	@IndexValueClass
	public static class TypeDependencyInfoWithFindings extends TypeDependencyInfo {

		private static final long serialVersionUID = 1L;
		private static final String FINDING_ID_PROPERTY = "findingId";
		@JsonProperty(FINDING_ID_PROPERTY)
		private String findingId;

		public TypeDependencyInfoWithFindings(TypeDependencyInfo parent, String findingId) {
			// Copies endpoints and paths from the given dependency and attaches the finding id.
			this(parent.getFrom(), parent.getTo(), parent.getFromPath(), parent.getToPath(), findingId);
		}

		@JsonCreator
		public TypeDependencyInfoWithFindings(@JsonProperty("from") String from,
				@JsonProperty("to") String to, @JsonProperty("fromPath") String fromPath,
				@JsonProperty("toPath") String toPath, @JsonProperty(FINDING_ID_PROPERTY) String findingId) {
			super(from, to, fromPath, toPath);
			// A finding id is required since equality and hash rely on it alone.
			CCSMAssert.isNotNull(findingId);
			this.findingId = findingId;
		}

		/**
		 * Equality compares only the finding id, ignoring from, to and paths, so two entries with
		 * the same id are equal even for different dependencies.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			TypeDependencyInfoWithFindings that = (TypeDependencyInfoWithFindings) o;
			return Objects.equals(findingId, that.findingId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(findingId);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ArchitectureAssessmentInfo that = (ArchitectureAssessmentInfo) o;
		// legacyCodeMapping and structureOnly are left out of equality and hash, so assessments
		// differing only in these flags compare equal.
		return fileBased == that.fileBased && Objects.equals(root, that.root) &&
				Objects.equals(creationModificationInfo, that.creationModificationInfo) &&
				Objects.equals(orphans, that.orphans) && Objects.equals(policies, that.policies) &&
				findingCreation == that.findingCreation && Objects.equals(scopeIncludePattern, that.scopeIncludePattern)
				&& Objects.equals(scopeExcludePattern, that.scopeExcludePattern) &&

				Objects.equals(constraints, that.constraints) &&
				Objects.equals(unsupportedLanguages, that.unsupportedLanguages);
	}

	@Override
	public int hashCode() {
		return Objects.hash(root, creationModificationInfo, orphans, policies, fileBased, findingCreation,
				scopeIncludePattern, scopeExcludePattern, constraints, unsupportedLanguages);
	}
}
