package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.GcovLcovExclusionFilter;
import org.solmerio.lib.commons.collections.CompactLines;

/** Exclusion strategy to be used when computing test coverage for C++ code from GCOV. */
public class CppCoverageExclusionStrategy implements ILanguageCoverageExclusionStrategy {

	@Override
	public CompactLines computeExcludedFilteredLines(List<ShallowEntity> entities, List<IToken> tokens) {
		LineBasedCtcSkipPragmaFilter ctcFilter = new LineBasedCtcSkipPragmaFilter();
		// The filter acts only as the selection predicate and the selected list is discarded; it
		// records lines as it visits entities, so this call must run before getLinesInCtcSkip is
		// read.
		ShallowEntityTraversalUtils.selectEntities(entities, ctcFilter);

		CompactLines excludedLines = new CompactLines(ctcFilter.getLinesInCtcSkip());
		excludedLines.addAll(GcovLcovExclusionFilter.computeExcludedLines(tokens, false));
		return excludedLines;
	}

}
