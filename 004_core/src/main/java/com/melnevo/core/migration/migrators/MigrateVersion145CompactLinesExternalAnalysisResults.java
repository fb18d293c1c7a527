package com.melnevo.core.migration.migrators;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * External analysis result migrator. See: {@link MigrateVersion145CompactLinesBase}
 */
@ThreadSafe
public class MigrateVersion145CompactLinesExternalAnalysisResults extends MigrateVersion145CompactLinesBase {

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		// Applies the CompactLines migration to the external-analysis-results store.
		return "external-analysis-results";
	}
}
