/*
 * Maps the canonical class name of each old stored result type to a factory for the migrator that
 * handles it. The map is filled once in the static initializer by asking each migrator for its
 * handled types, and getMigratorsFor creates a fresh migrator per known name so that each caller
 * gets its own accumulating state.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns suitable implementations of {@link IExternalAnalysisResultsMigrator} for old {@link ExternalAnalysisResult} type strings.
 * Old type strings are the canonical class names of the old data encoding format.
 */
public class ExternalAnalysisResultsMigratorProvider {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final Map<String, Supplier<IExternalAnalysisResultsMigrator>> MIGRATORS_BY_MIGRATED_TYPE =
			new HashMap<>();

	static {
		// A migrator may handle several types; CoverageMigrator, for example, is registered under
		// two names.
		Set<Supplier<IExternalAnalysisResultsMigrator>> migrators = Set.of(
				CompilationDatabaseMigrator::new,
				CoverageMigrator::new,
				DependencyInfoMigrator::new,
				FindingMigrator::new,
				IssuesMigrator::new,
				MetricsMigrator::new,
				MetricSchemaChangeMigrator::new,
				ProcessStepInfoMigrator::new,
				SpecItemsMigrator::new,
				TestwiseCoverageMigrator::new,
				SimulinkCodeGenerationMigrator::new
		);

		for (Supplier<IExternalAnalysisResultsMigrator> migratorSupplier : migrators) {
			// Builds a throwaway instance only to read its handled types; only the supplier is
			// kept in the map.
			for (Class<? extends ExternalAnalysisResult<?>> migratedType : migratorSupplier.get()
					.getHandledTypes()) {
				MIGRATORS_BY_MIGRATED_TYPE.put(
						migratedType.getCanonicalName(),
						migratorSupplier
				);
			}
		}
	}

	/**
	 * A new instance is created for each known name. Requesting both coverage type names yields
	 * two separate CoverageMigrator instances in the set.
	 */
	public static Set<IExternalAnalysisResultsMigrator> getMigratorsFor(Set<String> canonicalTypeNames) {
		Set<IExternalAnalysisResultsMigrator> migrators = new HashSet<>();

		for (String canonicalTypeName : canonicalTypeNames) {
			Supplier<IExternalAnalysisResultsMigrator> migratorSupplier =
					MIGRATORS_BY_MIGRATED_TYPE.get(canonicalTypeName);

			if (migratorSupplier != null) {
				migrators.add(migratorSupplier.get());
			} else {
				// Unknown names are only logged and skipped, so the returned set can be empty.
				LOGGER.error("No migrator available for type '{}'.", canonicalTypeName);
			}
		}

		return migrators;
	}
}
