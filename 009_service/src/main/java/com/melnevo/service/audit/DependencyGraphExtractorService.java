/*
 * Serves a GET endpoint that writes the file dependency graph of a project, or of a sub-path, as
 * Trivial Graph Format text. It collects the file paths at the requested commit, numbers each
 * distinct path from 0 in list order and writes one node line per path. Then it writes the '#'
 * separator and one edge line per dependency whose target is also a node. The path-to-id map is
 * filled by the node step and read by the edge step, so nodes must be appended first.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.service.architecture.dependency.DependencyServiceBase;
import com.melnevo.service.architecture.dependency.ElementDependencyService;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Answers REST calls related to dependency graph extraction.
 *
 * Creates a dependency graph in the Trivial Graph Format.
 */
@Path("api/projects/{project}/audit/dependency-graph-extractor/{uniformPath: .*}")
public class DependencyGraphExtractorService extends DependencyServiceBase {

	/**
	 * Example: files [a, b, a] give node lines "0 a" and "1 b"; if a depends on b and on c, which
	 * is not a node, only the edge "0 1" is written.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the entire dependency graph of a system", description = "Extracts the dependency graph of a project in the \"Trivial Graph Format\"", tags = "Audit")
	public String getDependencyGraph(@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@PathParam("uniformPath") UniformPath uniformPath
	) throws StorageException {

		// Shared between appendNodes, which fills it, and appendEdges, which resolves dependency
		// paths to ids through it.
		Map<String, Integer> pathToNodeId = new HashMap<>();
		StringBuilder graphBuilder = new StringBuilder();

		// add all file uniformPaths of the project or requested subpath to the list of nodes.
		List<String> files = getAllUniformPaths(uniformPath, commit);
		appendNodes(files, pathToNodeId, graphBuilder);

		// delimiter of the TGF marking the end of the list of all nodes
		graphBuilder.append("#").append(System.lineSeparator());

		// add the edges
		appendEdges(files, commit, pathToNodeId, graphBuilder);

		return graphBuilder.toString();
	}

	/**
	 * Writes one edge line per dependency of each file, skipping dependencies whose target has no
	 * node id.
	 */
	private void appendEdges(List<String> files, UnresolvedCommitDescriptor commitDescriptor,
							 Map<String, Integer> idMap, StringBuilder graphBuilder) throws StorageException {

		// If any of the three indexes is missing, no edges are written and the output ends with
		// the node list and the '#' line.
		if (!(projectIndexExists("type-dependencies") && projectIndexExists("dependencies")
				&& projectIndexExists("types"))) {
			return;
		}

		HistoryAccessOption historyAccessOption = determineHistoryOption(commitDescriptor);

		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		// The same index class is opened under two names, one for forward and one for inverse
		// dependencies.
		DependencyListIndex pathDependencyIndex = openProjectIndex(DependencyListIndex.class,
				"dependencies", historyAccessOption);
		DependencyListIndex incomingDependencyIndex = openProjectIndex(DependencyListIndex.class,
				"inverse-dependencies", historyAccessOption);

		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);

		for (String uniformPathFile : files) {
			List<ElementDependencyService.DependencyWithOccurrenceLocation> dependencyWithOccurrenceLocations = ElementDependencyService
					.getDependenciesWithOccurrenceLocation(UniformPathCompatibilityUtil.convert(uniformPathFile),
							false, typeDependencyIndex, pathDependencyIndex, typeIndex, incomingDependencyIndex);

			// Every entry of files received an id in appendNodes, a repeated path reusing its
			// first id, so this lookup always finds a value.
			int sourceId = idMap.get(uniformPathFile);
			for (ElementDependencyService.DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation : dependencyWithOccurrenceLocations) {
				// Dependencies pointing outside the collected file set have no node and are
				// dropped.
				Integer targetId = idMap.get(dependencyWithOccurrenceLocation.getDependencyUniformPath());
				if (targetId == null) {
					continue;
				}

				// each line declares an edge: <source id> <target id>
				graphBuilder.append(sourceId).append(" ").append(targetId).append(System.lineSeparator());
			}
		}
	}

	/**
	 * Ids grow only when a new path is stored, so the assigned ids run 0 to n-1 without gaps for n
	 * distinct paths.
	 */
	private static void appendNodes(List<String> files, Map<String, Integer> idMap, StringBuilder graphBuilder) {
		int id = 0;
		for (String uniformPath : files) {

			// ignore duplicates
			if (idMap.containsKey(uniformPath)) {
				continue;
			}

			idMap.put(uniformPath, id);
			// each line declares a node: <id> <label>
			graphBuilder.append(id).append(" ").append(uniformPath).append(System.lineSeparator());

			id += 1;
		}
	}

	private List<String> getAllUniformPaths(UniformPath uniformPath, UnresolvedCommitDescriptor commitDescriptor) throws
			StorageException {
		// Both indexes are opened at the same history point, and the content index's prefix lookup
		// supplies candidate paths under the requested uniform path.
		HistoryAccessOption historyOption = determineHistoryOption(commitDescriptor);
		MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyOption);
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyOption);
		return ProjectFilesService.determineFilePaths(uniformPath, contentIndex::getUniformPathsStartingWith,
				metricsToArchitectureMetricsMappingIndex);
	}

}
