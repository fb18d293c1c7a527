package eu.galriro.check.framework.shallowparser.languages.cobol;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserRunBase;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shallow parser for COBOL. Sentences end with a period; within a sentence, a statement starts
 * with a verb (MOVE, PERFORM, IF, ...) and lasts until the next verb, the period or a scope
 * keyword (ELSE, WHEN, END-IF, END-EVALUATE, END-PERFORM, END-SEARCH). The parser recognises:
 * <ul>
 * <li>meta entities: "division" for each division (named by the word before DIVISION, e.g.
 * "PROCEDURE") and "section" for the sections of the identification, environment and data
 * divisions, whose sentences are each one "simple statement";</li>
 * <li>methods: "section" for the sections of the procedure division, named by the section
 * name;</li>
 * <li>statements: "paragraph" (named by the paragraph name, holding the statements up to the next
 * paragraph or section), "if"/"else" (consecutive siblings, the "if" continued if an "else"
 * follows, the END-IF belonging to the last), "evaluate" and "search" with their "when" children
 * ("WHEN OTHER" is named "other"), the inline "perform" (PERFORM UNTIL/VARYING/WITH/n TIMES ...
 * END-PERFORM) and "simple statement" for all others (EXEC ... END-EXEC is one statement).</li>
 * </ul>
 * The period ending a sentence belongs to the last statement of the sentence. Blocks without
 * their END keyword end at the period or at the scope keyword of an enclosing block.
 */
public class CobolShallowParser extends ShallowParserBase {

	/** The verbs, i.e. the token types that start a statement (NEXT only with SENTENCE). */
	private static final Set<ETokenType> VERBS = EnumSet.of(ETokenType.ACCEPT, ETokenType.ADD, ETokenType.ALTER,
			ETokenType.CALL, ETokenType.CANCEL, ETokenType.CLOSE, ETokenType.COMPUTE, ETokenType.CONTINUE,
			ETokenType.DELETE, ETokenType.DISPLAY, ETokenType.DIVIDE, ETokenType.EVALUATE, ETokenType.EXEC,
			ETokenType.EXIT, ETokenType.GO, ETokenType.GOBACK, ETokenType.IF, ETokenType.INITIALIZE,
			ETokenType.INSPECT, ETokenType.MERGE, ETokenType.MOVE, ETokenType.MULTIPLY, ETokenType.OPEN,
			ETokenType.PERFORM, ETokenType.READ, ETokenType.RELEASE, ETokenType.RETURN, ETokenType.REWRITE,
			ETokenType.SEARCH, ETokenType.SET, ETokenType.SORT, ETokenType.START, ETokenType.STOP,
			ETokenType.STRING, ETokenType.SUBTRACT, ETokenType.UNSTRING, ETokenType.WRITE);

	/** The keywords that end the statements of a block (and thus the statement before them). */
	private static final Set<ETokenType> SCOPE_TYPES = EnumSet.of(ETokenType.ELSE, ETokenType.WHEN,
			ETokenType.END_IF, ETokenType.END_EVALUATE, ETokenType.END_PERFORM, ETokenType.END_SEARCH);

	/** The token types after PERFORM that make it an inline PERFORM (with END-PERFORM). */
	private static final Set<ETokenType> INLINE_PERFORM_TYPES = EnumSet.of(ETokenType.UNTIL, ETokenType.VARYING,
			ETokenType.WITH);

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseEntities(List<IToken> tokens) {
		return new Run(tokens).parseFile();
	}

	/** One parse of a token list. */
	private static final class Run extends ShallowParserRunBase {

		/** Constructor. */
		private Run(List<IToken> tokens) {
			super(tokens);
		}

		/**
		 * Parses all tokens. Code before the first division (e.g. in a copybook) is parsed as data
		 * entries if it starts with a level number, else as procedure code.
		 */
		private List<ShallowEntity> parseFile() {
			int position = 0;
			while (position < tokens.size()) {
				if (isDivisionHeader(position)) {
					position = parseDivision(position);
				} else if (typeAt(position) == ETokenType.INTEGER_LITERAL) {
					position = parseDataBody(null, position);
				} else {
					position = parseProcedureBody(null, position);
				}
			}
			return topLevel;
		}

		/** Returns whether a division header ("PROCEDURE DIVISION ...") starts at the index. */
		private boolean isDivisionHeader(int index) {
			return typeAt(index + 1) == ETokenType.DIVISION;
		}

		/** Returns whether a section header ("name SECTION ...") starts at the index. */
		private boolean isSectionHeader(int index) {
			return typeAt(index) == ETokenType.IDENTIFIER && typeAt(index + 1) == ETokenType.SECTION;
		}

		/** Returns whether a paragraph header ("name.") starts at the index. */
		private boolean isParagraphHeader(int index) {
			ETokenType type = typeAt(index);
			return (type == ETokenType.IDENTIFIER || type == ETokenType.INTEGER_LITERAL)
					&& typeAt(index + 1) == ETokenType.DOT;
		}

		/** Returns the index after the first period at or after the index (or the end of the tokens). */
		private int afterPeriod(int index) {
			for (int i = index; i < tokens.size(); i++) {
				if (typeAt(i) == ETokenType.DOT) {
					return i + 1;
				}
			}
			return tokens.size();
		}

		/** Parses a division with its content and returns the position after it. */
		private int parseDivision(int position) {
			ShallowEntity division = create(null, EShallowEntityType.META, "division",
					tokens.get(position).getText(), position);
			int bodyStart = afterPeriod(position);
			int end;
			if (typeAt(position) == ETokenType.PROCEDURE) {
				end = parseProcedureBody(division, bodyStart);
			} else {
				end = parseDataBody(division, bodyStart);
			}
			return endEntity(division, end, true);
		}

		/**
		 * Parses the sections and sentences of a division other than the procedure division up to
		 * the next division header and returns the position reached.
		 */
		private int parseDataBody(@Nullable ShallowEntity parent, int start) {
			int position = start;
			ShallowEntity section = null;
			while (position < tokens.size() && !isDivisionHeader(position)) {
				if (isSectionHeader(position)) {
					if (section != null) {
						endEntity(section, position, true);
					}
					section = create(parent, EShallowEntityType.META, "section", tokens.get(position).getText(),
							position);
					position = afterPeriod(position);
					continue;
				}
				ShallowEntity entry = create(section != null ? section : parent, EShallowEntityType.STATEMENT,
						"simple statement", null, position);
				position = afterPeriod(position);
				endEntity(entry, position, true);
			}
			if (section != null) {
				endEntity(section, position, true);
			}
			return position;
		}

		/**
		 * Parses the sections, paragraphs and sentences of procedure code up to the next division
		 * header and returns the position reached.
		 */
		private int parseProcedureBody(@Nullable ShallowEntity parent, int start) {
			int position = start;
			ShallowEntity section = null;
			ShallowEntity paragraph = null;
			while (position < tokens.size() && !isDivisionHeader(position)) {
				if (isSectionHeader(position)) {
					endIfPresent(paragraph, position);
					endIfPresent(section, position);
					paragraph = null;
					section = create(parent, EShallowEntityType.METHOD, "section", tokens.get(position).getText(),
							position);
					position = afterPeriod(position);
				} else if (isParagraphHeader(position)) {
					endIfPresent(paragraph, position);
					paragraph = create(section != null ? section : parent, EShallowEntityType.STATEMENT,
							"paragraph", tokens.get(position).getText(), position);
					position += 2;
				} else {
					ShallowEntity container = paragraph;
					if (container == null) {
						container = section != null ? section : parent;
					}
					position = parseSentence(container, position);
				}
			}
			endIfPresent(paragraph, position);
			endIfPresent(section, position);
			return position;
		}

		/** Ends the entity (if any) as completed before the given position. */
		private static void endIfPresent(@Nullable ShallowEntity entity, int position) {
			if (entity != null) {
				endEntity(entity, position, true);
			}
		}

		/**
		 * Parses the statements of a sentence and returns the position after its period. The
		 * period is added to the last statement of the sentence.
		 */
		private int parseSentence(@Nullable ShallowEntity parent, int position) {
			int next = parseSequence(parent, position, EnumSet.noneOf(ETokenType.class));
			if (typeAt(next) != ETokenType.DOT) {
				return next;
			}
			List<ShallowEntity> siblings = siblings(parent);
			if (!siblings.isEmpty()) {
				ShallowEntity last = siblings.getLast();
				if (last.getEndTokenIndex() == next) {
					endEntity(last, next + 1, last.isCompleted());
				}
			}
			return next + 1;
		}

		/**
		 * Parses statements until a period, a token of one of the stop types (neither consumed) or
		 * the end and returns the position reached.
		 */
		private int parseSequence(@Nullable ShallowEntity parent, int start, Set<ETokenType> stopTypes) {
			int position = start;
			while (position < tokens.size()) {
				ETokenType type = tokens.get(position).getType();
				if (type == ETokenType.DOT || stopTypes.contains(type)) {
					return position;
				}
				position = parseStatement(parent, position);
			}
			return position;
		}

		/** Returns whether a statement starts at the index. */
		private boolean isStatementStart(int index) {
			ETokenType type = typeAt(index);
			if (type == ETokenType.NEXT) {
				return typeAt(index + 1) == ETokenType.SENTENCE;
			}
			// "EXIT PERFORM" is one statement
			return VERBS.contains(type) && !(type == ETokenType.PERFORM && typeAt(index - 1) == ETokenType.EXIT);
		}

		/**
		 * Returns the index of the first token at or after the index that ends the statement or
		 * block header before it: a verb, a scope keyword or a period (or the end of the tokens).
		 */
		private int findStatementEnd(int index) {
			for (int i = index; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.DOT || SCOPE_TYPES.contains(type) || isStatementStart(i)) {
					return i;
				}
			}
			return tokens.size();
		}

		/** Parses the statement or block at the position and returns the position after it. */
		private int parseStatement(@Nullable ShallowEntity parent, int position) {
			switch (tokens.get(position).getType()) {
			case IF:
				return parseIf(parent, position);
			case EVALUATE:
				return parseWhenBlock(parent, position, "evaluate", ETokenType.END_EVALUATE);
			case SEARCH:
				return parseWhenBlock(parent, position, "search", ETokenType.END_SEARCH);
			case PERFORM:
				if (isInlinePerform(position)) {
					ShallowEntity perform = create(parent, EShallowEntityType.STATEMENT, "perform", null, position);
					int next = parseSequence(perform, findStatementEnd(position + 1), SCOPE_TYPES);
					return endWith(perform, next, ETokenType.END_PERFORM);
				}
				return parseSimpleStatement(parent, position, findStatementEnd(position + 1));
			case EXEC:
				for (int i = position + 1; i < tokens.size(); i++) {
					if (typeAt(i) == ETokenType.END_EXEC) {
						return parseSimpleStatement(parent, position, i + 1);
					}
				}
				return parseSimpleStatement(parent, position, findStatementEnd(position + 1));
			default:
				// also covers scope keywords without their block, so at least one token is consumed
				return parseSimpleStatement(parent, position, findStatementEnd(position + 1));
			}
		}

		/** Creates a simple statement from the position to the end and returns the end. */
		private int parseSimpleStatement(@Nullable ShallowEntity parent, int position, int end) {
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, "simple statement", null,
					position);
			return endEntity(statement, end, true);
		}

		/**
		 * Returns whether the PERFORM at the position is an inline PERFORM, i.e. not followed by a
		 * procedure name but by UNTIL, VARYING, WITH TEST or "n TIMES".
		 */
		private boolean isInlinePerform(int position) {
			ETokenType next = typeAt(position + 1);
			if (next == ETokenType.IDENTIFIER || next == ETokenType.INTEGER_LITERAL) {
				return typeAt(position + 2) == ETokenType.TIMES;
			}
			return INLINE_PERFORM_TYPES.contains(next);
		}

		/**
		 * Ends the block after the END keyword of the given type at the position and returns the
		 * position after it. Without that keyword, the block ends before the position (at a period
		 * or a scope keyword of an enclosing block), as completed unless the tokens ended.
		 */
		private int endWith(ShallowEntity entity, int position, ETokenType endType) {
			if (typeAt(position) == endType) {
				return endEntity(entity, position + 1, true);
			}
			return endEntity(entity, position, position < tokens.size());
		}

		/** Parses an IF with its condition, its statements and an ELSE branch. */
		private int parseIf(@Nullable ShallowEntity parent, int position) {
			ShallowEntity ifEntity = create(parent, EShallowEntityType.STATEMENT, "if", null, position);
			int next = parseSequence(ifEntity, findStatementEnd(position + 1), SCOPE_TYPES);
			if (typeAt(next) != ETokenType.ELSE) {
				return endWith(ifEntity, next, ETokenType.END_IF);
			}
			endEntity(ifEntity, next, true);
			markContinued(ifEntity);
			ShallowEntity elseEntity = create(parent, EShallowEntityType.STATEMENT, "else", null, next);
			int end = parseSequence(elseEntity, next + 1, SCOPE_TYPES);
			return endWith(elseEntity, end, ETokenType.END_IF);
		}

		/**
		 * Parses an EVALUATE or SEARCH: its header (with the statements of AT END for SEARCH) and its
		 * WHEN branches, each a child holding its statements.
		 */
		private int parseWhenBlock(@Nullable ShallowEntity parent, int position, String subtype,
				ETokenType endType) {
			ShallowEntity block = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int next = parseSequence(block, findStatementEnd(position + 1), SCOPE_TYPES);
			while (typeAt(next) == ETokenType.WHEN) {
				String name = null;
				if (typeAt(next + 1) == ETokenType.OTHER) {
					name = "other";
				}
				ShallowEntity when = create(block, EShallowEntityType.STATEMENT, "when", name, next);
				int whenEnd = parseSequence(when, findStatementEnd(next + 1), SCOPE_TYPES);
				endEntity(when, whenEnd, true);
				next = whenEnd;
			}
			return endWith(block, next, endType);
		}
	}
}
