/*
 * Answers a GET request with the signal names recorded for one Simulink dependency, given as a
 * source and target type. It needs the project indexes to exist, reads the architecture type
 * dependencies index at the point in history chosen by the optional t parameter, and finds the
 * locations stored for that source and target. It gathers signal names from those locations and
 * returns an empty list when the indexes are missing or the pair is unknown.
 */
package com.melnevo.service.architecture.dependency;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;

/** Service to fetch Simulink signals for a dependency. */
@Path("api/projects/{project}/simulink/dependencies/signals")
public class SimulinkDependencySignalsService extends DependencyServiceBase {

	private static final String SOURCE_PARAMETER = "source";
	private static final String TARGET_PARAMETER = "target";

	@GET
	@Operation(summary = "Get signals", description = "Returns the list of signals for a Simulink dependency.", tags = "Architecture")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getSimulinkSignalsForDependency(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commitDescriptor,
			@QueryParam(SOURCE_PARAMETER) @Parameter(description = "Dependency source type", required = true) String sourceType,
			@QueryParam(TARGET_PARAMETER) @Parameter(description = "Dependency target type", required = true) String targetType)
			throws StorageException {
		// Without the project indexes that this lookup needs, the endpoint does not open the index
		// and answers with an empty list.
		if (hasRequiredProjectIndexes()) {
			// The optional t parameter names a branch and timestamp, and the resulting option
			// makes the index read reflect that point in history.
			HistoryAccessOption accessOption = determineHistoryOption(commitDescriptor);
			ArchitectureTypeDependenciesIndex dependenciesIndex = openProjectIndex(
					ArchitectureTypeDependenciesIndex.class, accessOption);
			Map<String, ListMap<String, ElementLocation>> dependencyLocations = dependenciesIndex
					.getDependencyLocations();
			// Two-level lookup: the outer map is keyed by source type and the inner ListMap by
			// target type; an unknown source type yields null here, which the ternary below checks
			// for.
			ListMap<String, ElementLocation> locationsForSource = dependencyLocations.get(sourceType);
			List<ElementLocation> elementLocations = locationsForSource == null ? null
					: locationsForSource.getCollection(targetType);
			List<String> signals = new ArrayList<>();
			// An unknown source type or target type both end here, giving an empty list rather
			// than an error.
			if (elementLocations == null) {
				return signals;
			}
			// Only QualifiedNameLocation entries carry signal names; other location kinds are
			// skipped. Names are appended in iteration order without removing duplicates, so a
			// signal found at two locations appears twice.
			elementLocations.forEach(location -> {
				if (location instanceof QualifiedNameLocation dependencyLocation) {
					signals.addAll(dependencyLocation.getSignalNames());
				}
			});
			return signals;
		} else {
			// Collections.emptyList returns an immutable list, unlike the ArrayList returned on
			// the other paths.
			return Collections.emptyList();
		}
	}

}
