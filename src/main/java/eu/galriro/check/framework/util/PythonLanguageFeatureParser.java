package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Language feature parser for Python. */
public class PythonLanguageFeatureParser extends LanguageFeatureParser {

	/** Subtype of class entities. */
	private static final String CLASS_SUBTYPE = "class";

	/**
	 * The names defined in Python's builtins module: the built-in functions and types, constants
	 * and exception classes.
	 */
	private static final Set<String> BUILT_IN_NAMES = Set.of("abs", "aiter", "all", "anext", "any", "ascii", "bin",
			"bool", "breakpoint", "bytearray", "bytes", "callable", "chr", "classmethod", "compile", "complex",
			"delattr", "dict", "dir", "divmod", "enumerate", "eval", "exec", "filter", "float", "format", "frozenset",
			"getattr", "globals", "hasattr", "hash", "help", "hex", "id", "input", "int", "isinstance", "issubclass",
			"iter", "len", "list", "locals", "map", "max", "memoryview", "min", "next", "object", "oct", "open", "ord",
			"pow", "print", "property", "range", "repr", "reversed", "round", "set", "setattr", "slice", "sorted",
			"staticmethod", "str", "sum", "super", "tuple", "type", "vars", "zip", "__import__", "True", "False",
			"None", "NotImplemented", "Ellipsis", "__debug__", "BaseException", "BaseExceptionGroup",
			"Exception", "ExceptionGroup", "ArithmeticError", "AssertionError", "AttributeError", "BufferError",
			"EOFError", "FloatingPointError", "GeneratorExit", "ImportError", "ModuleNotFoundError", "IndexError",
			"KeyError", "KeyboardInterrupt", "LookupError", "MemoryError", "NameError", "NotImplementedError",
			"OSError", "OverflowError", "RecursionError", "ReferenceError", "RuntimeError", "StopIteration",
			"StopAsyncIteration", "SyntaxError", "IndentationError", "TabError", "SystemError", "SystemExit",
			"TypeError", "UnboundLocalError", "UnicodeError", "UnicodeEncodeError", "UnicodeDecodeError",
			"UnicodeTranslateError", "ValueError", "ZeroDivisionError", "EnvironmentError", "IOError",
			"BlockingIOError", "ChildProcessError", "ConnectionError", "BrokenPipeError", "ConnectionAbortedError",
			"ConnectionRefusedError", "ConnectionResetError", "FileExistsError", "FileNotFoundError",
			"InterruptedError", "IsADirectoryError", "NotADirectoryError", "PermissionError", "ProcessLookupError",
			"TimeoutError", "Warning", "UserWarning", "DeprecationWarning", "PendingDeprecationWarning",
			"SyntaxWarning", "RuntimeWarning", "FutureWarning", "ImportWarning", "UnicodeWarning", "BytesWarning",
			"ResourceWarning", "EncodingWarning");

	/** Token types opening a nesting level. */
	private static final Set<ETokenType> OPENING_TYPES = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** Token types closing a nesting level. */
	private static final Set<ETokenType> CLOSING_TYPES = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Constructor. */
	PythonLanguageFeatureParser() {
		super(ELanguage.PYTHON, Set.of("Exception", "BaseException"));
	}

	/** Returns whether the entity is a class definition. */
	public boolean isClass(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.TYPE && CLASS_SUBTYPE.equals(entity.getSubtype());
	}

	/**
	 * Returns whether the name is defined in Python's builtins module (such as "len", "None" or
	 * "ValueError"), i.e. can be used without being declared or imported.
	 */
	public boolean isBuiltInName(String name) {
		return BUILT_IN_NAMES.contains(name);
	}

	/**
	 * Returns the name tokens of the variables the entity declares: the parameters of a function
	 * or lambda, the targets of an assignment (such as a and b for "a, b = f()"), the loop
	 * variables of a for statement, the names bound by "as" in with and except statements, and
	 * the names bound by an import.
	 */
	public List<IToken> getDeclaredVariableNames(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		int start = 0;
		if (!tokens.isEmpty() && tokens.getFirst().getType() == ETokenType.ASYNC) {
			start = 1;
		}
		if (start >= tokens.size()) {
			return new ArrayList<>();
		}
		tokens = tokens.subList(start, tokens.size());
		if (entity.getType() == EShallowEntityType.METHOD) {
			return getParameterNames(tokens);
		}
		return switch (tokens.getFirst().getType()) {
			case FOR -> getTopLevelNames(tokens.subList(1, indexOfTopLevel(tokens, 1, ETokenType.IN)));
			case WITH, EXCEPT -> getNamesBoundByAs(tokens);
			case IMPORT, FROM -> getImportedNames(tokens);
			default -> getAssignedNames(tokens);
		};
	}

	/**
	 * Returns the parameter names of a function ("def f(a, b=1, *args)") or lambda ("lambda a, b:
	 * ...") header.
	 */
	private static List<IToken> getParameterNames(List<IToken> tokens) {
		int open;
		int close;
		if (tokens.getFirst().getType() == ETokenType.LAMBDA) {
			open = 0;
			close = indexOfTopLevel(tokens, 1, ETokenType.COLON);
		} else {
			// the search starts at "def", so that the arguments of decorators are skipped
			int def = indexOfTopLevel(tokens, 0, ETokenType.DEF);
			open = indexOfTopLevel(tokens, def == tokens.size() ? 0 : def, ETokenType.LPAREN);
			if (open == tokens.size()) {
				return new ArrayList<>();
			}
			close = indexOfTopLevel(tokens, open + 1, ETokenType.RPAREN);
		}
		List<IToken> names = new ArrayList<>();
		for (List<IToken> parameter : splitTopLevel(tokens.subList(open + 1, close), ETokenType.COMMA)) {
			// the name is the first name of the parameter, before its annotation or default value
			parameter.stream().filter(PythonLanguageFeatureParser::isName).findFirst().ifPresent(names::add);
		}
		return names;
	}

	/**
	 * Returns the names assigned by an (annotated or augmented) assignment, i.e. the plain names
	 * in all targets before the last top-level "=". Attributes ("self.x") and subscriptions
	 * ("a[i]") are no declarations.
	 */
	private static List<IToken> getAssignedNames(List<IToken> tokens) {
		int lastAssignment = -1;
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING_TYPES.contains(type)) {
				depth++;
			} else if (CLOSING_TYPES.contains(type)) {
				depth--;
			} else if (depth == 0 && isAssignmentOperator(type)) {
				lastAssignment = i;
			}
		}
		if (lastAssignment < 0) {
			return new ArrayList<>();
		}
		List<IToken> names = new ArrayList<>();
		for (List<IToken> target : splitTopLevel(tokens.subList(0, lastAssignment), ETokenType.EQ)) {
			// an annotation ("x: int = 5") is no target
			names.addAll(getTopLevelNames(target.subList(0, indexOfTopLevel(target, 0, ETokenType.COLON))));
		}
		return names;
	}

	/** Returns whether the token type assigns a value to its left-hand side. */
	private static boolean isAssignmentOperator(ETokenType type) {
		return type == ETokenType.EQ || type != ETokenType.COLON_EQ && type.isOperator()
				&& type.name().endsWith("EQ") && type != ETokenType.EQEQ && type != ETokenType.NOTEQ
				&& type != ETokenType.LTEQ && type != ETokenType.GTEQ;
	}

	/** Returns the names following "as" in a with or except statement. */
	private static List<IToken> getNamesBoundByAs(List<IToken> tokens) {
		List<IToken> names = new ArrayList<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.AS && isName(tokens.get(i + 1))) {
				names.add(tokens.get(i + 1));
			}
		}
		return names;
	}

	/**
	 * Returns the names bound by an import: the alias if there is one, otherwise the imported name
	 * after "from ... import" or the first part of the module name after "import".
	 */
	private static List<IToken> getImportedNames(List<IToken> tokens) {
		int importIndex = indexOfTopLevel(tokens, 0, ETokenType.IMPORT);
		List<IToken> names = new ArrayList<>();
		if (importIndex == tokens.size()) {
			return names;
		}
		boolean fromImport = tokens.getFirst().getType() == ETokenType.FROM;
		for (List<IToken> imported : splitTopLevel(tokens.subList(importIndex + 1, tokens.size()), ETokenType.COMMA)) {
			List<IToken> plainNames = imported.stream().filter(PythonLanguageFeatureParser::isName).toList();
			if (plainNames.isEmpty()) {
				continue;
			}
			if (imported.stream().anyMatch(token -> token.getType() == ETokenType.AS) || fromImport) {
				names.add(plainNames.getLast());
			} else {
				names.add(plainNames.getFirst());
			}
		}
		return names;
	}

	/**
	 * Returns the names in the given target tokens that are neither part of an attribute access
	 * nor nested in a subscription, a call or a literal. Parentheses and brackets grouping a
	 * target list ("(a, b)", "[a, b]") are looked into.
	 */
	private static List<IToken> getTopLevelNames(List<IToken> tokens) {
		List<IToken> names = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (OPENING_TYPES.contains(token.getType()) && i > 0 && isOperandEnd(tokens.get(i - 1))) {
				// a subscription or call: skip it
				i = findClosing(tokens, i);
			} else if (isName(token) && (i == 0 || tokens.get(i - 1).getType() != ETokenType.DOT)
					&& (i + 1 == tokens.size() || !isSelector(tokens.get(i + 1).getType()))) {
				names.add(token);
			}
		}
		return names;
	}

	/** Returns whether the token type continues an operand with an attribute access or subscription. */
	private static boolean isSelector(ETokenType type) {
		return type == ETokenType.DOT || type == ETokenType.LBRACK || type == ETokenType.LPAREN;
	}

	/** Returns whether the token can end an operand, so that a following bracket selects from it. */
	private static boolean isOperandEnd(IToken token) {
		return isName(token) || token.getType() == ETokenType.SELF || CLOSING_TYPES.contains(token.getType());
	}

	/** Returns whether the token is a plain name. */
	private static boolean isName(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER;
	}

	/**
	 * Returns the index of the first token of the given type at nesting level 0 from the start
	 * index on, or the size of the list if there is none. A closing token that ends the level the
	 * search started in is found as well.
	 */
	private static int indexOfTopLevel(List<IToken> tokens, int start, ETokenType type) {
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType tokenType = tokens.get(i).getType();
			if (depth == 0 && tokenType == type) {
				return i;
			}
			if (OPENING_TYPES.contains(tokenType)) {
				depth++;
			} else if (CLOSING_TYPES.contains(tokenType)) {
				depth--;
			}
		}
		return tokens.size();
	}

	/**
	 * Returns the index of the token closing the nesting level opened at the given index, or the
	 * last index if it is not closed.
	 */
	private static int findClosing(List<IToken> tokens, int openIndex) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			if (OPENING_TYPES.contains(tokens.get(i).getType())) {
				depth++;
			} else if (CLOSING_TYPES.contains(tokens.get(i).getType()) && --depth == 0) {
				return i;
			}
		}
		return tokens.size() - 1;
	}

	/** Splits the tokens at the separators of the given type that are at nesting level 0. */
	private static List<List<IToken>> splitTopLevel(List<IToken> tokens, ETokenType separator) {
		List<List<IToken>> parts = new ArrayList<>();
		int start = 0;
		int end;
		while ((end = indexOfTopLevel(tokens, start, separator)) < tokens.size()) {
			parts.add(tokens.subList(start, end));
			start = end + 1;
		}
		parts.add(tokens.subList(start, tokens.size()));
		return parts;
	}
}
