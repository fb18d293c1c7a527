package eu.galriro.check.framework.preprocessor.rust;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.PreprocessorMacroExpansionTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroRegistry;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Preprocessor for Rust. It evaluates the conditional compilation attributes ({@code #[cfg]},
 * {@code #[cfg_attr]}) against the {@link RustPreprocessorConfig}, dropping inactive code, and
 * expands calls of declarative macros ({@code name!(...)}, {@code name![...]}, {@code name!{...}},
 * possibly path-qualified) by their {@code macro_rules!} definitions, recursively. Of the macros
 * built into the compiler, {@code cfg!}, {@code env!} (for known environment variables) and
 * {@code stringify!} are expanded. Calls of unknown macros and calls no rule matches stay unchanged.
 *
 * <p>
 * This class is crate-agnostic: it only knows the macros defined in the file itself. Subclasses
 * can overlay the configuration per file ({@link #getEffectiveConfig(String)}) and collect macros
 * of other files ({@link #collectMacroDefinitions(List, String, RustMacroRegistry, List)}).
 */
public class RustPreprocessor implements IPreprocessor {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximal nesting of macro expansions (the default recursion limit of the Rust compiler). */
	private static final int MAX_EXPANSION_DEPTH = 128;

	/** The base configuration. */
	protected final RustPreprocessorConfig config;

	/** Constructor. */
	public RustPreprocessor(RustPreprocessorConfig config) {
		this.config = config;
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		return CPreprocessingUtils.applyReplacements(computeReplacementsForFile(uniformPath, tokens), tokens);
	}

	/**
	 * Returns the replacements of the given tokens of the file with the given uniform path: the
	 * removal of inactive code and the expansions of macro calls.
	 */
	public List<PreprocessorTokenReplacement> computeReplacementsForFile(String uniformPath, List<IToken> tokens) {
		RustPreprocessorConfig effectiveConfig = getEffectiveConfig(uniformPath);
		List<PreprocessorTokenReplacement> cfgReplacements = RustCfgProcessor.computeReplacements(tokens,
				effectiveConfig);
		RustMacroRegistry registry = new RustMacroRegistry();
		collectMacroDefinitions(tokens, uniformPath, registry, cfgReplacements);
		return computeReplacements(tokens, uniformPath, registry, effectiveConfig, cfgReplacements,
				new LinkedHashSet<>());
	}

	/**
	 * Returns the registry of the macro definitions visible in the file with the given uniform path
	 * and tokens, as collected for preprocessing it (for debugging macro expansion).
	 */
	public RustMacroRegistry collectDefinitionsForDebugging(String uniformPath, List<IToken> tokens) {
		List<PreprocessorTokenReplacement> cfgReplacements = RustCfgProcessor.computeReplacements(tokens,
				getEffectiveConfig(uniformPath));
		RustMacroRegistry registry = new RustMacroRegistry();
		collectMacroDefinitions(tokens, uniformPath, registry, cfgReplacements);
		return registry;
	}

	/**
	 * Preprocesses the given tokens of a code snippet (scanned for the file with the given uniform
	 * path) with the macros of the given registry and the given configuration. Returns the
	 * replacements for the snippet tokens and the macro definitions used by the expansions.
	 */
	public static SnippetExpansionResult expandWithRegistry(List<IToken> tokens, String uniformPath,
			RustMacroRegistry registry, RustPreprocessorConfig config) {
		Set<RustMacroDefinition> usedDefinitions = new LinkedHashSet<>();
		List<PreprocessorTokenReplacement> replacements = computeReplacements(tokens, uniformPath, registry, config,
				RustCfgProcessor.computeReplacements(tokens, config), usedDefinitions);
		return new SnippetExpansionResult(replacements, usedDefinitions);
	}

	/**
	 * Returns the configuration for the file with the given uniform path. This implementation
	 * returns the base configuration.
	 */
	protected RustPreprocessorConfig getEffectiveConfig(String uniformPath) {
		return config;
	}

	/**
	 * Collects the macro definitions visible in the file with the given uniform path and tokens
	 * into the registry, skipping code in the given ranges replaced by cfg evaluation. This
	 * implementation defines the {@code macro_rules!} definitions of the file itself.
	 */
	protected void collectMacroDefinitions(List<IToken> tokens, String uniformPath, RustMacroRegistry registry,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		for (int i = 0; i < tokens.size(); i++) {
			i = skipPastCfgReplacements(i, cfgReplacements);
			if (i >= tokens.size()) {
				break;
			}
			if (tokens.get(i).getType() == ETokenType.MACRO_RULES) {
				RustMacroDefinition definition = RustMacroDefinition.parse(tokens, i, uniformPath);
				if (definition != null) {
					registry.define(definition);
				}
				i = RustMacroDefinition.findDefinitionEnd(tokens, i) - 1;
			}
		}
	}

	/**
	 * Returns the given token index, or, if it lies in a range replaced by one of the given cfg
	 * replacements, the index after that range (repeatedly, for adjacent ranges). The result may
	 * be the number of tokens.
	 */
	public static int skipPastCfgReplacements(int index, List<PreprocessorTokenReplacement> cfgReplacements) {
		int result = index;
		boolean skipped = true;
		while (skipped) {
			skipped = false;
			for (PreprocessorTokenReplacement replacement : cfgReplacements) {
				if (replacement.replacesOriginalTokenIndex(result)) {
					result = replacement.originalTokensEndIndex;
					skipped = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the cfg replacements plus the expansions of the macro calls outside of them, adding
	 * the used macro definitions to the given set.
	 */
	private static List<PreprocessorTokenReplacement> computeReplacements(List<IToken> tokens, String uniformPath,
			RustMacroRegistry registry, RustPreprocessorConfig config,
			List<PreprocessorTokenReplacement> cfgReplacements, Set<RustMacroDefinition> usedDefinitions) {
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>(cfgReplacements);
		MacroExpander expander = new MacroExpander(uniformPath, registry, config, usedDefinitions);
		for (int i = 0; i < tokens.size(); i++) {
			i = skipPastCfgReplacements(i, cfgReplacements);
			if (i >= tokens.size()) {
				break;
			}
			if (tokens.get(i).getType() == ETokenType.MACRO_RULES) {
				i = RustMacroDefinition.findDefinitionEnd(tokens, i) - 1;
				continue;
			}
			MacroCall call = MacroCall.at(tokens, i);
			if (call == null) {
				continue;
			}
			Expansion expansion = expander.expand(call, tokens, 0);
			if (expansion != null) {
				String definitionPath = "";
				int definitionLine = 0;
				if (expansion.definition() != null) {
					definitionPath = expansion.definition().getLocation().getUniformPath();
					definitionLine = expansion.definition().getLocation().getRawStartLine();
				}
				replacements.add(new PreprocessorMacroExpansionTokenReplacement(call.start(), call.end(),
						expansion.tokens(), new CPreprocessor.PreprocessorUsageInformation(), definitionPath,
						definitionLine));
				i = call.end() - 1;
			}
		}
		return replacements;
	}

	/**
	 * The result of preprocessing a code snippet.
	 *
	 * @param replacements
	 *            the replacements for the snippet tokens (cfg evaluation and macro expansions)
	 * @param usedDefinitions
	 *            the macro definitions used by the expansions (without built-in macros)
	 */
	public record SnippetExpansionResult(List<PreprocessorTokenReplacement> replacements,
			Set<RustMacroDefinition> usedDefinitions) {
	}

	/**
	 * A macro call {@code path::name!(arguments)} in a token list.
	 *
	 * @param start
	 *            the index of the first token of the call (of the path or the name)
	 * @param nameIndex
	 *            the index of the macro name
	 * @param openIndex
	 *            the index of the opening delimiter of the arguments
	 * @param end
	 *            the index after the closing delimiter
	 */
	private record MacroCall(int start, int nameIndex, int openIndex, int end) {

		/** Returns the call whose macro name is at the given index, or null if there is none. */
		private static @Nullable MacroCall at(List<IToken> tokens, int nameIndex) {
			if (tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
				return null;
			}
			int bang = RustAttributeUtils.skipComments(tokens, nameIndex + 1);
			if (bang >= tokens.size() || tokens.get(bang).getType() != ETokenType.NOT) {
				return null;
			}
			int open = RustAttributeUtils.skipComments(tokens, bang + 1);
			if (open >= tokens.size() || !isOpeningBracket(tokens.get(open))) {
				return null;
			}
			int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1,
					List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE),
					List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE));
			if (close < 0) {
				return null;
			}
			return new MacroCall(findPathStart(tokens, nameIndex), nameIndex, open, close + 1);
		}

		/** Returns the index of the first token of the path ending with the name at the given index. */
		private static int findPathStart(List<IToken> tokens, int nameIndex) {
			int start = nameIndex;
			while (true) {
				int separator = previousNonComment(tokens, start - 1);
				if (separator < 0 || tokens.get(separator).getType() != ETokenType.SCOPE) {
					return start;
				}
				int segment = previousNonComment(tokens, separator - 1);
				if (segment < 0 || !isPathSegment(tokens.get(segment))) {
					return separator;
				}
				start = segment;
			}
		}

		/** Returns the first path segment before the name (e.g. the crate), or null for unqualified calls. */
		private @Nullable String getQualifier(List<IToken> tokens) {
			for (int i = start; i < nameIndex; i++) {
				if (isPathSegment(tokens.get(i))) {
					return tokens.get(i).getText();
				}
			}
			return null;
		}

		/** Returns the argument tokens inside the delimiters. */
		private List<IToken> getArguments(List<IToken> tokens) {
			return tokens.subList(openIndex + 1, end - 1);
		}

		/** Returns whether the token may be a segment of a macro path. */
		private static boolean isPathSegment(IToken token) {
			return token.getType() == ETokenType.IDENTIFIER || RustUseImportParser.isLocalPathPrefix(token.getType());
		}

		/** Returns the index of the last non-comment token at or before the given index, or -1. */
		private static int previousNonComment(List<IToken> tokens, int index) {
			int i = index;
			while (i >= 0 && RustAttributeUtils.isComment(tokens.get(i))) {
				i--;
			}
			return i;
		}

		/** Returns whether the token is an opening bracket. */
		private static boolean isOpeningBracket(IToken token) {
			ETokenType type = token.getType();
			return type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE;
		}
	}

	/**
	 * The fully expanded tokens of a macro call.
	 *
	 * @param tokens
	 *            the tokens
	 * @param definition
	 *            the expanded definition, or null for a built-in macro
	 */
	private record Expansion(List<IToken> tokens, @Nullable RustMacroDefinition definition) {
	}

	/** Expands macro calls with the macros of a registry and the built-in macros. */
	private static final class MacroExpander {

		/** The uniform path of the preprocessed file. */
		private final String uniformPath;

		/** The known macro definitions. */
		private final RustMacroRegistry registry;

		/** The configuration for cfg evaluation and environment variables. */
		private final RustPreprocessorConfig config;

		/** The definitions used by expansions. */
		private final Set<RustMacroDefinition> usedDefinitions;

		/** Constructor. */
		private MacroExpander(String uniformPath, RustMacroRegistry registry, RustPreprocessorConfig config,
				Set<RustMacroDefinition> usedDefinitions) {
			this.uniformPath = uniformPath;
			this.registry = registry;
			this.config = config;
			this.usedDefinitions = usedDefinitions;
		}

		/**
		 * Expands the given call in the given tokens at the given nesting depth, including the cfg
		 * attributes and macro calls in the expansion. Returns null if the macro is unknown or no
		 * rule matches.
		 */
		private @Nullable Expansion expand(MacroCall call, List<IToken> tokens, int depth) {
			IToken nameToken = tokens.get(call.nameIndex());
			IToken callToken = tokens.get(call.start());
			List<IToken> arguments = call.getArguments(tokens);
			RustMacroDefinition definition = registry.lookup(nameToken.getText(), call.getQualifier(tokens));
			List<IToken> result;
			if (definition != null) {
				result = definition.expand(arguments, callToken);
				if (result == null) {
					LOGGER.debug("No rule of macro {} matches its call in {} at line {}", nameToken.getText(),
							uniformPath, nameToken.getLineNumber() + 1);
					return null;
				}
				usedDefinitions.add(definition);
			} else {
				result = expandBuiltIn(nameToken.getText(), RustCfgProcessor.withoutComments(arguments), callToken);
				if (result == null) {
					return null;
				}
			}
			result = CPreprocessingUtils.applyReplacements(RustCfgProcessor.computeReplacements(result, config), result);
			return new Expansion(expandNested(result, depth + 1), definition);
		}

		/** Returns the given expansion result with the macro calls in it expanded. */
		private List<IToken> expandNested(List<IToken> tokens, int depth) {
			if (depth >= MAX_EXPANSION_DEPTH) {
				LOGGER.debug("Macro expansion in {} exceeds the nesting limit of {}", uniformPath, MAX_EXPANSION_DEPTH);
				return tokens;
			}
			List<IToken> result = new ArrayList<>(tokens.size());
			for (int i = 0; i < tokens.size(); i++) {
				if (tokens.get(i).getType() == ETokenType.MACRO_RULES) {
					int end = RustMacroDefinition.findDefinitionEnd(tokens, i);
					result.addAll(tokens.subList(i, end));
					i = end - 1;
					continue;
				}
				MacroCall call = MacroCall.at(tokens, i);
				Expansion expansion = null;
				if (call != null) {
					expansion = expand(call, tokens, depth);
				}
				if (expansion == null) {
					result.add(tokens.get(i));
				} else {
					// the path tokens before the name were copied already
					result.subList(result.size() - (i - call.start()), result.size()).clear();
					result.addAll(expansion.tokens());
					i = call.end() - 1;
				}
			}
			return result;
		}

		/**
		 * Expands a call of the built-in macro with the given name and comment-free arguments;
		 * returns null if the macro is no supported built-in macro or cannot be expanded.
		 */
		private @Nullable List<IToken> expandBuiltIn(String name, List<IToken> arguments, IToken callToken) {
			switch (name) {
			case "cfg" -> {
				Boolean value = RustCfgProcessor.evaluatePredicate(arguments, config);
				if (value == null) {
					return null;
				}
				return List.of(createToken(callToken, ETokenType.BOOLEAN_LITERAL, value.toString()));
			}
			case "env" -> {
				if (arguments.isEmpty() || arguments.get(0).getType() != ETokenType.STRING_LITERAL) {
					return null;
				}
				String variableName = arguments.get(0).getText();
				String value = config.getEnvironmentVariable(variableName.substring(1, variableName.length() - 1));
				if (value == null) {
					return null;
				}
				return List.of(createToken(callToken, ETokenType.STRING_LITERAL, toStringLiteral(value)));
			}
			case "stringify" -> {
				String text = TokenStreamTextUtils.concatTokenTexts(arguments, " ");
				return List.of(createToken(callToken, ETokenType.STRING_LITERAL, toStringLiteral(text)));
			}
			default -> {
				return null;
			}
			}
		}

		/** Creates a token with the given type and text at the position of the call token. */
		private static IToken createToken(IToken callToken, ETokenType type, String text) {
			return callToken.newToken(type, callToken.getOffset(), callToken.getLineNumber(), text,
					callToken.getOriginId());
		}

		/** Returns the Rust string literal for the given text. */
		private static String toStringLiteral(String text) {
			return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
	}
}
