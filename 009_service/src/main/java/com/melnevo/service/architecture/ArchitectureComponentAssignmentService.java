/*
 * REST endpoint that reports, for one file path, the component the file falls into in each project
 * architecture, including architectures whose upload is still in progress. For each architecture
 * path it loads the stored assessment or the empty fallback. If a definition exists, it fills in
 * the assessment and builds the type-to-file lookup kept in a field. It then runs the file-based
 * or the type-based classifier. Each classifier adds exactly one assignment per architecture:
 * excluded (sort key 2), unmatched orphan (1) or the first component holding the file (0).
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureComponentInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/architectures/components")
public class ArchitectureComponentAssignmentService extends ApiBase {

	/**
	 * Holds the lookup built by the most recent addInformationToAssessment call;
	 * getTypeBasedAssignments reads it, so the two must run in that order for a given
	 * architecture.
	 */
	private ITypeToFileLookup typeToFileLookup;

	/**
	 * Component names reported for files outside every component, used with sort keys 2 and 1
	 * respectively.
	 */
	private static final String EXCLUDED_FROM_ARCHITECTURE = "Excluded from architecture";
	private static final String NOT_MATCHED_IN_ARCHITECTURE = "No matched component";

	/**
	 * Returns a list of component assignments in all available project architectures for a given element.
	 * 
	 * @param uniformPath uniform path of the element
	 * @param commit timestamp, optionally prefixed by a branch, for which to perform the query
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture components", description = "Returns the list of architecture component assignments for an element in all the available project architectures.", tags = "Architecture")
	public List<ArchitectureComponentAssignment> getArchitectureComponentAssignments(
			@QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Turns the optional branch and timestamp into the history view used for every index read
		// below.
		HistoryAccessOption historyOption = determineHistoryOption(commit);

		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyOption);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(
				ArchitectureAssessmentIndex.class,
				historyOption);

		// Paths carrying the architecture prefix are reduced to plain file paths, so they compare
		// directly with orphans and matched types.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		return retrieveArchitectureComponentAssignments(uniformPath.toString(), architectureAssessmentIndex, typeIndex,
				historyOption);
	}

	private List<ArchitectureComponentAssignment> retrieveArchitectureComponentAssignments(String fileUniformPath,
			ArchitectureAssessmentIndex architectureAssessmentIndex,
			TypeIndex typeIndex, HistoryAccessOption historyOption) throws StorageException {

		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyOption);

		// Paths known only from the upload state may have no stored assessment and are then
		// evaluated against EMPTY_ASSESSMENT.
		Set<String> allArchitecturePaths = getAllArchitecturePaths(architectureAssessmentIndex, historyOption);

		List<ArchitectureComponentAssignment> componentAssignments = new ArrayList<>();
		// Fetched once and reused to build the lookup for every architecture.
		ListMap<String, String> typeFileLookupMap = typeIndex.getTypeFileLookupMap();

		for (String architecturePath : allArchitecturePaths) {
			ArchitectureAssessmentInfo assessment = ArchitectureAssessmentUtils
					.getAssessmentInfo(architecturePath, architectureAssessmentIndex);
			ArchitectureDefinition architecture = ArchitectureAssessmentUtils
					.getArchitectureDefinition(architecturePath, contentIndex);

			// Without a definition, the assessment is used as stored and the type-to-file lookup
			// is not rebuilt.
			if (architecture != null) {
				addInformationToAssessment(assessment, architecture, typeFileLookupMap);
			}

			// fileBased decides whether orphans and matched types hold file paths, compared
			// directly, or type names, which are translated to files.
			if (assessment.fileBased) {
				getFileBasedAssignments(assessment, fileUniformPath, architecturePath, componentAssignments);
			} else {
				getTypeBasedAssignments(assessment, fileUniformPath, architecturePath, componentAssignments);
			}
		}

		return componentAssignments;
	}

	private static void getFileBasedAssignments(ArchitectureAssessmentInfo assessment, String fileUniformPath,
			String archPath, List<ArchitectureComponentAssignment> componentAssignments) {
		List<ArchitectureComponentInfo> allComponentsInfo = assessment.getRoot().getSubComponentsRecursively();
		// The exclude pattern must match the whole path, because matches() is used rather than
		// find(); it is compiled again on each call.
		if (Pattern.compile(assessment.getScopeExcludePattern()).matcher(fileUniformPath).matches()) {
			componentAssignments.add(new ArchitectureComponentAssignment(archPath, EXCLUDED_FROM_ARCHITECTURE, 2));
			return;
		}

		// In file-based assessments orphans are file paths, so this is a direct membership test.
		if (assessment.getOrphans().contains(fileUniformPath)) {
			componentAssignments.add(new ArchitectureComponentAssignment(archPath, NOT_MATCHED_IN_ARCHITECTURE, 1));
			return;
		}

		for (ArchitectureComponentInfo componentInfo : allComponentsInfo) {
			// Matched-type keys are file paths here; the first component in recursive order that
			// holds the file wins.
			if (componentInfo.getMatchedTypes().containsKey(fileUniformPath)) {
				componentAssignments.add(new ArchitectureComponentAssignment(archPath, componentInfo.name, 0));
				return;
			}
		}

		// A file that is neither excluded, orphaned nor matched is also reported as excluded.
		componentAssignments.add(new ArchitectureComponentAssignment(archPath, EXCLUDED_FROM_ARCHITECTURE, 2));
	}

	private void getTypeBasedAssignments(ArchitectureAssessmentInfo assessment, String fileUniformPath,
			String archPath, List<ArchitectureComponentAssignment> componentAssignments) {
		List<ArchitectureComponentInfo> allComponentsInfo = assessment.getRoot().getSubComponentsRecursively();
		if (Pattern.compile(assessment.getScopeExcludePattern()).matcher(fileUniformPath).matches()) {
			componentAssignments.add(new ArchitectureComponentAssignment(archPath, EXCLUDED_FROM_ARCHITECTURE, 2));
			return;
		}

		List<String> orphans = assessment.getOrphans();
		// Orphans are type names here. The file counts as an orphan if the lookup maps any orphan
		// type to it; for example, an orphan type whose files include this path marks it.
		boolean isOrphan = orphans.stream()
				.anyMatch(orphanType -> typeToFileLookup.getFilesForType(orphanType).contains(fileUniformPath));

		if (isOrphan) {
			componentAssignments.add(new ArchitectureComponentAssignment(archPath, NOT_MATCHED_IN_ARCHITECTURE, 1));
			return;
		}

		for (ArchitectureComponentInfo componentInfo : allComponentsInfo) {
			// Values are the files the matched types live in, so a file containing several types
			// is assigned to the first component that holds any of them.
			Collection<String> matchedFiles = componentInfo.getMatchedTypes().values();
			if (matchedFiles.contains(fileUniformPath)) {
				componentAssignments.add(new ArchitectureComponentAssignment(archPath, componentInfo.name, 0));
				return;
			}
		}

		componentAssignments.add(new ArchitectureComponentAssignment(archPath, EXCLUDED_FROM_ARCHITECTURE, 2));
	}

	/**
	 * Returns all the architecture paths of architectures that currently exist or are currently being uploaded
	 */
	private Set<String> getAllArchitecturePaths(ArchitectureAssessmentIndex architectureAssessmentIndex,
			HistoryAccessOption historyOption) throws StorageException {
		// uploads in progress
		Map<String, EArchitectureUploadType> uploadsInProgress = ArchitectureAssessmentUtils
				.getUploadsInProgress(getProjectStorageSystem(), historyOption);

		// architectures that currently exist
		Set<String> existingArchitectures = new HashSet<>(architectureAssessmentIndex.getAllAssessmentUniformPaths());
		// The set union removes duplicates, so an architecture that is both stored and uploading
		// is evaluated only once.
		return CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet());
	}

	private void addInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition architecture, ListMap<String, String> typeFileLookupMap) {
		// Replaces the shared lookup field with one built for this architecture from the
		// definition and the project's type-to-file map.
		this.typeToFileLookup = ITypeToFileLookup.create(architecture, typeFileLookupMap);

		ArchitectureAssessmentUtils.addInformationToAssessment(architectureAssessment, architecture);
	}

	/** Model for a single Architecture Component Assignment */
	public static class ArchitectureComponentAssignment {

		/**
		 * Property names are shared between the field annotations and the creator parameters, so
		 * serialization and deserialization use the same keys.
		 */
		private static final String ARCHITECTURE_PATH_PROPERTY = "architecturePath";
		private static final String SORT_KEY_PROPERTY = "sortKey";
		private static final String COMPONENT_NAME_PROPERTY = "componentName";

		@JsonProperty(COMPONENT_NAME_PROPERTY)
		private final String componentName;
		@JsonProperty(ARCHITECTURE_PATH_PROPERTY)
		private final String architecturePath;
		/**
		 * Ranks assignment quality: 0 for a matched component, 1 for no matched component, 2 for
		 * excluded.
		 */
		@JsonProperty(SORT_KEY_PROPERTY)
		private final int sortKey;

		/** Initializes this instance. */
		@JsonCreator
		public ArchitectureComponentAssignment(@JsonProperty(ARCHITECTURE_PATH_PROPERTY) String architecturePath,
				@JsonProperty(COMPONENT_NAME_PROPERTY) String componentName,
				@JsonProperty(SORT_KEY_PROPERTY) int sortKey) {
			this.architecturePath = architecturePath;
			this.componentName = componentName;
			this.sortKey = sortKey;
		}

		public String getComponentName() {
			return componentName;
		}
	}
}
