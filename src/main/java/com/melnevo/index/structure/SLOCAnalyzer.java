package com.melnevo.index.structure;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Analyzer that calculates the source lines of code (SLOC), i.e. the lines holding code other than comments. */
public class SLOCAnalyzer extends NumericMetricAnalyzerBase {

	/** The metric identifier, which is also the finding group. */
	private static final String METRIC_NAME = "SLOC";

	@Override
	protected String getMetricName() {
		return METRIC_NAME;
	}

	@Override
	protected String getValueFindingProperty() {
		return "Lines";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		if (LOCAnalyzer.isSkipped(element)) {
			return;
		}
		reportMetricValue(countSloc(element.getTokens()));
	}

	/** Returns the number of distinct lines that hold a token other than a comment. */
	static int countSloc(List<IToken> tokens) {
		Set<Integer> lines = new HashSet<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				continue;
			}
			int lineCount = (int) token.getText().chars().filter(character -> character == '\n').count();
			for (int line = token.getLineNumber(); line <= token.getLineNumber() + lineCount; line++) {
				lines.add(line);
			}
		}
		return lines.size();
	}
}
