package eu.galriro.check.abap;

import com.google.common.base.Enums;
import com.google.common.base.Optional;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for reporting of certain critical statements.
 */
public abstract class CriticalStatementsCheckBase extends CheckImplementationBase {

	/** {@link Logger} instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Whitespace pattern matching one or more whitespaces, tabs and line breaks. */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

	/** Map from subtype string to a list of start tokens for statements which match this subtype. */
	private final Map<String, List<ETokenType[]>> subTypeToTokensMap = new HashMap<>();

	@Override
	public void execute() throws CheckException {
		Set<String> targetSubtypes = parseStatementsOption();

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if (targetSubtypes.contains(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	/**
	 * Parses the given option string and returns the subtypes of entities that the entered keywords represent, i.e.,
	 * the statement types that correspond to the entered keyword(s).
	 * <p>
	 * If a statement consists of more than one keyword (e.g., 'generate report') a corresponding entry is added to
	 * {@link #subTypeToTokensMap}.
	 */
	private Set<String> parseStatementsOption() {
		Set<String> subtypes = new HashSet<>();

		Iterator<String> iterator = getStatements().iterator();
		while (iterator.hasNext()) {
			// Each entry is trimmed and split on whitespace, so extra spaces or line breaks
			// between keywords do not matter.
			String[] keywords = WHITESPACE_PATTERN.split(iterator.next().trim());
			// A blank entry gives an empty first keyword and is skipped.
			if (StringUtils.isEmpty(keywords[0])) {
				continue;
			}

			String subType = LanguageFeatureParser.ABAP.normalizeVariable(keywords[0]);
			// The `EXEC` keyword maps to the parser's `native SQL` subtype rather than to its own
			// name.
			if (subType.equals("exec")) {
				subType = "native SQL";
			}

			subtypes.add(subType);

			// Single-keyword entries need no token sequence, because matching the subtype alone
			// identifies the statement.
			if (keywords.length > 1) {
				addToSubTypesToTokensMap(subType, keywords);
			}
		}

		return subtypes;
	}

	/**
	 * Adds an entry for the array of {@link ETokenType} which correspond to the given keywords to
	 * {@link #subTypeToTokensMap}.
	 */
	private void addToSubTypesToTokensMap(String subType, String[] keywords) {
		ETokenType[] tokenTypes = new ETokenType[keywords.length];
		for (int i = 0; i < keywords.length; i++) {
			// Keywords map to token-type names by upper-casing and turning hyphens into
			// underscores, so `EDITOR-CALL` becomes `EDITOR_CALL`.
			String userInputType = keywords[i].toUpperCase().replace('-', '_');
			Optional<ETokenType> tokenType = Enums.getIfPresent(ETokenType.class, userInputType);

			// If any keyword is unknown, the whole sequence is dropped. The subtype stays in the
			// target set, though, so processEntity may still report it by subtype if no other
			// sequence is registered.
			if (!tokenType.isPresent()) {
				LOGGER.error(getTokenTypeNotFoundErrorMessage(userInputType, keywords));
				return;
			}

			tokenTypes[i] = tokenType.get();
		}

		// One subtype can hold several sequences, for example `GENERATE REPORT` and `GENERATE
		// DYNPRO`.
		List<ETokenType[]> tokenTypesForEntitySubtype = subTypeToTokensMap.computeIfAbsent(subType, key -> new ArrayList<>());

		tokenTypesForEntitySubtype.add(tokenTypes);
	}

	private String getTokenTypeNotFoundErrorMessage(String userInputType, String[] keywords) {
		String statement = String.join(" ", keywords);
		return "Keyword '" + userInputType + "' is not known. Skipping statement '" + statement + "'!";
	}

	/** Process the given shallow entity, i.e., report a finding if necessary. */
	private void processEntity(ShallowEntity entity) throws CheckException {
		String subType = entity.getSubtype();
		String statement = "";
		// If the subtype has registered sequences, the statement must start with one of them;
		// otherwise the subtype alone is enough.
		if (subTypeToTokensMap.containsKey(subType)) {
			List<ETokenType[]> possibleStartTokens = subTypeToTokensMap.get(subType);

			boolean entityMatchesCriticalStatement = false;
			for (ETokenType[] startTokens : possibleStartTokens) {
				if (TokenStreamUtils.startsWith(entity.ownStartTokens(), startTokens)) {
					entityMatchesCriticalStatement = true;
					// The message uses the first matching sequence in insertion order.
					statement = StringUtils.concat(startTokens, " ");
					break;
				}
			}
			if (!entityMatchesCriticalStatement) {
				return;
			}
		} else {
			statement = subType.toUpperCase();
		}

		statement = buildStatementNameForEdgeCase(statement);

		buildFinding(getFindingsMessage() + MarkupUtils.formatAsSourceCode(statement),
				buildLocation().forEntity(entity)).createAndStore();
	}

	/** Converts `SYNTAX_CHECK` to `SYNTAX-CHECK` in order to generate a reasonable message. */
	private String buildStatementNameForEdgeCase(String statement) {
		// Token-type names use underscores, so the hyphen is restored for the message.
		if (statement.contains("SYNTAX_CHECK")) {
			return statement.replace('_', '-');
		}
		return statement;
	}

	/** @see {@link CriticalStatementsCheck#criticalStatements} */
	protected abstract Set<String> getStatements();

	/**
	 * Returns the message that should be added to all created findings.
	 */
	protected abstract String getFindingsMessage();
}
