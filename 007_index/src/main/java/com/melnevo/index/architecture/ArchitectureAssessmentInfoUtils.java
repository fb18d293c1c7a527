package com.melnevo.index.architecture;

import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.Constraint;
import com.melnevo.index.architecture.scope.DependencyPolicy;
import com.melnevo.index.configuration.ArchitectureAnalysisConfiguration;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Helper class for converting the architecture analysis data structures into persisted data structures used by melnevo in order to
 * store the results in an index.
 */
public class ArchitectureAssessmentInfoUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Converts an annotated architecture into {@link ArchitectureAssessmentInfo} values, which are stored in the
	 * {@link ArchitectureAssessmentIndex}.
	 */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition annotatedArchitecture,
			ITypeToFileLookup typeToFileLookup, Set<ELanguage> allLanguagesInProject) {
		// Collects the languages of all files known to the lookup by file extension; one extension
		// may map to several languages.
		Set<ELanguage> usedLanguages = new HashSet<>();
		for (String uniformPath : typeToFileLookup.getAllFiles()) {
			usedLanguages.addAll(ELanguage.getAllLanguagesForExtension(FileSystemUtils.getFileExtension(uniformPath)));
		}
		// Languages not present in the project are dropped before checking support, so extension
		// ambiguity cannot report languages that are absent.
		usedLanguages.retainAll(allLanguagesInProject);
		Set<ELanguage> unsupportedLanguages = CollectionUtils
				.subtract(usedLanguages, ArchitectureAnalysisConfiguration.SUPPORTED_LANGUAGES);

		ArchitectureAssessmentInfo architectureAssessment = new ArchitectureAssessmentInfo(
				convertArchitecture(annotatedArchitecture, typeToFileLookup), annotatedArchitecture.getOrphans(),
				annotatedArchitecture.isFileBased(), annotatedArchitecture.isLegacyCodeMapping(),
				annotatedArchitecture.isStructureOnly(), getFindingCreationType(annotatedArchitecture),
				unsupportedLanguages.stream().map(ELanguage::getReadableName).collect(Collectors.toSet()));

		// Structure-only architectures store components only, without policies or constraints, and
		// so always report zero violations.
		if (!architectureAssessment.structureOnly) {
			addDependencyPolicies(architectureAssessment, annotatedArchitecture, typeToFileLookup);
			addConstraintsToArchitecture(architectureAssessment, annotatedArchitecture);
		}
		architectureAssessment.setCreationModificationInfo(annotatedArchitecture.getCreationAndModificationInfo());
		return architectureAssessment;
	}

	private static EFindingCreationType getFindingCreationType(ArchitectureDefinition architecture) {
		// Structure-only architectures never create findings, whatever the definition declares.
		if (architecture.isStructureOnly()) {
			return EFindingCreationType.NONE;
		}
		return architecture.getFindingCreation();
	}

	private static ArchitectureComponentInfo convertArchitecture(ArchitectureDefinition annotatedArchitecture,
																 ITypeToFileLookup typeToFileLookup) {
		// The architecture itself is passed as the root component node and as the source of
		// redundancy and match data.
		return convertComponent(annotatedArchitecture, annotatedArchitecture, typeToFileLookup);
	}

	/**
	 * The methods converts an {@link ComponentNode} to an {@link ArchitectureComponentInfo}. Recursively, all subcomponents are
	 * also converted and added as subcomponents to the converted component.
	 *
	 * @param component             Component to be parsed.
	 * @param annotatedArchitecture The annotated architecture of the component.
	 * @param typeToFileLookup      The type -> uniform path mapping.
	 * @return Returns the converted component.
	 */
	private static ArchitectureComponentInfo convertComponent(ComponentNode component,
															  ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		// The sub-component list starts empty and is filled by the recursion below, depth-first,
		// in the order of getSubComponents.
		ArchitectureComponentInfo result = new ArchitectureComponentInfo(component.getName(), component.getPosition(),
				component.getDimension(), getMatchedTypes(component, typeToFileLookup), component.getStereotype(),
				CollectionUtils.emptyList(), annotatedArchitecture.getRedundantIncludePatterns(component),
				annotatedArchitecture.getNumberOfMatches(component));
		if (component.hasSubComponents()) {
			for (ComponentNode child : component.getSubComponents()) {
				result.addSubComponent(convertComponent(child, annotatedArchitecture, typeToFileLookup));
			}
		}
		return result;
	}

	/**
	 * Returns the matched types, mapped to their source files.
	 */
	public static Map<String, String> getMatchedTypes(ComponentNode component, ITypeToFileLookup typeToFileLookup) {
		Map<String, String> result = new HashMap<>();
		for (String type : component.getMatchedTypes()) {
			// Types without a source file map to their own name, so every value is either a
			// uniform path or the type name.
			result.put(type, getFileForType(type, typeToFileLookup));
		}
		return result;
	}

	/**
	 * Converts a fully-qualified type name into a uniform path
	 *
	 * @param type The fully qualified name of a type
	 * @return the uniform path of the source file of the type
	 * If there is no file, returns the given FQN
	 */
	private static String getFileForType(String type, ITypeToFileLookup typeToFileLookup) {
		List<String> files = typeToFileLookup.getFilesForType(type);
		if (!files.isEmpty()) {
			// When a type is found in several files, only the first listed file is used.
			return files.get(0);
		}
		// Provide fallback for e.g. Java default types without source
		return type;
	}

	/**
	 * It extracts all policies from the annotated architecture and copy them into
	 * the {@link ArchitectureAssessmentInfo}.
	 */
	private static void addDependencyPolicies(ArchitectureAssessmentInfo architectureAssessment,
											  ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		for (DependencyPolicy policy : annotatedArchitecture.getSortedPolicies()) {
			String sourceComponent = policy.getSource().getName();
			String targetComponent = policy.getTarget().getName();
			DependencyPolicyInfo policyInfo = new DependencyPolicyInfo(sourceComponent, targetComponent, policy.getType(),
					policy.getAssessment(), policy.getPoints());
			Set<TypeDependency> typeDependencies = policy.getTypeDependencies();
			for (TypeDependency typeDependency : typeDependencies) {
				policyInfo.addDependency(createTypeDependencyInfo(typeDependency, typeToFileLookup));
			}
			for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
				policyInfo.addToleratedDependency(createTypeDependencyInfo(typeDependency, typeToFileLookup));
			}

			architectureAssessment.addPolicy(policyInfo);
		}
	}

	/**
	 * It extracts all constraints from the annotated architecture and copy them into
	 * the {@link ArchitectureAssessmentInfo}.
	 */
	private static void addConstraintsToArchitecture(ArchitectureAssessmentInfo architectureAssessmentInfo,
													 ArchitectureDefinition annotatedArchitecture) {
		for (Constraint constraint : annotatedArchitecture.getConstraints()) {
			architectureAssessmentInfo.addConstraint(new ArchitectureConstraintInfo(constraint.getSourcePattern(),
					constraint.getTargetPattern(), constraint.getViolatingDependencies().size()));
		}
	}

	/**
	 * Converts a type dependency into a {@link TypeDependencyInfo}
	 */
	public static TypeDependencyInfo createTypeDependencyInfo(TypeDependency typeDependency,
															  ITypeToFileLookup typeToFileLookup) {
		return new TypeDependencyInfo(typeDependency.getSource(), typeDependency.getTarget(),
				getFileForType(typeDependency.getSource(), typeToFileLookup),
				getFileForType(typeDependency.getTarget(), typeToFileLookup));
	}

	/**
	 * Fetches the content of all files, interprets the content as architecture file, and parses it
	 */
	public static List<ArchitectureDefinition> getArchitectureDefinitions(List<String> uniformPaths,
																		  TokenElementIndex contentIndex) throws StorageException {
		// The result is expected to align with uniformPaths by index; missing files come back as
		// null entries.
		List<TokenElementInfo> architectureFiles = contentIndex.getTokenElements(uniformPaths);
		List<ArchitectureDefinition> architectureDefinitions = new ArrayList<>();
		for (int i = 0; i < architectureFiles.size(); i++) {
			TokenElementInfo architectureFile = architectureFiles.get(i);
			if (architectureFile == null) {
				// A null placeholder keeps the result aligned with uniformPaths, so callers must
				// handle null entries.
				architectureDefinitions.add(null);
			} else {
				architectureDefinitions.add(getArchitectureDefinition(architectureFile, uniformPaths.get(i)));
			}
		}
		return architectureDefinitions;
	}

	public static ArchitectureDefinition getArchitectureDefinition(TokenElementInfo element, String uniformPath) {
		try {
			// Reads without validation, so structurally invalid architectures can still be stored
			// and shown.
			return ArchitectureDefinitionReader.readWithoutValidation(element.getUniformPath(), element.getText());
		} catch (SolmeRioException e) {
			// A parse error is logged and yields null, the same as a missing file, so one bad file
			// does not stop the others.
			LOGGER.error("Error reading architecture from {}: {}", uniformPath, e.toString(), e);
			return null;
		}
	}
}
