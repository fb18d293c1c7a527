package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Debugging functionality of tokenized elements.
 */
@Path("api/projects/{project}/debug/content/{uniformPath}")
public class TokenElementDebugService extends ApiBase {

	/** Describes representations of the element's content. */
	@ExportToTypeScript
	public enum ERepresentation {
		/** text */
		TEXT,
		/** tokens */
		TOKEN,
		/** AST in text form */
		AST,
		/** pre-preprocessed AST in text form */
		RAW_AST,

		/** anonymized representation */
		ANONYMIZED,

		/** represents the preprocessed file */
		PREPROCESSED,

		/** anonymized representation of the preprocessed file */
		PREPROCESSED_ANONYMIZED
	}

	/**
	 * Pattern to use for anonymizing text. Any run of letters, digits and spaces is replaced.
	 */
	private static final Pattern ANONYMIZATION_PATTERN = Pattern.compile("[\\p{L}\\d ]+");

	/**
	 * GET TokenElementInfo of element at path
	 *
	 * @param representation represents the type of output that is generated. Use this to create different perspectives
	 *                       on the data. Default is {@link ERepresentation#TEXT}.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get token element internals", description = "Returns a string representation of a token element, supporting various representations.", tags = {
			"Debugging" })
	public String getDebugContent(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("representation") @DefaultValue("TEXT") ERepresentation representation,
			@QueryParam("pre-commit-id") @Nullable String preCommitId) throws StorageException {
		// A pre-commit id overrides any given t parameter. It targets the latest state
		// (Long.MAX_VALUE) of this user's pre-commit branch for that id.
		if (preCommitId != null) {
			commit = new UnresolvedCommitDescriptor(
					PreCommitUtils.createPrecommitBranchNameForCommitId(getUser().getUsername(), preCommitId),
					Long.MAX_VALUE);
		}

		TokenElementIndex index = TokenElementIndex.open(getProjectStorageSystem(), determineHistoryOption(commit));

		TokenElementInfo tokenElement = index.getTokenElementByPath(uniformPath);
		// A missing element is reported as a 404 rather than returning an empty body.
		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return buildRepresentation(tokenElement, representation);
	}

	/**
	 * Replaces identifiers with generated names (the same identifier always gets the same name) and anonymizes the
	 * text of string literals and comments.
	 */
	private static class TokenAnonymizer implements Function<IToken, String> {

		private final Map<String, String> nameMap = new HashMap<>();

		@Override
		public String apply(IToken token) {

			if (token.getType() == ETokenType.IDENTIFIER
					|| token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER) {
				// The generated name is made unique by the appended map size, since uniqueString
				// alone is not one-to-one (0 and 1 both give "A"). Example: the third new
				// identifier gets "C" + "id2" = "Cid2". The same text always maps back to the name
				// it got first.
				return nameMap.computeIfAbsent(token.getText(), tokenText -> uniqueString(nameMap.size())
						+ "id" + nameMap.size());
			} else if (token.getType() == ETokenType.STRING_LITERAL) {
				// Only runs of letters, digits and spaces are replaced, so quotes, escapes and
				// punctuation keep the literal's shape visible.
				return ANONYMIZATION_PATTERN.matcher(token.getText()).replaceAll("literal");
			} else if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				return ANONYMIZATION_PATTERN.matcher(token.getText()).replaceAll("comment");
			} else {
				return token.getText();
			}

		}

	}

	/**
	 * Builds the requested string representation of the given token element.
	 */
	public static String buildRepresentation(TokenElementInfo tokenElement, ERepresentation representation) {
		switch (representation) {
		case TEXT:
			return tokenElement.getText();
		case TOKEN:
			return StringUtils.concat(tokenElement.getTokens(), "\n");
		case AST:
			return StringUtils.concat(tokenElement.getShallowEntitiesWithoutPreprocessorTokens(), "");

		case RAW_AST:
			return StringUtils.concat(tokenElement.getRawShallowEntities(), "");
		case ANONYMIZED:
			// The raw tokens serve both as the printed tokens and as the distance reference,
			// because nothing has been stripped from them.
			return prettyPrint(tokenElement.getRawTokens(), tokenElement.getRawTokens(), new TokenAnonymizer());
		case PREPROCESSED:
			return prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(), IToken::getText);
		case PREPROCESSED_ANONYMIZED:
			return prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(), new TokenAnonymizer());
		default:
			// This is reached only if a new constant is added to ERepresentation without a
			// matching case here.
			throw new IllegalArgumentException("Unknown representation: " + representation);
		}
	}
	

	/**
	 * Returns a unique string for the given index, based on a simple conversion algorithm. Automatically increases the
	 * length of the string for large indices.
	 */
	private static String uniqueString(int index) {
		CCSMAssert.isTrue(index >= 0, "indices must be non-negative");
		if (index == 0) {
			return "A";
		}
		StringBuilder sb = new StringBuilder();
		int uppercaseRange = ('Z' - 'A');
		// The base is 'Z' - 'A' = 25, so 'Z' is never produced and digits come out least
		// significant first. Example: 30 gives 'F' (30 % 25 = 5) then 'B' (1), so "FB".
		for (; index > 0; index /= uppercaseRange) {
			sb.append((char) ('A' + (index % uppercaseRange)));
		}
		return sb.toString();
	}

	/**
	 * Prints all tokens of the given token sequence, sensibly formatted with spaces between tokens and newlines where
	 * needed. Each token is represented by a string, which is calculated by calling the given function. The original
	 * tokens are passed only to calculate the distances between these tokens.
	 */
	private static String prettyPrint(List<IToken> tokens, List<IToken> originalTokens,
			Function<IToken, String> tokenTextModifier) {
		Predicate<IToken> isNoMacro = CPreprocessor.IS_MACRO_TOKEN.negate();
		StringBuilder prettyPrintedText = new StringBuilder();
		int currentLine = 0;

		for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
			int distanceToPrevious = calculateDistanceToPreviousToken(tokens, tokenIndex, originalTokens);
			IToken token = tokens.get(tokenIndex);

			// Only non-macro tokens carry real line numbers, so only they advance the output to
			// their source line. Macro tokens stay on the current line.
			if (isNoMacro.test(token)) {
				while (token.getLineNumber() > currentLine) {
					prettyPrintedText.append("\n");
					currentLine++;
				}
			}

			// Negative distances can occur when tokens overlap or come out of order after
			// preprocessing. In that case no spaces are written.
			prettyPrintedText.append(" ".repeat(Math.max(0, distanceToPrevious)));
			String newTokenText = tokenTextModifier.apply(token);
			prettyPrintedText.append(newTokenText);

			if (isNoMacro.test(token)) {
				// Multi-line tokens such as block comments already emit their own line breaks.
				// Counting them here keeps currentLine in step, so the padding loop does not add
				// extra blank lines.
				currentLine += StringUtils.countCharacter(newTokenText, '\n');
			}
		}
		return prettyPrintedText.toString();
	}

	/**
	 * Returns the number of characters between the token at the given index in the list sequence and the token before
	 * that (at the previous index). The original tokens are required to calculate these distances.
	 */
	private static int calculateDistanceToPreviousToken(List<IToken> tokens, int tokenIndex,
			List<IToken> originalTokens) {
		// The first token has no predecessor, so it gets no leading spaces.
		if (tokenIndex == 0) {
			return 0;
		}

		Predicate<IToken> isNoMacro = CPreprocessor.IS_MACRO_TOKEN.negate();
		IToken token = tokens.get(tokenIndex);
		// The token is looked up by offset and origin rather than by identity, since preprocessed
		// tokens may be different objects. If there is no match, the index is -1 and the first
		// branch is skipped.
		int originalIndex = CollectionUtils.indexOfFirstMatch(originalTokens,
				originalToken -> tokensAreEqual(originalToken, token));

		int distance;

		if (originalIndex > 0 && !tokensAreEqual(originalTokens.get(originalIndex - 1), tokens.get(tokenIndex - 1))) {
			// The previous token does not equal the token preceding the given token in the original
			// file contents, so we must assume that certain parts were stripped out (e.g., an if
			// directive is false and is stripped out)

			IToken previousToken = originalTokens.get(originalIndex - 1);
			// The gap is measured against the token that preceded this one in the unstripped
			// original, which bridges the removed region. The + 1 turns the inclusive end offset
			// into the first character after it.
			int charsInBetween = (token.getOffset() - (previousToken.getEndOffset() + 1));
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			// Each line break counts as one character in the offset gap, but line breaks are
			// written separately by prettyPrint, so they are subtracted here. The result can be
			// negative, which the caller clamps to zero.
			distance = charsInBetween - linebreaksInBetween;

		} else if (isNoMacro.test(token) && isNoMacro.test(tokens.get(tokenIndex - 1))) {
			// The tokens line numbers and character offsets are valid, so we can just use these to
			// calculate the distance with the correct line breaks
			IToken previousToken = tokens.get(tokenIndex - 1);

			int charsInBetween = (token.getOffset() - (previousToken.getEndOffset() + 1));
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			distance = charsInBetween - linebreaksInBetween;
		} else {
			// at least one of the tokens is a macro token and therefore has no valid character offset
			// so we have to assume, that each token is separated by at least one character
			distance = 1;
		}

		return distance;
	}

	private static boolean tokensAreEqual(IToken token1, IToken token2) {
		return token1.getOffset() == token2.getOffset() && token1.getOriginId().equals(token2.getOriginId());
	}

}
