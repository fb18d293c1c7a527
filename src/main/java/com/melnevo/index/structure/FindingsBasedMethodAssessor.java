package com.melnevo.index.structure;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Computes an assessment per file from the findings of a method metric analyzer: each method contributes its size
 * (lines or source lines of code) with the color of its finding, or green if it has none.
 */
public class FindingsBasedMethodAssessor {

	/** Whether the size of a method is measured in source lines of code rather than lines. */
	private final boolean slocBased;

	/** Constructor. */
	public FindingsBasedMethodAssessor(boolean slocBased) {
		this.slocBased = slocBased;
	}

	/** Computes the assessment of each element from the findings of the elements' methods. */
	public PairList<String, Serializable> computeAssessmentMetricValues(List<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) {
		PairList<String, Serializable> result = new PairList<>();
		for (TokenElementInfo element : elements) {
			Map<Integer, ETrafficLightColor> colorByStartLine = new HashMap<>();
			for (IndexFinding finding : findings.getCollectionOrEmpty(element.getUniformPath())) {
				ElementLocation location = finding.getLocation();
				if (location instanceof TextRegionLocation textRegion && finding.getAssessment() != null) {
					colorByStartLine.merge(textRegion.getRawStartLine(), finding.getAssessment(),
							FindingsBasedMethodAssessor::worseColor);
				}
			}
			Assessment assessment = new Assessment();
			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
			LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());
			for (ShallowEntity method : ShallowEntityTraversalUtils
					.listMethodsNonRecursive(element.getShallowEntitiesWithoutPreprocessorTokens())) {
				List<IToken> tokens = method.includedTokens();
				if (tokens.isEmpty()) {
					continue;
				}
				int rawStartLine = rawLineOffsetConverter
						.getLine(offsetTransformer.getUnfilteredOffset(tokens.getFirst().getOffset()));
				ETrafficLightColor color = colorByStartLine.getOrDefault(rawStartLine, ETrafficLightColor.GREEN);
				assessment.add(color, getSize(method));
			}
			result.add(element.getUniformPath(), assessment);
		}
		return result;
	}

	/** Returns the size of the method in lines or source lines of code. */
	private int getSize(ShallowEntity method) {
		if (slocBased) {
			return SLOCAnalyzer.countSloc(method.includedTokens());
		}
		return method.getEndLine() - method.getStartLine() + 1;
	}

	/** Returns the worse of the two colors (red before yellow before green). */
	private static ETrafficLightColor worseColor(ETrafficLightColor first, ETrafficLightColor second) {
		if (first == ETrafficLightColor.RED || second == ETrafficLightColor.RED) {
			return ETrafficLightColor.RED;
		}
		if (first == ETrafficLightColor.YELLOW || second == ETrafficLightColor.YELLOW) {
			return ETrafficLightColor.YELLOW;
		}
		return first;
	}
}
