/*
 * Serves one token element, chosen by path and commit, as a string in one of several
 * representations. getDebugContent looks up the element and passes it to buildRepresentation. That
 * method either returns stored text, tokens or shallow entities directly, or rebuilds source-like
 * text with prettyPrint. prettyPrint restores line breaks from token line numbers and spacing from
 * token offsets, and can run each token through TokenAnonymizer to mask identifiers, comments and
 * literals. For preprocessed tokens, a second, unpreprocessed token list supplies the spacing
 * those tokens had in the source.
 */
package com.melnevo.service.resource.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Endpoints related to TokenElements.
 */
@Path("api/projects/{project}/tokens/debug/content/{uniformPath}")
public class TokenElementDebugService extends ApiBase {
	/**
	 * An unknown path yields a 404, and a missing representation parameter falls back to TEXT.
	 */
	@GET
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(
			summary = "Get token element internals",
			description = "Returns a string representation of a token element, supporting various representations.",
			tags = { "Debugging" }
	)
	public String getDebugContent(
			@PathParam("uniformPath")
			UniformPath uniformPath,

			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit,

			@QueryParam("representation")
			@DefaultValue("TEXT")
			ERepresentation representation
	) throws StorageException {
		TokenElementIndex index = TokenElementIndex.open(
				getProjectStorageSystem(), determineHistoryOption(commit)
		);

		TokenElementInfo element = index.getTokenElementByPath(uniformPath);
		if (element == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return buildRepresentation(element, representation);
	}

	/**
	 * Rewrites token text by class: identifiers go through an IdentifierAnonymizer, while comments
	 * and the listed literal types keep their punctuation but have letters, digits and spaces
	 * replaced by a label. Because buildRepresentation creates a new TokenAnonymizer for each
	 * call, one IdentifierAnonymizer serves all identifiers of a single representation.
	 */
	private static class TokenAnonymizer implements Function<IToken, String> {
		private final IdentifierAnonymizer anonymizer;

		public TokenAnonymizer() {
			this.anonymizer = new IdentifierAnonymizer();
		}

		@Override
		public String apply(IToken token) {
			return switch (token.getType().getTokenClass()) {
				case IDENTIFIER -> anonymizer.anonymize(token.getText());
				case COMMENT -> applyAnonymizationPattern(token, "comment");
				// Tokens outside the identifier and comment classes are matched by exact type. For
				// example, the string literal "Hi 42" becomes "literal", with its quotes kept.
				default -> switch (token.getType()) {
					case STRING_LITERAL -> applyAnonymizationPattern(token, "literal");
					case JSX -> applyAnonymizationPattern(token, "jsx");
					case TEMPLATE_LITERAL -> applyAnonymizationPattern(token, "template");
					case UNTERMINATED_TEMPLATE_LITERAL -> applyAnonymizationPattern(token, "unterminated_template");
					default -> token.getText();
				};
			};
		}
	}

	/**
	 * Defines the different representations of token elements
	 */
	@ExportToTypeScript
	public enum ERepresentation {
		/** The original text of the token element */
		TEXT,

		/** Token representation of the token element */
		TOKEN,

		/** AST of the token element */
		AST,

		/** Unprocessed AST of the token element */
		RAW_AST,

		/** Anonymized text of the token element, where identifiers, comments and literals are anonymized */
		ANONYMIZED,

		/** Preprocessed tokens of the token element*/
		PREPROCESSED,

		/** Preprocessed and anonymized tokens of the token element */
		PREPROCESSED_ANONYMIZED;
	}

	/**
	 * Matches maximal runs of Unicode letters, digits and plain spaces. Quotes, comment markers,
	 * other punctuation and newlines survive anonymization, so an anonymized comment keeps its
	 * line count.
	 */
	private static final Pattern ANONYMIZATION_PATTERN = Pattern.compile("[\\p{L}\\d ]+");

	/**
	 * Gets the requested type of representation for the given file.
	 */
	public static String buildRepresentation(TokenElementInfo element, ERepresentation representation) {
		// ANONYMIZED prints raw tokens and also uses them as the spacing reference. The
		// preprocessed variants print preprocessed tokens and measure spacing against the regular
		// tokens.
		return switch (representation) {
			case TEXT -> element.getText();
			case TOKEN -> StringUtils.concat(element.getTokens(), "\n");
			case AST -> StringUtils.concat(element.getShallowEntitiesWithoutPreprocessorTokens(), "");
			case RAW_AST -> StringUtils.concat(element.getRawShallowEntities(), "");
			case ANONYMIZED -> prettyPrint(element.getRawTokens(), element.getRawTokens(), new TokenAnonymizer());
			case PREPROCESSED -> prettyPrint(
					element.getPreprocessedTokens(), element.getTokens(), IToken::getText
			);
			case PREPROCESSED_ANONYMIZED -> prettyPrint(
					element.getPreprocessedTokens(), element.getTokens(), new TokenAnonymizer()
			);
		};
	}

	/**
	 * Pretty prints the given tokens. The token texts are only modified by the given modifier function; the tokens
	 * themselves are not modified.
	 */
	private static String prettyPrint(
			List<IToken> tokens, List<IToken> originalTokens, Function<IToken, String> tokenTextModifier
	) {
		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);
		StringBuilder prettyPrintedText = new StringBuilder();

		int currentLine = 0;
		for (int i = 0; i < tokens.size(); i++) {
			int distanceToPrevious = calculateDistanceToPreviousToken(tokens, i, originalTokens);
			IToken token = tokens.get(i);
			if (isNoMacro.test(token)) {
				while (token.getLineNumber() > currentLine) {
					prettyPrintedText.append("\n");
					currentLine++;
				}
			}
			// A negative distance, for example when a token sits before its predecessor's end in
			// the source, is clamped to zero spaces.
			prettyPrintedText.append(" ".repeat(Math.max(0, distanceToPrevious)));
			String newTokenText = tokenTextModifier.apply(token);
			prettyPrintedText.append(newTokenText);
			if (isNoMacro.test(token)) {
				currentLine += StringUtils.countCharacter(newTokenText, '\n');
			}
		}
		return prettyPrintedText.toString();
	}

	/** Calculates the pretty printed distance of the current token to the previous. */
	private static int calculateDistanceToPreviousToken(
			List<IToken> tokens, int tokenIndex, List<IToken> originalTokens
	) {
		// Finds the token's first match in originalTokens by offset and origin. If its original
		// predecessor differs from its predecessor in tokens, something was inserted or removed in
		// between, so spacing is measured against the original predecessor. Otherwise, two
		// adjacent non-macro tokens are measured against each other, and any case with a macro
		// token gets one space.
		if (tokenIndex == 0) {
			return 0;
		}

		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);
		IToken token = tokens.get(tokenIndex);
		int originalIndex = CollectionUtils.indexOfFirstMatch(
				originalTokens, candidate -> tokensAreEqual(candidate, token)
		);
		int distanceToPrevious;
		// originalIndex is -1 when nothing matches; both that case and a match at index 0 skip
		// this branch.
		if (originalIndex > 0 && !tokensAreEqual(originalTokens.get(originalIndex - 1), tokens.get(tokenIndex - 1))) {
			IToken previousToken = originalTokens.get(originalIndex - 1);
			// The gap excludes both tokens and subtracts one character per crossed line, since
			// prettyPrint already emitted those breaks. For example, a previous token ending at
			// offset 9 and a token at offset 13 on the same line give 13 - 10 - 0 = 3 spaces.
			int charsInBetween = token.getOffset() - (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber() - (previousToken.getLineNumber());
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else if (isNoMacro.test(token) && isNoMacro.test(tokens.get(tokenIndex - 1))) {
			IToken previousToken = tokens.get(tokenIndex - 1);
			int charsInBetween = token.getOffset() - (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber() - (previousToken.getLineNumber());
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else {
			distanceToPrevious = 1;
		}
		return distanceToPrevious;
	}

	/** Applies the anonymization pattern to the token text */
	private static String applyAnonymizationPattern(IToken token, String replacement) {
		return ANONYMIZATION_PATTERN.matcher(token.getText()).replaceAll(replacement);
	}

	/** Checks whether two tokens are shallow equal. */
	private static boolean tokensAreEqual(IToken token1, IToken token2) {
		// Equality looks only at offset and origin id, so text changes made by preprocessing or by
		// the modifier do not affect matching.
		return token1.getOffset() == token2.getOffset() && token1.getOriginId().equals(token2.getOriginId());
	}
}
