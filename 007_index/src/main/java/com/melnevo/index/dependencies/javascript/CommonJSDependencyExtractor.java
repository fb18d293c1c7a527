package com.melnevo.index.dependencies.javascript;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.ListMap;

/** Extracts all CommonJS {@code require} dependencies from JavaScript files */
public class CommonJSDependencyExtractor extends ContextAwareJavascriptDependencyExtractor {

	public CommonJSDependencyExtractor(JavascriptDependencyExtractor extractorContext) {
		super(extractorContext);
	}

	/**
	 * Extracts dependency names from {@code require} statements in CommonJS modules.
	 * Resolves dependencies based on the path and the properties of the import statement.
	 *
	 * @param tokenElementInfo The {@link TokenElementInfo} to analyze.
	 * @return A map of dependency names and their locations in the analyzed file.
	 * @see JavascriptDependencyExtractor#resolveSingleDependency(String, String)
	 * @see JavascriptDependencyExtractor#resolveStarDependency(String)
	 */
	@Override
	public ListMap<String, ElementLocation> getDependenciesLocations(TokenElementInfo tokenElementInfo) {
		ListMap<String, ElementLocation> locations = new ListMap<>();
		List<IToken> tokens = tokenElementInfo.getTokens();
		// The bound i + 3 < size guarantees the four tokens require ( 'x' ) exist, so
		// isRequireCall can index up to i + 3 without a range check.
		for (int i = 0; i + 3 < tokens.size(); i++) {
			if (isRequireCall(tokens, i)) {
				String importString = tokens.get(i + 2).getText();
				// The lambda below needs an effectively final copy of i, and i itself is advanced
				// within this iteration.
				int index=i;
				List<String> possiblyIncurredDependency;
				// Index i + 4 is the token right after the closing parenthesis; a following dot
				// and identifier turn this into a single-member import.
				if (callIsFollowedByMemberAccess(tokens, i + 4)) {
					// Token i + 5 is the identifier after the dot, e.g. myFunction in
					// require('m').myFunction.
					possiblyIncurredDependency = extractorContext.resolveSingleDependency(importString, tokens.get(i + 5).getText());
					// Together with the later i += 3 and the loop's i++, this resumes scanning
					// after the member identifier, skipping six tokens in total.
					i+=2;
				} else {
					possiblyIncurredDependency = extractorContext.resolveStarDependency(importString);
				}
				// The location spans from the require identifier to the closing parenthesis, even
				// when a member access follows.
				possiblyIncurredDependency.forEach(type -> locations.add(type, DependencyExtractorBase.createLocation(tokenElementInfo.getUniformPath(), tokens.get(index), tokens.get(index+3))));
				// Skips the matched parenthesis and string literal; with the loop increment,
				// scanning resumes after the closing parenthesis.
				i+=3;
			}
		}
		return locations;
	}

	/**
	 * Check whether a call is followed by a member access. A member access consists of a dot followed by an identifier. For example {@code require('myModule').myFunction}. This method is used to differentiate between a star and single import.
	 * @param tokens The tokens to check.
	 * @param indexOfPossibleMemberAccess The index of the token which could represent a member access.
	 * @return True if there is a member access, false otherwise.
	 */
	private static boolean callIsFollowedByMemberAccess(List<IToken> tokens, int indexOfPossibleMemberAccess) {
		// Checks the bound first because the member access may fall past the end of the token
		// list.
		return indexOfPossibleMemberAccess + 1 < tokens.size() &&
				tokens.get(indexOfPossibleMemberAccess).getType() == ETokenType.DOT &&
				tokens.get(indexOfPossibleMemberAccess + 1).getType() == ETokenType.IDENTIFIER;
	}

	/** Determines whether the token is a require call. Matching is only based on the token sequence. */
	private static boolean isRequireCall(List<IToken> tokens, int i) {
		// The caller ensures i + 3 is in range; the dot check excludes calls like
		// obj.require('x').
		return //if the call is preceded by a dot, it is not a require
				(i == 0 || tokens.get(i - 1).getType() != ETokenType.DOT) &&
				//pattern of the form require('module-identifier')
				tokens.get(i).getType() == ETokenType.IDENTIFIER && //require
						tokens.get(i).getText().equals("require") &&
						tokens.get(i + 1).getType() == ETokenType.LPAREN && // (
						tokens.get(i + 2).getType() == ETokenType.STRING_LITERAL && //'module-identifier'
						tokens.get(i + 3).getType() == ETokenType.RPAREN; // )
	}
}
