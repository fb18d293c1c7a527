/*
 * Fills treemap hit statistics from a match list computed beforehand, instead of running the
 * search again. The constructor hands the metric strategy, history option, area index and treemap
 * parameters to the base builder. computeSearchCountValues then counts the listed hits for each
 * metric directory entry and packs them, with file and line totals, into a FilteredTreeMapWrapper.
 * getFilteredTokenString rebuilds a text from the tokens of selected classes, copying the gaps
 * between tokens only when whitespace is kept.
 */
package com.melnevo.service.search;

import com.google.common.collect.Lists;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.search.AdvancedCodeSearchService.CodeSearchMatchResult;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Code search treemap builder that uses a predefined list of results.
 */
public class AdvancedCodeSearchTreeMapBuilder extends CodeSearchTreemapBuilderBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TokenElementIndex tokenIndex;
	private final List<CodeSearchMatchResult> results;

	protected AdvancedCodeSearchTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption,
			int areaMetricIndex, int colorMetricIndex, Object colorMetricDefault, Color baseColor, String searchPattern,
			TokenElementIndex tokenIndex, boolean isColorGradationActive, List<CodeSearchMatchResult> results) {
		// The include and exclude patterns and the color settings are bundled into
		// MetricTreemapBuilderParameters for the base class.
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor),
				searchPattern, isColorGradationActive);
		this.tokenIndex = tokenIndex;
		this.results = results;
	}

	@Override
	protected FilteredTreeMapWrapper computeSearchCountValues(List<MetricDirectoryEntry> entries) throws StorageException {
		// Column positions are looked up by metric name in the schema. The first entry's Files
		// value is read as the total file count, so entries must not be empty.
		int filesIndex = metricDirectorySchemaSupplier.get().getValuePosition("Files");
		int locIndex = metricDirectorySchemaSupplier.get().getValuePosition("Lines of Code");
		int overallFiles = (int) entries.get(0).getDoubleValue(filesIndex);
		SearchHitData searchHitData = new SearchHitData();

		List<List<MetricDirectoryEntry>> batchedEntries = Lists.partition(entries, 500);
		for (List<MetricDirectoryEntry> entriesInBatch : batchedEntries) {
			List<String> cleanPaths = entriesInBatch.stream()
					.map(batchEntry -> ArchitectureMetricsUtils.removeArchitecturePathPrefix(batchEntry.getUniformPath()))
					.toList();
			// Token infos are read back by list position, so the i-th info is taken to belong to
			// the i-th entry of the batch.
			List<TokenElementInfo> tokenElementInfos = tokenIndex.getTokenElements(cleanPaths);

			for (int i = 0; i < entriesInBatch.size(); i++) {
				MetricDirectoryEntry entry = entriesInBatch.get(i);
				TokenElementInfo tokenElementInfo = tokenElementInfos.get(i);
				// Entries without token data are skipped, while all others are passed on even with
				// zero hits. The count scans the whole result list once per entry and compares
				// paths with the architecture prefix removed.
				if (tokenElementInfo != null) {
					int matchesCount = results.stream()
							.filter(r -> r.getUniformPath().equals(ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath())))
							.toList()
							.size();
					searchHitData.updateDataForPath(matchesCount, entry, locIndex);
				}
			}
		}

		return new FilteredTreeMapWrapper(
				searchHitData.affectedPaths,
				treemap,
				overallFiles,
				searchHitData.affectedLoc,
				searchHitData.affectedFiles,
				searchHitData.overallHits
		);
	}

	/**
	 * Returns a string containing the filtered token texts.
	 * The order of the tokens is preserved and a single token is represented by its raw text as per {@link IToken#getText()}.
	 *
	 * @param uniformPath  only used for logging purposes
	 * @param text         the raw file content
	 * @param tokens       list of {@link IToken}
	 * @param tokenClasses set of {@link ETokenClass} to keep
	 */
	protected static String getFilteredTokenString(String uniformPath, String text, List<IToken> tokens, Set<ETokenClass> tokenClasses) {
		if (tokens.isEmpty()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		// nextTokenOffset is the end of the previous token, whether kept or not, so only the gap
		// directly before a kept token is copied. Example: for text a = b with tokens at 0, 2 and
		// 4 and whitespace kept, the result is a = b. Dropping the class of the = token gives a b,
		// because the gap before the dropped token is lost.
		int nextTokenOffset = tokens.get(0).getOffset();
		for (IToken token : tokens) {
			if (tokenClasses.contains(token.getType().getTokenClass())) {
				// if keeping the whitespaces, copy the text between two tokens
				if (tokenClasses.contains(ETokenClass.WHITESPACE) && isValidRange(uniformPath, text, nextTokenOffset,
						token.getOffset())) {
					builder.append(text, nextTokenOffset, token.getOffset());
				}
				builder.append(token.getText());
			}
			nextTokenOffset = token.getEndOffset() + 1;
		}
		return builder.toString();
	}

	private static boolean isValidRange(String uniformPath, String text, int start, int end) {
		// A bad range would make StringBuilder.append throw. Instead, the gap is skipped with a
		// warning and the token text is still appended.
		if (start >= 0 && start <= end && end <= text.length()) {
			return true;
		}

		LOGGER.warn("Found invalid range while processing " + uniformPath + ": " + start + " - " + end);
		return false;
	}
}
