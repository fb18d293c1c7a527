package com.melnevo.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Coverage-related data that is recalculated and stored together with a file ("adjusting it" for our needs).
 */
@IndexValueClass
public record CoverageAdjustmentData(ELanguage language, List<LineBasedRegion> multilineStatementRegions,
									 CompactLines rawCoverableLines, CompactLines excludedRawLines) implements Serializable {
	/**
	 * Stored together with a file, so any change to the record components must be matched by a new
	 * serialVersionUID to keep stored values readable.
	 */
	private static final long serialVersionUID = 1L;
}
