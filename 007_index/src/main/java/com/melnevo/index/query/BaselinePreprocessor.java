/*
 * Turns a baseline reference in a tokenized query into a single date literal. The base class finds
 * the keyword and calls insertReplacement at its index. The name after the keyword is looked up in
 * the project's baseline index, and that baseline's timestamp replaces the whole reference.
 */
package com.melnevo.index.query;

import com.melnevo.index.baseline.BaselineIndex;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Replaces the baseline part with the date of the given baseline.
 */
public class BaselinePreprocessor extends ReplacePreprocessorBase {

	private final ProjectStorageSystem projectStorageSystem;

	private static final String BASELINE_KEYWORD = "baseline";

	/**
	 * Creates preprocessor instance.
	 */
	public BaselinePreprocessor(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected String getKeyword() {
		return BASELINE_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) throws QueryParsingException, StorageException {
		// The name is read starting one token past the keyword.
		String baselineName = extractParameterName(tokens, index + 1, getKeyword());

		BaselineInfo baseline = getBaseline(baselineName);
		// An unknown name fails the whole query instead of yielding an empty or default date.
		if (baseline == null) {
			throw new QueryParsingException("Baseline \"" + baselineName + "\" is not defined.", tokens);
		}

		// The baseline timestamp is inserted as an ISO local date.
		result.add(new QueryToken(EQueryTokenType.LITERAL,
				DateTimeUtils.formatTimestamp(baseline.getTimestamp(), DateTimeFormatter.ISO_LOCAL_DATE),
				tokens.get(index).getPosition()));
		// The count goes back to the base class along with the added literal. The current-user
		// case returns 0, since it reads no tokens after its keyword.
		return 3;
	}

	private BaselineInfo getBaseline(String baseline) throws StorageException {
		// The index is opened again for every reference, so a query naming several baselines opens
		// it once per reference.
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		return baselineIndex.getBaseline(baseline);
	}
}
