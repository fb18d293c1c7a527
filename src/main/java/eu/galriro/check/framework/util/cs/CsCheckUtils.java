package eu.galriro.check.framework.util.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for C# checks: interpolated strings ({@code $"...{expression}..."}), method
 * references (method group conversions) and the program entry point.
 */
public class CsCheckUtils {

	/** The arity stored for method references, whose number of parameters is not known. */
	private static final int UNKNOWN_ARITY = -1;

	/** Token types that can precede a method reference (a method name used as a delegate). */
	private static final Set<ETokenType> METHOD_REFERENCE_PREDECESSORS = EnumSet.of(ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.EQ, ETokenType.LPAREN, ETokenType.COMMA);

	/** Token types that can follow a method reference. */
	private static final Set<ETokenType> METHOD_REFERENCE_SUCCESSORS = EnumSet.of(ETokenType.SEMICOLON,
			ETokenType.RPAREN, ETokenType.COMMA);

	/** Constructor. */
	private CsCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the method is the program entry point, a static method named {@code Main}.
	 */
	public static boolean isMainMethod(ShallowEntity method) {
		return "Main".equals(method.getName())
				&& TokenStreamUtils.containsAny(method.ownStartTokens(), ETokenType.STATIC);
	}

	/**
	 * Returns the interpolation blocks, including their braces (e.g. <code>{Foo(x)}</code>), of the
	 * interpolated string literals among the given tokens, in source order. Escaped braces
	 * (<code>{{</code>) do not start blocks.
	 */
	public static List<String> extractInterpolatedCalls(List<IToken> tokens) {
		List<String> blocks = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.STRING_LITERAL && isInterpolatedString(token.getText())) {
				extractBlocks(token.getText(), blocks);
			}
		}
		return blocks;
	}

	/** Returns whether the literal text is an interpolated string ({@code $"..."}, {@code $@"..."}). */
	private static boolean isInterpolatedString(String text) {
		int quoteIndex = text.indexOf('"');
		return quoteIndex > 0 && text.substring(0, quoteIndex).contains("$");
	}

	/** Adds the brace-enclosed blocks of the interpolated string text to the list. */
	private static void extractBlocks(String text, List<String> blocks) {
		int i = text.indexOf('"') + 1;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '{' && i + 1 < text.length() && text.charAt(i + 1) == '{') {
				i += 2;
			} else if (c == '{') {
				int end = findBlockEnd(text, i);
				blocks.add(text.substring(i, end + 1));
				i = end + 1;
			} else {
				i++;
			}
		}
	}

	/**
	 * Returns the index of the brace closing the block opened at the given index (or the last index
	 * if it is not closed), skipping nested braces and string literals in the expression.
	 */
	private static int findBlockEnd(String text, int openIndex) {
		int depth = 0;
		boolean inString = false;
		for (int i = openIndex; i < text.length(); i++) {
			char c = text.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"' && i > openIndex) {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return text.length() - 1;
	}

	/** Returns the C# tokens of each of the given interpolation blocks. */
	public static List<List<IToken>> tokenizeInterpolatedCalls(List<String> interpolatedCalls) {
		List<List<IToken>> tokenizedCalls = new ArrayList<>();
		for (String call : interpolatedCalls) {
			tokenizedCalls.add(ScannerUtils.getTokens(call, ELanguage.CS, ""));
		}
		return tokenizedCalls;
	}

	/**
	 * Returns the interpolation blocks of the interpolated strings among the tokens that use the
	 * given variable (or member access such as {@code e.StackTrace}) as a whole name.
	 */
	public static List<String> checkForVariableUseInStringInterpolation(List<IToken> tokens, String variable) {
		Pattern usage = Pattern.compile("(?<![\\w.])" + Pattern.quote(variable) + "(?!\\w)");
		return extractInterpolatedCalls(tokens).stream().filter(block -> usage.matcher(block).find()).toList();
	}

	/**
	 * Returns the names of the methods referenced without being called among the tokens (method
	 * group conversions as in {@code button.Click += OnClick;} or {@code Run(Handler)}), each with
	 * an unknown arity of -1.
	 */
	public static SetMap<String, Integer> retrieveMethodReferences(List<IToken> tokens) {
		SetMap<String, Integer> references = new SetMap<>();
		for (int i = 1; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER
					&& METHOD_REFERENCE_PREDECESSORS.contains(tokens.get(i - 1).getType())
					&& METHOD_REFERENCE_SUCCESSORS.contains(tokens.get(i + 1).getType())) {
				references.add(tokens.get(i).getText(), UNKNOWN_ARITY);
			}
		}
		return references;
	}
}
