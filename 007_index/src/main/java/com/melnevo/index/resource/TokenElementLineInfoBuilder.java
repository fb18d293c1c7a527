package com.melnevo.index.resource;

import com.melnevo.index.resource.element_details.PartOfTestCodeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/** Builds a {@link TokenElementLineInfo} from a {@link TokenElementInfo}. */
public class TokenElementLineInfoBuilder {

	/** Builds a {@link TokenElementLineInfo} for the given {@link TokenElementInfo}. */
	public static TokenElementLineInfo build(TokenElementInfo tokenElementInfo) {
		// Entities are null when no reparse happens and the element stores no preprocessor-token
		// entities; the helpers below then yield no coverable lines and no multiline regions.
		List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);
		Collection<ShallowEntity> coverableEntities = getCoverableEntities(entities);
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(tokenElementInfo.getText());

		// Every line number leaving this builder must be a raw line, so each filtered line
		// computed below passes through this converter before it is stored.
		Function<Integer, Integer> filteredToRawLineConverter = getFilteredToRawLineConverter(tokenElementInfo,
				rawLineOffsetConverter);

		// Compute raw coverable line numbers and excluded raw line numbers
		Set<Integer> rawCoverableLines = getCoverableLines(tokenElementInfo, coverableEntities,
				filteredToRawLineConverter);
		List<Integer> excludedRawLines = getExcludedRawLines(tokenElementInfo, entities, filteredToRawLineConverter);

		// The exclusion runs after both sets are in raw lines; comparing filtered lines against
		// raw lines would remove the wrong lines whenever filter deletions exist.
		CollectionUtils.removeAll(rawCoverableLines, excludedRawLines);

		List<LineBasedRegion> multilineStatements = getMultilineStatements(coverableEntities,
				filteredToRawLineConverter);

		boolean isTestCode = tokenElementInfo.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();

		return new TokenElementLineInfo(multilineStatements, rawLineOffsetConverter, rawCoverableLines,
				tokenElementInfo.getLanguage(), excludedRawLines, isTestCode);

	}

	/**
	 * Returns the start/end line for every multiline statement.
	 */
	private static @NonNull List<LineBasedRegion> getMultilineStatements(
			Collection<ShallowEntity> coverableEntities,
			Function<Integer, Integer> filteredToRawLineConverter) {
		List<LineBasedRegion> multiLineRegions = new ArrayList<>();

		for (ShallowEntity entity : coverableEntities) {
			List<IToken> ownStartTokens = CollectionUtils.filter(entity.ownStartTokens(),
					T -> !T.getType().isSynthetic());
			if (ownStartTokens.isEmpty()) {
				continue;
			}

			// Token line numbers are zero-based and the converters work on one-based lines, so one
			// is added; a token on line 0 gives line 1.
			int startLine = ownStartTokens.get(0).getLineNumber() + 1;

			IToken lastToken = Objects.requireNonNull(CollectionUtils.getLast(ownStartTokens));
			int endLine = lastToken.getLineNumber() + 1;
			if (lastToken.getType() == ETokenType.STRING_LITERAL) {

				// A trailing string literal extends the statement by the lines it spans
				String tokenText = lastToken.getText();
				// A string token on line 4 whose text holds two line breaks ends two lines
				// further, at line 6 one-based after counting its extra lines.
				endLine += StringUtils.countLines(tokenText);
			}

			// Map filtered line numbers back to raw line numbers
			startLine = filteredToRawLineConverter.apply(startLine);
			// Start and end are converted separately, so a statement that looks multi-line in
			// filtered text can collapse to one raw line and then be dropped below.
			endLine = filteredToRawLineConverter.apply(endLine);

			// ignore single-line statements
			if (startLine == endLine) {
				continue;
			}

			multiLineRegions.add(new LineBasedRegion(startLine, endLine));
		}

		return multiLineRegions;
	}

	/**
	 * Checks whether the {@link TokenElementInfo} requires new line coverage information based on a parse using a
	 * shallow parser and if yes provides it. Otherwise the stored shallow entities with preprocessor tokens are
	 * returned.
	 */
	public static @Nullable List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(
			TokenElementInfo elementInfo) {
		// A fresh parse of the plain tokens replaces the stored entities only for these two cases;
		// all other elements reuse the entities stored with preprocessor tokens.
		boolean mustReparse = CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())
				|| CoverableVolumeUtils.useCoverableLinesFromCoverageReports(elementInfo.getLanguage());
		if (!mustReparse) {
			return elementInfo.getShallowEntitiesWithPreprocessorTokens();
		}

		try {
			return ShallowParserFactory.createParser(elementInfo.getLanguage()).parseTopLevel(elementInfo.getTokens());
		} catch (ShallowParserException e) {
			// A missing parser for the language is treated as a programming error rather than a
			// recoverable condition.
			throw new AssertionError("Expecting " + elementInfo.getLanguage() + " parser to be present!", e);
		}
	}

	/**
	 * Returns all coverable statements from a token element by filtering the coverable lines from all statements in the
	 * tree represented by the given top level shallow entities.
	 */
	private static @NonNull Collection<ShallowEntity> getCoverableEntities(
			@Nullable List<ShallowEntity> entities) {
		if (entities == null) {
			return Collections.emptyList();
		}
		List<ShallowEntity> shallowEntities = ShallowEntityTraversalUtils.listAllEntities(entities);
		return CoverableStatementUtils.filterNonCoverableStatements(shallowEntities);
	}

	/**
	 * Determines the coverable lines for the given set of statements by determining all lines that any part of each
	 * statement uses.
	 */
	private static Set<Integer> getCoverableLines(TokenElementInfo elementInfo,
			Collection<ShallowEntity> coverableEntities, Function<Integer, Integer> filteredToRawLineConverter) {
		return CollectionUtils.mapToSet(
				CoverableLineUtils.determineLinesFromEntities(elementInfo.getLanguage(), coverableEntities),
				filteredToRawLineConverter);
	}

	/**
	 * Returns the function that converts a filtered line to a raw line, if filtering took place and returns the
	 * identity function if no filters have been applied as no line conversion needs to be performed.
	 */
	private static Function<Integer, Integer> getFilteredToRawLineConverter(TokenElementInfo elementInfo,
			LineOffsetConverter rawLineOffsetConverter) {
		// With no deletions the filtered and raw text have the same lines, so the identity avoids
		// building two extra offset converters.
		if (elementInfo.getFilterDeletions().isEmpty()) {
			return Function.identity();
		}

		LineOffsetConverter filteredLineOffsetConverter = new LineOffsetConverter(elementInfo.getFilteredText());
		StringOffsetTransformer deletionTransformer = new StringOffsetTransformer(
				elementInfo.getFilterDeletions());

		// A filtered line goes to its start offset in the filtered text, then back across the
		// deletions to a raw offset, then to the raw line holding that offset.
		return (line) -> rawLineOffsetConverter.getLine(
				deletionTransformer
						.getUnfilteredOffset(filteredLineOffsetConverter.getOffset(line)));
	}

	/**
	 * Returns a list of raw line numbers that are excluded from coverage if the {@link TokenElementInfo} is C++ code,
	 * else an empty list is returned.
	 */
	private static @NonNull List<Integer> getExcludedRawLines(TokenElementInfo tokenElementInfo,
			List<ShallowEntity> entities, Function<Integer, Integer> filteredToRawLineConverter) {
		// Only C++ has exclusion markers here; every other language gets an empty, mutable list.
		if (tokenElementInfo.getLanguage() == ELanguage.CPP) {
			return getCppExcludedRawLines(entities, tokenElementInfo.getTokens(), filteredToRawLineConverter);
		}

		return new ArrayList<>();
	}

	/**
	 * Computes the excluded lines for the given C/C++ element, based on CTC skip pragmas and LCOV exclusion markers.
	 */
	private static @NonNull List<Integer> getCppExcludedRawLines(Collection<ShallowEntity> coverableEntities,
			List<IToken> tokens, Function<Integer, Integer> filteredToRawLineConverter) {
		LineBasedCtcSkipPragmaFilter coverableLinesCtcFilter = new LineBasedCtcSkipPragmaFilter();
		ShallowEntityTraversalUtils.selectEntities(coverableEntities, coverableLinesCtcFilter);

		Set<Integer> excludedFilteredLines = CollectionUtils.unionSet(
				coverableLinesCtcFilter.getLinesInCtcSkip(), LcovExclusionFilter.computeExcludedLines(tokens, false));

		return CollectionUtils
				.map(excludedFilteredLines, filteredToRawLineConverter);
	}
}
