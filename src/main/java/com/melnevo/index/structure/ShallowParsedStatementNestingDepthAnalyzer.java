package com.melnevo.index.structure;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;

/** Computes the maximal nesting depth of the statements of each method. */
public class ShallowParsedStatementNestingDepthAnalyzer extends ShallowParsedMetricAnalyzerBase {

	/** The metric identifier, which is also the finding group. */
	private static final String METRIC_NAME = "Nesting Depth";

	@Override
	protected String getMetricName() {
		return METRIC_NAME;
	}

	@Override
	protected String getValueFindingProperty() {
		return "Depth";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element, List<ShallowEntity> entities) {
		for (ShallowEntity method : ShallowEntityTraversalUtils.listMethodsNonRecursive(entities)) {
			List<IToken> tokens = method.includedTokens();
			if (tokens.isEmpty()) {
				continue;
			}
			int depth = ShallowParsingUtils.getNestingDepth(method.getChildrenOfType(EShallowEntityType.STATEMENT));
			reportMetricValueForFilteredTokenRegion(depth, tokens.getFirst(), tokens.getLast());
		}
	}

	/** Returns the finding type id for the metric of this analyzer. */
	public static String getFindingTypeId() {
		return getFindingTypeId(METRIC_NAME);
	}
}
