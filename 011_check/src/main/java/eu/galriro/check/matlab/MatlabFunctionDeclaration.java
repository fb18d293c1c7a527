package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Class which represents an extracted function declaration. Constructing an
 * object through the constructor {@link #MatlabFunctionDeclaration
 * constructor} is only allowed when the input fulfills
 * {@link MatlabFunctionDeclaration#isValidDeclaration isValidDeclaration}. The
 * instance methods can then be used to get relevant information about the
 * function declaration.
 */
public class MatlabFunctionDeclaration {


	/** 
	 * {@link ETokenType}s that are relevant in deducing
	 * a valid function declaration from some existing list of tokens.
	 */
	static final EnumSet<ETokenType> DECLARATION_RELEVANT_TOKEN_TYPES = EnumSet.of(ETokenType.FUNCTION, ETokenType.IDENTIFIER,
			ETokenType.EQ, ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.LBRACK, ETokenType.RBRACK,
			ETokenType.ARRAY_SEPARATOR, ETokenType.COMMA, ETokenType.COMP);
	
	private final List<IToken> declaration;
	private final List<IToken> output;
	private final List<IToken> input;
	private final IToken functionName;
	private final int declarationLeftParenthesisIndex;

	/** Private constructor so that only valid declarations are passed to
	 * the constructor.
	 */
	private MatlabFunctionDeclaration(List<IToken> functionDeclaration) {
		this.declaration = functionDeclaration;
		// This index is -1 when the declaration has no parameter list; the name and input
		// extraction depend on it.
		this.declarationLeftParenthesisIndex = TokenStreamUtils.firstTokenMatching(functionDeclaration, 0, ETokenType.LPAREN);
		// The function name must be computed before the inputs, since both rely on the parenthesis
		// index set just above.
		this.functionName = extractFunctionNameToken();
		this.output = extractFunctionOutputTokens();
		this.input = extractFunctionInputTokens();
	}

	/** Returns a {@link MatlabFunctionDeclaration} instance from the given tokens, if given tokens
	 * represent a valid function declaration, else returns null.
	 */
	public static MatlabFunctionDeclaration of(List<IToken> functionDeclarationTokens) {
		if (!isValidDeclaration(functionDeclarationTokens)) {
			return null;
		}
		return new MatlabFunctionDeclaration(functionDeclarationTokens);
	}

	private static boolean isValidDeclaration(List<IToken> functionDeclarationTokens) {
		TokenPattern argument = new TokenPattern().alternative(ETokenType.COMP, ETokenType.IDENTIFIER);
		TokenPattern argumentList = new TokenPattern().sequence(argument)
				.repeated(ETokenType.ARRAY_SEPARATOR, argument);
		TokenPattern outputPattern = new TokenPattern()
				.optional(ETokenType.LBRACK)
				.optional(argumentList)
				.optional(ETokenType.RBRACK);
		TokenPattern inputPattern = new TokenPattern()
				.sequence(ETokenType.LPAREN)
				.optional(argumentList)
				.sequence(ETokenType.RPAREN);
		// The whole filtered token list must match from start to end. An example is `function [a,
		// ~] = f(x, y)`. The function keyword, the outputs and the inputs are optional.
		TokenPattern pattern = new TokenPattern()
				.beginningOfStream()
				.optional(ETokenType.FUNCTION)
				.optional(outputPattern, ETokenType.EQ)
				.sequence(ETokenType.IDENTIFIER)
				.optional(inputPattern)
				.endOfStream();
		return pattern.matchesAnywhere(functionDeclarationTokens);
	}

	private List<IToken> extractFunctionOutputTokens() {
		int eqIndex = TokenStreamUtils.firstTokenMatching(this.declaration, 0, ETokenType.EQ);
		if (eqIndex != -1) {
			// All identifiers before the equals sign are outputs, e.g. `[a,b] = f(x)` yields a and
			// b; COMP placeholders are not identifiers and are skipped.
			return getIdentifierBetween(0, eqIndex);
		}
		return CollectionUtils.emptyList();
	}

	private List<IToken> extractFunctionInputTokens() {
		if (this.declarationLeftParenthesisIndex != -1) {
			// Inputs are identifiers from the parenthesis to the end, e.g. `f(x,~,y)` yields x and
			// y, so a placeholder does not count toward the parameter count.
			return getIdentifierBetween(this.declarationLeftParenthesisIndex, this.declaration.size());
		}
		return CollectionUtils.emptyList();
	}

	private List<IToken> getIdentifierBetween(int startIndex, int endIndex) {
		return TokenStreamUtils.findAll(this.declaration, startIndex, endIndex, ETokenType.IDENTIFIER).stream()
				.map(this.declaration::get)
				.collect(Collectors.toList());
	}

	private IToken extractFunctionNameToken() {
		if (this.declarationLeftParenthesisIndex != -1) {
			// The name is the last identifier before the parenthesis, which skips output
			// identifiers in `[a] = f(x)`.
			return this.declaration.get(
					TokenStreamUtils.lastTokenMatching(this.declaration, 0, this.declarationLeftParenthesisIndex,
							ETokenType.IDENTIFIER));
		}
		// Without a parameter list the name is the last identifier of the whole declaration.
		return this.declaration.get(TokenStreamUtils.lastTokenMatching(this.declaration, ETokenType.IDENTIFIER));
	}

	/**
	 * Returns the tokens that represent the {@link MatlabFunctionDeclaration}s
	 * output arguments
	 */
	public List<IToken> getFunctionOutputTokens() {
		return output;
	}

	/**
	 * Returns the tokens that represent the {@link MatlabFunctionDeclaration}s
	 * input arguments
	 */
	public List<IToken> getFunctionInputTokens() {
		return input;
	}

	/**
	 * Returns the {@link IToken} that represents the function name in the
	 * function declaration
	 */
	public IToken getFunctionNameToken() {
		return this.functionName;
	}

	private String getFunctionNameText() {
		return this.functionName.getText();
	}

	/**
	 * Returns the list of tokens from which this function declaration
	 * representation was created
	 */
	public List<IToken> getFunctionDeclarationTokens() {
		return this.declaration;
	}

	@Override
	public String toString() {
		String representation = "";
		representation += "==========" + '\n';
		representation += "function\t: " + getFunctionNameText() + '\n';
		representation += "input\t:" + '\n' + "\t "
				+ input.stream().map(IToken::getText).collect(Collectors.toList()) + '\n';
		representation += "output\t:" + '\n' + "\t"
				+ output.stream().map(IToken::getText).collect(Collectors.toList()) + '\n';
		representation += "==========";
		return representation;
	}
}
