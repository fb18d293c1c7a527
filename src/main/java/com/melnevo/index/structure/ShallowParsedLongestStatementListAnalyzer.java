package com.melnevo.index.structure;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Computes the length of each method: its lines, its source lines of code (lines with code other than comments) or its
 * number of statements. Methods whose name matches the ignore pattern are left out.
 */
public class ShallowParsedLongestStatementListAnalyzer extends LongestStatementListAnalyzerBase {

	/** Whether the length is measured in source lines of code. */
	private final boolean slocBased;

	/** Whether the length is measured in statements (takes precedence over {@link #slocBased}). */
	private final boolean statementBased;

	/** Methods whose name matches this pattern are left out. */
	private final Pattern ignoredMethodsPattern;

	/** Constructor. */
	public ShallowParsedLongestStatementListAnalyzer(boolean slocBased, boolean statementBased,
			Pattern ignoredMethodsPattern) {
		this.slocBased = slocBased;
		this.statementBased = statementBased;
		this.ignoredMethodsPattern = ignoredMethodsPattern;
	}

	@Override
	protected String getValueFindingProperty() {
		if (statementBased) {
			return "Statements";
		}
		return "Lines";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element, List<ShallowEntity> entities) {
		for (ShallowEntity method : ShallowEntityTraversalUtils.listMethodsNonRecursive(entities)) {
			List<IToken> tokens = method.includedTokens();
			if (tokens.isEmpty() || method.getName() != null
					&& ignoredMethodsPattern.matcher(method.getName()).matches()) {
				continue;
			}
			reportMetricValueForFilteredTokenRegion(computeLength(method), tokens.getFirst(), tokens.getLast());
		}
	}

	/** Computes the length of the method as configured. */
	private int computeLength(ShallowEntity method) {
		if (statementBased) {
			return ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT)
					.size();
		}
		if (slocBased) {
			return SLOCAnalyzer.countSloc(method.includedTokens());
		}
		return method.getEndLine() - method.getStartLine() + 1;
	}
}
