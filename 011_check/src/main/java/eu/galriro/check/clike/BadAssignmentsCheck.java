package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Check for bad assignments in conditions
 *
 */
@Check(id = "cqse-bad-assignments", languages = { ELanguage.JAVA, ELanguage.XTEND, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class BadAssignmentsCheck extends CheckImplementationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String CHECK_NAME = "Bad assignments";

	public static final Set<String> SIMPLE_CONDITION_SUBTYPES = Set.of("while", "if", "else if", "elseif");

	@CheckOption(name = "Bad assignments: Allow variable initialization in conditions", description = "Whether variables initializations inside conditional statements should be allowed or not.")
	private boolean allowVariableInitializationsInConditions = false;

	/**
	 * @see ICheckInstance#execute()
	 */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			if (SIMPLE_CONDITION_SUBTYPES.contains(statement.getSubtype())) {
				List<IToken> tokens = statement.ownStartTokens();
				// Only the first "=" in the condition is considered; a later assignment is missed
				// if the first one is filtered.
				int equalSignIndex = TokenStreamUtils.firstTokenMatchingIndexPredicate(tokens, 0,
						(index, conditionTokens1) -> conditionTokens1.get(index).getType() == ETokenType.EQ);
				if (equalSignIndex == -1) {
					continue;
				}
				if (isFiltered(statement, tokens, equalSignIndex)) {
					continue;
				}
				buildFinding("Avoid assignments in `" + statement.getSubtype() + "` statements",
						buildLocation().forEntityFirstLine(statement)).createAndStore();
			} else if ("for".equals(statement.getSubtype())) {
				List<IToken> tokens = statement.ownStartTokens();
				// Only the tokens between the first two semicolons, the loop condition, are
				// inspected, so assignments in the initializer or update parts are allowed.
				List<IToken> conditionTokens = TokenStreamUtils.tokensBetween(tokens, ETokenType.SEMICOLON,
						ETokenType.SEMICOLON);
				if (TokenStreamUtils.count(conditionTokens, ETokenType.EQ) > 0) {
					buildFinding("Avoid assignments in condition of `" + statement.getSubtype() + "` statements",
							buildLocation().forEntityFirstLine(statement)).createAndStore();
				}
			}
		}
	}

	/**
	 * @return <code>true</code> if statement must be filtered.
	 */
	private boolean isFiltered(ShallowEntity statement, List<IToken> tokens, int equalSignIndex) {
		// Objective-C init assignments are always filtered, while definitions are filtered only
		// when the option allows them.
		return (allowVariableInitializationsInConditions && isVariableDefinition(tokens, equalSignIndex)) ||
				isObjectiveCInitFunctionAssignment(statement, tokens, equalSignIndex);
	}

	/**
	 * Checks if the statement is a variable definition or reference.
	 *
	 * This is not supposed to find every possible definition in every possible
	 * scenario (e.g., with macros); this is heuristic and intended to slightly
	 * improve the NORMAL user experience around this code rule. For now, just check
	 * if there are two identifiers/keywords before the equals.
	 */
	private static boolean isVariableDefinition(List<IToken> tokens, int equalSignIndex) {
		// The token directly before "=" is the variable name, so the search for a type name starts
		// two tokens back.
		int indexOfPossibleTypeName = equalSignIndex - 2;
		for (; indexOfPossibleTypeName >= 0; indexOfPossibleTypeName--) {
			ETokenType typeOfPossibleTypeNameToken = tokens.get(indexOfPossibleTypeName).getType();
			// Pointer and reference markers may sit between the type and the name, so they are
			// skipped; any other token decides the result.
			if (typeOfPossibleTypeNameToken.equals(ETokenType.MULT)
					|| typeOfPossibleTypeNameToken.equals(ETokenType.AND)) {
				// in case of something like:
				// Foo* bar = ...
				// we can ignore the asterisk (*)
				continue;
			}

			// any other case than the ignored cases above.
			return typeOfPossibleTypeNameToken.isIdentifier() || typeOfPossibleTypeNameToken.isKeyword();
		}
		// Reached when only pointer or reference markers, or nothing, precede the name, so it does
		// not count as a definition.
		return false;
	}

	/**
	 * Returns <code>true</code> for Objective-C init assignments like
	 * <code>if (self = [super init])</code>, which are filtered out.
	 */
	private boolean isObjectiveCInitFunctionAssignment(ShallowEntity statement, List<IToken> tokens,
			int equalSignIndex) {
		if (context.getLanguage().isObjectiveCOrObjectiveCpp() && statement.getSubtype().equals("if")) {
			// The pattern needs one token before "=" and two after it; a condition that ends early
			// is logged and reported rather than risking an index error.
			if (equalSignIndex - 1 < 0 || equalSignIndex + 1 >= tokens.size() || equalSignIndex + 2 >= tokens.size()) {
				LOGGER.error("The {} file {} has an unknown 'if' construct in line {}. This indicates a parser problem.",
						context.getLanguage(), context.getUniformPath(), statement.getStartLine());
				return false;
			}
			IToken tokenBeforeEquals = tokens.get(equalSignIndex - 1);
			IToken firstTokenAfterEqual = tokens.get(equalSignIndex + 1);
			IToken secondTokenAfterEqual = tokens.get(equalSignIndex + 2);
			// Matches "self = [self ..." or "self = [super ..." only; any other receiver is still
			// reported.
			return tokenBeforeEquals.getType() == ETokenType.SELF &&
					firstTokenAfterEqual.getType() == ETokenType.LBRACK
					&& EnumSet.of(ETokenType.SELF, ETokenType.SUPER).contains(secondTokenAfterEqual.getType());
		}
		return false;
	}

}
