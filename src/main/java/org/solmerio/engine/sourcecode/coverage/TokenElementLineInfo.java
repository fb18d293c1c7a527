package org.solmerio.engine.sourcecode.coverage;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * The line related information of a source file that is needed to process its line coverage without loading the
 * file itself: the multi-line statements, the coverable lines, the lines excluded from coverage and a converter
 * between offsets and lines of the raw file content. All line numbers are 1-based lines of the raw content.
 */
public class TokenElementLineInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The regions of the statements that span more than one line. */
	private final ArrayList<LineBasedRegion> multilineStatementRegions;

	/** Converts between offsets and lines of the raw file content. */
	private final LineOffsetConverter rawLineOffsetConverter;

	/** The lines holding coverable statements. */
	private final CompactLines rawCoverableLines;

	/** The language of the file. */
	private final ELanguage language;

	/** The lines excluded from coverage (e.g. by exclusion markers in comments). */
	private final CompactLines excludedRawLines;

	/** Whether the file is test code. */
	private final boolean testCode;

	/** Constructor. */
	public TokenElementLineInfo(List<LineBasedRegion> multilineStatementRegions,
			LineOffsetConverter rawLineOffsetConverter, Collection<Integer> rawCoverableLines, ELanguage language,
			Collection<Integer> excludedRawLines, boolean testCode) {
		this.multilineStatementRegions = new ArrayList<>(multilineStatementRegions);
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		this.rawCoverableLines = new CompactLines(rawCoverableLines);
		this.language = language;
		this.excludedRawLines = new CompactLines(excludedRawLines);
		this.testCode = testCode;
	}

	/** See {@link #multilineStatementRegions}. */
	public List<LineBasedRegion> getMultilineStatementRegions() {
		return multilineStatementRegions;
	}

	/** See {@link #rawLineOffsetConverter}. */
	public LineOffsetConverter getRawLineOffsetConverter() {
		return rawLineOffsetConverter;
	}

	/** Returns the number of lines of the raw file content. */
	public int getLineCount() {
		return rawLineOffsetConverter.getLineCount();
	}

	/** See {@link #rawCoverableLines}. The returned set is the one held by this info. */
	public CompactLines getRawCoverableLines() {
		return rawCoverableLines;
	}

	/** See {@link #language}. */
	public ELanguage getLanguage() {
		return language;
	}

	/** See {@link #excludedRawLines}. */
	public CompactLines getExcludedRawLines() {
		return excludedRawLines;
	}

	/** See {@link #testCode}. */
	public boolean isTestCode() {
		return testCode;
	}
}
