package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Strategy to compute lines which should be excluded from code coverage metric
 * computation.
 */
public interface ILanguageCoverageExclusionStrategy {

	/**
	 * Returns the excluded lines for the given entities and tokens. All of these
	 * lines are not considered when computing the test coverage metric.
	 */
	CompactLines computeExcludedFilteredLines(List<ShallowEntity> entities, List<IToken> tokens);
}
