package com.melnevo.index.resource;

import com.melnevo.core.findings.FindingsDeletionFilter;
import com.melnevo.index.resource.element_details.PartOfTestCodeDetail;
import com.melnevo.index.testcoverage.CppCoverageExclusionStrategy;
import com.melnevo.index.testcoverage.CsAnnotationCoverageExclusionStrategy;
import com.melnevo.index.testcoverage.ILanguageCoverageExclusionStrategy;
import com.melnevo.index.testcoverage.JsCoverageExclusionStrategy;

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
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Builder for {@link TokenElementLineInfo}.
 */
public class TokenElementLineInfoBuilder {

	/**
	 * Only these languages have a strategy; for any other language the lookup yields null and no
	 * lines are excluded. Both C++ variants share one strategy type.
	 */
	private static final Map<ELanguage, ILanguageCoverageExclusionStrategy> COVERAGE_EXCLUSION_STRATEGIES = Map
			.ofEntries(
					Map.entry(ELanguage.CPP, new CppCoverageExclusionStrategy()),
					Map.entry(ELanguage.CPP_MS_CLI, new CppCoverageExclusionStrategy()),
					Map.entry(ELanguage.CS, new CsAnnotationCoverageExclusionStrategy()),
					Map.entry(ELanguage.JAVASCRIPT, new JsCoverageExclusionStrategy()));

	/** Processes the given {@link TokenElementInfo} and builds a {@link TokenElementLineInfo}. */
	public static TokenElementLineInfo build(TokenElementInfo tokenElementInfo) {
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(tokenElementInfo.getText());
		// Test code is flagged only by the presence of a PartOfTestCodeDetail; its contents are
		// not read.
		boolean isTestCode = tokenElementInfo.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
		// The deletion filter is sized by the raw text length, so its offsets refer to the
		// unfiltered text.
		FindingsDeletionFilter findingsDeletionFilter = FindingsDeletionFilter
				.create(tokenElementInfo.getFilterDeletions(), tokenElementInfo.getText().length());

		return new TokenElementLineInfo(
				rawLineOffsetConverter,
				isTestCode,
				buildCoverageAdjustmentData(tokenElementInfo, rawLineOffsetConverter),
				findingsDeletionFilter
		);
	}

	/** Only visible for testing.  */
	@TestOnly
	public static CoverageAdjustmentData buildCoverageAdjustmentData(TokenElementInfo tokenElementInfo) {
		return buildCoverageAdjustmentData(tokenElementInfo, new LineOffsetConverter(tokenElementInfo.getText()));
	}

	/**
	 * Every line set produced here holds raw line numbers; entity and exclusion lines come from
	 * filtered text and go through the converter first.
	 */
	private static CoverageAdjustmentData buildCoverageAdjustmentData(TokenElementInfo tokenElementInfo, LineOffsetConverter rawLineOffsetConverter) {
		List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);
		Collection<ShallowEntity> coverableEntities = getCoverableEntities(entities);

		Function<Integer, Integer> filteredToRawLineConverter = getFilteredToRawLineConverter(tokenElementInfo, rawLineOffsetConverter);
		CompactLines rawCoverableLines = getCoverableLines(tokenElementInfo, coverableEntities, filteredToRawLineConverter);
		CompactLines excludedRawLines = getExcludedRawLines(tokenElementInfo, entities, filteredToRawLineConverter);
		// Exclusions win: a line both coverable and excluded ends up only in the excluded set,
		// which is passed on unchanged.
		rawCoverableLines.removeAll(excludedRawLines);

		List<LineBasedRegion> multilineStatements = getMultilineLeafStatements(coverableEntities, filteredToRawLineConverter);

		return new CoverageAdjustmentData(tokenElementInfo.getLanguage(), multilineStatements, rawCoverableLines, excludedRawLines);
	}

	/**
	 * Determines the raw line regions of all coverable entities whose own (non-synthetic) start tokens span more than
	 * one line.
	 */
	private static @NonNull List<LineBasedRegion> getMultilineLeafStatements(Collection<ShallowEntity> coverableEntities, Function<Integer, Integer> filteredToRawLineConverter) {
		List<LineBasedRegion> multiLineRegions = new ArrayList<>();
		for (ShallowEntity entity : coverableEntities) {
			// Ignore synthetic tokens that do not map to a line and must
			// lie in the body of whatever statement was indeed parsed
			// ("EOF" for dummy statements in case of top-level content parsing)
			List<IToken> ownStartTokens = CollectionUtils.filter(entity.ownStartTokens(), token -> !token.getType().isSynthetic());
			if (ownStartTokens.isEmpty()) {
				continue;
			}

			// In JavaScript for example, the tokenization of strings can begin in an earlier line
			// than where the string actually ends. Therefore, we need to adjust endLine below
			int startLine = ownStartTokens.getFirst().getLineNumber() + 1;
			IToken lastToken = Objects.requireNonNull(CollectionUtils.getLast(ownStartTokens));
			int endLine = lastToken.getLineNumber() + 1;
			if (lastToken.getType() == ETokenType.STRING_LITERAL) {
				String tokenText = lastToken.getText();
				// A multi-line string literal ends countLines(text) lines after its token line.
				// This can count one line more than the literal spans, which only makes the region
				// end later.
				endLine += StringUtils.countLines(tokenText);
			}

			// Conversion happens after the string adjustment because both ends are filtered-text
			// lines until now.
			startLine = filteredToRawLineConverter.apply(startLine);
			endLine = filteredToRawLineConverter.apply(endLine);

			// Statements that fall on a single raw line after mapping, for example because
			// filtered-out lines sat between the tokens, do not count as multi-line.
			if (startLine == endLine) {
				continue;
			}

			multiLineRegions.add(new LineBasedRegion(startLine, endLine));
		}
		return multiLineRegions;
	}

	/**
	 * For C++ and MS C++ files we use the Coverable Volume Filter for more accurate line coverage computation. The fact
	 * whether the filter is enabled or not is duplicated here in order to spare us the parsing in case of no line coverage adjustment is needed.
	 */
	public static @Nullable List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(TokenElementInfo elementInfo) {
		// Returns null when the element info has no preprocessor entities; callers must tolerate a
		// null list.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
			// Code coverage on "real" files handled by the CoverableLineUtils in a more accurate way
			try {
				return ShallowParserFactory.createParser(elementInfo.getLanguage()).parseTopLevel(elementInfo.getTokens());
			} catch (ShallowParserException e) {
				// A missing parser for a C++ language is treated as a programming error, not a
				// recoverable condition.
				throw new AssertionError("Expecting " + elementInfo.getLanguage() + " parser to be present!", e);
			}
		} else {
			// Otherwise use the shallow entities that include preprocessor tokens.
			return elementInfo.getShallowEntitiesWithPreprocessorTokens();
		}
	}

	private static @NonNull Collection<ShallowEntity> getCoverableEntities(@Nullable List<ShallowEntity> entities) {
		// With no entities there are no coverable lines and no multi-line statements.
		if (entities == null) {
			return Collections.emptyList();
		}
		List<ShallowEntity> shallowEntities = ShallowEntityTraversalUtils.listAllEntities(entities);
		return CoverableStatementUtils.filterNonCoverableStatements(shallowEntities);
	}

	private static CompactLines getCoverableLines(TokenElementInfo elementInfo, Collection<ShallowEntity> coverableEntities,
			Function<Integer, Integer> filteredToRawLineConverter) {
		// Mapping into a set merges filtered lines that convert to the same raw line.
		return new CompactLines(CollectionUtils.mapToSet(CoverableLineUtils.determineLinesFromEntities(elementInfo.getLanguage(), coverableEntities), filteredToRawLineConverter));
	}

	private static Function<Integer, Integer> getFilteredToRawLineConverter(TokenElementInfo elementInfo, LineOffsetConverter rawLineOffsetConverter) {
		// Without deletions filtered and raw text are identical, so the costly offset conversion
		// is skipped.
		if (elementInfo.getFilterDeletions().isEmpty()) {
			return Function.identity();
		}

		LineOffsetConverter filteredLineOffsetConverter = new LineOffsetConverter(elementInfo.getFilteredText());
		StringOffsetTransformer deletionTransformer = new StringOffsetTransformer(elementInfo.getFilterDeletions());
		// Filtered line to its start offset, then the offset before the deletions, then the raw
		// line of that offset. A filtered line starting at offset 40 after 12 deleted characters
		// maps to the raw line holding offset 52.
		return line -> rawLineOffsetConverter.getLine(deletionTransformer.getUnfilteredOffset(filteredLineOffsetConverter.getOffset(line)));
	}

	private static @NonNull CompactLines getExcludedRawLines(TokenElementInfo tokenElementInfo, List<ShallowEntity> entities,
			Function<Integer, Integer> filteredToRawLineConverter) {
		ILanguageCoverageExclusionStrategy strategy = COVERAGE_EXCLUSION_STRATEGIES.get(tokenElementInfo.getLanguage());
		if (strategy == null) {
			return new CompactLines();
		}

		// Excluded lines of the filtered text are mapped back to raw lines
		CompactLines excludedFilteredLines = strategy.computeExcludedFilteredLines(entities, tokenElementInfo.getTokens());
		CompactLines excludedRawLines = new CompactLines();
		for (int line : excludedFilteredLines) {
			excludedRawLines.add(filteredToRawLineConverter.apply(line));
		}
		return excludedRawLines;
	}
}
