package eu.galriro.check.framework.shallowparser.languages.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserRunBase;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shallow parser for Matlab. Statements end at a line end, semicolon or comma outside of brackets;
 * blocks end with "end". The parser recognises:
 * <ul>
 * <li>types: "class" (classdef) with the meta entities "properties", "methods" and "events" for
 * its blocks, whose children are the attributes ("attribute") and methods;</li>
 * <li>methods: "function" (in scripts and function files, ended by "end", the next function or
 * the end of the file) and "method" (functions within a methods block), named by the function
 * name;</li>
 * <li>statements: "if"/"elseif"/"else" (consecutive siblings, each but the last continued, the
 * "end" belonging to the last), "switch" with the children "case" and "otherwise" (holding their
 * statements), "try"/"catch", the loops "for", "parfor" and "while", "spmd", and "simple
 * statement" for all others.</li>
 * </ul>
 * Statements, block headers and "end"s include a terminating semicolon or comma, but not a line
 * end (which would extend the entity to the next line).
 */
public class MatlabShallowParser extends ShallowParserBase {

	/** The token types that end a statement or block header (and are skipped between statements). */
	private static final Set<ETokenType> TERMINATORS = EnumSet.of(ETokenType.EOL, ETokenType.SEMICOLON,
			ETokenType.COMMA);

	/** The token types that end the statements of a block. */
	private static final Set<ETokenType> BLOCK_END_TYPES = EnumSet.of(ETokenType.END, ETokenType.ELSEIF,
			ETokenType.ELSE, ETokenType.CASE, ETokenType.OTHERWISE, ETokenType.CATCH);

	/** The token types that end the statements of a function: those of blocks and the next function. */
	private static final Set<ETokenType> FUNCTION_END_TYPES = EnumSet.of(ETokenType.END, ETokenType.ELSEIF,
			ETokenType.ELSE, ETokenType.CASE, ETokenType.OTHERWISE, ETokenType.CATCH, ETokenType.FUNCTION);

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

		/** Parses all tokens; a block keyword without its block becomes an incomplete statement. */
		private List<ShallowEntity> parseFile() {
			return parseSequences(position -> parseSequence(null, position, BLOCK_END_TYPES),
					position -> createStrayStatement(null, position, findStatementEnd(position)));
		}

		/**
		 * Returns the index after the statement starting at the position: after its first semicolon
		 * or comma outside of brackets, or before its line end (or the end of the tokens).
		 */
		private int findStatementEnd(int position) {
			int end = findOutsideBrackets(position, tokens.size(), TERMINATORS);
			if (end < 0) {
				return tokens.size();
			}
			if (typeAt(end) == ETokenType.EOL) {
				return end;
			}
			return end + 1;
		}

		/**
		 * Parses entities until a token of one of the stop types (not consumed) or the end and
		 * returns the position reached. Lone terminators between statements are skipped.
		 */
		private int parseSequence(@Nullable ShallowEntity parent, int start, Set<ETokenType> stopTypes) {
			int position = start;
			while (position < tokens.size()) {
				ETokenType type = tokens.get(position).getType();
				if (TERMINATORS.contains(type)) {
					position++;
				} else if (stopTypes.contains(type)) {
					return position;
				} else {
					position = parseStatement(parent, position);
				}
			}
			return position;
		}

		/** Parses the statement or block at the position and returns the position after it. */
		private int parseStatement(@Nullable ShallowEntity parent, int position) {
			ETokenType type = tokens.get(position).getType();
			String parentSubtype = parent == null ? "" : parent.getSubtype();
			switch (type) {
			case FUNCTION:
				return parseFunction(parent, position, parentSubtype.equals("methods") ? "method" : "function");
			case CLASSDEF:
				return parseEndBlock(parent, position, EShallowEntityType.TYPE, "class", className(position));
			case PROPERTIES, METHODS, EVENTS:
				return parseEndBlock(parent, position, EShallowEntityType.META,
						tokens.get(position).getText().toLowerCase(Locale.ROOT), null);
			case IF:
				return parseIf(parent, position, "if");
			case SWITCH:
				return parseSwitch(parent, position);
			case TRY:
				return parseTry(parent, position);
			case FOR, PARFOR, WHILE, SPMD:
				return parseEndBlock(parent, position, EShallowEntityType.STATEMENT,
						tokens.get(position).getText().toLowerCase(Locale.ROOT), null);
			default:
				int end = findStatementEnd(position);
				if (parentSubtype.equals("properties") || parentSubtype.equals("events")) {
					ShallowEntity attribute = create(parent, EShallowEntityType.ATTRIBUTE, "attribute",
							tokens.get(position).getText(), position);
					endEntity(attribute, end, true);
				} else {
					ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, "simple statement", null,
							position);
					endEntity(statement, end, true);
				}
				return end;
			}
		}

		/**
		 * Parses a block of header, statements and "end". Returns the position after the block.
		 */
		private int parseEndBlock(@Nullable ShallowEntity parent, int position, EShallowEntityType type,
				String subtype, @Nullable String name) {
			ShallowEntity entity = create(parent, type, subtype, name, position);
			int next = parseSequence(entity, findStatementEnd(position), BLOCK_END_TYPES);
			return endWithEnd(entity, next);
		}

		/**
		 * Ends the entity after the "end" at the position (and its terminator) and returns the
		 * position after it. If there is no "end" at the position, the entity ends before the
		 * position as incomplete.
		 */
		private int endWithEnd(ShallowEntity entity, int position) {
			if (typeAt(position) != ETokenType.END) {
				endEntity(entity, trimLineEnds(entity, position), false);
				return position;
			}
			int end = position + 1;
			if (typeAt(end) == ETokenType.SEMICOLON || typeAt(end) == ETokenType.COMMA) {
				end++;
			}
			return endEntity(entity, end, true);
		}

		/**
		 * Parses a function: its header, its statements and its "end" (if it has none, it ends
		 * before the next function or at the end of the file).
		 */
		private int parseFunction(@Nullable ShallowEntity parent, int position, String subtype) {
			int headerEnd = findStatementEnd(position);
			ShallowEntity function = create(parent, EShallowEntityType.METHOD, subtype,
					functionName(position, headerEnd), position);
			int next = parseSequence(function, headerEnd, FUNCTION_END_TYPES);
			if (next >= tokens.size() || typeAt(next) == ETokenType.FUNCTION) {
				endEntity(function, trimLineEnds(function, next), true);
				return next;
			}
			return endWithEnd(function, next);
		}

		/** Parses an "if", "elseif" or "else" branch and the branches that follow it. */
		private int parseIf(@Nullable ShallowEntity parent, int position, String subtype) {
			ShallowEntity branch = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int next = parseSequence(branch, findStatementEnd(position), BLOCK_END_TYPES);
			ETokenType type = typeAt(next);
			if (type == ETokenType.ELSEIF || type == ETokenType.ELSE) {
				endEntity(branch, trimLineEnds(branch, next), true);
				markContinued(branch);
				return parseIf(parent, next, type == ETokenType.ELSEIF ? "elseif" : "else");
			}
			return endWithEnd(branch, next);
		}

		/** Parses a "switch" with its "case" and "otherwise" children. */
		private int parseSwitch(@Nullable ShallowEntity parent, int position) {
			ShallowEntity switchEntity = create(parent, EShallowEntityType.STATEMENT, "switch", null, position);
			int next = parseSequence(switchEntity, findStatementEnd(position), BLOCK_END_TYPES);
			while (typeAt(next) == ETokenType.CASE || typeAt(next) == ETokenType.OTHERWISE) {
				String subtype = typeAt(next) == ETokenType.CASE ? "case" : "otherwise";
				ShallowEntity label = create(switchEntity, EShallowEntityType.STATEMENT, subtype, null, next);
				int labelEnd = parseSequence(label, findStatementEnd(next), BLOCK_END_TYPES);
				endEntity(label, trimLineEnds(label, labelEnd), true);
				next = labelEnd;
			}
			return endWithEnd(switchEntity, next);
		}

		/** Parses a "try" and its "catch". */
		private int parseTry(@Nullable ShallowEntity parent, int position) {
			ShallowEntity tryEntity = create(parent, EShallowEntityType.STATEMENT, "try", null, position);
			int next = parseSequence(tryEntity, findStatementEnd(position), BLOCK_END_TYPES);
			if (typeAt(next) != ETokenType.CATCH) {
				return endWithEnd(tryEntity, next);
			}
			endEntity(tryEntity, trimLineEnds(tryEntity, next), true);
			markContinued(tryEntity);
			ShallowEntity catchEntity = create(parent, EShallowEntityType.STATEMENT, "catch", null, next);
			int end = parseSequence(catchEntity, findStatementEnd(next), BLOCK_END_TYPES);
			return endWithEnd(catchEntity, end);
		}

		/**
		 * Returns the name of the function whose header spans the given range: the (possibly
		 * dotted) identifier after the "=" of the output arguments, or else after "function".
		 */
		private @Nullable String functionName(int start, int headerEnd) {
			int nameStart = start + 1;
			int depth = 0;
			for (int i = start + 1; i < headerEnd; i++) {
				ETokenType type = tokens.get(i).getType();
				if (OPENING_BRACKETS.contains(type)) {
					depth++;
				} else if (CLOSING_BRACKETS.contains(type)) {
					depth--;
				} else if (depth == 0 && type == ETokenType.EQ) {
					nameStart = i + 1;
					break;
				}
			}
			return dottedName(nameStart, headerEnd);
		}

		/** Returns the name of the class whose classdef is at the position (skipping attributes). */
		private @Nullable String className(int position) {
			int start = position + 1;
			if (typeAt(start) == ETokenType.LPAREN) {
				while (start < tokens.size() && typeAt(start) != ETokenType.RPAREN) {
					start++;
				}
				start++;
			}
			return dottedName(start, findStatementEnd(position));
		}

		/** Returns the identifiers joined by dots from the start (before the end), or null. */
		private @Nullable String dottedName(int start, int end) {
			if (start >= end || typeAt(start) != ETokenType.IDENTIFIER) {
				return null;
			}
			StringBuilder name = new StringBuilder(tokens.get(start).getText());
			int i = start + 1;
			while (i + 1 < end && typeAt(i) == ETokenType.DOT && typeAt(i + 1) == ETokenType.IDENTIFIER) {
				name.append('.').append(tokens.get(i + 1).getText());
				i += 2;
			}
			return name.toString();
		}
	}
}
