package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.ClassNameMigrator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data for different external analyses.
 */
public class MigratedV48ExternalAnalysisResults implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Collects the data of different types keyed by the serialized class name.
	 */
	public final Map<String, List<MigratedV48ExternalAnalysisResult<?>>> results = new HashMap<>();

	/** Adds a result from an external analysis. */
	public void addResult(MigratedV48ExternalAnalysisResult<?> result, ClassNameMigrator classNameMigrator) {
		// Results are grouped by their serialized class name rather than the runtime class name,
		// so the keys follow the naming the migrator maps to.
		String className = classNameMigrator.getSerializedClassName(result.getClass());
		// The first result of each type creates its list; later results of that type are appended
		// in call order.
		results.putIfAbsent(className, new ArrayList<>());
		results.get(className).add(result);
	}

	/**
	 * Checks if the data is empty.
	 */
	public boolean isEmpty() {
		// Returns true only when no result has ever been added, because lists are created only
		// when a result is added.
		return results.isEmpty();
	}
}
