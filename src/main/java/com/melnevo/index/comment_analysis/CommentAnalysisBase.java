package com.melnevo.index.comment_analysis;

import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.LocationBuilderBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class of the analysis steps on the comments of source code, which store findings for the files of the content
 * delta; holds the comment handling they share.
 */
public abstract class CommentAnalysisBase extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * Returns the given tokens with each run of single-line comments on consecutive lines (e.g. a header written as
	 * several "//" lines) merged into one comment token, whose text holds the comments' texts joined by line breaks.
	 */
	public static List<IToken> unifyMultipleSingleLineComments(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			IToken previous = result.isEmpty() ? null : result.getLast();
			if (previous != null && token.getType() == ETokenType.END_OF_LINE_COMMENT
					&& previous.getType() == ETokenType.END_OF_LINE_COMMENT
					&& token.getLineNumber() == getLastLineNumber(previous) + 1) {
				result.set(result.size() - 1, previous.newToken(previous.getType(), previous.getOffset(),
						previous.getLineNumber(), previous.getText() + "\n" + token.getText(), previous.getOriginId()));
			} else {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns the number of the last line the given token covers. */
	protected static int getLastLineNumber(IToken token) {
		return token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count();
	}

	/** Returns a builder of the locations of findings in the given element, from offsets of its filtered text. */
	protected static LocationBuilderBase createLocationBuilder(TokenElementInfo element) {
		return new LocationBuilderBase(element.getUniformPath(), new StringOffsetTransformer(element.getFilterDeletions()),
				new LineOffsetConverter(element.getText()), new LineOffsetConverter(element.getFilteredText()),
				element.getLanguage());
	}

	/**
	 * Returns the location of the given comment token, which may be one merged from several line comments (whose text
	 * is shorter than the region it spans, so its lines are used); the whole file if the token lies outside the text.
	 */
	protected static ElementLocation getCommentLocation(IToken commentToken, LocationBuilderBase locationBuilder) {
		if (commentToken.getType() == ETokenType.END_OF_LINE_COMMENT && commentToken.getText().contains("\n")) {
			return locationBuilder.betweenLines(commentToken.getLineNumber() + 1, getLastLineNumber(commentToken) + 1)
					.<ElementLocation> map(location -> location).orElseGet(locationBuilder::forElement);
		}
		return locationBuilder.forToken(commentToken).<ElementLocation> map(location -> location)
				.orElseGet(locationBuilder::forElement);
	}
}
