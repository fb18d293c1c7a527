package eu.galriro.check.framework.preprocessor.c;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The definition of a C preprocessor macro, i.e. the parsed content of a "#define" directive: the
 * name, for function-like macros the parameters, and the replacement list. The definition is
 * stored (and serialized) as its text after the "define" keyword, e.g. "MAX(a, b) ((a) &gt; (b) ?
 * (a) : (b))".
 */
public class MacroDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the parameter that takes the variable arguments of a variadic macro. */
	/* package */ static final String VA_ARGS = "__VA_ARGS__";

	/** Matches the text of a "#define" directive with a macro name. */
	private static final Pattern DEFINE_DIRECTIVE_PATTERN = Pattern.compile("^#\\s*define\\s+[A-Za-z_$]");

	/** Matches valid macro names. */
	private static final Pattern MACRO_NAME_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

	/** The name of the macro. */
	@JsonIgnore
	public final String macroName;

	/** Whether this is a function-like macro (with parameter list) rather than an object-like one. */
	@JsonIgnore
	public final boolean isFunctionMacro;

	/**
	 * The parameter names of a function-like macro (empty for object-like macros). The variable
	 * arguments of a variadic macro are the last parameter, named {@value #VA_ARGS} unless named
	 * explicitly ("args...").
	 */
	@JsonIgnore
	public final List<String> parameters;

	/** Whether the macro is variadic, i.e. its last parameter takes all remaining arguments. */
	@JsonIgnore
	public final boolean isVariadic;

	/** The replacement list, i.e. the tokens the macro is replaced with (before substitution). */
	@JsonIgnore
	public final List<IToken> replacementList;

	/** Where the macro is defined, or null if unknown. */
	@JsonProperty("location")
	public final @Nullable TextRegionLocation macroDeclarationLocation;

	/** The text of the definition after the "define" keyword. */
	@JsonProperty("definition")
	private final String definitionText;

	/** The language of the definition. */
	@JsonProperty("language")
	private final ELanguage language;

	/**
	 * Creates the definition from its text after the "define" keyword (e.g. "FOO 1" or "F(x) x"),
	 * its location and its language.
	 *
	 * @throws IllegalArgumentException
	 *             if the text is no valid macro definition.
	 */
	@JsonCreator
	private MacroDefinition(@JsonProperty("definition") String definitionText,
			@JsonProperty("location") @Nullable TextRegionLocation macroDeclarationLocation,
			@JsonProperty("language") ELanguage language) {
		this(definitionText, CPreprocessingUtils.scanText(definitionText, language, originOf(macroDeclarationLocation), 0, 0),
				macroDeclarationLocation, language);
	}

	/** Creates the definition from its text and the tokens of that text. */
	private MacroDefinition(String definitionText, List<IToken> tokens, @Nullable TextRegionLocation location,
			ELanguage language) {
		this.definitionText = definitionText;
		this.macroDeclarationLocation = location;
		this.language = language;
		if (tokens.isEmpty() || !MACRO_NAME_PATTERN.matcher(tokens.get(0).getText()).matches()) {
			throw new IllegalArgumentException("Macro name missing or invalid in definition: " + definitionText);
		}
		IToken nameToken = tokens.get(0);
		this.macroName = nameToken.getText();
		int bodyStart = 1;
		List<String> parameterNames = new ArrayList<>();
		boolean variadic = false;
		boolean functionMacro = tokens.size() > 1 && tokens.get(1).getType() == ETokenType.LPAREN
				&& tokens.get(1).getOffset() == nameToken.getEndOffset() + 1;
		if (functionMacro) {
			int index = 2;
			boolean expectParameter = true;
			while (true) {
				if (index >= tokens.size()) {
					throw new IllegalArgumentException("Missing ')' in parameter list of macro " + macroName);
				}
				IToken token = tokens.get(index++);
				if (token.getType() == ETokenType.RPAREN && (!expectParameter || parameterNames.isEmpty() || variadic)) {
					break;
				}
				if (variadic) {
					throw new IllegalArgumentException("Expected ')' after '...' in parameter list of macro " + macroName);
				}
				if (expectParameter && token.getType() == ETokenType.ELLIPSIS) {
					parameterNames.add(VA_ARGS);
					variadic = true;
				} else if (expectParameter && MACRO_NAME_PATTERN.matcher(token.getText()).matches()) {
					parameterNames.add(token.getText());
					if (index < tokens.size() && tokens.get(index).getType() == ETokenType.ELLIPSIS) {
						variadic = true;
						index++;
					}
				} else if (!expectParameter && token.getType() == ETokenType.COMMA) {
					expectParameter = true;
					continue;
				} else {
					throw new IllegalArgumentException(
							"Unexpected '" + token.getText() + "' in parameter list of macro " + macroName);
				}
				expectParameter = false;
			}
			bodyStart = index;
		}
		this.isFunctionMacro = functionMacro;
		this.isVariadic = variadic;
		this.parameters = Collections.unmodifiableList(parameterNames);
		this.replacementList = Collections.unmodifiableList(new ArrayList<>(tokens.subList(bodyStart, tokens.size())));
	}

	/** Returns the origin id for tokens of a definition at the given location. */
	private static String originOf(@Nullable TextRegionLocation location) {
		if (location == null) {
			return "";
		}
		return location.getUniformPath();
	}

	/** Returns whether the given token is a "#define" directive. */
	public static boolean isMacroDefinition(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& DEFINE_DIRECTIVE_PATTERN.matcher(token.getText()).find();
	}

	/**
	 * Parses the given "#define" directive token (see {@link #isMacroDefinition(IToken)}). The
	 * tokens of the replacement list keep their positions in the file of the directive.
	 *
	 * @throws IllegalArgumentException
	 *             if the directive is no valid macro definition.
	 */
	public static MacroDefinition fromToken(IToken token) {
		List<IToken> tokens = CPreprocessingUtils.scanDirectiveContent(token);
		if (tokens.isEmpty() || !"define".equals(tokens.get(0).getText())) {
			throw new IllegalArgumentException("No macro definition: " + token.getText());
		}
		String normalizedText = CPreprocessingUtils.normalizeDirectiveText(token.getText());
		int keywordEnd = tokens.get(0).getEndOffset() + 1 - token.getOffset();
		TextRegionLocation location = new TextRegionLocation(token.getOriginId(), token.getOffset(),
				token.getOffset() + token.getText().length(), token.getLineNumber() + 1,
				token.getLineNumber() + StringUtils.countLines(token.getText()));
		return new MacroDefinition(normalizedText.substring(keywordEnd).strip(), tokens.subList(1, tokens.size()),
				location, token.getLanguage());
	}

	/**
	 * Parses the given definition text (the text after "#define", e.g. "FOO 1" or "F(x) x") with
	 * the given location of the definition.
	 *
	 * @throws IllegalArgumentException
	 *             if the text is no valid macro definition.
	 */
	public static MacroDefinition parseMacroDefinition(String defineText, @Nullable TextRegionLocation location,
			ELanguage language) {
		return new MacroDefinition(defineText.strip(), location, language);
	}

	/** Returns the index of the given parameter name or -1 if it is no parameter of this macro. */
	/* package */ int getParameterIndex(String name) {
		if (!isFunctionMacro) {
			return -1;
		}
		return parameters.indexOf(name);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MacroDefinition definition)) {
			return false;
		}
		return definitionText.equals(definition.definitionText) && language == definition.language
				&& Objects.equals(macroDeclarationLocation, definition.macroDeclarationLocation);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(definitionText, language, macroDeclarationLocation);
	}

	/** Returns the definition as directive, e.g. "#define FOO 1". */
	@Override
	public String toString() {
		return "#define " + definitionText;
	}
}
