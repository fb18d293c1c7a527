/*
 * Serves the REST endpoints for architecture assessments of a project: reading a stored
 * assessment, listing all architectures with their pending upload state, assessing a posted
 * architecture definition on the fly, and exporting the type-to-file lookup. Each request turns
 * the optional commit parameter into a history option and opens every history-aware project index
 * with that same option, so all data reflects one point in history. Assessments are built first
 * and then enriched step by step with general information, findings, matched spec item ids and,
 * for posted definitions, type search results. The class has no fields of its own, so each request
 * opens the indexes it needs.
 */
package com.melnevo.service.architecture;

import static org.solmerio.lib.commons.collections.CollectionUtils.filterAndMap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureComponentInfo;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.assessment.ArchitectureAnnotator;
import com.melnevo.index.architecture.assessment.ArchitectureAssessor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.format.ECodeMappingType;
import com.melnevo.index.architecture.incremental.ArchitectureFileDependenciesIndex;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemMappingToIdsEvaluator;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.service.architecture.ArchitectureOverviewInfo.EArchitecturePendingChangeType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for assessing architectural health based on architecture definitions.
 */
@Path("api/projects/{project}/architectures/assessments")
public class ArchitectureAssessmentService extends ApiBase {

	/** Returns an architecture assessment of the architecture defined at the given path. */
	@GET
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture assessment", description = "Returns the architecture assessment with the identifier in the path parameter. Returns an empty assessment if an unknown identifier is given.", tags = "Architecture")
	public ArchitectureAssessmentInfo getArchitectureAssessment(
			@Parameter(description = "ID of the project where architecture is defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Uniform path of requested architecture") @PathParam("uniformPath") @DefaultValue("") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Fails with a 500 error before any index is opened, so a project without architecture
		// analysis gets a clear message instead of an empty result.
		checkArchitectureAssessmentIndexExists(projectId);
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);
		// Findings are collected per path at the same history point as the assessment index, so
		// they line up with the stored assessment they are attached to below.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyOption, "");

		// The architecture definition is read from the "content" token element index, because the
		// stored assessment alone does not carry the full definition needed for enrichment.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);
		ArchitectureAssessmentInfo assessmentInfo = ArchitectureAssessmentUtils
				.getAssessmentInfo(uniformPath.toString(), architectureAssessmentIndex);
		ArchitectureDefinition architecture = ArchitectureAssessmentUtils
				.getArchitectureDefinition(uniformPath.toString(), contentIndex);
		// When no definition can be read for the path, the stored assessment is returned as is,
		// without findings or spec item ids, and the spec item evaluation is skipped entirely.
		if (architecture != null) {
			addInformationToAssessment(assessmentInfo, architecture, findingsByPath, findMatchedSpecItemIds(architecture));
		}
		return assessmentInfo;
	}

	@GET
	@Path("type-to-file-lookup")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a lookup mapping from types to files.", description = "Returns the lookup mapping from types to files. In the context of architecture assessments the lookup can be used to map from unmapped types of type based architectures to their respective code file location.", tags = "Architecture")
	public Map<String, String> getTypeToFileLookup(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws SolmeRioException {
		// Unlike the other GET endpoints, this one does not check that the architecture assessment
		// index exists.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyOption);
		Map<String, String> result = new HashMap<>();
		// A type may be declared in several files, but only the first file of its list is kept;
		// for example a type mapped to ["x.java", "y.java"] is returned as mapped to "x.java". The
		// result is a HashMap, so entry order is not preserved.
		typeIndex
				.getTypeFileLookupMap()
				.forEach(entry -> result.put(entry.getKey(), entry.getValue().getFirst()));
		return result;
	}

	/** Returns all available architecture assessments. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all architecture assessments", description = "Returns available architecture assessments. All architectures in analyzed and in pending commits are returned including tags on the state of their analysis (added, modified, deleted). Returns an empty list if no assessments available.", tags = "Architecture")
	public List<ArchitectureOverviewInfo> getAllArchitectureAssessments(
			@Parameter(description = "ID of the project where architectures are defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		checkArchitectureAssessmentIndexExists(projectId);
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);
		// Listing is delegated so that pending uploads can be merged with the assessed
		// architectures at the same history point.
		return getArchitectureInfos(architectureAssessmentIndex, historyOption);
	}

	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Assess architecture definition", description = "Returns the architecture assessment of the given architecture definition.", tags = "Architecture")
	public ArchitectureAssessmentInfo postArchitectureAssessment(
			@Parameter(description = "ID of the project where architecture should be defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "A type search query pattern") @QueryParam("type-search") Pattern typeSearch,
			@RequestBody(description = "Architecture data", required = true) ArchitectureInfo architectureInfo)
			throws SolmeRioException {

		// Both dependency indexes are needed to assess a posted definition; without them the
		// request ends in a 500 error naming the project.
		if (!projectIndexExists("dependencies") || !projectIndexExists("type-dependencies")) {
			throw new InternalServerErrorException(
					"Dependency list and type dependency indices do not exist. Please check if architecture analysis is enabled for project "
							+ projectId + ".");
		}

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);

		// The posted data is turned into a definition object; getArchitectureDefinition annotates
		// that same object in place and returns it, so architecture and annotatedArchitecture
		// below refer to one instance.
		ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo);
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
		ArchitectureDefinition annotatedArchitecture = getArchitectureDefinition(architecture,
				typeToFilesLookup,
				typeDependencyIndex, historyAccessOption);
		// The lookup is built from the definition and the full type-to-files map, and is used only
		// to convert the annotated definition into the response structure.
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);
		// The meta index is opened with null instead of the request's history option, so the
		// configured languages are not tied to the requested commit.
		Set<ELanguage> projectLanguages = AnalysisProfileUtils.getConfiguredLanguages(openProjectIndex(MetaIndex.class, null));
		ArchitectureAssessmentInfo architectureAssessment = ArchitectureAssessmentInfoUtils
				.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup, projectLanguages);
		// General information is added before findings, matching the order used for stored
		// assessments in addInformationToAssessment.
		ArchitectureAssessmentUtils.addInformationToAssessment(architectureAssessment, annotatedArchitecture);

		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, "");
		ArchitectureAssessmentUtils
				.addFindingInformationToAssessment(architectureAssessment, architecture, findingsByPath);
		// The type search runs last because it reads the matched types that the conversion above
		// placed on each component.
		appendSearchResults(architectureAssessment, typeSearch);
		return architectureAssessment;
	}

	/**
	 * Builds a spec item evaluator over the spec item history index (opened with null, not with
	 * the request's history option) and the global and project storage, evaluates the definition
	 * and returns the resulting map from component name to matched issue ids.
	 */
	private Map<String, List<MelnevoIssueId>> findMatchedSpecItemIds(ArchitectureDefinition architecture)
			throws StorageException {
		SpecItemMappingToIdsEvaluator evaluator = new SpecItemMappingToIdsEvaluator(
				openProjectIndex(SpecItemHistoryIndex.class, null), getGlobalStorageSystem(),
				getProjectStorageSystem(), getUser());
		evaluator.evaluate(architecture);
		return evaluator.getComponentToSpecItemIds();
	}

	private static void appendSearchResults(ArchitectureAssessmentInfo architectureAssessment, Pattern typeSearchPattern) {
		// A missing type-search parameter means no search, so components get no search results at
		// all.
		if (typeSearchPattern == null) {
			return;
		}

		for (ArchitectureComponentInfo component : architectureAssessment.getRoot().getSubComponentsRecursively()) {
			Map<String, String> matchedTypes = component.getMatchedTypes();
			for (String matchedType : matchedTypes.keySet()) {
				// find() accepts a match anywhere in the type name, so a search for "Util" hits
				// "com.a.StringUtil"; determineMatchingPattern then uses matches(), which needs
				// the whole name to match an include pattern.
				if (typeSearchPattern.matcher(matchedType).find()) {
					String pattern = determineMatchingPattern(component, matchedType);
					component.addTypeToSearchResults(matchedType, pattern);
				}
			}
		}
	}

	/** Determines which pattern matched the given type. */
	private static String determineMatchingPattern(ArchitectureComponentInfo component, String matchedType) {
		for (String[] codeMapping : component.getCodeMappings()) {
			ECodeMappingType cmType = EnumUtils.valueOfIgnoreCase(ECodeMappingType.class, codeMapping[0]);
			String pattern = codeMapping[1];
			if (cmType == ECodeMappingType.INCLUDE) {
				if (matchedType.matches(pattern)) {
					return pattern;
				}
			}
		}

		CCSMAssert.fail("Obtained a matched type that is not matched by any include pattern: "
				+ matchedType + "! " + "This should never happen!");
		return null;
	}

	/** Annotates the Architecture with the analysis results. */
	private ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture,
															 ListMap<String, String> typeToFilesLookup, TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption) throws SolmeRioException {
		// The scope maps each dependency source to the set of targets it depends on; its source
		// depends on whether the definition maps files or types.
		SetMap<String, String> scope = new SetMap<>();

		if (architecture.isFileBased()) {
			ArchitectureFileDependenciesIndex architectureFileDependenciesIndex = openProjectIndex(
					ArchitectureFileDependenciesIndex.class, historyAccessOption);
			scope = architectureFileDependenciesIndex.getDependencies();
		} else {
			// For type-based definitions only the target keys of each location map are kept; the
			// element locations themselves are dropped because the scope needs only which target
			// is reached.
			ArchitectureTypeDependenciesIndex architectureTypeDependenciesIndex = openProjectIndex(
					ArchitectureTypeDependenciesIndex.class, historyAccessOption);
			Map<String, ListMap<String, ElementLocation>> dependencyLocations = architectureTypeDependenciesIndex
					.getDependencyLocations();
			for (Entry<String, ListMap<String, ElementLocation>> entry : dependencyLocations.entrySet()) {
				scope.addAll(entry.getKey(), entry.getValue().getKeys());
			}
		}

		// Types are mapped to components using the parallel task executor; the mapping wrapper is
		// then shared by the assessor and the annotator so both see the same assignment.
		TypeToComponentMapper mapper = new TypeToComponentMapper(architecture, getParallelTaskExecutor());
		mapper.map(getTypes(architecture, typeDependencyIndex, typeToFilesLookup));
		TypeComponentMapping typeComponentMapping = new TypeComponentMapping(mapper);

		// The assessor collects every dependency within the scope under this mapping; the
		// annotator must run assess() before annotateArchitectureWithResult(), which writes the
		// results into the definition's own objects.
		UnmodifiableList<Dependency> allDependencies = new ArchitectureAssessor(architecture, scope,
				typeComponentMapping)
				.getAllDependencies();
		ArchitectureAnnotator annotator = new ArchitectureAnnotator(architecture, typeComponentMapping, allDependencies);
		annotator.assess();
		annotator.annotateArchitectureWithResult();
		// Returns the same instance it received, now carrying the analysis results.
		return architecture;
	}

	/**
	 * Returns a list containing all Strings that were mapped as code via the code map or via the type map in order to
	 * map them to architecture components.
	 */
	private static List<String> getTypes(ArchitectureDefinition architectureDefinition,
										 TypeDependencyIndex typeDependencyIndex, ListMap<String, String> typeFileLookupMap) throws StorageException {
		// The list is not deduplicated, so a type can appear several times; in the type-based
		// branch, types A depending on B and B depending on A in one list yield [A, B, B, A].
		List<String> types = new ArrayList<>();
		if (architectureDefinition.isFileBased()) {
			PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex
					.getAllTypeDependencies();
			// For file-based definitions every key of the index's pair list is taken, plus only
			// those dependency targets that the type-to-files lookup has no entry for.
			types.addAll(typeDependencies.extractFirstList());
			typeDependencies.extractSecondList().stream().flatMap(Collection::stream)
					.flatMap(t -> t.getDependencies().stream()).filter(type -> !typeFileLookupMap.containsCollection(type))
					.forEach(types::add);
		} else {
			List<ArrayList<TypeDependencies>> dependencies = typeDependencyIndex
					.getAllTypeDependencies().extractSecondList();

			// For type-based definitions each declared type and all of its dependency targets are
			// added, whether or not they have a known file.
			for (ArrayList<TypeDependencies> deps : dependencies) {
				types.addAll(deps.stream().map(TypeDependencies::getType).toList());

				for (TypeDependencies typeDependency : deps) {
					Set<String> dependencyLocations = typeDependency.getDependencies();
					types.addAll(dependencyLocations);
				}
			}
		}
		return types;
	}

	private void checkArchitectureAssessmentIndexExists(PublicProjectId projectId) {
		// Shared by the GET endpoints that read stored assessments; throws a 500 error naming the
		// project when the index is missing.
		if (!projectIndexExists("architecture-assessment")) {
			throw new InternalServerErrorException(
					"Architecture assessment index does not exist. Please check if architecture analysis is enabled for project "
							+ projectId + ".");
		}
	}

	private static void addInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment,
												   ArchitectureDefinition architecture, PairList<String, List<TrackedFinding>> findingsByPath,
												   Map<String, List<MelnevoIssueId>> componentNameToMatchedSpecItemIds) {
		// Enrichment order is general information, then findings, then matched spec item ids.
		ArchitectureAssessmentUtils.addInformationToAssessment(architectureAssessment, architecture);
		ArchitectureAssessmentUtils
				.addFindingInformationToAssessment(architectureAssessment, architecture, findingsByPath);
		ArchitectureAssessmentUtils
				.addMatchedSpecItemIdsToAssessment(architectureAssessment, componentNameToMatchedSpecItemIds);
	}

	/**
	 * Returns {@link ArchitectureOverviewInfo}s for all architectures saved in the repository, including information on
	 * pending changes relative to the server version of the architectures.
	 */
	private List<ArchitectureOverviewInfo> getArchitectureInfos(
			ArchitectureAssessmentIndex architectureAssessmentIndex, HistoryAccessOption historyOption) throws StorageException {
		// Maps each path with an upload in progress to its upload type; these paths may not yet be
		// in the assessment index.
		Map<String, EArchitectureUploadType> uploadsInProgress = ArchitectureAssessmentUtils
				.getUploadsInProgress(getProjectStorageSystem(), historyOption);
		List<String> existingArchitectures = architectureAssessmentIndex.getAllAssessmentUniformPaths();
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = getPendingArchitectureChangeTypes(
				existingArchitectures, uploadsInProgress);

		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class, historyOption);
		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();
		// The union is copied into a list so that the element list returned for it can be paired
		// by position in the loop below; the loop therefore relies on getTokenElements returning
		// one entry per path in the same order.
		List<String> architecturePaths = new ArrayList<>(
			CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet()));
		List<BasicTokenElementInfo> architectureElements = basicTokenElementIndex.getTokenElements(architecturePaths);
		for (int i = 0; i < architecturePaths.size(); i++) {
			// A path that is not an existing architecture and whose upload is neither ADD nor
			// DELETE has no entry in the map, so changeType is null for it.
			EArchitecturePendingChangeType changeType = pendingChangeTypes.get(architecturePaths.get(i));
			// The assessment may be absent for paths that exist only as pending uploads;
			// createArchitectureInfo copes with a null assessment.
			ArchitectureAssessmentInfo assessment = ArchitectureAssessmentUtils
				.getAssessmentInfo(architecturePaths.get(i), architectureAssessmentIndex);
			architectureInfos
				.add(createArchitectureInfo(architecturePaths.get(i), architectureElements.get(i), changeType,
					assessment));
		}
		return architectureInfos;
	}

	/**
	 * Creates an {@link ArchitectureOverviewInfo} based on the given uniform path and pending change type. Depending on
	 * the pending change type, the architecture might be null as there is no committed architecture. Also adds
	 * assessment information if an assessment is present.
	 */
	private static ArchitectureOverviewInfo createArchitectureInfo(String uniformPath,
		BasicTokenElementInfo architectureElement, EArchitecturePendingChangeType changeType,
		ArchitectureAssessmentInfo assessment) {
		// Without an assessment the overview reports zero violations and orphans, no finding
		// creation and -1 for both timestamps; the timestamps also stay -1 when the assessment has
		// no creation and modification information.
		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;
		long creationTimestamp = -1, modificationTimestamp = -1;
		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.getViolationCount();
			findingCreation = assessment.getFindingCreation();
			ArchitectureCreationModificationInfo creationModificationInfo = assessment.getCreationModificationInfo();
			if (creationModificationInfo != null) {
				creationTimestamp = creationModificationInfo.getCreationDate();
				modificationTimestamp = creationModificationInfo.getModificationDate();
			}
		}
		// An architecture counts as present in the repository only if a token element exists for
		// it and it is not pending deletion; for example a pending ADD whose file has no element
		// yet yields false.
		boolean isRepositoryArchitecture = changeType != EArchitecturePendingChangeType.DELETE && architectureElement != null;
		return new ArchitectureOverviewInfo(uniformPath, changeType, isRepositoryArchitecture, violations, orphans,
			findingCreation, creationTimestamp, modificationTimestamp);
	}

	/** Returns a mapping from each architecture's uniform path to its respective {@link EArchitecturePendingChangeType}. */
	private static Map<String, EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(
		List<String> existingArchitectures, Map<String, EArchitectureUploadType> uploads) {
		// Classifies each path: DELETE uploads become DELETE, ADD uploads on an already assessed
		// path become MODIFY, other ADD uploads become ADD, and the remaining existing
		// architectures become NONE. For existing [a, b, c] and uploads {b: ADD, c: DELETE, d:
		// ADD} the result is a: NONE, b: MODIFY, c: DELETE, d: ADD. Since uploads are keyed by
		// path, a path cannot be both added and deleted, so no later put overwrites an earlier
		// one.
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();
		Set<String> addedPaths = new HashSet<>(
			filterAndMap(uploads.entrySet(), entry -> entry.getValue() == EArchitectureUploadType.ADD, Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(
			filterAndMap(uploads.entrySet(), entry -> entry.getValue() == EArchitectureUploadType.DELETE,
				Entry::getKey));
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, EArchitecturePendingChangeType.DELETE);
		}
		// If we have an ADD and there already is an architecture at the given path, it's actually a pending MODIFY
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		// Removing the modified paths keeps an ADD on an existing path from being reported as both
		// ADD and MODIFY.
		addedPaths.removeAll(modifiedPaths);
		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, EArchitecturePendingChangeType.ADD);
		}
		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, EArchitecturePendingChangeType.MODIFY);
		}
		// Existing architectures that have any pending change are removed here, so only untouched
		// ones are marked NONE.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);
		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture, EArchitecturePendingChangeType.NONE);
		}
		return pendingChangeTypes;
	}
}
