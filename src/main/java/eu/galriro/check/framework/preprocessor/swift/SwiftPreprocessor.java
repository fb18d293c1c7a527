package eu.galriro.check.framework.preprocessor.swift;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorConditional;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Preprocessor for Swift that interprets the conditional compilation blocks ("#if", "#elseif",
 * "#else", "#endif") with the flags and platform conditions of a {@link SwiftCompilerControlConfig}.
 * As done by the C preprocessor, the tokens of inactive branches are replaced by nothing, while the
 * directives of active regions are kept. A directive is either one token holding the whole
 * directive line (e.g. "#if os(iOS)") or a token "#if" (or "#" followed by "if") whose condition is
 * made of the following tokens on the same line.
 */
public class SwiftPreprocessor implements IPreprocessor {

	/** Matches the start of a directive token: the keyword and the rest of the text. */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("#\\s*(if|elseif|else|endif)\\b(.*)",
			Pattern.DOTALL);

	/** The keywords of conditional compilation directives (without "#"). */
	private static final List<String> DIRECTIVE_KEYWORDS = List.of("if", "elseif", "else", "endif");

	/** The configuration. */
	private final SwiftCompilerControlConfig config;

	/** Constructor. */
	public SwiftPreprocessor(SwiftCompilerControlConfig config) {
		this.config = config;
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		return CPreprocessingUtils.applyReplacements(computeReplacements(uniformPath, tokens), tokens);
	}

	/**
	 * Computes the replacements for the given tokens of the file with the given uniform path: the
	 * tokens of inactive branches are replaced by nothing, and directives with an error (e.g. a
	 * malformed condition, which counts as false) are replaced by themselves with the error message.
	 */
	public List<PreprocessorTokenReplacement> computeReplacements(String uniformPath, List<IToken> tokens) {
		return new FileProcessor(uniformPath, tokens).process();
	}

	/** A conditional compilation directive in the tokens. */
	private record Directive(String keyword, String condition, int endIndex) {
	}

	/** Processes the tokens of one file. */
	private final class FileProcessor {

		/** The uniform path of the file. */
		private final String uniformPath;

		/** The tokens of the file. */
		private final List<IToken> tokens;

		/** The replacements computed so far. */
		private final List<PreprocessorTokenReplacement> replacements = new ArrayList<>();

		/** The open conditional blocks, innermost first. */
		private final Deque<PreprocessorConditional> conditionals = new ArrayDeque<>();

		/** The start index of the current inactive region, or -1. */
		private int inactiveStart = -1;

		/** Constructor. */
		private FileProcessor(String uniformPath, List<IToken> tokens) {
			this.uniformPath = uniformPath;
			this.tokens = tokens;
		}

		/** Processes all tokens and returns the replacements. */
		private List<PreprocessorTokenReplacement> process() {
			int index = 0;
			while (index < tokens.size()) {
				Directive directive = parseDirective(index);
				if (directive == null) {
					if (!isActive()) {
						startInactiveRegion(index);
					}
					index++;
					continue;
				}
				if ("if".equals(directive.keyword())) {
					processIf(index, directive);
				} else {
					processBranch(index, directive);
				}
				index = directive.endIndex();
			}
			endInactiveRegion(tokens.size());
			return replacements;
		}

		/** Returns whether the code at the current position is active. */
		private boolean isActive() {
			return conditionals.isEmpty() || conditionals.peekFirst().isActive();
		}

		/** Processes an "#if" directive. */
		private void processIf(int index, Directive directive) {
			if (!isActive()) {
				startInactiveRegion(index);
				conditionals.push(new PreprocessorConditional(false, false));
				return;
			}
			endInactiveRegion(index);
			conditionals.push(new PreprocessorConditional(true, evaluate(index, directive)));
		}

		/** Processes an "#elseif", "#else" or "#endif" directive. */
		private void processBranch(int index, Directive directive) {
			PreprocessorConditional conditional = conditionals.peekFirst();
			if (conditional == null) {
				keepDirective(index, directive, "#" + directive.keyword() + " without #if in " + uniformPath);
				return;
			}
			if (!conditional.isParentActive()) {
				if ("endif".equals(directive.keyword())) {
					conditionals.pop();
				}
				startInactiveRegion(index);
				return;
			}
			endInactiveRegion(index);
			switch (directive.keyword()) {
			case "endif" -> conditionals.pop();
			case "else" -> conditional.enterElse();
			default -> conditional.enterElseIf(() -> evaluate(index, directive));
			}
		}

		/**
		 * Evaluates the condition of the directive at the given index. A malformed condition is
		 * false and keeps the directive with an error message.
		 */
		private boolean evaluate(int index, Directive directive) {
			try {
				return SwiftConditionEvaluator.evaluate(config, directive.condition());
			} catch (IllegalArgumentException e) {
				keepDirective(index, directive, "Could not evaluate condition '" + directive.condition().strip()
						+ "' in " + uniformPath + ": " + e.getMessage());
				return false;
			}
		}

		/** Adds a replacement keeping the tokens of the directive at the given index, with the given error. */
		private void keepDirective(int index, Directive directive, String errorMessage) {
			replacements.add(new PreprocessorTokenReplacement(index, directive.endIndex(),
					tokens.subList(index, directive.endIndex()), errorMessage, new PreprocessorUsageInformation()));
		}

		/** Marks the token at the given index as inactive. */
		private void startInactiveRegion(int index) {
			if (inactiveStart < 0) {
				inactiveStart = index;
			}
		}

		/** Ends the current inactive region (if any) before the given index, replacing it by nothing. */
		private void endInactiveRegion(int index) {
			if (inactiveStart >= 0 && inactiveStart < index) {
				replacements.add(new PreprocessorTokenReplacement(inactiveStart, index, List.of(), null,
						new PreprocessorUsageInformation()));
			}
			inactiveStart = -1;
		}

		/** Returns the directive starting at the given index, or null if there is none. */
		private @Nullable Directive parseDirective(int index) {
			IToken token = tokens.get(index);
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				return null;
			}
			String text = token.getText().stripLeading();
			int conditionStart = index + 1;
			if ("#".equals(text) && index + 1 < tokens.size()
					&& DIRECTIVE_KEYWORDS.contains(tokens.get(index + 1).getText())
					&& tokens.get(index + 1).getOffset() == token.getEndOffset() + 1) {
				text = "#" + tokens.get(index + 1).getText();
				conditionStart = index + 2;
			}
			Matcher matcher = DIRECTIVE_PATTERN.matcher(text);
			if (!matcher.matches()) {
				return null;
			}
			String rest = matcher.group(2);
			if (!rest.isBlank()) {
				return new Directive(matcher.group(1), stripLineComment(rest), index + 1);
			}
			StringBuilder condition = new StringBuilder();
			int end = conditionStart;
			while (end < tokens.size() && tokens.get(end).getLineNumber() == token.getLineNumber()) {
				if (tokens.get(end).getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
					condition.append(tokens.get(end).getText()).append(' ');
				}
				end++;
			}
			return new Directive(matcher.group(1), condition.toString(), end);
		}
	}

	/** Returns the given directive text without a trailing line comment. */
	private static String stripLineComment(String text) {
		int comment = text.indexOf("//");
		if (comment < 0) {
			return text;
		}
		return text.substring(0, comment);
	}
}
