/*
 * Static helpers that load an architecture assessment and its definition for one uniform path and
 * then fill in the assessment from the definition, from violation findings and from spec item
 * matches. getAssessmentInfo and getArchitectureDefinition fetch the two objects.
 * addInformationToAssessment then copies scope patterns and creator and modifier data, and walks
 * the component tree to attach code mappings, specification mappings and descriptions.
 * addFindingInformationToAssessment groups violation findings by source and target and attaches
 * finding ids to the matching policy dependencies. getUploadsInProgress reduces the branch's
 * upload state entries to the newest upload type for each architecture path.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureComponentInfo;
import com.melnevo.index.architecture.DependencyPolicyInfo;
import com.melnevo.index.architecture.TypeDependencyInfo;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.commons.EStereotype;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

public class ArchitectureAssessmentUtils {

	/**
	 * Shared fallback returned whenever no assessment is stored for a path: an unnamed root with
	 * no sub-components and an empty policy list. Every caller receives this same instance.
	 */
	protected static final ArchitectureAssessmentInfo EMPTY_ASSESSMENT = new ArchitectureAssessmentInfo(
			new ArchitectureComponentInfo("", new Point(0, 0), new Dimension(0, 0),
					new HashMap<>(), EStereotype.NONE, Collections.emptyList(),
					Collections.emptyList(), Collections.emptyList()),
			new ArrayList<>(), true, false, false, EFindingCreationType.UNSELECTED,
			Collections.emptySet());
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Type id a finding must carry to count as an architecture violation in
	 * getViolationFindingsForArchitecture.
	 */
	private static final String ARCHITECTURE_VIOLATION_FINDING_TYPEID = "Architecture Conformance/Architecture violation";

	/** Gets an architecture assessment. */
	/* package */ static ArchitectureAssessmentInfo getAssessmentInfo(String uniformPath,
			ArchitectureAssessmentIndex architectureAssessmentIndex) throws StorageException {
		ArchitectureAssessmentInfo architectureAssessment = architectureAssessmentIndex.getAssessment(uniformPath);
		// A missing assessment yields EMPTY_ASSESSMENT rather than null, so callers can read its
		// root, flags and patterns without a null check.
		if (architectureAssessment == null) {
			return EMPTY_ASSESSMENT;
		}

		return architectureAssessment;
	}

	/**
	 * Gets the {@link ArchitectureDefinition} for the given uniform path of an
	 * architecture assessment from the {@link TokenElementIndex}.
	 */
	/* package */ static ArchitectureDefinition getArchitectureDefinition(String uniformPath,
			TokenElementIndex contentIndex) throws StorageException {
		TokenElementInfo element = contentIndex.getTokenElement(uniformPath);
		// Null when the content index has no element at the path, so callers must check the result
		// before using it.
		if (element == null) {
			return null;
		}

		return ArchitectureAssessmentInfoUtils.getArchitectureDefinition(element, uniformPath);
	}

	/**
	 * Returns a mapping of Uniform Paths of architectures that are currently in
	 * progress to their corresponding EArchitectureUploadType.
	 */
	/* package */ static Map<String, EArchitectureUploadType> getUploadsInProgress(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyOption) throws StorageException {
		// The upload state index is opened without a history option, and only the entries for the
		// requested branch are read from it.
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = projectStorageSystem
				.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		PairList<String, EArchitectureUploadType> analysisStateEntries = analysisStateIndex
				.getAllUploadsForBranch(historyOption.getBranchName());

		// Keeps, for each architecture path, the commit of the newest entry seen so far; returnMap
		// holds that entry's upload type under the same key.
		Map<String, CommitDescriptor> newestKeys = new HashMap<>();
		Map<String, EArchitectureUploadType> returnMap = new HashMap<>();

		for (Pair<String, EArchitectureUploadType> entry : analysisStateEntries) {
			// Each stored key combines an architecture path with a commit, and splitKey separates
			// the two. Example: entries for one path at timestamps 100 and 200 leave the type of
			// the 200 entry, whatever the iteration order. With equal timestamps the first entry
			// seen stays, because the comparison is strict.
			Pair<String, CommitDescriptor> key = ArchitectureUploadAnalysisStateIndex.splitKey(entry.getFirst());
			if (!newestKeys.containsKey(key.getFirst())
					|| newestKeys.get(key.getFirst()).getTimestamp() < key.getSecond().getTimestamp()) {
				newestKeys.put(key.getFirst(), key.getSecond());
				returnMap.put(key.getFirst(), entry.getSecond());
			}
		}

		return returnMap;
	}

	/**
	 * Adds information from the {@link ArchitectureDefinition} to the
	 * {@link ArchitectureAssessmentInfo}
	 */
	/* package */ static void addInformationToAssessment(ArchitectureAssessmentInfo info,
			ArchitectureDefinition architecture) {
		// Scope patterns are copied here; the component assignment service later matches file
		// paths against the exclude pattern.
		info.setIncludeScopePattern(architecture.getScopeIncludePattern());
		info.setExcludeScopePattern(architecture.getScopeExcludePattern());

		addCreationModificationInformation(info, architecture);

		// Starts at the root's direct sub-components, so the root itself gets no code mappings;
		// addInformationToComponent handles the deeper levels.
		for (ArchitectureComponentInfo componentInfo : info.getRoot().getSubComponents()) {
			ArchitectureAssessmentUtils.addInformationToComponent(architecture, componentInfo);
		}
	}

	/**
	 * Adds the ids of the architecture violation findings to the dependencies of
	 * the policies of the {@link ArchitectureAssessmentInfo}.
	 */
	/* package */ static void addFindingInformationToAssessment(ArchitectureAssessmentInfo info,
			ArchitectureDefinition architecture,
			PairList<String, List<TrackedFinding>> findingsByPath) {
		// The map from (source, target) to finding ids is built once, and each policy dependency
		// is then looked up by its from/to pair.
		ListMap<Pair<String, String>, String> findingIdsByDependency = getViolationFindingsForArchitecture(architecture,
				findingsByPath);

		for (DependencyPolicyInfo policyInfo : info.getPolicies()) {
			for (TypeDependencyInfo dependency : policyInfo.getDependencies()) {
				List<String> ids = findingIdsByDependency.getCollection(
						new Pair<>(dependency.getFrom(), dependency.getTo()));
				// Dependencies that have no violation finding are left unchanged.
				if (ids == null) {
					continue;
				}

				// When a pair has several findings, this is only logged, and the first id is the
				// one attached.
				if (ids.size() != 1) {
					LOGGER.warn("Found " + ids.size() + " findings for violation of dependency " + dependency
							+ " in architecture " + architecture.getName() + ". Expected exactly one.");
				}
				policyInfo.addFindingIdToDependency(dependency, ids.get(0));
			}
		}
	}

	/**
	 * Adds the matched spec item ids to the root component and all its sub
	 * components of the {@link ArchitectureAssessmentInfo}.
	 */
	/* package */ static void addMatchedSpecItemIdsToAssessment(ArchitectureAssessmentInfo info,
			Map<String, List<MelnevoIssueId>> componentToSpecItemIds) {
		ArchitectureComponentInfo rootComponentInfo = info.getRoot();
		// Components are matched by name. The root is checked explicitly, then every component
		// returned by getSubComponentsRecursively; components without an entry keep their current
		// spec item ids.
		if (componentToSpecItemIds.containsKey(rootComponentInfo.name)) {
			rootComponentInfo.setMatchedSpecItemIds(componentToSpecItemIds.get(rootComponentInfo.name));
		}

		for (ArchitectureComponentInfo component : rootComponentInfo.getSubComponentsRecursively()) {
			if (componentToSpecItemIds.containsKey(component.name)) {
				component.setMatchedSpecItemIds(componentToSpecItemIds.get(component.name));
			}
		}

	}

	/**
	 * Copies creator and last modifier from the definition into the assessment. A null creator or
	 * modifier leaves that part unchanged, and a missing info object on the assessment is replaced
	 * by one made with the factory methods.
	 */
	private static void addCreationModificationInformation(ArchitectureAssessmentInfo info,
			ArchitectureDefinition architecture) {
		ArchitectureCreationModificationInfo architectureCreationModificationInfo = architecture
				.getCreationAndModificationInfo();
		ArchitectureCreationModificationInfo assessmentCreationModificationInfo = info.getCreationModificationInfo();
		String creator = architectureCreationModificationInfo.getCreatedBy();
		if (creator != null) {
			Long creationDate = architectureCreationModificationInfo.getCreationDate();
			// The local variable was read before any update, so this null check reflects the
			// assessment's state on entry to the method.
			if (assessmentCreationModificationInfo == null) {
				info.setCreationModificationInfo(ArchitectureCreationModificationInfo
						.createCreationInfo(creator, creationDate));
			} else {
				assessmentCreationModificationInfo.setCreatedBy(creator);
				assessmentCreationModificationInfo.setCreationDate(creationDate);
			}
		}
		String lastModifiedBy = architectureCreationModificationInfo.getLastModifiedBy();
		if (lastModifiedBy != null) {
			Long modificationDate = architectureCreationModificationInfo.getModificationDate();
			if (assessmentCreationModificationInfo == null) {
				info.setCreationModificationInfo(
						ArchitectureCreationModificationInfo.createModificationInfo(
								lastModifiedBy, architectureCreationModificationInfo.getModificationDate()));
			} else {
				assessmentCreationModificationInfo.setLastModifiedBy(lastModifiedBy);
				assessmentCreationModificationInfo.setModificationDate(modificationDate);
			}
		}
	}

	/**
	 * Extracts the ids of the violation findings of a given architecture, keyed
	 * by source and target of the violated dependency.
	 */
	private static ListMap<Pair<String, String>, String> getViolationFindingsForArchitecture(
			ArchitectureDefinition architecture, PairList<String, List<TrackedFinding>> findingsByPath) {
		// Findings from all paths are flattened into one list, because the filter below selects by
		// the finding's partition rather than by the path it was listed under.
		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}

		String architectureUniformPath = architecture.getName();
		// Keeps only violation findings whose index partition equals the architecture's name,
		// which is compared here as its uniform path.
		findings = CollectionUtils.filter(findings, finding -> finding.getTypeId()
				.equals(ARCHITECTURE_VIOLATION_FINDING_TYPEID) && finding.getFindingIndexPartition()
						.equals(architectureUniformPath));

		ListMap<Pair<String, String>, String> architectureFindingsMap = new ListMap<>();
		for (TrackedFinding finding : findings) {
			// Source and target are read from untyped finding properties and turned into strings
			// with String.valueOf, so they compare with the dependency's from/to values. Findings
			// missing either property are skipped.
			Object target = finding.getProperties().get("architecture-dependency-violation-target");
			Object source = finding.getProperties().get("architecture-dependency-violation-source");

			if (target != null && source != null) {
				architectureFindingsMap.add(new Pair<>(String.valueOf(source), String.valueOf(target)),
						finding.getId());
			}
		}
		return architectureFindingsMap;
	}

	/**
	 * Recursively adds data from the {@link ArchitectureDefinition} to the
	 * ArchitectureComponentInfo instances.
	 */
	private static void addInformationToComponent(ArchitectureDefinition architecture,
			ArchitectureComponentInfo componentInfo) {
		// The definition is searched by the assessment component's name; the calls below
		// dereference the result, so every component name in the assessment must exist in the
		// definition.
		ComponentNode component = architecture.getComponentByName(componentInfo.name);
		componentInfo.setCodeMappings(convertCodeMappings(component.getCodeMappings()));
		componentInfo.setSpecItemMapping(component.getSpecItemMapping());
		componentInfo.setComment(component.getDescription());

		// Depth-first recursion, so every level below the root's children gets the same data.
		for (ArchitectureComponentInfo subInfo : componentInfo.getSubComponents()) {
			addInformationToComponent(architecture, subInfo);
		}
	}

	/** Converts a list of {@link CodeMapping} to a list of String[]. */
	private static List<String[]> convertCodeMappings(List<CodeMapping> codeMappings) {
		List<String[]> stringCodeMappings = new ArrayList<>();
		for (CodeMapping mapping : codeMappings) {
			// Each mapping becomes a two-element array: the name of the type's enum constant, then
			// the pattern.
			String[] mappingString = { mapping.getType().name(), mapping.getPattern() };
			stringCodeMappings.add(mappingString);
		}
		return stringCodeMappings;
	}
}
