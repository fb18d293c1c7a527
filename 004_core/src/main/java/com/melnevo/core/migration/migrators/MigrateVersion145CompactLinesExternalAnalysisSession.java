package com.melnevo.core.migration.migrators;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * External analysis session migrator. See: {@link MigrateVersion145CompactLinesBase}
 */
@ThreadSafe
public class MigrateVersion145CompactLinesExternalAnalysisSession extends MigrateVersion145CompactLinesBase {

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		// Applies the CompactLines migration to the external-analysis-session store.
		return "external-analysis-session";
	}
}
