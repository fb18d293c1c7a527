package com.melnevo.index.query;

import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.ExpectedTypeNotFoundException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Replaces any issues query reference of the form "issue_query(<issueQueryName>, <issueFieldName>)" with the issue
 * field values of all issues matching the query with the given name.
 */
public class IssueQueryReferencePreprocessor implements IQueryPreprocessor {

	private static final EQueryTokenType ISSUE_QUERY_KEYWORD = EQueryTokenType.ISSUE_QUERY;
	/** The expected format of the query reference. Literals are wildcards. */
	private static final List<EQueryTokenType> EXPECTED_FORMAT = List.of(ISSUE_QUERY_KEYWORD, EQueryTokenType.PAREN_OPEN,
			EQueryTokenType.LITERAL, EQueryTokenType.COMMA, EQueryTokenType.LITERAL, EQueryTokenType.PAREN_CLOSE);
	private final QueryableEntityUtils.QueryContext context;

	/**
	 * Creates a preprocessor instance.
	 *
	 * @param context the query context to use for resolving names
	 */
	public IssueQueryReferencePreprocessor(QueryableEntityUtils.QueryContext context) {
		this.context = context;
	}

	/**
	 * Replaces every issue_query(...) part in the given query.
	 */
	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException {
		List<QueryToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ISSUE_QUERY_KEYWORD) {
				result.add(tokens.get(i));
				continue;
			}

			verifySyntax(tokens, i);

			QueryToken queryName = tokens.get(i + 2);
			QueryToken fieldName = tokens.get(i + 4);

			try {
				result.addAll(expandNamedQuery(queryName, fieldName, i));
				// Skips the remaining five tokens of the six-token pattern; the loop increment
				// covers the keyword itself.
				i += EXPECTED_FORMAT.size() - 1;
			} catch (StorageException e) {
				// Storage failures are reported as parsing errors naming the referenced query.
				throw new QueryParsingException("Failed to expand issue_query: " + queryName.getText(), e);
			}
		}

		return result;
	}

	/**
	 * Verifies that the given query has the correct syntax for an issue_query reference.
	 */
	private void verifySyntax(List<QueryToken> tokens, int index) throws QueryParsingException {
		// Ensures all six pattern tokens exist before indexing, so a truncated reference fails
		// with a message instead of an index error.
		if (tokens.size() < index + EXPECTED_FORMAT.size()) {
			// Reported at the last token, since the reference runs off the end of the query.
			throw new QueryParsingException("Expected a valid issue_query expression (e.g. issue_query(all, Requirements)), but did not receive a proper query. Expected format: issue_query(<issueQueryName>, <issueFieldName>)", CollectionUtils.getLast(tokens));
		}

		for (int i = 0; i < EXPECTED_FORMAT.size(); i++) {
			QueryToken token = tokens.get(index + i);
			EQueryTokenType expectedToken = EXPECTED_FORMAT.get(i);
			if (token.getType() != expectedToken) {
				throw new ExpectedTypeNotFoundException(expectedToken, token);
			}
		}
	}

	/**
	 * Expands the given issue_query into the respective values of the given field in brackets. In case query
	 * validation is requested, the brackets are empty.
	 */
	private List<QueryToken> expandNamedQuery(QueryToken queryNameToken, QueryToken fieldNameToken, int position) throws StorageException, QueryParsingException {
		List<QueryToken> result = new ArrayList<>();
		result.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", position));

		result.addAll(getQueryExpansion(queryNameToken, fieldNameToken, position,
				context.withQueryType(StoredQueryIndex.EStoredQueryType.ISSUE).withTimestamp(context.getEndTime())));
		result.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", position));
		return result;
	}

	/**
	 * Returns the values of the given field for all issues matching the given issue_query as literal tokens. In case
	 * query validation is requested, an empty list is returned.
	 */
	private static List<QueryToken> getQueryExpansion(QueryToken queryNameToken, QueryToken fieldNameToken, int position, QueryableEntityUtils.QueryContext issueContext) throws StorageException, QueryParsingException {
		StoredQueryDescriptor query = getQuery(queryNameToken, issueContext);
		// The field is checked before any query runs, so unknown fields are reported even when
		// only validating.
		verifyFieldExists(fieldNameToken, issueContext);
		IssueHistoryIndex issueHistoryIndex = issueContext.projectStorageSystem().openProjectIndex(IssueHistoryIndex.class, null);
		// In validation mode this is empty and the expansion becomes "[]".
		List<String> matchingIssues = queryIssues(queryNameToken, issueContext, issueHistoryIndex, query);
		List<String> referencedValues = getReferencedValues(matchingIssues, fieldNameToken.getText(), issueHistoryIndex,
				issueContext.getEndTime());
		return referencedValues.stream().map(referencedValue -> new QueryToken(EQueryTokenType.LITERAL,
				referencedValue, position)).toList();

	}

	/**
	 * Queries the issue query index for the query with the given name.
	 */
	private static StoredQueryDescriptor getQuery(QueryToken queryNameToken, QueryableEntityUtils.QueryContext issueContext) throws QueryParsingException, StorageException {
		String queryName = queryNameToken.getText();
		return issueContext.queryIndex().getQuery(queryName)
				.orElseThrow(() -> new QueryParsingException("Issue query \"" + queryName + "\" does not exist.", queryNameToken));
	}

	private static @NonNull List<String> queryIssues(QueryToken queryName, QueryableEntityUtils.QueryContext issueContext, IssueHistoryIndex issueHistoryIndex, StoredQueryDescriptor query) throws QueryParsingException, StorageException {
		if (issueContext.onlyQueryValidation()) {
			// Skip query execution when only validating the query
			return Collections.emptyList();
		}

		try {
			// Runs the stored query as an issue query and returns only matching IDs; compile
			// errors are reported at the query name token.
			return QueryEngine.selectIds(issueHistoryIndex, query.getQuery(), issueContext);
		} catch (QueryCompilationException e) {
			throw new QueryParsingException("Failed to compile issue_query: " + query.getQuery(), e, queryName);
		}
	}

	private static void verifyFieldExists(QueryToken fieldNameToken, QueryableEntityUtils.QueryContext issueContext) throws StorageException, QueryParsingException {
		UnmodifiableList<String> knownIssueFields =
				issueContext.projectStorageSystem().openProjectIndex(IssueHistoryIndex.class, null).getKnownColumns().getFirstList();

		String fieldName = fieldNameToken.getText();
		// Field names match case-insensitively against the known columns.
		if (knownIssueFields.stream().noneMatch(fieldName::equalsIgnoreCase)) {
			throw new QueryParsingException(
					"Unknown issue field \"%s\". Possible values: %s".formatted(fieldName, knownIssueFields),
					fieldNameToken);
		}
	}

	/**
	 * Returns the values of the given field for all issues matching the given IDs.
	 */
	private static List<@NonNull String> getReferencedValues(List<String> matchingIssues, String referencedField, IssueHistoryIndex issueHistoryIndex, long timestamp) throws StorageException {
		List<String> values = new ArrayList<>(matchingIssues.size());
		Function<MelnevoIssue, String> valueAccessor =
				issueHistoryIndex.getDescriber().getValueAccessor(referencedField);
		for (String issueId : matchingIssues) {
			MelnevoIssue issue = issueHistoryIndex.getById(issueId, timestamp);
			String value = valueAccessor.apply(issue);
			// Issues whose field is null or empty add no literal, so the list may be shorter than
			// the matching IDs.
			if (!StringUtils.isEmpty(value)) {
				values.add(value);
			}
		}
		return values;
	}
}
