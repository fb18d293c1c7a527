package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.preprocessor.rust.RustAttributeUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A declarative macro defined by {@code macro_rules! name { (matcher) => { transcriber }; ... }}.
 * Instances are immutable, so they can be cached and shared between files and threads.
 */
public final class RustMacroDefinition {

	/** The attribute that exports a macro from its crate. */
	private static final String MACRO_EXPORT_ATTRIBUTE = "macro_export";

	/** The attribute marking compiler-intrinsic macro stubs. */
	private static final String RUSTC_BUILTIN_MACRO_ATTRIBUTE = "rustc_builtin_macro";

	/** The name of the macro. */
	private final String name;

	/** The location of the definition from {@code macro_rules} to its closing bracket. */
	private final TextRegionLocation location;

	/** Whether the definition is annotated with {@code #[macro_export]}. */
	private final boolean exported;

	/**
	 * The crate the definition is attributed to (its name or an alias under which calls may
	 * qualify the macro), or null for definitions of the analyzed crate.
	 */
	private final @Nullable String crateName;

	/** The rules in definition order. */
	private final List<RustMacroRule> rules;

	/** Constructor. */
	private RustMacroDefinition(String name, TextRegionLocation location, boolean exported, @Nullable String crateName,
			List<RustMacroRule> rules) {
		this.name = name;
		this.location = location;
		this.exported = exported;
		this.crateName = crateName;
		this.rules = rules;
	}

	/**
	 * Parses the definition whose {@code macro_rules} token is at the given index of the tokens of
	 * the file with the given uniform path. Returns null if the definition is malformed.
	 */
	public static @Nullable RustMacroDefinition parse(List<IToken> tokens, int macroRulesIndex, String uniformPath) {
		return parse(tokens, macroRulesIndex, uniformPath, null);
	}

	/**
	 * Parses the definition whose {@code macro_rules} token is at the given index of the tokens of
	 * the file with the given uniform path, attributed to the given crate (name or alias), so calls
	 * qualified with it ({@code crate_name::name!(...)}) find it. Returns null if the definition is
	 * malformed.
	 */
	public static @Nullable RustMacroDefinition parse(List<IToken> tokens, int macroRulesIndex, String uniformPath,
			@Nullable String crateName) {
		int bodyStart = findBodyStart(tokens, macroRulesIndex);
		if (bodyStart < 0) {
			return null;
		}
		int bodyEnd = RustMacroRule.findClosingBracket(tokens, bodyStart);
		if (bodyEnd < 0) {
			return null;
		}
		List<RustMacroRule> rules = parseRules(withoutComments(tokens.subList(bodyStart + 1, bodyEnd)));
		if (rules == null) {
			return null;
		}
		IToken first = tokens.get(macroRulesIndex);
		IToken last = tokens.get(bodyEnd);
		TextRegionLocation location = new TextRegionLocation(uniformPath, first.getOffset(), last.getEndOffset() + 1,
				first.getLineNumber() + 1, last.getLineNumber() + StringUtils.countLines(last.getText()));
		String name = tokens.get(RustAttributeUtils.skipComments(tokens, RustAttributeUtils.skipComments(tokens,
				macroRulesIndex + 1) + 1)).getText();
		return new RustMacroDefinition(name, location, hasAttribute(tokens, macroRulesIndex, MACRO_EXPORT_ATTRIBUTE),
				crateName, rules);
	}

	/**
	 * Returns the index after the definition whose {@code macro_rules} token is at the given index
	 * (after the closing bracket of its body and, for bodies in parentheses or square brackets, the
	 * terminating ';'). For malformed definitions, the index after the {@code macro_rules} token is
	 * returned.
	 */
	public static int findDefinitionEnd(List<IToken> tokens, int macroRulesIndex) {
		int bodyStart = findBodyStart(tokens, macroRulesIndex);
		if (bodyStart < 0) {
			return macroRulesIndex + 1;
		}
		int bodyEnd = RustMacroRule.findClosingBracket(tokens, bodyStart);
		if (bodyEnd < 0) {
			return macroRulesIndex + 1;
		}
		int end = bodyEnd + 1;
		if (!"{".equals(tokens.get(bodyStart).getText())) {
			int semicolon = RustAttributeUtils.skipComments(tokens, end);
			if (semicolon < tokens.size() && ";".equals(tokens.get(semicolon).getText())) {
				end = semicolon + 1;
			}
		}
		return end;
	}

	/**
	 * Returns whether the definition whose {@code macro_rules} token is at the given index is
	 * annotated with {@code #[rustc_builtin_macro]}, i.e. is a stub of a macro implemented by the
	 * compiler.
	 */
	public static boolean hasRustcBuiltinMacroAttribute(List<IToken> tokens, int macroRulesIndex) {
		return hasAttribute(tokens, macroRulesIndex, RUSTC_BUILTIN_MACRO_ATTRIBUTE);
	}

	/** Returns the name of the macro. */
	public String getName() {
		return name;
	}

	/** Returns the location of the definition from {@code macro_rules} to its closing bracket. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Returns whether the definition is annotated with {@code #[macro_export]}. */
	public boolean isExported() {
		return exported;
	}

	/**
	 * Returns the crate the definition is attributed to (name or alias), or null for definitions
	 * of the analyzed crate.
	 */
	public @Nullable String getCrateName() {
		return crateName;
	}

	/** Returns a copy of this definition under the given name (e.g. the alias of an import). */
	public RustMacroDefinition withName(String newName) {
		return new RustMacroDefinition(newName, location, exported, crateName, rules);
	}

	/**
	 * Expands a call with the given argument tokens (the tokens inside the delimiters of the call)
	 * by the first matching rule. The resulting tokens have the position of the given call token.
	 * Returns null if no rule matches.
	 */
	public @Nullable List<IToken> expand(List<IToken> arguments, IToken callToken) {
		List<IToken> input = withoutComments(arguments);
		for (RustMacroRule rule : rules) {
			Map<String, RustMacroRule.Binding> bindings = rule.match(input);
			if (bindings != null) {
				return rule.transcribe(bindings, callToken, crateName);
			}
		}
		return null;
	}

	/**
	 * Returns the index of the opening bracket of the body of the definition whose
	 * {@code macro_rules} token is at the given index, or -1 if there is no "! name (" after it.
	 */
	private static int findBodyStart(List<IToken> tokens, int macroRulesIndex) {
		int bang = RustAttributeUtils.skipComments(tokens, macroRulesIndex + 1);
		if (bang >= tokens.size() || !"!".equals(tokens.get(bang).getText())) {
			return -1;
		}
		int nameIndex = RustAttributeUtils.skipComments(tokens, bang + 1);
		if (nameIndex >= tokens.size() || !RustMacroRule.isWord(tokens.get(nameIndex))) {
			return -1;
		}
		int bodyStart = RustAttributeUtils.skipComments(tokens, nameIndex + 1);
		if (bodyStart >= tokens.size() || !RustMacroRule.isOpeningBracket(tokens.get(bodyStart))) {
			return -1;
		}
		return bodyStart;
	}

	/**
	 * Parses the rules {@code (matcher) => {transcriber}} separated by ';' from the comment-free
	 * body tokens. Returns null if the body is malformed.
	 */
	private static @Nullable List<RustMacroRule> parseRules(List<IToken> body) {
		List<RustMacroRule> rules = new ArrayList<>();
		int i = 0;
		while (i < body.size()) {
			if (";".equals(body.get(i).getText())) {
				i++;
				continue;
			}
			int matcherEnd = RustMacroRule.isOpeningBracket(body.get(i)) ? RustMacroRule.findClosingBracket(body, i) : -1;
			if (matcherEnd < 0 || matcherEnd + 2 >= body.size() || !"=>".equals(body.get(matcherEnd + 1).getText())
					|| !RustMacroRule.isOpeningBracket(body.get(matcherEnd + 2))) {
				return null;
			}
			int transcriberEnd = RustMacroRule.findClosingBracket(body, matcherEnd + 2);
			if (transcriberEnd < 0) {
				return null;
			}
			rules.add(new RustMacroRule(body.subList(i + 1, matcherEnd), body.subList(matcherEnd + 3, transcriberEnd)));
			i = transcriberEnd + 1;
		}
		return List.copyOf(rules);
	}

	/** Returns the non-comment tokens of the given tokens. */
	private static List<IToken> withoutComments(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Returns whether one of the outer attributes directly before the item at the given index
	 * contains a token with the given text.
	 */
	private static boolean hasAttribute(List<IToken> tokens, int itemIndex, String attributeName) {
		for (int i = itemIndex - 1; i >= 0; i--) {
			IToken token = tokens.get(i);
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			if (!"]".equals(token.getText())) {
				return false;
			}
			int attributeStart = RustAttributeUtils.findAttributeStartBackward(tokens, i);
			if (attributeStart < 0) {
				return false;
			}
			if (RustAttributeUtils.attributeContainsToken(tokens, attributeStart, attributeName)) {
				return true;
			}
			i = attributeStart;
		}
		return false;
	}
}
