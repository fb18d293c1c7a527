package com.melnevo.index.structure;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocationUtils;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class of metric analyzers that work on the shallow entities of the files and report values for token regions
 * (e.g. methods).
 */
public abstract class ShallowParsedMetricAnalyzerBase extends NumericMetricAnalyzerBase {

	/** Maps filtered offsets of the current element to raw offsets. */
	private StringOffsetTransformer offsetTransformer;

	/** Computes raw lines of the current element. */
	private LineOffsetConverter rawLineOffsetConverter;

	@Override
	protected final void calculateMetrics(TokenElementInfo element) {
		offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		rawLineOffsetConverter = new LineOffsetConverter(element.getText());
		calculateMetrics(element, element.getShallowEntitiesWithoutPreprocessorTokens());
	}

	/** Computes the metric for the element with the given shallow entities. */
	protected abstract void calculateMetrics(TokenElementInfo element, List<ShallowEntity> entities);

	/** Reports a value for the region from the first to the last token (offsets of the filtered text). */
	protected void reportMetricValueForFilteredTokenRegion(int value, IToken firstToken, IToken lastToken) {
		reportMetricValue(value, createLocation(firstToken, lastToken));
	}

	/** Creates the location of the region from the first to the last token in the current element. */
	protected TextRegionLocation createLocation(IToken firstToken, IToken lastToken) {
		return TextRegionLocationUtils.createTextRegionLocationForFilteredOffsets(
				getCurrentElement().getUniformPath(), firstToken.getOffset(), lastToken.getEndOffset(),
				offsetTransformer, rawLineOffsetConverter);
	}
}
