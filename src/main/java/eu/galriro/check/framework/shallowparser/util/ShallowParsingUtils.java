package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for working with the entities of shallow parsers: classifying entities,
 * collecting statements and measuring their nesting, and the marker for parse log messages.
 */
public class ShallowParsingUtils {

	/**
	 * The marker of log events that are parse log entries. Such events carry a
	 * {@link ParseLogMessage}.
	 */
	public static final Marker PARSE_LOG_ENTRY_MARKER = MarkerManager.getMarker("PARSE_LOG_ENTRY");

	/** The sub types of method entities that are lambdas or other anonymous functions. */
	private static final Set<String> LAMBDA_SUB_TYPES = Set.of("lambda", "anonymous function", "anonymous method");

	/**
	 * The sub types of statements that are parts of a branching statement (if-chains, switches and
	 * try statements).
	 */
	private static final Set<String> BRANCHING_SUB_TYPES = Set.of("if", "else if", "elseif", "elif", "elsif", "else",
			"switch", "case", "default", "try", "catch", "finally");

	/** Constructor. */
	private ShallowParsingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the entity is a lambda or another anonymous function. */
	public static boolean isLambdaMethod(@Nullable ShallowEntity entity) {
		return entity != null && entity.getType() == EShallowEntityType.METHOD
				&& LAMBDA_SUB_TYPES.contains(entity.getSubtype());
	}

	/** Returns whether the entity is a loop statement. */
	public static boolean isLoop(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT
				&& SubTypeNames.LOOP_SUB_TYPE_NAMES.contains(entity.getSubtype());
	}

	/**
	 * Returns whether the entity is a part of a branching statement: an if, else if or else
	 * branch, a switch or one of its labels, or a try, catch or finally block.
	 */
	public static boolean isSubpartOfBranchingStatement(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && BRANCHING_SUB_TYPES.contains(entity.getSubtype());
	}

	/** Returns whether the entity is a constructor (or constructor declaration) in C++. */
	public static boolean isCppConstructor(ELanguage language, ShallowEntity entity) {
		return language == ELanguage.CPP && entity.getType() == EShallowEntityType.METHOD
				&& (entity.getSubtype().equals("constructor") || entity.getSubtype().equals("constructor declaration"));
	}

	/**
	 * Returns whether the entity is a C++ constructor with a member initializer list, i.e. whose
	 * header contains a colon.
	 */
	public static boolean isConstructorWithInitializerList(ELanguage language, ShallowEntity entity) {
		return isCppConstructor(language, entity)
				&& TokenStreamUtils.firstTokenMatching(entity.ownStartTokens(), ETokenType.COLON) != -1;
	}

	/**
	 * Returns the innermost method entity among the given entities (and their descendants) that
	 * covers the given offset region, if any.
	 */
	public static Optional<ShallowEntity> getMethod(List<ShallowEntity> entities, OffsetBasedRegion region) {
		ShallowEntity result = null;
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			if (!method.isEmpty() && method.getStartOffset() <= region.getStart()
					&& method.getEndOffset() >= region.getEnd()) {
				result = method;
			}
		}
		return Optional.ofNullable(result);
	}

	/**
	 * Returns the tokens that name PHP variables ("$name") among the given tokens, without the
	 * pseudo variable "$this".
	 */
	public static List<IToken> extractVariableNameTokens(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.IDENTIFIER && token.getText().startsWith("$")
					&& !token.getText().equals("$this")) {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Returns the statement together with the siblings that continue it (e.g. the "else" branches
	 * of an "if" or the "catch" and "finally" blocks of a "try").
	 */
	public static List<ShallowEntity> getCompleteStatement(ShallowEntity statement) {
		List<ShallowEntity> result = new ArrayList<>();
		ShallowEntity current = statement;
		result.add(current);
		while (current.isContinued()) {
			current = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(current);
			if (current == null) {
				break;
			}
			result.add(current);
		}
		return result;
	}

	/**
	 * Returns the type entities among the given entities (and their descendants) whose lines
	 * contain the lines from start to end line (1-based, inclusive), outermost first.
	 */
	public static List<ShallowEntity> getClassEntities(List<ShallowEntity> entities, int startLine, int endLine) {
		return ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() <= startLine
						&& entity.getEndLine() >= endLine);
	}

	/** Returns the names of the attributes that are direct children of the given type entities. */
	public static List<String> getClassAttributes(List<ShallowEntity> classEntities) {
		List<String> result = new ArrayList<>();
		for (ShallowEntity classEntity : classEntities) {
			for (ShallowEntity attribute : classEntity.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
				if (attribute.getName() != null) {
					result.add(attribute.getName());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the statement entities of the given entity: the entity itself if it is a statement
	 * and all statements nested in it, in pre-order.
	 */
	public static List<ShallowEntity> getStatements(ShallowEntity entity) {
		return ShallowEntityTraversalUtils.listEntitiesOfType(List.of(entity), EShallowEntityType.STATEMENT);
	}

	/**
	 * Returns the maximal nesting depth of the given statements: 0 for no statements, 1 if none of
	 * them contains nested statements, and so on.
	 */
	public static int getNestingDepth(List<ShallowEntity> statements) {
		int depth = 0;
		for (ShallowEntity statement : statements) {
			depth = Math.max(depth, 1 + getNestingDepth(statement.getChildrenOfType(EShallowEntityType.STATEMENT)));
		}
		return depth;
	}

	/**
	 * Returns the nesting area of the given statements: the sum of the nesting depths of the
	 * statements and all statements nested in them, where the given statements have depth 1.
	 */
	public static int getNestingArea(List<ShallowEntity> statements) {
		return getNestingArea(statements, 1);
	}

	/** Returns the nesting area of the statements, which have the given depth. */
	private static int getNestingArea(List<ShallowEntity> statements, int depth) {
		int area = 0;
		for (ShallowEntity statement : statements) {
			area += depth + getNestingArea(statement.getChildrenOfType(EShallowEntityType.STATEMENT), depth + 1);
		}
		return area;
	}

	/**
	 * Returns the number of lines between the preceding code token and the entity, which are
	 * blank or hold comments only (the entities are parsed from tokens without comments).
	 */
	public static int getNumberOfBlankLinesOrCommentsBefore(ShallowEntity entity) {
		List<IToken> tokens = entity.getAllTokensOfFile();
		int startLine = tokens.get(entity.getStartTokenIndex()).getLineNumber();
		if (entity.getStartTokenIndex() == 0) {
			return startLine;
		}
		return Math.max(0, startLine - getEndLineNumber(tokens.get(entity.getStartTokenIndex() - 1)) - 1);
	}

	/**
	 * Returns the number of lines between the entity and the subsequent code token, which are blank
	 * or hold comments only (0 if no code follows).
	 */
	public static int getNumberOfBlankLinesOrCommentsAfter(ShallowEntity entity) {
		List<IToken> tokens = entity.getAllTokensOfFile();
		if (entity.getEndTokenIndex() >= tokens.size() || entity.isEmpty()) {
			return 0;
		}
		int endLine = getEndLineNumber(tokens.get(entity.getEndTokenIndex() - 1));
		return Math.max(0, tokens.get(entity.getEndTokenIndex()).getLineNumber() - endLine - 1);
	}

	/** Returns the 0-based line in which the token ends. */
	private static int getEndLineNumber(IToken token) {
		return token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count();
	}

	/**
	 * Returns whether the entities contain a "break" or "continue" statement that refers to a
	 * loop (or, for "break", a switch) outside of the entities. Nested methods and types are not
	 * searched.
	 */
	public static boolean containsLoopReferenceWithoutLoop(List<ShallowEntity> entities) {
		return containsLoopReferenceWithoutLoop(entities, false, false);
	}

	/**
	 * Returns whether the entities contain a "break" or "continue" statement outside of a loop or
	 * switch within them; the flags tell whether the entities are already within one.
	 */
	private static boolean containsLoopReferenceWithoutLoop(Collection<ShallowEntity> entities, boolean inLoop,
			boolean inSwitch) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() != EShallowEntityType.STATEMENT) {
				continue;
			}
			List<IToken> tokens = entity.ownStartTokens();
			if (!tokens.isEmpty()) {
				ETokenType first = tokens.get(0).getType();
				if (first == ETokenType.CONTINUE && !inLoop || first == ETokenType.BREAK && !inLoop && !inSwitch) {
					return true;
				}
			}
			if (containsLoopReferenceWithoutLoop(entity.getChildren(), inLoop || isLoop(entity),
					inSwitch || entity.getSubtype().equals("switch"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the texts of the expressions returned by "return" statements among the entities and
	 * the statements nested in them (not those of nested methods and types).
	 */
	public static Set<String> getReturnParameters(List<ShallowEntity> entities) {
		Set<String> result = new LinkedHashSet<>();
		collectReturnParameters(entities, result);
		return result;
	}

	/** Adds the returned expressions of the statements to the result. */
	private static void collectReturnParameters(Collection<ShallowEntity> entities, Set<String> result) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() != EShallowEntityType.STATEMENT) {
				continue;
			}
			List<IToken> tokens = entity.ownStartTokens();
			if (!tokens.isEmpty() && tokens.get(0).getType() == ETokenType.RETURN) {
				List<IToken> expression = TokenStreamUtils.removeAtEnd(tokens.subList(1, tokens.size()),
						ETokenType.SEMICOLON);
				if (!expression.isEmpty()) {
					result.add(TokenStreamTextUtils.concatTokenTexts(expression));
				}
			}
			collectReturnParameters(entity.getChildren(), result);
		}
	}
}
