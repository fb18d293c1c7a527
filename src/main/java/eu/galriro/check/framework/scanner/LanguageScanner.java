package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Table-driven scanner that turns the text of one language into tokens. The rules of a language
 * (keywords, operators, comment and string styles, preprocessor directives, line ends) come from
 * its {@link Spec}. Whitespace produces no tokens, except for line ends ({@link ETokenType#EOL}) in
 * line-based languages and array element separators ({@link ETokenType#ARRAY_SEPARATOR}) in Matlab.
 * Offsets and line numbers are 0-based; a line break is "\n", "\r\n" or "\r".
 */
/* package */ final class LanguageScanner {

	/** The scanners by language, created on first use. */
	private static final Map<ELanguage, Spec> SPECS = new EnumMap<>(ELanguage.class);

	/** Operators shared by the C-like languages, before language specific additions and changes. */
	private static final String[][] C_LIKE_OPERATORS = { { ">>>=", "URSHIFTEQ" }, { "<<=", "LSHIFTEQ" },
			{ ">>=", "RSHIFTEQ" }, { ">>>", "URSHIFT" }, { "...", "ELLIPSIS" }, { "==", "EQEQ" }, { "!=", "NOTEQ" },
			{ "<=", "LTEQ" }, { ">=", "GTEQ" }, { "&&", "ANDAND" }, { "||", "OROR" }, { "++", "PLUSPLUS" },
			{ "--", "MINUSMINUS" }, { "+=", "PLUSEQ" }, { "-=", "MINUSEQ" }, { "*=", "MULTEQ" }, { "/=", "DIVEQ" },
			{ "%=", "MODEQ" }, { "&=", "ANDEQ" }, { "|=", "OREQ" }, { "^=", "XOREQ" }, { "<<", "LSHIFT" },
			{ ">>", "RSHIFT" }, { "->", "POINTERTO" }, { "=", "EQ" }, { "<", "LT" }, { ">", "GT" }, { "!", "NOT" },
			{ "~", "COMP" }, { "?", "QUESTION" }, { ":", "COLON" }, { "+", "PLUS" }, { "-", "MINUS" },
			{ "*", "MULT" }, { "/", "DIV" }, { "&", "AND" }, { "|", "OR" }, { "^", "XOR" }, { "%", "MOD" },
			{ "(", "LPAREN" }, { ")", "RPAREN" }, { "{", "LBRACE" }, { "}", "RBRACE" }, { "[", "LBRACK" },
			{ "]", "RBRACK" }, { ";", "SEMICOLON" }, { ",", "COMMA" }, { ".", "DOT" }, { "@", "AT_OPERATOR" },
			{ "\\", "BACKSLASH" } };

	/** Keywords of C. */
	private static final String C_KEYWORDS = "auto break case char const continue default do double else enum extern "
			+ "float for goto if inline int long register restrict return short signed sizeof static struct switch "
			+ "typedef union unsigned void volatile while _Noreturn:NORETURN _Static_assert:STATIC_ASSERT";

	/** Keywords of C++ in addition to those of C. */
	private static final String CPP_KEYWORDS = "alignas alignof bool catch char16_t char32_t class concept constexpr "
			+ "const_cast co_await co_return co_yield decltype delete dynamic_cast explicit export friend mutable "
			+ "namespace new noexcept nullptr operator private protected public reinterpret_cast requires "
			+ "static_assert static_cast template this thread_local throw try typeid:TYPEOF typename using virtual "
			+ "wchar_t override final true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL";

	/**
	 * Keywords of Objective-C in addition to those of C++ (its directives are scanned as "@" and an
	 * identifier or keyword): the receivers "self" and "super" and the nullability annotations.
	 */
	private static final String OBJECTIVE_C_KEYWORDS = "self super nullable nonnull _Nullable:NULLABLE "
			+ "_Nonnull:NONNULL __nullable:NULLABLE __nonnull:NONNULL";

	/** Keywords of Java. */
	private static final String JAVA_KEYWORDS = "abstract assert boolean break byte case catch char class const "
			+ "continue default do double else enum extends final finally float for goto if implements import "
			+ "instanceof int interface long native new package private protected public return short static "
			+ "strictfp super switch synchronized this throw throws transient try void volatile while var record "
			+ "yield sealed true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL null:NULL_LITERAL";

	/** Keywords of C#. */
	private static final String CS_KEYWORDS = "abstract as base bool break byte case catch char checked class const "
			+ "continue decimal default delegate do double else enum event explicit extern finally fixed float for "
			+ "foreach goto if implicit in int interface internal is lock long namespace new object operator out "
			+ "override params private protected public readonly ref return sbyte sealed short sizeof stackalloc "
			+ "static string struct switch this throw try typeof uint ulong unchecked unsafe ushort using virtual "
			+ "void volatile while var async await dynamic yield record when where get set value global nameof:ID "
			+ "true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL null:NULL_LITERAL";

	/** Keywords of JavaScript and TypeScript. */
	private static final String JAVASCRIPT_KEYWORDS = "async await break case catch class const continue debugger "
			+ "default delete do else enum export extends finally for from function if import in instanceof let new "
			+ "of return super switch this throw try typeof var void while with yield abstract as declare "
			+ "implements interface keyof module namespace private protected public readonly static type "
			+ "true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL null:NULL_LITERAL undefined:NULL_LITERAL";

	/** Keywords of Python. */
	private static final String PYTHON_KEYWORDS = "and:ANDAND or:OROR not:NOT is in as assert async await break class "
			+ "continue def del elif else except finally for from global if import lambda nonlocal pass raise "
			+ "return try while with yield self True:BOOLEAN_LITERAL False:BOOLEAN_LITERAL None:NULL_LITERAL";

	/** Keywords of Matlab. */
	private static final String MATLAB_KEYWORDS = "break case catch classdef continue else elseif end for function "
			+ "global if otherwise parfor persistent return spmd switch try while methods properties events "
			+ "true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL";

	/** Keywords of ABAP (case-insensitive, '-' in keywords becomes '_' in the type name). */
	private static final String ABAP_KEYWORDS = "abstract aliases amdp and append as assigned at authority-check badi "
			+ "begin between bound by call case catch changing check class class-data class-methods cleanup clear "
			+ "client close collect commit concatenate condense constants continue create cursor customer-function "
			+ "data database dataset default define definition delete describe dialog display do else elseif end "
			+ "endat endcase endclass enddo endexec endform endfunction endif endinterface endloop endmethod "
			+ "endmodule endselect endtry endwhile end-of-page end-of-selection eq events exceptions exec exit "
			+ "exporting fetch field field-symbols final find for form free from function ge generate get group gt "
			+ "hashed having if implementation importing in include index inheriting initial initialization insert "
			+ "interface interfaces into is join key language le leave like line-selection load-of-program lock loop "
			+ "lt message method methods modify module move ne new not object of open optional or others parameters "
			+ "perform pool private procedure program protected public raise raising read receiving redefinition ref "
			+ "refresh report returning rollback screen section select selection-screen set single sort sorted "
			+ "specified split sql standard start-of-selection static stop subscreen submit subroutine table tables "
			+ "testing to top-of-page transaction transformation try type type-pools types uline update user-command "
			+ "using value when where while with work write";

	/** Keywords of the SQL dialects (case-insensitive). */
	private static final String SQL_KEYWORDS = "all alter and any as asc begin between body bulk by case close "
			+ "collect commit constant create cross cursor declare default delete desc distinct drop else elsif end "
			+ "exception exec execute exists exit fetch for from function go goto group having if in index insert "
			+ "into is join language like limit loop not null:NULL_LITERAL of on open or order out package "
			+ "pragma procedure raise record return returns rollback rowid select set table then to trigger type "
			+ "union update urowid using values varchar varchar2 view when where while with";

	/** Keywords of IEC 61131-3 Structured Text (case-insensitive). */
	private static final String IEC61131_KEYWORDS = "and by case do else elsif end_case:END end_for:END end_if:END "
			+ "end_while:END end_repeat:END exit for function function_block if mod:MOD not of or program repeat "
			+ "return then to until var end_var:END while xor:XOR true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL";

	/** Keywords of Rust that have a token type of their own (the others are scanned as identifiers). */
	private static final String RUST_KEYWORDS = "as async await break const continue crate else enum extern for if in "
			+ "let loop macro_rules mod:MODULE pub ref return self static struct super type unsafe use where while "
			+ "yield true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL";

	/** Keywords of COBOL (case-insensitive, '-' in keywords becomes '_' in the type name). */
	private static final String COBOL_KEYWORDS = "accept add alter and by call cancel close compute continue data "
			+ "delete display divide division else end-evaluate end-exec end-if end-perform end-search evaluate exec "
			+ "exit from go goback if initialize inspect into merge move multiply next not open or other perform "
			+ "procedure program read release return rewrite run search section sentence set sort start stop string "
			+ "subtract then through thru times to until unstring using varying when with write "
			+ "true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL";

	/** Keywords of OScript (case-insensitive). */
	private static final String OSCRIPT_KEYWORDS = "and:ANDAND or:OROR not:NOT if elseif else end for to downto by in "
			+ "while repeat until switch case default break breakif continue continueif return function public "
			+ "private override object package inherits script endscript goto dynamic this true:BOOLEAN_LITERAL "
			+ "false:BOOLEAN_LITERAL undefined:NULL_LITERAL";

	/**
	 * Keywords of Kotlin that have a token type of their own (soft keywords such as "data", "get" or
	 * "value" and the others are scanned as identifiers).
	 */
	private static final String KOTLIN_KEYWORDS = "as break class continue do else for fun:FUNC if in interface is "
			+ "object package return super this throw try typeof val var when while catch finally import abstract "
			+ "const enum final inline internal operator override private protected public sealed "
			+ "true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL null:NULL_LITERAL";

	/** Keywords of Swift that have a token type of their own (the others are scanned as identifiers). */
	private static final String SWIFT_KEYWORDS = "as async await break case catch class continue default do else enum "
			+ "final for func guard if import in internal is let operator override private public repeat return "
			+ "self static struct super switch throw throws try var where while true:BOOLEAN_LITERAL "
			+ "false:BOOLEAN_LITERAL nil:NULL_LITERAL";

	/** Keywords of Go that have a token type of their own (the others are scanned as identifiers). */
	private static final String GO_KEYWORDS = "break case const continue default else for func go goto if import "
			+ "interface package range return select struct switch type var true:BOOLEAN_LITERAL "
			+ "false:BOOLEAN_LITERAL nil:NULL_LITERAL";

	/** Keywords of Xtend that have a token type of their own (the others are scanned as identifiers). */
	private static final String XTEND_KEYWORDS = "abstract as boolean byte case catch char class def default do double "
			+ "else enum extends final finally float for if implements import instanceof int interface long new "
			+ "override package private protected public return short static super switch synchronized this throw "
			+ "throws transient try typeof val var void volatile while true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL "
			+ "null:NULL_LITERAL";

	/** Keywords of Dart that have a token type of their own (the others are scanned as identifiers). */
	private static final String DART_KEYWORDS = "abstract as assert async await break case catch class const continue "
			+ "default do dynamic else enum export extends final finally for get if implements import in interface "
			+ "is new operator return set static super switch this throw try typedef var void while with yield "
			+ "true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL null:NULL_LITERAL";

	/**
	 * Keywords of PHP that have a token type of their own (case-insensitive; the others are scanned as
	 * identifiers, variables are identifiers starting with '$').
	 */
	private static final String PHP_KEYWORDS = "abstract and:ANDAND as break case catch class const continue declare "
			+ "default do else elseif endif endwhile enum exit extends final finally for foreach function global "
			+ "goto if implements include instanceof interface namespace new or:OROR private protected public "
			+ "readonly return static switch throw try use var while xor:XOR yield $this:THIS true:BOOLEAN_LITERAL "
			+ "false:BOOLEAN_LITERAL null:NULL_LITERAL";

	/** Keywords of Gosu that have a token type of their own (the others are scanned as identifiers). */
	private static final String GOSU_KEYWORDS = "abstract and:ANDAND as break case catch class continue default do "
			+ "else enum extends final finally for foreach function if implements in interface internal new not:NOT "
			+ "or:OROR override package private protected public readonly return static super switch this throw try "
			+ "typeof var void while true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL null:NULL_LITERAL";

	/** The rules for one language. */

	private static final class Spec {

		/** The language. */
		private final ELanguage language;

		/** Whether keywords are case-sensitive. */
		private boolean caseSensitive = true;

		/** Keywords by their text (lower case if not case-sensitive). */
		private final Map<String, ETokenType> keywords = new HashMap<>();

		/** Operators and delimiters by their text. */
		private final Map<String, ETokenType> operators = new HashMap<>();

		/** The length of the longest operator. */
		private int maxOperatorLength = 1;

		/** Line comment starts with their types, longest first. */
		private final List<String[]> lineComments = new ArrayList<>();

		/** Whether C-style block comments ("/*", with "/**" for documentation) are supported. */
		private boolean blockComments = true;

		/** Whether '#' at line start starts a C preprocessor directive. */
		private boolean preprocessor;

		/** The type of single-quoted literals, or null if they are no literals. */
		private ETokenType singleQuoteType = ETokenType.CHARACTER_LITERAL;

		/** The type of back-tick literals, or null if they are no literals. */
		private ETokenType backtickType;

		/** Whether backslash escapes characters in literals. */
		private boolean backslashEscapes = true;

		/** Whether backslash escapes characters in single-quoted literals (if it does in others). */
		private boolean backslashEscapesInSingleQuotes = true;

		/** Whether line ends produce {@link ETokenType#EOL} tokens outside of brackets. */
		private boolean eolTokens;

		/** Whether identifiers may contain '$'. */
		private boolean dollarInIdentifiers;

		/** Whether line ends inside braces produce EOL tokens (braces enclose blocks of statements). */
		private boolean eolInBraces;

		/** Whether three quotes start a literal that may span several lines and ends at three quotes. */
		private boolean tripleQuotes;

		/** Whether backslash escapes characters in back-tick literals (if it does in others). */
		private boolean backslashEscapesInBackticks = true;

		/**
		 * The starts of expressions embedded in string literals ("${" in "a${b["c"]}"), which may
		 * contain quotes; null if there are none.
		 */
		private String[] interpolationStarts;

		/** Constructor. */
		private Spec(ELanguage language) {
			this.language = language;
		}

		/** Adds the keywords of the given list ("text" or "text:TYPE", separated by spaces). */
		private Spec keywords(String list) {
			for (String entry : list.split(" ")) {
				String[] parts = entry.split(":");
				String text = caseSensitive ? parts[0] : parts[0].toLowerCase(Locale.ROOT);
				String typeName = parts.length > 1 ? parts[1] : parts[0].toUpperCase(Locale.ROOT).replace('-', '_');
				keywords.put(text, ETokenType.valueOf(typeName));
			}
			return this;
		}

		/** Adds (or replaces) the given operators (pairs of text and type name). */
		private Spec operators(String[][] pairs) {
			for (String[] pair : pairs) {
				operators.put(pair[0], ETokenType.valueOf(pair[1]));
				maxOperatorLength = Math.max(maxOperatorLength, pair[0].length());
			}
			return this;
		}

		/** Adds one operator. */
		private Spec operator(String text, String typeName) {
			return operators(new String[][] { { text, typeName } });
		}

		/** Adds a line comment start. */
		private Spec lineComment(String start, ETokenType type) {
			lineComments.add(new String[] { start, type.name() });
			lineComments.sort((a, b) -> b[0].length() - a[0].length());
			return this;
		}
	}

	static {
		Spec c = cLike(ELanguage.C).keywords(C_KEYWORDS);
		c.preprocessor = true;
		register(c);
		for (ELanguage language : new ELanguage[] { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OPEN_CL,
				ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }) {
			Spec cpp = cLike(language).keywords(C_KEYWORDS).keywords(CPP_KEYWORDS).operator("::", "SCOPE")
					.operator("->*", "ARROWSTAR");
			if (language.isObjectiveCOrObjectiveCpp()) {
				cpp.keywords(OBJECTIVE_C_KEYWORDS);
			}
			cpp.preprocessor = true;
			register(cpp);
		}

		Spec java = cLike(ELanguage.JAVA).keywords(JAVA_KEYWORDS).operator("->", "ARROW").operator("::", "DOUBLE_COLON");
		java.dollarInIdentifiers = true;
		register(java);

		Spec cs = cLike(ELanguage.CS).keywords(CS_KEYWORDS).operator("::", "SCOPE").operator("=>", "DOUBLE_ARROW")
				.operator("?.", "SAFECALL_OPERATOR").operator("??", "DOUBLE_QUESTION")
				.lineComment("///", ETokenType.DOCUMENTATION_COMMENT);
		cs.preprocessor = true;
		register(cs);

		Spec javascript = cLike(ELanguage.JAVASCRIPT).keywords(JAVASCRIPT_KEYWORDS).operator("=>", "EQGT")
				.operator("===", "EQEQEQ").operator("!==", "NOTEQEQ").operator("?.", "SAFECALL_OPERATOR")
				.operator("**", "POWER").operator("**=", "POWEREQ");
		javascript.singleQuoteType = ETokenType.STRING_LITERAL;
		javascript.backtickType = ETokenType.TEMPLATE_LITERAL;
		javascript.dollarInIdentifiers = true;
		register(javascript);

		Spec python = new Spec(ELanguage.PYTHON).keywords(PYTHON_KEYWORDS).operators(C_LIKE_OPERATORS)
				.operator("**", "POWER").operator("**=", "POWEREQ").operator("//", "FLOOR_DIV")
				.operator("->", "ARROW").operator(":=", "COLON_EQ").operator("~", "BIT_NOT")
				.lineComment("#", ETokenType.END_OF_LINE_COMMENT);
		python.blockComments = false;
		python.singleQuoteType = ETokenType.STRING_LITERAL;
		python.eolTokens = true;
		register(python);

		Spec matlab = new Spec(ELanguage.MATLAB).keywords(MATLAB_KEYWORDS).operators(new String[][] {
				{ "==", "EQEQ" }, { "~=", "NOTEQ" }, { "<=", "LTEQ" }, { ">=", "GTEQ" }, { "&&", "ANDAND" },
				{ "||", "OROR" }, { ".*", "MULT" }, { "./", "DIV" }, { ".\\", "BACKSLASH" }, { ".^", "POWER" },
				{ ".'", "TRANSPOSE" }, { "=", "EQ" }, { "<", "LT" }, { ">", "GT" }, { "~", "COMP" },
				{ "!", "NOT" }, { "+", "PLUS" }, { "-", "MINUS" }, { "*", "MULT" }, { "/", "MATRIX_RIGHT_DIV" },
				{ "\\", "BACKSLASH" }, { "^", "POWER" }, { "&", "AND" }, { "|", "OR" }, { ":", "COLON" },
				{ "(", "LPAREN" }, { ")", "RPAREN" }, { "{", "LBRACE" }, { "}", "RBRACE" }, { "[", "LBRACK" },
				{ "]", "RBRACK" }, { ";", "SEMICOLON" }, { ",", "COMMA" }, { ".", "DOT" }, { "@", "AT_OPERATOR" } })
				.lineComment("%", ETokenType.END_OF_LINE_COMMENT);
		matlab.blockComments = false;
		matlab.singleQuoteType = ETokenType.STRING_LITERAL;
		matlab.backslashEscapes = false;
		matlab.eolTokens = true;
		register(matlab);

		Spec abap = new Spec(ELanguage.ABAP);
		abap.caseSensitive = false;
		abap.keywords(ABAP_KEYWORDS).operators(new String[][] { { "=>", "EQGT" }, { "->", "ARROW" },
				{ "?=", "EQ" }, { "<>", "NEQ" }, { "<=", "LTEQ" }, { ">=", "GTEQ" }, { "+=", "PLUSEQ" },
				{ "-=", "MINUSEQ" }, { "*=", "MULTEQ" }, { "/=", "DIVEQ" }, { "&&", "CONCATENATION" },
				{ "**", "EXPONENTIATION" }, { "=", "EQ" }, { "<", "LT" }, { ">", "GT" }, { "+", "PLUS" },
				{ "-", "MINUS" }, { "*", "MULT" }, { "/", "DIV" }, { "&", "CONCATENATION" }, { "~", "TILDE" },
				{ "(", "LPAREN" }, { ")", "RPAREN" }, { "[", "LBRACK" }, { "]", "RBRACK" }, { "{", "LBRACE" },
				{ "}", "RBRACE" }, { ".", "DOT" }, { ",", "COMMA" }, { ":", "COLON" }, { "@", "AT_OPERATOR" } });
		abap.keywords("div:INTEGER_DIV mod:MOD");
		abap.lineComment("\"!", ETokenType.DOCUMENTATION_COMMENT).lineComment("\"", ETokenType.END_OF_LINE_COMMENT);
		abap.blockComments = false;
		abap.backslashEscapes = false;
		abap.backtickType = ETokenType.STRING_LITERAL;
		register(abap);

		for (ELanguage language : new ELanguage[] { ELanguage.PLSQL, ELanguage.SQLSCRIPT, ELanguage.TSQL }) {
			Spec sql = new Spec(language);
			sql.caseSensitive = false;
			sql.keywords(SQL_KEYWORDS).operators(new String[][] { { ":=", "ASSIGNMENT" }, { "||", "CONCATENATION" },
					{ "=>", "EQGT" }, { "<>", "NOTEQ" }, { "!=", "NOTEQ" }, { "^=", "NOTEQ" }, { "<=", "LTEQ" },
					{ ">=", "GTEQ" }, { "..", "RANGE" }, { "**", "EXPONENTIATION" }, { "=", "EQ" }, { "<", "LT" },
					{ ">", "GT" }, { "+", "PLUS" }, { "-", "MINUS" }, { "*", "MULT" }, { "/", "DIV" },
					{ "%", "MOD" }, { "(", "LPAREN" }, { ")", "RPAREN" }, { "[", "LBRACK" }, { "]", "RBRACK" },
					{ ";", "SEMICOLON" }, { ",", "COMMA" }, { ".", "DOT" }, { ":", "COLON" }, { "@", "AT_OPERATOR" } })
					.lineComment("--", ETokenType.END_OF_LINE_COMMENT);
			sql.singleQuoteType = ETokenType.STRING_LITERAL;
			sql.backslashEscapes = false;
			register(sql);
		}

		Spec iec = new Spec(ELanguage.IEC61131);
		iec.caseSensitive = false;
		iec.keywords(IEC61131_KEYWORDS).operators(new String[][] { { ":=", "ASSIGNMENT" }, { "=>", "EQGT" },
				{ "<>", "NOTEQ" }, { "<=", "LTEQ" }, { ">=", "GTEQ" }, { "**", "POWER" }, { "..", "RANGE" },
				{ "=", "EQ" }, { "<", "LT" }, { ">", "GT" }, { "+", "PLUS" }, { "-", "MINUS" }, { "*", "MULT" },
				{ "/", "DIV" }, { "&", "AND" }, { "(", "LPAREN" }, { ")", "RPAREN" }, { "[", "LBRACK" },
				{ "]", "RBRACK" }, { ";", "SEMICOLON" }, { ",", "COMMA" }, { ".", "DOT" }, { ":", "COLON" },
				{ "#", "HASH" }, { "{", "LBRACE" }, { "}", "RBRACE" } })
				.lineComment("//", ETokenType.END_OF_LINE_COMMENT);
		iec.singleQuoteType = ETokenType.STRING_LITERAL;
		iec.backslashEscapes = false;
		register(iec);

		// '#' starts attributes, '$' (an illegal character) metavariables of macros
		Spec rust = cLike(ELanguage.RUST).keywords(RUST_KEYWORDS).operator("::", "SCOPE").operator("=>", "EQGT")
				.operator("..", "DOUBLE_DOT").operator("#", "HASH").lineComment("///", ETokenType.DOCUMENTATION_COMMENT)
				.lineComment("//!", ETokenType.DOCUMENTATION_COMMENT);
		register(rust);

		// fixed format: the areas outside of the code are blanked before scanning (see
		// maskCobolAreas), comment lines and words are scanned specially
		Spec cobol = new Spec(ELanguage.COBOL);
		cobol.caseSensitive = false;
		cobol.keywords(COBOL_KEYWORDS).operators(new String[][] { { "**", "POWER" }, { "<=", "LTEQ" },
				{ ">=", "GTEQ" }, { "=", "EQ" }, { "<", "LT" }, { ">", "GT" }, { "+", "PLUS" }, { "-", "MINUS" },
				{ "*", "MULT" }, { "/", "DIV" }, { "&", "CONCATENATION" }, { "(", "LPAREN" }, { ")", "RPAREN" },
				{ ".", "DOT" }, { ",", "COMMA" }, { ";", "SEMICOLON" }, { ":", "COLON" } })
				.lineComment("*>", ETokenType.END_OF_LINE_COMMENT);
		cobol.blockComments = false;
		cobol.singleQuoteType = ETokenType.STRING_LITERAL;
		cobol.backslashEscapes = false;
		register(cobol);

		Spec oscript = cLike(ELanguage.OSCRIPT);
		oscript.caseSensitive = false;
		oscript.keywords(OSCRIPT_KEYWORDS).operator("::", "SCOPE").operator("<>", "NOTEQ");
		oscript.singleQuoteType = ETokenType.STRING_LITERAL;
		oscript.backslashEscapes = false;
		oscript.eolTokens = true;
		oscript.dollarInIdentifiers = true;
		register(oscript);

		// Work items (issues, requirements, test cases) are stored as TOML text of "key = value"
		// lines; their natural language fields are string literals, '...' without escapes.
		for (ELanguage language : new ELanguage[] { ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS,
				ELanguage.NL_ISSUES }) {
			Spec workItem = new Spec(language).keywords("true:BOOLEAN_LITERAL false:BOOLEAN_LITERAL")
					.operators(new String[][] { { "=", "EQ" }, { ".", "DOT" }, { ",", "COMMA" }, { "+", "PLUS" },
							{ "-", "MINUS" }, { "[", "LBRACK" }, { "]", "RBRACK" }, { "{", "LBRACE" },
							{ "}", "RBRACE" } })
					.lineComment("#", ETokenType.END_OF_LINE_COMMENT);
			workItem.blockComments = false;
			workItem.singleQuoteType = ETokenType.STRING_LITERAL;
			workItem.backslashEscapesInSingleQuotes = false;
			register(workItem);
		}

		// Kotlin, Swift and Go statements end at line ends, also inside blocks; string templates and
		// raw strings are single literals, back-ticks quote identifiers ("fun `a test`()")
		Spec kotlin = cLike(ELanguage.KOTLIN).keywords(KOTLIN_KEYWORDS).operators(new String[][] {
				{ "->", "ARROW" }, { "::", "DOUBLE_COLON" }, { "?.", "SAFECALL_OPERATOR" }, { "?:", "ELVIS" },
				{ "!!", "DOUBLE_EXCLAMATION" }, { "..", "DOUBLE_DOT" }, { "..<", "DOUBLE_DOT_LT" },
				{ "===", "EQEQEQ" }, { "!==", "NOTEQEQ" }, { "!in", "NOT_IN" }, { "!is", "IS_NOT" } });
		kotlin.eolTokens = true;
		kotlin.eolInBraces = true;
		kotlin.tripleQuotes = true;
		kotlin.backtickType = ETokenType.IDENTIFIER;
		kotlin.interpolationStarts = new String[] { "${" };
		register(kotlin);

		// '#' at line start starts a directive ("#if os(iOS)") for the SwiftPreprocessor, elsewhere it
		// is an operator ("#available")
		Spec swift = cLike(ELanguage.SWIFT).keywords(SWIFT_KEYWORDS).operators(new String[][] { { "->", "ARROW" },
				{ "?.", "SAFECALL_OPERATOR" }, { "??", "DOUBLE_QUESTION" }, { "..<", "DOUBLE_DOT_LT" },
				{ "===", "EQEQEQ" }, { "!==", "NOTEQEQ" }, { "#", "HASH" } });
		swift.preprocessor = true;
		swift.eolTokens = true;
		swift.eolInBraces = true;
		swift.tripleQuotes = true;
		swift.backtickType = ETokenType.IDENTIFIER;
		swift.interpolationStarts = new String[] { "\\(" };
		register(swift);

		Spec go = cLike(ELanguage.GO).keywords(GO_KEYWORDS).operator(":=", "COLON_EQ").operator("<-", "LEFT_ARROW");
		go.backtickType = ETokenType.STRING_LITERAL;
		go.backslashEscapesInBackticks = false;
		go.eolTokens = true;
		go.eolInBraces = true;
		register(go);

		Spec groovy = cLike(ELanguage.GROOVY).keywords(JAVA_KEYWORDS).keywords("def in as").operators(new String[][] {
				{ "->", "ARROW" }, { "::", "DOUBLE_COLON" }, { "?.", "SAFECALL_OPERATOR" }, { "?:", "ELVIS" },
				{ "..", "DOUBLE_DOT" }, { "..<", "DOUBLE_DOT_LT" }, { "**", "POWER" }, { "**=", "POWEREQ" },
				{ "===", "EQEQEQ" }, { "!==", "NOTEQEQ" }, { "!in", "NOT_IN" } });
		groovy.singleQuoteType = ETokenType.STRING_LITERAL;
		groovy.tripleQuotes = true;
		groovy.dollarInIdentifiers = true;
		groovy.interpolationStarts = new String[] { "${" };
		register(groovy);

		// "'''" starts a template ("rich string") that may span several lines
		Spec xtend = cLike(ELanguage.XTEND).keywords(XTEND_KEYWORDS).operators(new String[][] { { "->", "ARROW" },
				{ "=>", "EQGT" }, { "::", "DOUBLE_COLON" }, { "?.", "SAFECALL_OPERATOR" }, { "?:", "ELVIS" },
				{ "..", "DOUBLE_DOT" }, { "..<", "DOUBLE_DOT_LT" }, { "**", "POWER" }, { "===", "EQEQEQ" },
				{ "!==", "NOTEQEQ" } });
		xtend.singleQuoteType = ETokenType.STRING_LITERAL;
		xtend.tripleQuotes = true;
		register(xtend);

		// "r" prefixes raw strings; ".." is the cascade, "is!" the negated type test
		Spec dart = cLike(ELanguage.DART).keywords(DART_KEYWORDS).operators(new String[][] { { "=>", "EQGT" },
				{ "?.", "SAFECALL_OPERATOR" }, { "??", "DOUBLE_QUESTION" }, { "..", "DOUBLE_DOT" },
				{ "~/", "INTEGER_DIV" } });
		dart.singleQuoteType = ETokenType.STRING_LITERAL;
		dart.tripleQuotes = true;
		dart.dollarInIdentifiers = true;
		dart.interpolationStarts = new String[] { "${" };
		register(dart);

		// "#" starts a comment except in attributes ("#[Attribute]"); back-ticks quote shell commands
		Spec php = cLike(ELanguage.PHP);
		php.caseSensitive = false;
		php.keywords(PHP_KEYWORDS).operators(new String[][] { { "->", "ARROW" }, { "?->", "SAFECALL_OPERATOR" },
				{ "::", "DOUBLE_COLON" }, { "=>", "EQGT" }, { "===", "EQEQEQ" }, { "!==", "NOTEQEQ" },
				{ "<>", "NOTEQ" }, { "**", "POWER" }, { "**=", "POWEREQ" }, { "??", "DOUBLE_QUESTION" },
				{ ".=", "DOTEQ" }, { "#", "HASH" } }).lineComment("#", ETokenType.END_OF_LINE_COMMENT);
		php.singleQuoteType = ETokenType.STRING_LITERAL;
		php.backtickType = ETokenType.STRING_LITERAL;
		php.dollarInIdentifiers = true;
		php.interpolationStarts = new String[] { "{$", "${" };
		register(php);

		// blocks are written "\ x -> x * 2"
		Spec gosu = cLike(ELanguage.GOSU).keywords(GOSU_KEYWORDS).operators(new String[][] { { "->", "ARROW" },
				{ "?.", "SAFECALL_OPERATOR" }, { "?:", "ELVIS" }, { "..", "DOUBLE_DOT" }, { "===", "EQEQEQ" },
				{ "!==", "NOTEQEQ" } });
		gosu.singleQuoteType = ETokenType.STRING_LITERAL;
		gosu.interpolationStarts = new String[] { "${" };
		register(gosu);
	}

	/** The rules of the scanned language. */
	private final Spec spec;

	/** The scanned text. */
	private final String text;

	/** The origin id given to the tokens. */
	private final String originId;

	/** The produced tokens. */
	private final List<IToken> tokens = new ArrayList<>();

	/** The current position. */
	private int position;

	/** The current 0-based line. */
	private int line;

	/** The nesting depth of parentheses and brackets (line ends inside them produce no EOL). */
	private int bracketDepth;

	/** Whether only whitespace precedes the current position on its line. */
	private boolean atLineStart = true;

	/** Constructor. */
	private LanguageScanner(Spec spec, String text, String originId) {
		this.spec = spec;
		this.text = text;
		this.originId = originId;
	}

	/** Returns whether the language can be scanned. */
	/* package */ static boolean supports(ELanguage language) {
		return SPECS.containsKey(language);
	}

	/** Returns the tokens of the given text in the given (supported) language. */
	/* package */ static List<IToken> scan(String text, ELanguage language, String originId) {
		String scannedText = language == ELanguage.COBOL ? maskCobolAreas(text) : text;
		LanguageScanner scanner = new LanguageScanner(SPECS.get(language), scannedText, originId);
		scanner.scanAll();
		return scanner.tokens;
	}

	/** Creates the rules for a C-like language with the shared operators and comment styles. */
	private static Spec cLike(ELanguage language) {
		return new Spec(language).operators(C_LIKE_OPERATORS).lineComment("//", ETokenType.END_OF_LINE_COMMENT);
	}

	/** Registers the rules of a language. */
	private static void register(Spec spec) {
		SPECS.put(spec.language, spec);
	}

	/** Scans the whole text. */
	private void scanAll() {
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\n' || c == '\r') {
				scanLineBreak(c);
			} else if (Character.isWhitespace(c)) {
				scanWhitespace();
			} else {
				scanToken(c);
				atLineStart = false;
			}
		}
	}

	/** Scans a line break, adding an EOL token where the language uses them. */
	private void scanLineBreak(char c) {
		int length = c == '\r' && position + 1 < text.length() && text.charAt(position + 1) == '\n' ? 2 : 1;
		if (spec.language == ELanguage.PYTHON && bracketDepth == 0 && lastTypeIs(ETokenType.EOL)) {
			// In Python the EOL of a run of line breaks moves to the last one, so the indentation of the next
			// line starts right after it.
			tokens.remove(tokens.size() - 1);
			add(ETokenType.EOL, position, position + length);
		} else if (spec.eolTokens && bracketDepth == 0 && !lastTypeIs(ETokenType.EOL) && !tokens.isEmpty()) {
			add(ETokenType.EOL, position, position + length);
		} else {
			position += length;
		}
		line++;
		atLineStart = true;
	}

	/** Skips whitespace on one line, adding an array separator in Matlab where it separates elements. */
	private void scanWhitespace() {
		int start = position;
		while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r'
				&& Character.isWhitespace(text.charAt(position))) {
			position++;
		}
		if (spec.language == ELanguage.MATLAB && bracketDepth > 0 && position < text.length()
				&& isInArrayBrackets() && endsOperand() && startsOperand(position)) {
			tokens.add(new Token(ETokenType.ARRAY_SEPARATOR, start, line, text.substring(start, position), originId,
					spec.language));
		}
	}

	/** Scans the token starting with the given character. */
	private void scanToken(char c) {
		if (spec.language == ELanguage.ABAP && c == '*' && isAtColumnZero()) {
			scanToEndOfLine(ETokenType.TRADITIONAL_COMMENT, position);
		} else if (spec.language == ELanguage.COBOL && (c == '*' || c == '/') && column() == 6) {
			// indicator of a comment line
			scanToEndOfLine(ETokenType.TRADITIONAL_COMMENT, position);
		} else if (spec.language == ELanguage.IEC61131 && text.startsWith("(*", position)) {
			scanIecComment();
		} else if (spec.language == ELanguage.MATLAB && scanMatlabSpecial(c)) {
			return;
		} else if (spec.language == ELanguage.PYTHON && c == '\\' && restOfLineIsBlank(position + 1)) {
			// explicit line joining: the backslash and the line break produce no tokens
			position++;
			while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
				position++;
			}
			if (position < text.length()) {
				position += text.startsWith("\r\n", position) ? 2 : 1;
				line++;
			}
		} else if (spec.preprocessor && c == '#' && atLineStart) {
			scanPreprocessorDirective();
		} else if (spec.language == ELanguage.PHP && text.startsWith("#[", position)) {
			// an attribute, not a comment
			scanOperator();
		} else if (scanLineComment()) {
			return;
		} else if (spec.blockComments && text.startsWith("/*", position)) {
			scanBlockComment();
		} else if (spec.language == ELanguage.RUST && c == '\'' && isRustLifetime()) {
			// a lifetime or loop label ("'a") is scanned as identifier, not as character literal
			int end = position + 2;
			while (end < text.length() && isIdentifierPart(text.charAt(end))) {
				end++;
			}
			add(ETokenType.IDENTIFIER, position, end);
		} else if (scanLiteralWithPrefix()) {
			return;
		} else if (spec.language == ELanguage.COBOL && Character.isLetterOrDigit(c)) {
			scanCobolWord();
		} else if (Character.isDigit(c) || c == '.' && position + 1 < text.length()
				&& Character.isDigit(text.charAt(position + 1)) && spec.language != ELanguage.ABAP) {
			scanNumber();
		} else if (isIdentifierStart(c)) {
			scanWord();
		} else if (spec.language == ELanguage.JAVASCRIPT && c == '/' && isRegexPosition()) {
			scanRegex();
		} else {
			scanOperator();
		}
	}

	/** Scans a line comment if one starts at the current position. */
	private boolean scanLineComment() {
		for (String[] lineComment : spec.lineComments) {
			if (text.startsWith(lineComment[0], position)) {
				scanToEndOfLine(ETokenType.valueOf(lineComment[1]), position);
				return true;
			}
		}
		return false;
	}

	/** Adds a token of the given type from start to the end of the current line (excluding the line break). */
	private void scanToEndOfLine(ETokenType type, int start) {
		int end = start;
		while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
			end++;
		}
		position = start;
		add(type, start, end);
	}

	/** Scans a block comment; "/**" (but not "/**&#47;") starts a documentation comment. */
	private void scanBlockComment() {
		int start = position;
		int close = text.indexOf("*/", start + 2);
		int end = close < 0 ? text.length() : close + 2;
		boolean documentation = text.startsWith("/**", start) && end - start > 4;
		addMultiLine(documentation ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.TRADITIONAL_COMMENT, start, end);
	}

	/**
	 * Scans a C preprocessor directive up to the end of its line (lines ending with a backslash are
	 * continued); a trailing line comment is not part of it.
	 */
	private void scanPreprocessorDirective() {
		int start = position;
		int end = start;
		char quote = 0;
		while (end < text.length()) {
			char c = text.charAt(end);
			if (c == '\n' || c == '\r') {
				if (end > start && text.charAt(end - 1) == '\\') {
					end += c == '\r' && end + 1 < text.length() && text.charAt(end + 1) == '\n' ? 2 : 1;
					continue;
				}
				break;
			}
			if (quote != 0) {
				if (c == '\\') {
					end++;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (text.startsWith("//", end)) {
				break;
			}
			end++;
		}
		while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		String command = text.substring(start + 1, end).stripLeading();
		ETokenType type = ETokenType.PREPROCESSOR_DIRECTIVE;
		if (command.startsWith("include") || command.startsWith("import")) {
			type = ETokenType.PREPROCESSOR_INCLUDE;
		} else if (command.startsWith("pragma")) {
			type = ETokenType.PRAGMA_DIRECTIVE;
		}
		addMultiLine(type, start, end);
	}

	/**
	 * Scans a string or character literal (with the language's prefixes) if one starts at the
	 * current position.
	 */
	private boolean scanLiteralWithPrefix() {
		int start = position;
		int quoteIndex = start;
		while (quoteIndex < text.length() && quoteIndex - start < 3 && isLiteralPrefix(text.charAt(quoteIndex))) {
			quoteIndex++;
		}
		if (quoteIndex >= text.length()) {
			return false;
		}
		String prefix = text.substring(start, quoteIndex);
		if (!prefix.isEmpty() && !isValidPrefix(prefix, quoteIndex)) {
			return false;
		}
		char quote = text.charAt(quoteIndex);
		ETokenType type = literalType(quote);
		if (type == null) {
			return false;
		}
		if ((spec.language == ELanguage.PYTHON || spec.tripleQuotes)
				&& text.startsWith(String.valueOf(quote).repeat(3), quoteIndex)) {
			String delimiter = String.valueOf(quote).repeat(3);
			int close = findClosing(delimiter, quoteIndex + 3, !prefix.toLowerCase(Locale.ROOT).contains("r"));
			if (spec.language == ELanguage.PYTHON && (lastTypeIs(null) || lastTypeIs(ETokenType.EOL))) {
				type = ETokenType.DOCUMENTATION_COMMENT;
			}
			addMultiLine(type, start, close);
			return true;
		}
		if (prefix.equals("R") && quote == '"' && spec.preprocessor) {
			int open = text.indexOf('(', quoteIndex);
			if (open > 0) {
				String delimiter = ")" + text.substring(quoteIndex + 1, open) + "\"";
				int close = text.indexOf(delimiter, open);
				addMultiLine(type, start, close < 0 ? text.length() : close + delimiter.length());
				return true;
			}
		}
		boolean escapes = spec.backslashEscapes && !prefix.contains("@") && !prefix.toLowerCase(Locale.ROOT).contains("r")
				&& (quote != '\'' || spec.backslashEscapesInSingleQuotes)
				&& (quote != '`' || spec.backslashEscapesInBackticks);
		int end = findClosing(String.valueOf(quote), quoteIndex + 1, escapes);
		addMultiLine(type, start, end);
		return true;
	}

	/** Returns the literal type for the given quote character, or null if it starts no literal. */
	private ETokenType literalType(char quote) {
		if (quote == '"') {
			if (isSql()) {
				// quoted identifiers, such as "Table Name"
				return ETokenType.IDENTIFIER;
			}
			return spec.language == ELanguage.ABAP ? null : ETokenType.STRING_LITERAL;
		}
		if (quote == '\'') {
			return spec.singleQuoteType;
		}
		if (quote == '`') {
			return spec.backtickType;
		}
		if (quote == '|' && spec.language == ELanguage.ABAP) {
			return ETokenType.TEMPLATE_LITERAL;
		}
		return null;
	}

	/**
	 * Returns the end (exclusive) of a literal whose content starts at from and which is closed by
	 * the delimiter. A doubled delimiter (as in SQL, ABAP and Matlab) does not close the literal.
	 * Unclosed literals end at the end of the text.
	 */
	private int findClosing(String delimiter, int from, boolean escapes) {
		int i = from;
		while (i < text.length()) {
			int interpolationEnd = interpolationEnd(delimiter, i);
			if (interpolationEnd > i) {
				i = interpolationEnd;
				continue;
			}
			if (escapes && text.charAt(i) == '\\') {
				i += 2;
				continue;
			}
			if (text.startsWith(delimiter, i)) {
				if (!escapes && delimiter.length() == 1 && text.startsWith(delimiter, i + 1)) {
					i += 2;
					continue;
				}
				return i + delimiter.length();
			}
			if (delimiter.length() == 1 && (text.charAt(i) == '\n' || text.charAt(i) == '\r')
					&& spec.backtickType != ETokenType.TEMPLATE_LITERAL && delimiter.charAt(0) != '`') {
				// single-line literals end at the line break if not closed
				return i;
			}
			i++;
		}
		return text.length();
	}

	/**
	 * Returns the end (exclusive) of the expression embedded in a string literal (as "${...}") that
	 * starts at the given offset, or -1 if none starts there. Its brackets are counted, so it may
	 * contain quotes. Expressions are embedded in double-quoted literals, in Dart in single-quoted
	 * ones too.
	 */
	private int interpolationEnd(String delimiter, int start) {
		if (spec.interpolationStarts == null || delimiter.charAt(0) == '`'
				|| delimiter.charAt(0) == '\'' && spec.language != ELanguage.DART) {
			return -1;
		}
		for (String interpolationStart : spec.interpolationStarts) {
			if (text.startsWith(interpolationStart, start)) {
				char open = interpolationStart.indexOf('{') >= 0 ? '{' : '(';
				char close = open == '{' ? '}' : ')';
				int depth = 0;
				for (int i = start; i < text.length(); i++) {
					if (text.charAt(i) == open) {
						depth++;
					} else if (text.charAt(i) == close && --depth == 0) {
						return i + 1;
					}
				}
				return -1;
			}
		}
		return -1;
	}

	/** Returns whether the character may be a literal prefix in the language. */
	private boolean isLiteralPrefix(char c) {
		if (spec.language == ELanguage.DART) {
			// raw strings
			return c == 'r';
		}
		if (spec.language == ELanguage.SWIFT) {
			// the '#' directives are scanned as in C, the literal prefixes of C do not exist
			return false;
		}
		if (spec.language == ELanguage.PYTHON) {
			return "rRbBfFuU".indexOf(c) >= 0;
		}
		if (spec.language == ELanguage.CS) {
			return c == '@' || c == '$';
		}
		if (spec.preprocessor && spec.language != ELanguage.CS) {
			return "LuUR8".indexOf(c) >= 0;
		}
		return false;
	}

	/** Returns whether the prefix is a valid literal prefix (not the end of an identifier). */
	private boolean isValidPrefix(String prefix, int quoteIndex) {
		if (position > 0 && isIdentifierPart(text.charAt(position - 1))) {
			return false;
		}
		if (spec.language == ELanguage.CS || spec.language == ELanguage.PYTHON || spec.language == ELanguage.DART) {
			return true;
		}
		return prefix.matches("(u8|[LuU])?R?") && text.charAt(quoteIndex) != '`';
	}

	/** Scans a number literal (decimal, hex, binary, octal, with fraction, exponent and suffixes). */
	private void scanNumber() {
		int start = position;
		int i = start;
		boolean floating = false;
		if (text.startsWith("0x", i) || text.startsWith("0X", i) || text.startsWith("0b", i)
				|| text.startsWith("0B", i)) {
			i += 2;
			while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
					|| text.charAt(i) == '\'')) {
				i++;
			}
		} else {
			while (i < text.length()) {
				char c = text.charAt(i);
				if (Character.isDigit(c) || c == '_' || c == '\'' && spec.preprocessor && i + 1 < text.length()
						&& Character.isDigit(text.charAt(i + 1))) {
					i++;
				} else if (c == '.' && !floating && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))
						|| c == '.' && !floating && i + 1 < text.length() && !isOperatorStartAfterDot(text.charAt(i + 1))
						&& spec.language != ELanguage.ABAP && !isSql()) {
					floating = true;
					i++;
				} else if ((c == 'e' || c == 'E') && spec.language != ELanguage.ABAP && i + 1 < text.length()
						&& (Character.isDigit(text.charAt(i + 1)) || (text.charAt(i + 1) == '+' || text.charAt(i + 1) == '-')
								&& i + 2 < text.length() && Character.isDigit(text.charAt(i + 2)))) {
					floating = true;
					i += 2;
				} else {
					break;
				}
			}
			if (i < text.length() && (text.charAt(i) == 'j' || text.charAt(i) == 'J') && spec.language == ELanguage.PYTHON) {
				position = start;
				add(ETokenType.IMAGINARY_LITERAL, start, i + 1);
				return;
			}
			while (i < text.length() && "fFdDmM".indexOf(text.charAt(i)) >= 0 && spec.language != ELanguage.MATLAB
					&& spec.language != ELanguage.ABAP && !isSql()) {
				floating = true;
				i++;
			}
		}
		while (i < text.length() && "lLuUnN".indexOf(text.charAt(i)) >= 0 && spec.language != ELanguage.ABAP
				&& !isSql()) {
			i++;
		}
		add(floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, start, i);
	}

	/** Returns whether the character after a dot following digits makes the dot no decimal point. */
	private boolean isOperatorStartAfterDot(char c) {
		return Character.isLetter(c) || c == '.' || c == '*' || c == '/' || c == '^' || c == '\'' || c == '\\'
				|| c == '_';
	}

	/** Scans an identifier or keyword. */
	private void scanWord() {
		int start = position;
		int i = start + 1;
		while (i < text.length() && isIdentifierPart(text.charAt(i))) {
			i++;
		}
		if (spec.language == ELanguage.ABAP) {
			// hyphenated keywords and structure components ("class-data", "ls_struct-field"), names
			// with namespaces ("/ns/name") and attributes ("var~attr" is split at the tilde)
			while (i + 1 < text.length() && (text.charAt(i) == '-' || text.charAt(i) == '/')
					&& isIdentifierPart(text.charAt(i + 1))) {
				i += 2;
				while (i < text.length() && isIdentifierPart(text.charAt(i))) {
					i++;
				}
			}
		}
		String word = text.substring(start, i);
		ETokenType type = spec.keywords.get(spec.caseSensitive ? word : word.toLowerCase(Locale.ROOT));
		if (type == null) {
			type = ETokenType.IDENTIFIER;
		} else if (type == ETokenType.CLASS && spec.language == ELanguage.JAVA && lastTypeIs(ETokenType.DOT)) {
			type = ETokenType.CLASS_LITERAL;
		} else if (type == ETokenType.AS && i < text.length() && (text.charAt(i) == '?'
				&& (spec.language == ELanguage.KOTLIN || spec.language == ELanguage.SWIFT)
				|| text.charAt(i) == '!' && spec.language == ELanguage.SWIFT)) {
			// the safe cast "as?" and the forced cast "as!"
			type = text.charAt(i) == '?' ? ETokenType.SAFE_CAST : ETokenType.AS;
			i++;
		} else if (type == ETokenType.IS && spec.language == ELanguage.DART && text.startsWith("!", i)
				&& !text.startsWith("!=", i)) {
			type = ETokenType.IS_NOT;
			i++;
		}
		add(type, start, i);
	}

	/** Scans a JavaScript regular expression literal with its flags. */
	private void scanRegex() {
		int start = position;
		int i = start + 1;
		boolean inClass = false;
		while (i < text.length() && text.charAt(i) != '\n') {
			char c = text.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '[') {
				inClass = true;
			} else if (c == ']') {
				inClass = false;
			} else if (c == '/' && !inClass) {
				break;
			}
			i++;
		}
		i = Math.min(i + 1, text.length());
		while (i < text.length() && Character.isLetter(text.charAt(i))) {
			i++;
		}
		add(ETokenType.REGEX_LITERAL, start, i);
	}

	/** Returns whether a '/' at the current position starts a regular expression (no operand before it). */
	private boolean isRegexPosition() {
		if (text.startsWith("/=", position) && !tokens.isEmpty()) {
			return false;
		}
		if (tokens.isEmpty()) {
			return true;
		}
		ETokenType last = tokens.get(tokens.size() - 1).getType();
		switch (last.getTokenClass()) {
		case IDENTIFIER, LITERAL:
			return false;
		case KEYWORD:
			return last != ETokenType.THIS && last != ETokenType.SUPER && last != ETokenType.BOOLEAN_LITERAL;
		default:
			return last != ETokenType.RPAREN && last != ETokenType.RBRACK && last != ETokenType.RBRACE
					&& last != ETokenType.PLUSPLUS && last != ETokenType.MINUSMINUS;
		}
	}

	/** Scans the longest operator or delimiter at the current position, or an illegal character. */
	private void scanOperator() {
		for (int length = Math.min(spec.maxOperatorLength, text.length() - position); length > 0; length--) {
			ETokenType type = spec.operators.get(text.substring(position, position + length));
			if (type != null && Character.isLetter(text.charAt(position + length - 1))
					&& position + length < text.length() && isIdentifierPart(text.charAt(position + length))) {
				// an operator ending with a letter ("!in") must not end inside a word ("!inside")
				continue;
			}
			if (type != null) {
				if (type.getTokenClass() == ETokenType.ETokenClass.DELIMITER) {
					updateBracketDepth(type);
				}
				add(type, position, position + length);
				return;
			}
		}
		int length = Character.charCount(text.codePointAt(position));
		add(ETokenType.ILLEGAL_CHARACTER, position, position + length);
	}

	/** Updates the bracket depth for an opening or closing bracket. */
	private void updateBracketDepth(ETokenType type) {
		if (spec.eolInBraces && (type == ETokenType.LBRACE || type == ETokenType.RBRACE)) {
			return;
		}
		if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
			bracketDepth++;
		} else if ((type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE)
				&& bracketDepth > 0) {
			bracketDepth--;
		}
	}

	/**
	 * Handles the Matlab specific tokens: block comments ("%{" and "%}" alone on their lines),
	 * continuation lines ("..." to the end of the line is skipped together with the line break),
	 * transpose quotes and the command syntax is not handled. Returns whether a token was handled.
	 */
	private boolean scanMatlabSpecial(char c) {
		if (c == '%' && text.startsWith("%{", position) && atLineStart && restOfLineIsBlank(position + 2)) {
			int start = position;
			int i = position + 2;
			int depth = 1;
			while (i < text.length() && depth > 0) {
				int lineStart = i;
				while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
					i++;
				}
				String content = text.substring(lineStart, i).strip();
				if (content.equals("%{")) {
					depth++;
				} else if (content.equals("%}")) {
					depth--;
					if (depth == 0) {
						i = text.indexOf("%}", lineStart) + 2;
						break;
					}
				}
				if (i < text.length()) {
					i += text.startsWith("\r\n", i) ? 2 : 1;
				}
			}
			addMultiLine(ETokenType.TRADITIONAL_COMMENT, start, Math.min(i, text.length()));
			return true;
		}
		if (text.startsWith("...", position)) {
			int i = position;
			while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
				i++;
			}
			if (i < text.length()) {
				i += text.startsWith("\r\n", i) ? 2 : 1;
				line++;
			}
			position = i;
			return true;
		}
		if (c == '\'' && position > 0 && !Character.isWhitespace(text.charAt(position - 1)) && endsOperand()) {
			add(ETokenType.TRANSPOSE, position, position + 1);
			return true;
		}
		return false;
	}

	/** Returns whether only whitespace follows the given offset on its line. */
	private boolean restOfLineIsBlank(int from) {
		for (int i = from; i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r'; i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the last token ends an operand (identifier, literal, closing bracket, transpose). */
	private boolean endsOperand() {
		if (tokens.isEmpty()) {
			return false;
		}
		ETokenType last = tokens.get(tokens.size() - 1).getType();
		ETokenType.ETokenClass tokenClass = last.getTokenClass();
		return tokenClass == ETokenType.ETokenClass.IDENTIFIER || tokenClass == ETokenType.ETokenClass.LITERAL
				|| last == ETokenType.RPAREN || last == ETokenType.RBRACK || last == ETokenType.RBRACE
				|| last == ETokenType.TRANSPOSE || last == ETokenType.END;
	}

	/** Returns whether an operand (not a binary operator or closing bracket) starts at the given offset. */
	private boolean startsOperand(int offset) {
		char c = text.charAt(offset);
		if (isIdentifierStart(c) || Character.isDigit(c) || c == '\'' || c == '"' || c == '(' || c == '['
				|| c == '{' || c == '@') {
			return true;
		}
		// a sign or negation directly followed by an operand starts a new element ("[a -b]")
		return (c == '-' || c == '+' || c == '~') && offset + 1 < text.length()
				&& !Character.isWhitespace(text.charAt(offset + 1)) && text.charAt(offset + 1) != '='
				&& text.charAt(offset + 1) != c;
	}

	/** Returns whether the innermost open bracket is a '[' or '{' (Matlab array construction). */
	private boolean isInArrayBrackets() {
		int depth = 0;
		for (int i = tokens.size() - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth++;
			} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				if (depth == 0) {
					return type != ETokenType.LPAREN;
				}
				depth--;
			}
		}
		return false;
	}

	/** Returns whether the current position is the first character of its line. */
	private boolean isAtColumnZero() {
		return position == 0 || text.charAt(position - 1) == '\n' || text.charAt(position - 1) == '\r';
	}

	/** Returns whether the character may start an identifier. */
	private boolean isIdentifierStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '$' && spec.dollarInIdentifiers
				|| spec.language == ELanguage.ABAP && (c == '/' && position + 1 < text.length()
						&& Character.isLetter(text.charAt(position + 1)) && isNamespaceStart() || c == '<'
								&& isAbapFieldSymbol());
	}

	/** Returns whether the character may continue an identifier. */
	private boolean isIdentifierPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' && spec.dollarInIdentifiers
				|| spec.language == ELanguage.ABAP && c == '>' && position < text.length()
						&& text.charAt(position) == '<';
	}

	/** Returns whether a '/' at the current position starts an ABAP namespace ("/ns/name"). */
	private boolean isNamespaceStart() {
		int close = text.indexOf('/', position + 1);
		if (close < 0) {
			return false;
		}
		for (int i = position + 1; i < close; i++) {
			if (!Character.isLetterOrDigit(text.charAt(i)) && text.charAt(i) != '_') {
				return false;
			}
		}
		return close + 1 < text.length() && isIdentifierPart(text.charAt(close + 1));
	}

	/** Returns whether a '<' at the current position starts an ABAP field symbol ("&lt;fs&gt;"). */
	private boolean isAbapFieldSymbol() {
		int i = position + 1;
		while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
			i++;
		}
		return i > position + 1 && i < text.length() && text.charAt(i) == '>';
	}

	/**
	 * Returns the COBOL text with the areas outside of the code blanked, keeping its length and line
	 * breaks so offsets stay valid: the sequence area (columns 1-6), the indicator area (column 7)
	 * unless it marks a comment line ('*' or '/'), and the identification area (columns 73 on).
	 * Continuation and debugging lines are thus scanned as normal code.
	 */
	private static String maskCobolAreas(String text) {
		StringBuilder masked = new StringBuilder(text);
		int column = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				column = 0;
				continue;
			}
			if (column < 6 || column == 6 && c != '*' && c != '/' || column >= 72) {
				masked.setCharAt(i, ' ');
			}
			column++;
		}
		return masked.toString();
	}

	/** Returns the 0-based column of the current position. */
	private int column() {
		int start = position;
		while (start > 0 && text.charAt(start - 1) != '\n' && text.charAt(start - 1) != '\r') {
			start--;
		}
		return position - start;
	}

	/**
	 * Scans a COBOL word: letters, digits and underscores, with inner hyphens ("WS-COUNT",
	 * "1000-INIT") and periods followed by a letter or digit (decimal points and picture strings such
	 * as "ZZ9.99"; a period followed by a space or line end separates). A word without letters is a
	 * number.
	 */
	private void scanCobolWord() {
		int start = position;
		int i = start;
		boolean hasLetter = false;
		boolean hasPeriod = false;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_') {
				hasLetter |= Character.isLetter(c);
				i++;
			} else if (c == '.' && i + 1 < text.length() && Character.isLetterOrDigit(text.charAt(i + 1))) {
				hasPeriod = true;
				i++;
			} else if (c == '-' && continuesCobolWord(i)) {
				i++;
			} else {
				break;
			}
		}
		ETokenType type;
		if (hasLetter) {
			type = spec.keywords.getOrDefault(text.substring(start, i).toLowerCase(Locale.ROOT), ETokenType.IDENTIFIER);
		} else if (hasPeriod) {
			type = ETokenType.FLOATING_POINT_LITERAL;
		} else {
			type = ETokenType.INTEGER_LITERAL;
		}
		add(type, start, i);
	}

	/** Returns whether the hyphens at the given offset are followed by a letter or digit. */
	private boolean continuesCobolWord(int hyphen) {
		int i = hyphen;
		while (i < text.length() && text.charAt(i) == '-') {
			i++;
		}
		return i < text.length() && Character.isLetterOrDigit(text.charAt(i));
	}

	/** Scans an IEC 61131-3 comment "(* ... *)", which may contain nested comments. */
	private void scanIecComment() {
		int start = position;
		int depth = 0;
		int i = start;
		while (i < text.length()) {
			if (text.startsWith("(*", i)) {
				depth++;
				i += 2;
			} else if (text.startsWith("*)", i)) {
				depth--;
				i += 2;
				if (depth == 0) {
					break;
				}
			} else {
				i++;
			}
		}
		addMultiLine(ETokenType.TRADITIONAL_COMMENT, start, i);
	}

	/**
	 * Returns whether the quote at the current position starts a Rust lifetime or label: it is
	 * followed by an identifier start that is not closed by a quote right after it (as in "'a'").
	 */
	private boolean isRustLifetime() {
		return position + 1 < text.length() && isIdentifierStart(text.charAt(position + 1))
				&& (position + 2 >= text.length() || text.charAt(position + 2) != '\'');
	}

	/** Returns whether the language is one of the SQL dialects. */
	private boolean isSql() {
		return spec.language == ELanguage.PLSQL || spec.language == ELanguage.SQLSCRIPT
				|| spec.language == ELanguage.TSQL;
	}

	/** Returns whether the type of the last token is the given one (null: there is no token). */
	private boolean lastTypeIs(ETokenType type) {
		if (tokens.isEmpty()) {
			return type == null;
		}
		return tokens.get(tokens.size() - 1).getType() == type;
	}

	/** Adds a token of one line from start to end (exclusive) and moves the position to its end. */
	private void add(ETokenType type, int start, int end) {
		tokens.add(new Token(type, start, line, text.substring(start, end), originId, spec.language));
		position = end;
	}

	/** Adds a token that may span several lines and counts its line breaks. */
	private void addMultiLine(ETokenType type, int start, int end) {
		add(type, start, end);
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r' && (i + 1 >= end || text.charAt(i + 1) != '\n')) {
				line++;
			}
		}
	}
}
