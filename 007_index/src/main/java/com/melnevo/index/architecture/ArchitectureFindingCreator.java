package com.melnevo.index.architecture;

import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.commons.EAssessmentType;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.commons.EPolicyType;
import com.melnevo.index.architecture.incremental.IArchitectureScopeIndex;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.Constraint;
import com.melnevo.index.architecture.scope.DependencyPolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/** Creates melnevo findings from an assessed architecture {@link ArchitectureDefinition} */
public class ArchitectureFindingCreator {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Finding property key of a target of an architecture finding. */
	public static final String DEPENDENCY_VIOLATION_TARGET_FINDING_PROPERTY_KEY = "architecture-dependency-violation-target";

	/** Finding property key of a source of an architecture finding. */
	public static final String DEPENDENCY_VIOLATION_SOURCE_FINDING_PROPERTY_KEY = "architecture-dependency-violation-source";

	/** Finding property key for the architecture ID. */
	public static final String ARCHITECTURE_PROPERTY_KEY = "architecture";

	/** The name of the finding category. */
	public static final String FINDING_CATEGORY_NAME = "Architecture Conformance";

	/** The name of the melnevo finding group. */
	public static final String FINDING_GROUP_NAME = "Architecture violation";

	/** The type of melnevo findings. */
	public static final String FINDING_TYPE_ID = IndexFinding.makeFindingTypeId(FINDING_CATEGORY_NAME,
			FINDING_GROUP_NAME);

	private final ArchitectureDefinition assessedArchitecture;
	private final ITypeToFileLookup typeToFileLookup;
	private final IArchitectureScopeIndex architectureScopeIndex;

	// used to add secondary findings locations later on by querying the architecture scope index
	private final Map<TypeDependency, IndexFinding> findingsWithoutSecondaryLocation = new HashMap<>();

	/**
	 * Constructs an instance for the assessed architecture. The instance
	 * will create melnevo findings through {@link #createFindings()}
	 *
	 * @param assessedArchitecture
	 * 		Assessed architecture
	 * @param typeToFileLookup
	 * 		Lookup of the files that contain a type
	 * @param architectureScopeIndex
	 * 		Index used to look up the dependency locations
	 */
	public ArchitectureFindingCreator(ArchitectureDefinition assessedArchitecture, ITypeToFileLookup typeToFileLookup, IArchitectureScopeIndex architectureScopeIndex) {
		this.assessedArchitecture = assessedArchitecture;
		this.typeToFileLookup = typeToFileLookup;
		this.architectureScopeIndex = architectureScopeIndex;
	}

	/**
	 * Creates findings based on an input architecture.
	 * - Creates findings for policy violations
	 * - Creates findings for defined constraints
	 *
	 * @return The melnevo findings that were created from the architecture assessment, grouped by path.
	 */
	public SetMap<String, IndexFinding> createFindings() {
		// Findings assigned to file paths with the same path location like the one that triggered the finding.
		SetMap<String, IndexFinding> findings = new SetMap<>();
		// With finding creation set to NONE an empty map is returned and the scope index is never
		// queried.
		if (assessedArchitecture.getFindingCreation() == EFindingCreationType.NONE) {
			return findings;
		}

		for (DependencyPolicy policy : assessedArchitecture.getSortedPolicies()) {
			if (policy.getAssessment() == EAssessmentType.INVALID) {
				createFindings(policy, findings);
			}
		}

		// This must run after the policy findings and before the constraint findings, so only
		// policy findings receive secondary locations; constraint findings are still recorded for
		// it but never processed.
		adoptDependencyLocations();

		createFindingsForConstraints(findings);

		return findings;
	}

	/** Create one {@link IndexFinding} per violation of architecture constraints. */
	private void createFindingsForConstraints(SetMap<String, IndexFinding> findings) {
		for (Constraint constraint : assessedArchitecture.getConstraints()) {
			for (TypeDependency violation : constraint.getViolatingDependencies()) {
				createConstraintViolationFinding(violation, constraint, findings);
			}
		}
	}

	/** Create one {@link IndexFinding} per violation of a given constraint. */
	private void createConstraintViolationFinding(
			TypeDependency violation,
			Constraint constraint,
			SetMap<String, IndexFinding> findings) {
		createAndAddFindingForDependency(
				"Type depends on `" + violation.getTarget() + "`." +
						" This violates the architecture constraint `" + constraint.toString()
						+ "` in `" + assessedArchitecture.getName() + "`",
				violation,
				findings,
				Collections.emptyMap());
	}

	/**
	 * Computes all findings required for the input policy and adds them to the given set. This may have multiple
	 * findings for one dependency policy if a file-location mapping exists.
	 */
	private void createFindings(DependencyPolicy policy, SetMap<String, IndexFinding> findings) {
		Map<String, Object> additionalFindingProperties = Map.of("Source Component", policy.getSource().getName(),
				"Target Component", policy.getTarget().getName());
		for (TypeDependency dependency : policy.getTypeDependencies()) {
			// Explicitly tolerated dependencies produce no finding, but only when the policy type
			// is TOLERATE_EXPLICIT.
			if (!isToleratedViolation(policy, dependency)) {
				String target = dependency.getTarget();
				String architecture = assessedArchitecture.getName();

				String message = "Type depends on `" + target + "`." +
						" This violates the architecture specification in `" + architecture + "`";

				createAndAddFindingForDependency(message, dependency, findings, additionalFindingProperties);
			}
		}
	}

	/**
	 * Creates a new finding for the given dependency and adds it to the given map. If the architecture is not file
	 * based, one finding is created per file containing the source type, otherwise the finding is created in the
	 * source file.
	 *
	 * @param message                     the finding's message
	 * @param violatingDependency         the dependency that has the violation being reported. The source and target types
	 *                                    must include all anonymous classes but exclude any non-anonymous Java nested classes.
	 * @param findings                    the map to add the finding to
	 * @param additionalFindingProperties additional finding properties to set on the newly created finding or an empty map
	 *                                    if no additional properties should be set
	 */
	private void createAndAddFindingForDependency(
			String message,
			TypeDependency violatingDependency,
			SetMap<String, IndexFinding> findings,
			Map<String, Object> additionalFindingProperties) {
		String source = violatingDependency.getSource();
		// In file-based architectures the dependency source is already a path; otherwise the type
		// is mapped to its files, and a type with no files produces no finding.
		if (assessedArchitecture.isFileBased()) {
			createAndAddFinding(
					source,
					message,
					violatingDependency,
					findings,
					additionalFindingProperties);
		} else {
			List<String> files = typeToFileLookup.getFilesForType(source);
			for (String file : files) {
				createAndAddFinding(
						file,
						message,
						violatingDependency,
						findings,
						additionalFindingProperties);
			}
		}
	}

	private void createAndAddFinding(
			String uniformPath,
			String message,
			TypeDependency violatingDependency,
			SetMap<String, IndexFinding> findings,
			Map<String, Object> additionalFindingProperties) {
		findings.add(
				uniformPath,
				createFinding(message, new ElementLocation(uniformPath),
						violatingDependency, additionalFindingProperties));
	}

	private IndexFinding createFinding(
			String findingMessage,
			ElementLocation location,
			TypeDependency violatingDependency,
			Map<String, Object> additionalFindingProperties) {
		IndexFinding finding = new IndexFinding(
				FINDING_GROUP_NAME,
				FINDING_CATEGORY_NAME,
				findingMessage,
				location);

		setFindingProperties(finding, violatingDependency, additionalFindingProperties);

		// secondary locations are added later in adoptDependencyLocations
		findingsWithoutSecondaryLocation.put(violatingDependency, finding);

		return finding;
	}

	private void setFindingProperties(IndexFinding finding, TypeDependency violatingDependency,
			Map<String, Object> additionalFindingProperties) {
		// Set fully qualified class names to ensure that anonymous classes are included.
		finding.setProperty(DEPENDENCY_VIOLATION_TARGET_FINDING_PROPERTY_KEY, violatingDependency.getTarget());
		finding.setProperty(DEPENDENCY_VIOLATION_SOURCE_FINDING_PROPERTY_KEY, violatingDependency.getSource());
		finding.setProperty(ARCHITECTURE_PROPERTY_KEY, assessedArchitecture.getId());
		finding.addProperties(additionalFindingProperties);
	}

	/** Whether the given dependency is an explicitly tolerated policy violation. */
	private static boolean isToleratedViolation(DependencyPolicy policy, TypeDependency dependency) {
		return policy.getType() == EPolicyType.TOLERATE_EXPLICIT && policy.getToleratedDependencies()
				.contains(new TypeDependency(dependency.getSource(), dependency.getTarget()));
	}

	/**
	 * Finds all matching corresponding locations for the findings created by this
	 * {@link ArchitectureFindingCreator}. Finds the locations in the
	 * architecture scope index and adds them to the corresponding findings.
	 */
	private void adoptDependencyLocations() {
		// The dependency source is passed as the lookup key, which is a type name unless the
		// architecture is file-based; duplicate sources are not removed.
		List<String> filesWithFindings = findingsWithoutSecondaryLocation.keySet().stream()
				.map(TypeDependency::getSource).toList();
		Map<String, ListMap<String, ElementLocation>> locations;
		try {
			locations = architectureScopeIndex.getDependencyLocations(filesWithFindings);
		} catch (StorageException e) {
			LOGGER.error("Could not add secondary locations to findings", e);
			return;
		}
		for (Map.Entry<TypeDependency, IndexFinding> entry : findingsWithoutSecondaryLocation.entrySet()) {
			String source = entry.getKey().getSource();
			String target = entry.getKey().getTarget();
			// Sources missing from the index, or targets with no locations, simply add nothing.
			for (ElementLocation location : locations.getOrDefault(source, new ListMap<>())
					.getCollectionOrEmpty(target)) {
				entry.getValue().addSecondaryLocation(location);
			}
		}
	}
}
