package eu.galriro.check.python;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Checks that all documentation strings are enclosed with triple quotes */
@Check(id = "cqse-enclose-doc-strings-in-triple-quotes", languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class EncloseDocStringsInTripleQuotesCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Comments are gathered once from the unfiltered token stream, since a filtered view would
		// drop them and only string literals would remain as candidates.
		List<IToken> comments = getPossibleDocStringsWithoutTripleQuote();
		for (ShallowEntity entity : CollectionUtils.filter(
				select("//METHOD | // TYPE"),
				ShallowEntity::hasChildren)) {
			// Lambdas can match the method query yet have no docstring position, so they are
			// skipped.
			if ("lambda".equals(entity.getSubtype())) {
				continue;
			}
			Optional<IToken> comment = findInvalidDocumentationComment(
					entity, comments);
			if (comment.isPresent()) {
				buildFinding(
						"Documentation strings should be enclosed in triple quotes",
						buildLocation().forToken(comment.get())).createAndStore();
			}
		}
	}

	/**
	 * Checks whether the string or comment after the colon of the entity is a
	 * possible documentation comment without triple quotes. If that comment is a
	 * string and not a comment, this is an invalid documentation comment (b/c it is
	 * used and not ignored).
	 */
	private static Optional<IToken> findInvalidDocumentationComment(
			ShallowEntity entity, List<IToken> comments) {
		// The docstring candidate is located relative to the last colon of the header, which ends
		// a def or class line even when annotations or defaults contain colons.
		Optional<IToken> lastColonToken = getFinalColonToken(entity);
		if (!lastColonToken.isPresent()) {
			return Optional.empty();
		}
		List<ShallowEntity> childEntities = entity.getChildren();
		if (childEntities.isEmpty()) {
			return Optional.empty();
		}
		ShallowEntity firstChildEntity = childEntities.get(0);
		List<IToken> startOwnTokens = firstChildEntity.ownStartTokens();
		if (startOwnTokens.isEmpty()) {
			return Optional.empty();
		}
		IToken firstChildToken = startOwnTokens.get(0);
		// The first candidate in stream order wins; a real comment found first means the position
		// holds an ignored comment, so no finding is raised even if a string follows.
		return comments.stream().filter(
				comment -> isDocumentationComment(comment, lastColonToken.get(), firstChildToken))
				.findFirst()
				.filter(comment -> comment.getType() == ETokenType.STRING_LITERAL);
	}

	/** see {@link #findInvalidDocumentationComment(ShallowEntity, List)} */
	private static boolean isDocumentationComment(IToken comment,
			IToken lastColonToken, IToken firstChildToken) {
		// A candidate must start on the line right after the header colon and end no later than
		// the first child token. Example: colon on line 3, string on line 4, passes; string on
		// line 5, rejected.
		return lastColonToken.getLineNumber() == comment.getLineNumber() - 1
				&& comment.getEndOffset() <= firstChildToken.getEndOffset();
	}

	/**
	 * Gets the last colon token from the given entity
	 */
	private static Optional<IToken> getFinalColonToken(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		int colonIndex = TokenStreamUtils.lastTokenMatching(tokens,
				ETokenType.COLON);
		if (colonIndex == -1) {
			return Optional.empty();
		}
		return Optional.of(tokens.get(colonIndex));
	}

	/**
	 * Returns all string literals and comments from {@link #context}
	 */
	private List<IToken> getPossibleDocStringsWithoutTripleQuote()
			throws CheckException {
		// Both comments and string literals are kept so a leading comment can hide a later string
		// in the same position.
		return CollectionUtils
				.filter(context.getTokens(ECodeViewOption.UNFILTERED),
						EncloseDocStringsInTripleQuotesCheck::mayBeDocStringWithoutTripleQuotes);
	}

	/**
	 * Checks whether the token may be a document string, regardless of whether its
	 * enclosed with triple quotes
	 */
	private static boolean mayBeDocStringWithoutTripleQuotes(IToken token) {
		ETokenType type = token.getType();
		return type == ETokenType.STRING_LITERAL
				|| type.getTokenClass() == ETokenType.ETokenClass.COMMENT;
	}

}
