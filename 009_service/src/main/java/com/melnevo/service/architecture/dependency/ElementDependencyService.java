/*
 * Serves the dependencies of one file at a commit, together with the lines where each dependency
 * occurs. With inverse off, it lists the files this file depends on; with inverse on, it lists the
 * files depending on it. The endpoint opens the type-dependency and path-dependency indexes, a
 * private overload adds the type index and the inverse-dependency index, and the public static
 * overload branches on the direction. The two calculate methods emit one entry per occurrence, and
 * createConciseLocations then merges these into one entry per pair of dependency path and location
 * path, with its lines sorted.
 */
package com.melnevo.service.architecture.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides access to dependency information for an element.
 */
@Path("api/projects/{project}/dependencies/{uniformPath: .*}")
public class ElementDependencyService extends DependencyServiceBase {
	/** The parameter name for the inverse flag. */
	public static final String INVERSE_PARAMETER_NAME = "inverse";
	private static final String INVERSE_PARAMETER_DESCRIPTION = "If this is set to true, the inverse " +
			"dependencies on the file identified by the uniform path are returned. This does not work in combination "
			+ "with the types option and will result in an exception.";

	@GET
	@Operation(summary = "Get dependencies", description = "Returns a list of dependencies for an element.", tags = "Architecture")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<DependencyWithOccurrenceLocation> getDependenciesWithOccurrenceLocation(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This "
					+ "can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = INVERSE_PARAMETER_DESCRIPTION) @QueryParam(INVERSE_PARAMETER_NAME) boolean inverse)
			throws StorageException {
		// Starting with an empty list means a project lacking the type-dependencies or
		// dependencies index gets an empty answer instead of an error.
		List<DependencyWithOccurrenceLocation> dependencyWithOccurrenceLocations = new ArrayList<>();

		if (hasRequiredProjectIndexes()) {
			HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
			TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
			// The index named dependencies holds, per uniform path, the list of paths it is
			// related to and is used as the forward direction.
			DependencyListIndex pathDependencyIndex = openProjectIndex(DependencyListIndex.class,
					"dependencies", historyAccessOption);

			dependencyWithOccurrenceLocations = getDependenciesWithOccurrenceLocation(uniformPath, inverse,
					typeDependencyIndex, pathDependencyIndex, historyAccessOption);
		}

		return dependencyWithOccurrenceLocations;
	}

	private List<DependencyWithOccurrenceLocation> getDependenciesWithOccurrenceLocation(UniformPath uniformPath,
			boolean inverse,
			TypeDependencyIndex typeDependencyIndex, DependencyListIndex pathDependencyIndex,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Without the types index no occurrence lines can be matched to types, so an empty list is
		// returned before any further index is opened.
		if (!projectIndexExists("types")) {
			return Collections.emptyList();
		}
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		// The inverse-dependencies index is consulted only for incoming lookups but is opened for
		// both directions.
		DependencyListIndex incomingDependencyIndex = openProjectIndex(DependencyListIndex.class,
				"inverse-dependencies", historyAccessOption);

		return getDependenciesWithOccurrenceLocation(uniformPath, inverse, typeDependencyIndex, pathDependencyIndex,
				typeIndex, incomingDependencyIndex);
	}

	/**
	 * Gets the <b>direct</b> dependencies for the file denoted by {@code uniformPath}, either outgoing or, if
	 * {@code inverse} is set, incoming, based on the provided indexes.
	 * <p>
	 * The outgoing dependencies are computed as follows:
	 * 1. Get all TypeDependencies for the uniformPath (typeDependency)
	 * 2. For each file the uniformPath depends on, check if it has types in the TypeIndex.
	 * 3. If it has, the locations are taken from the type dependencies, otherwise it is a third party dependency.
	 */
	public static List<DependencyWithOccurrenceLocation> getDependenciesWithOccurrenceLocation(UniformPath uniformPath,
			boolean inverse, TypeDependencyIndex typeDependencyIndex, DependencyListIndex pathDependencyIndex,
			TypeIndex typeIndex, DependencyListIndex incomingDependencyIndex) throws StorageException {
		// Architecture paths carry a prefix that the dependency indexes do not know, so it is
		// removed before any lookup; plain code paths pass through unchanged.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		// for this path we first have to get all depending uniformpaths.
		// then for each path we want to know where the current file is being depended on
		if (inverse) {
			List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo =
					calculateIncomingDependenciesWithOccurrenceInfo(typeDependencyIndex, pathDependencyIndex,
							uniformPath, typeIndex, incomingDependencyIndex);

			return createConciseLocations(incomingDependenciesWithOccurrenceInfo);
		} else {
			// These are the type dependencies of the requested file itself; their location maps
			// say where in this file each dependency occurs.
			List<TypeDependencies> typeDependency = typeDependencyIndex
					.getTypeDependencies(uniformPath.toString());

			List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo =
					calculateOutgoingDependenciesWithOccurrenceInfo(pathDependencyIndex, uniformPath, typeIndex,
							typeDependency);

			return createConciseLocations(outgoingDependenciesWithOccurrenceInfo);
		}
	}

	/**
	 * Calculates the locations in the depending files where the file denoted by {@code uniformPath} is used.
	 */
	private static List<DependencyWithOccurrenceLocation> calculateIncomingDependenciesWithOccurrenceInfo(
			TypeDependencyIndex typeDependencyIndex,
			DependencyListIndex pathDependencyIndex, UniformPath uniformPath,
			TypeIndex typeIndex, DependencyListIndex incomingDependencyIndex) throws StorageException {
		// Paths the inverse index lists as depending on the requested file; a null result is
		// treated as no dependents.
		List<String> inversePathDependencies = CollectionUtils
				.emptyIfNull(incomingDependencyIndex.getDependingUniformPaths(uniformPath));

		List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = new ArrayList<>();

		for (String inversePathDependency : inversePathDependencies) {
			// The depending file's forward list is put in a set so the membership check below is a
			// hash lookup.
			Set<String> outgoingDependency = new HashSet<>(
					CollectionUtils.emptyIfNull(pathDependencyIndex.getDependencies(inversePathDependency)));

			// A dependent is kept only if the forward index also lists the requested file for it,
			// so the two indexes must agree before locations are collected.
			if (outgoingDependency.contains(uniformPath.toString())) {
				// getTypeNamesForFiles returns one list per input path, in input order; with the
				// single requested path, index 0 holds the types declared in that file.
				List<List<String>> typesForFiles = typeIndex
						.getTypeNamesForFiles(Collections.singletonList(uniformPath.toString()));
				List<TypeDependencies> typeDependency = typeDependencyIndex
						.getTypeDependencies(inversePathDependency);
				// For each type the requested file declares, the depending file's location maps
				// are searched under that type name, yielding the lines in the dependent that use
				// it.
				for (String typeForFile : typesForFiles.get(0)) {
					incomingDependenciesWithOccurrenceInfo.addAll(generateDependenciesWithOccurrenceInfo(
							typeDependency, inversePathDependency, typeForFile));
				}
			}
		}

		return incomingDependenciesWithOccurrenceInfo;
	}

	private static List<DependencyWithOccurrenceLocation> calculateOutgoingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex, UniformPath uniformPath, TypeIndex typeIndex,
			List<TypeDependencies> typeDependenciesInUniformPath) throws StorageException {
		// Paths listed for the requested file in the forward index, i.e. the files it depends on;
		// null becomes an empty list.
		List<String> outgoingDependencyUniformPaths =
				CollectionUtils.emptyIfNull(pathDependencyIndex.getDependingUniformPaths(uniformPath));
		// the type names for each of the outgoing dependency paths, in the same order
		List<List<String>> typesForDependencyFiles = typeIndex.getTypeNamesForFiles(outgoingDependencyUniformPaths);

		List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = new ArrayList<>();

		for (int i = 0; i < outgoingDependencyUniformPaths.size(); i++) {
			String dependencyUniformPath = outgoingDependencyUniformPaths.get(i);
			List<String> typesForDependencyFile = typesForDependencyFiles.get(i);
			// Without type names there is no key to look up in the location maps, so the
			// dependency path itself is used as the key instead.
			if (typesForDependencyFile == null || typesForDependencyFile.isEmpty()) {
				// Only happens when the dependency file has no types (e.g. empty files)
				// or the dependent file is not in the index.
				// In that case we cannot compute the exact position of the occurring dependency.
				// This can happen if a file is depending on a third party library or another file in the
				// checkout.
				outgoingDependenciesWithOccurrenceInfo.addAll(
						generateDependencyObjectsForThirdParty(typeDependenciesInUniformPath,
								dependencyUniformPath));
			} else {
				// iterate over all Types that are contained in the dependant file
				for (String typeForDependencyFile : typesForDependencyFile) {
					// this list will give information on where the dependency is located in the file uniform path
					outgoingDependenciesWithOccurrenceInfo.addAll(generateDependenciesWithOccurrenceInfo(
							typeDependenciesInUniformPath, dependencyUniformPath, typeForDependencyFile));
				}
			}

		}

		return outgoingDependenciesWithOccurrenceInfo;
	}

	/**
	 * Collects occurrence lines for a dependency that has no known types by looking up each
	 * TypeDependencies' location map under the dependency's path. Null lookups are dropped, and
	 * the rest are merged into an identity set, so duplicates are removed only by reference at
	 * this stage.
	 */
	private static List<DependencyWithOccurrenceLocation> generateDependencyObjectsForThirdParty(
			List<TypeDependencies> typeDependenciesInUniformPath, String dependencyUniformPath) {
		List<DependencyWithOccurrenceLocation> dependencyTransportObjects = new ArrayList<>();

		Set<String> seenLocations = new HashSet<>();
		// this list will give information on where the dependency is located in the file uniform path
		IdentityHashSet<ElementLocation> locations = new IdentityHashSet<>(CollectionUtils.unionSetAll(
				CollectionUtils.filterNullEntries(CollectionUtils.map(
						typeDependenciesInUniformPath,
						dep -> dep.getDependencyLocations().get(dependencyUniformPath)))));

		// Only TextRegionLocations carry a line, and seenLocations drops a second location whose
		// location string equals an earlier one. If locations exist but none is a text region,
		// this adds nothing, and the dependency is not listed.
		dependencyTransportObjects.addAll(CollectionUtils.filterAndMap(locations,
				location -> location instanceof TextRegionLocation &&
						seenLocations.add(location.toLocationString()),
				location -> new DependencyWithOccurrenceLocation(dependencyUniformPath,
						location.getUniformPath(), ((TextRegionLocation) location).getRawStartLine())));

		// When no location at all was found, a placeholder with empty location path and line -1
		// still reports the dependency; after grouping it appears as (path, "", [-1]).
		if (locations.isEmpty()) {
			dependencyTransportObjects
					.add(new DependencyWithOccurrenceLocation(dependencyUniformPath, "", -1));
		}
		return dependencyTransportObjects;
	}

	/**
	 * Builds one entry per text-region occurrence of typeForDependencyFile across all given
	 * TypeDependencies, recording dependencyUniformPath, the file the location lies in and its raw
	 * start line. A type with no map entry contributes nothing, and repeated lines are kept here
	 * and merged later.
	 */
	private static List<DependencyWithOccurrenceLocation> generateDependenciesWithOccurrenceInfo(
			List<TypeDependencies> typeDependenciesInUniformPath, String dependencyUniformPath,
			String typeForDependencyFile) {
		List<DependencyWithOccurrenceLocation> dependencyTransportObjects = new ArrayList<>();

		for (TypeDependencies dependencies : typeDependenciesInUniformPath) {
			List<ElementLocation> textRegionLocations = dependencies.getDependencyLocations()
					.getOrDefault(typeForDependencyFile, Collections.emptyList());

			for (ElementLocation elementLocation : textRegionLocations) {
				// only show dependencies that are able to support line location
				if (elementLocation instanceof TextRegionLocation) {
					DependencyWithOccurrenceLocation data = new DependencyWithOccurrenceLocation(
							dependencyUniformPath,
							elementLocation.getUniformPath(),
							((TextRegionLocation) elementLocation).getRawStartLine());

					dependencyTransportObjects.add(data);
				}
			}
		}
		return dependencyTransportObjects;
	}

	/**
	 * Takes a list of {@link DependencyWithOccurrenceLocation} and tries to create concise locations with as few as
	 * possible location pointers.
	 */
	private static List<DependencyWithOccurrenceLocation> createConciseLocations(
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo) {
		// sort the located file location in a set to remove duplicates and order them like in the file.

		SetMap<DependencyLocationKey, Integer> dependencyLocationMap = new SetMap<>();

		// Entries are grouped by the pair of dependency path and location path; the SetMap holds a
		// set per key, so the same line reported twice is stored once.
		for (DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation : dependenciesWithOccurrenceInfo) {
			DependencyLocationKey locationKey = new DependencyLocationKey(
					dependencyWithOccurrenceLocation.dependencyUniformPath,
					dependencyWithOccurrenceLocation.dependencyLocationUniformPath);
			dependencyLocationMap.add(locationKey, dependencyWithOccurrenceLocation.dependencyLocation);
		}

		List<DependencyWithOccurrenceLocation> finalDependencyWithOccurrenceLocation = new ArrayList<>();

		for (DependencyLocationKey key : dependencyLocationMap.getKeys()) {
			// The set is copied into a list and sorted so lines come out in file order. For
			// example, entries (A, F, 12), (A, F, 3), (A, F, 12) and (B, F, 7) become (A, F, [3,
			// 12]) and (B, F, [7]).
			List<Integer> values = new ArrayList<>(dependencyLocationMap.getCollection(key));
			Collections.sort(values);

			// The list constructor sets dependencyLocation to -1, so merged entries carry their
			// lines only in dependencyLocations.
			DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation = new DependencyWithOccurrenceLocation(
					key.dependencyUniformPath,
					key.dependencyLocationUniformPath,
					values);

			finalDependencyWithOccurrenceLocation.add(dependencyWithOccurrenceLocation);
		}

		return finalDependencyWithOccurrenceLocation;
	}

	/**
	 * Grouping key for createConciseLocations; equals and hashCode both cover the same two
	 * strings, which the SetMap needs to merge entries with equal paths.
	 */
	private static class DependencyLocationKey {
		private final String dependencyUniformPath;
		private final String dependencyLocationUniformPath;

		public DependencyLocationKey(String dependencyUniformPath, String dependencyLocationUniformPath) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
		}

		@Override
		public int hashCode() {
			return Objects.hash(dependencyUniformPath, dependencyLocationUniformPath);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof DependencyLocationKey data) {
				return Objects.equals(dependencyLocationUniformPath, data.dependencyLocationUniformPath) &&
						Objects.equals(dependencyUniformPath, data.dependencyUniformPath);
			}
			return false;
		}
	}

	public static class DependencyWithOccurrenceLocation {
		private static final String DEPENDENCY_UNIFORM_PATH_PROPERTY = "dependencyUniformPath";
		private static final String DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY = "dependencyLocationUniformPath";
		private static final String DEPENDENCY_LOCATION_PROPERTY = "dependencyLocation";
		private static final String DEPENDENCY_LOCATIONS_PROPERTY = "dependencyLocations";

		@JsonProperty(DEPENDENCY_UNIFORM_PATH_PROPERTY)
		private final String dependencyUniformPath;
		@JsonProperty(DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY)
		private final String dependencyLocationUniformPath;
		@JsonProperty(DEPENDENCY_LOCATION_PROPERTY)
		private final int dependencyLocation;
		// contains the information on all the lines where {@code #dependencyUniformPath} occurs in
		// {@code #dependencyLocationUniformPath}
		@JsonProperty(DEPENDENCY_LOCATIONS_PROPERTY)
		private final List<Integer> dependencyLocations;

		/**
		 * Single-occurrence form; the list starts empty and is never filled through this object.
		 */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath, String dependencyLocationUniformPath, int dependencyLocation) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = dependencyLocation;
			this.dependencyLocations = new ArrayList<>();
		}

		/**
		 * Merged form; the given list is stored as passed, so later changes to it show through
		 * this object.
		 */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath, String dependencyLocationUniformPath,
				List<Integer> dependencyLocations) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = -1;
			this.dependencyLocations = dependencyLocations;
		}

		/**
		 * Used by Jackson to read all four properties back, keeping both the single line and the
		 * list exactly as serialized.
		 */
		@JsonCreator
		private DependencyWithOccurrenceLocation(
				@JsonProperty(DEPENDENCY_UNIFORM_PATH_PROPERTY) String dependencyUniformPath,
				@JsonProperty(DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY) String dependencyLocationUniformPath,
				@JsonProperty(DEPENDENCY_LOCATION_PROPERTY) int dependencyLocation,
				@JsonProperty(DEPENDENCY_LOCATIONS_PROPERTY) List<Integer> dependencyLocations) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = dependencyLocation;
			this.dependencyLocations = dependencyLocations;
		}

		/**
		 * The text leaves out dependencyLocation, so single-line entries show an empty list here.
		 */
		@Override
		public String toString() {
			return this.dependencyUniformPath + ", " + this.dependencyLocationUniformPath + ", "
					+ this.dependencyLocations;
		}

		public String getDependencyUniformPath() {
			return dependencyUniformPath;
		}

		/**
		 * Returns the held list itself; for single-line entries it is empty.
		 */
		public List<Integer> getDependencyLocations() {
			return dependencyLocations;
		}

	}
}
