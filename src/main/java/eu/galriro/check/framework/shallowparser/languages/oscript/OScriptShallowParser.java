package eu.galriro.check.framework.shallowparser.languages.oscript;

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
 * Shallow parser for OScript. Statements end at a line end (outside of brackets); blocks end with
 * "end" (scripts with "endscript", repeat loops with "until"). The parser recognises:
 * <ul>
 * <li>meta entities: "package" for the package declaration;</li>
 * <li>types: "object" for a top-level object declaration ("public object Name inherits ..."; a
 * modifier or "inherits" is needed), whose features are its children;</li>
 * <li>attributes: "attribute" for the feature declarations of an object (e.g. "public Dynamic
 * fData = 1"), named by the feature name;</li>
 * <li>methods: "function" (with its modifiers, return type and parameters in the header) and
 * "script", named by their names;</li>
 * <li>statements: "if"/"elseif"/"else" (consecutive siblings, each but the last continued, the
 * "end" belonging to the last), "switch" with the children "case" and "default" (each ended by
 * "end"), the loops "for", "while" and "repeat" (ended by "until" and its condition), "local
 * variable" for declarations ("Type name ..."), named by the first variable, and "simple
 * statement" for all others.</li>
 * </ul>
 * Line ends are not part of the statements and block headers.
 */
public class OScriptShallowParser extends ShallowParserBase {

	/** The modifiers that may precede a feature or function declaration. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE,
			ETokenType.OVERRIDE);

	/** The token types that end the statements of a block. */
	private static final Set<ETokenType> BLOCK_END_TYPES = EnumSet.of(ETokenType.END, ETokenType.ELSEIF,
			ETokenType.ELSE, ETokenType.CASE, ETokenType.DEFAULT, ETokenType.UNTIL, ETokenType.ENDSCRIPT);

	/** The token types that may be the type of a declaration. */
	private static final Set<ETokenType> DECLARATION_TYPES = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.DYNAMIC,
			ETokenType.OBJECT);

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

		/** Parses all tokens; a block keyword without its block becomes a simple statement. */
		private List<ShallowEntity> parseFile() {
			return parseSequences(position -> parseSequence(null, position),
					position -> parseSimpleStatement(null, position, "simple statement", null));
		}

		/** Returns the index of the line end ending the statement at the position (or the end of the tokens). */
		private int findStatementEnd(int position) {
			for (int i = position; i < tokens.size(); i++) {
				if (tokens.get(i).getType() == ETokenType.EOL) {
					return i;
				}
			}
			return tokens.size();
		}

		/**
		 * Parses entities until a token of a block end type (not consumed) or the end and returns
		 * the position reached. Line ends between statements are skipped.
		 */
		private int parseSequence(@Nullable ShallowEntity parent, int start) {
			int position = start;
			while (position < tokens.size()) {
				ETokenType type = tokens.get(position).getType();
				if (type == ETokenType.EOL) {
					position++;
				} else if (BLOCK_END_TYPES.contains(type)) {
					return position;
				} else {
					position = parseStatement(parent, position);
				}
			}
			return position;
		}

		/** Parses the declaration, statement or block at the position and returns the position after it. */
		private int parseStatement(@Nullable ShallowEntity parent, int position) {
			int keyword = position;
			while (MODIFIERS.contains(typeAt(keyword))) {
				keyword++;
			}
			ETokenType type = typeAt(keyword);
			if (type == ETokenType.FUNCTION) {
				return parseFunction(parent, position);
			}
			if (type == ETokenType.SCRIPT) {
				ShallowEntity script = create(parent, EShallowEntityType.METHOD, "script",
						textAt(keyword + 1, ETokenType.IDENTIFIER), position);
				int next = parseSequence(script, findStatementEnd(position));
				return endWith(script, next, ETokenType.ENDSCRIPT);
			}
			// an object declaration has a modifier or a super object ("Object name" alone declares a variable)
			if (type == ETokenType.OBJECT && parent == null && typeAt(keyword + 1) == ETokenType.IDENTIFIER
					&& (keyword > position || typeAt(keyword + 2) == ETokenType.INHERITS)) {
				return parseEndBlock(parent, position, EShallowEntityType.TYPE, "object",
						tokens.get(keyword + 1).getText());
			}
			if (parent != null && parent.getType() == EShallowEntityType.TYPE) {
				String name = textAt(keyword + 1, ETokenType.IDENTIFIER);
				if (name == null) {
					name = tokens.get(keyword).getText();
				}
				return parseSimpleStatement(parent, position, EShallowEntityType.ATTRIBUTE, "attribute", name);
			}
			switch (tokens.get(position).getType()) {
			case PACKAGE:
				ShallowEntity packageEntity = create(parent, EShallowEntityType.META, "package", null, position);
				return endEntity(packageEntity, findStatementEnd(position), true);
			case IF:
				return parseIf(parent, position, "if");
			case SWITCH:
				return parseSwitch(parent, position);
			case FOR, WHILE:
				return parseEndBlock(parent, position, EShallowEntityType.STATEMENT,
						tokens.get(position).getText().toLowerCase(Locale.ROOT), null);
			case REPEAT:
				ShallowEntity repeat = create(parent, EShallowEntityType.STATEMENT, "repeat", null, position);
				int next = parseSequence(repeat, findStatementEnd(position));
				if (typeAt(next) != ETokenType.UNTIL) {
					return endEntity(repeat, next, false);
				}
				return endEntity(repeat, findStatementEnd(next), true);
			default:
				if (DECLARATION_TYPES.contains(type) && typeAt(position + 1) == ETokenType.IDENTIFIER) {
					return parseSimpleStatement(parent, position, "local variable",
							tokens.get(position + 1).getText());
				}
				return parseSimpleStatement(parent, position, "simple statement", null);
			}
		}

		/** Returns the text of the token at the index if it has the given type, else null. */
		private @Nullable String textAt(int index, ETokenType type) {
			if (typeAt(index) != type) {
				return null;
			}
			return textAt(index);
		}

		/** Creates a statement entity for the line at the position and returns the position of its line end. */
		private int parseSimpleStatement(@Nullable ShallowEntity parent, int position, String subtype,
				@Nullable String name) {
			return parseSimpleStatement(parent, position, EShallowEntityType.STATEMENT, subtype, name);
		}

		/** Creates an entity for the line at the position and returns the position of its line end. */
		private int parseSimpleStatement(@Nullable ShallowEntity parent, int position, EShallowEntityType type,
				String subtype, @Nullable String name) {
			ShallowEntity statement = create(parent, type, subtype, name, position);
			return endEntity(statement, Math.max(findStatementEnd(position), position + 1), true);
		}

		/**
		 * Parses a function: its header (modifiers, "function", return type, name and parameters),
		 * its statements and its "end". The name is the identifier before the parameter list.
		 */
		private int parseFunction(@Nullable ShallowEntity parent, int position) {
			int headerEnd = findStatementEnd(position);
			String name = null;
			for (int i = position; i < headerEnd && typeAt(i) != ETokenType.LPAREN; i++) {
				if (typeAt(i) == ETokenType.IDENTIFIER) {
					name = tokens.get(i).getText();
				}
			}
			ShallowEntity function = create(parent, EShallowEntityType.METHOD, "function", name, position);
			int next = parseSequence(function, headerEnd);
			return endWith(function, next, ETokenType.END);
		}

		/** Parses a block of header, statements and "end". Returns the position after the block. */
		private int parseEndBlock(@Nullable ShallowEntity parent, int position, EShallowEntityType type,
				String subtype, @Nullable String name) {
			ShallowEntity entity = create(parent, type, subtype, name, position);
			int next = parseSequence(entity, findStatementEnd(position));
			return endWith(entity, next, ETokenType.END);
		}

		/**
		 * Ends the entity after the token of the end type at the position and returns the position
		 * after it. If there is no such token at the position, the entity ends before the position
		 * as incomplete.
		 */
		private int endWith(ShallowEntity entity, int position, ETokenType endType) {
			if (typeAt(position) != endType) {
				endEntity(entity, trimLineEnds(entity, position), false);
				return position;
			}
			return endEntity(entity, position + 1, true);
		}

		/** Parses an "if", "elseif" or "else" branch and the branches that follow it. */
		private int parseIf(@Nullable ShallowEntity parent, int position, String subtype) {
			ShallowEntity branch = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int next = parseSequence(branch, findStatementEnd(position));
			ETokenType type = typeAt(next);
			if (type == ETokenType.ELSEIF || type == ETokenType.ELSE) {
				endEntity(branch, trimLineEnds(branch, next), true);
				markContinued(branch);
				return parseIf(parent, next, type == ETokenType.ELSEIF ? "elseif" : "else");
			}
			return endWith(branch, next, ETokenType.END);
		}

		/** Parses a "switch" with its "case" and "default" children, each ended by "end". */
		private int parseSwitch(@Nullable ShallowEntity parent, int position) {
			ShallowEntity switchEntity = create(parent, EShallowEntityType.STATEMENT, "switch", null, position);
			int next = parseSequence(switchEntity, findStatementEnd(position));
			while (typeAt(next) == ETokenType.CASE || typeAt(next) == ETokenType.DEFAULT) {
				String subtype = typeAt(next) == ETokenType.CASE ? "case" : "default";
				ShallowEntity label = create(switchEntity, EShallowEntityType.STATEMENT, subtype, null, next);
				int labelEnd = parseSequence(label, findStatementEnd(next));
				next = endWith(label, labelEnd, ETokenType.END);
				while (typeAt(next) == ETokenType.EOL) {
					next++;
				}
			}
			return endWith(switchEntity, next, ETokenType.END);
		}
	}
}
