package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provider class for {@link IExternalAnalysisResultsMigrator}-implementations relevant for migrating data in the storage-backend.
 */
public class ExternalAnalysisResultsMigratorProvider {

	/**
	 * Keyed by canonical class name, since callers look migrators up by type name strings.
	 */
	private static final Map<String, IExternalAnalysisResultsMigrator> MIGRATORS_BY_MIGRATED_TYPE = new HashMap<>();

	static {
		Set<IExternalAnalysisResultsMigrator> migrators = Set.of(
				new CompileCommandMigrator(),
				new CoverageMigrator(),
				new DependencyInfoMigrator(),
				new ExecutionUnitMigrator(),
				new FindingMigrator(),
				new IssuesMigrator(),
				new MetricsMigrator(),
				new MetricSchemaChangeMigrator(),
				new ProcessStepInfoMigrator(),
				new SpecItemsMigrator(),
				new TestExecutionMigrator()
		);

		// A migrator handling several types, such as coverage, is registered once per type; if two
		// migrators claimed one type, the later put would win.
		for (IExternalAnalysisResultsMigrator migrator : migrators) {
			for (Class<? extends ExternalAnalysisResult<?>> migratedType : migrator.getHandledTypes()) {
				MIGRATORS_BY_MIGRATED_TYPE.put(migratedType.getCanonicalName(), migrator);
			}
		}
	}

	/**
	 * Retrieves all migrators that are responsible for migrating the provided set of types.
	 * @return A set of relevant migrators for the provided types.
	 */
	public static Set<IExternalAnalysisResultsMigrator> getMigratorsFor(Set<String> canonicalTypeNames) {
		// Names without a registered migrator map to null, which then lands in the returned set.
		return CollectionUtils.mapToSet(canonicalTypeNames, MIGRATORS_BY_MIGRATED_TYPE::get);
	}

}
