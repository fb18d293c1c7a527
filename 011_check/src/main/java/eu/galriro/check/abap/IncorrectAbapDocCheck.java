/*
 * Checks ABAP Doc comment blocks on method declarations against the method's signature.
 * processComment accepts only a doc-comment token whose second character is '!' and which no
 * earlier call has already consumed. It then gathers the run of doc-comment tokens that follow,
 * locates the entity containing the first token after that run, and gives up unless the entity is
 * a "method declaration". The joined block is rescanned as ABAPDOC tokens, and the names after its
 * @parameter tags are compared with the method's importing parameters plus its returning value.
 * Each name missing on either side yields one finding on the whole block.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The check verifies that abapdoc comments for methods contain no @parameter(s) that are not method parameter(s) and
 * that every importing parameter and the returning value is documented. To prevent numerous findings for nested
 * abapdoc blocks only the outermost abapdoc comment is checked.
 */
@Check(id = "cqse-incorrect-abap-doc-check", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class IncorrectAbapDocCheck extends CommentCheckBase {

	/**
	 * Every doc-comment token gathered into a block is recorded here, so a later call for a
	 * following line of the same block returns at once. The field is static and therefore shared
	 * by every instance of the check.
	 */
	private static final Set<IToken> PROCESSED_COMMENTS = new HashSet<>();

	@Override
	protected void processComment(IToken firstAbapDocLine, int startLine, int endLine)
			throws CheckException {
		// The length test guards charAt(1), and a block line must look like "! text once the
		// leading quote is counted. A token already in PROCESSED_COMMENTS belongs to a block that
		// was handled earlier.
		if (firstAbapDocLine.getText().length() < 2 || firstAbapDocLine.getType() != ETokenType.DOCUMENTATION_COMMENT
				|| firstAbapDocLine.getText().charAt(1) != '!' || PROCESSED_COMMENTS.contains(firstAbapDocLine)) {
			return;
		}
		// The token list and the syntax tree searched in getCommentedEntity both use
		// FILTERED_PREPROCESSED, so the token that follows the block is looked up in the matching
		// tree.
		List<IToken> allTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		// getCommentedEntity fills this list as an out-parameter with the block's tokens, in
		// source order.
		List<IToken> commentTokens = new ArrayList<>();

		// The result is null when the block runs to the end of the token list or no entity
		// contains the following token.
		ShallowEntity commentedEntity = getCommentedEntity(firstAbapDocLine, allTokens, commentTokens).orElse(null);
		if (commentedEntity == null || !commentedEntity.getSubtype().equals("method declaration")) {
			// only comments on method declarations are checked
			return;
		}

		// The lines are joined into one text so the block is rescanned as a whole and its
		// @parameter tags come out as ABAPDOC_TAG tokens.
		String commentText = commentTokens.stream().map(IToken::getText)
				.collect(Collectors.joining(System.lineSeparator()));
		List<IToken> abapDocTokens = ScannerUtils.getTokens(
				LanguageProperties.of(context.getLanguage()).getCommentContent(commentText), ELanguage.ABAPDOC,
				context.getUniformPath());
		checkComment(abapDocTokens, commentedEntity, commentTokens);
	}

	/**
	 * Builds both name sets and hands them on. Comparison is plain String equality, so spelling
	 * and case must match exactly.
	 */
	private void checkComment(List<IToken> abapDocTokens, ShallowEntity relatedEntity, List<IToken> entireComment) {
		Set<String> abapDocParameter = findAbapDocParameter(abapDocTokens);
		Set<String> actualParameter = findMethodParameter(relatedEntity);
		makeFindings(abapDocParameter, actualParameter, entireComment);

	}

	/**
	 * Runs two passes, one per direction. Example: documented {iv_a, iv_b} against actual {iv_a,
	 * iv_c} gives "Obsolete … iv_b" and "Missing … iv_c". Because both inputs are sets, a name
	 * repeated in the comment is reported at most once.
	 */
	private void makeFindings(Set<String> abapDocParameter, Set<String> actualParameter, List<IToken> entireComment) {
		for (String parameter : abapDocParameter) {
			if (!actualParameter.contains(parameter)) {
				buildFinding("Obsolete AbapDoc Tag: `@parameter %s`".formatted(parameter),
						buildLocation().forTokens(entireComment)).createAndStore();
			}
		}

		for (String actualImport : actualParameter) {
			if (!abapDocParameter.contains(actualImport)) {
				buildFinding("Missing AbapDoc Tag for parameter: `%s`".formatted(actualImport),
						buildLocation().forTokens(entireComment)).createAndStore();
			}

		}
	}

	/**
	 * Keeps only parameters that carry an IMPORTING modifier token, then adds the returning-value
	 * name if there is one. Any parameter without that modifier is never required to be
	 * documented.
	 */
	private static Set<String> findMethodParameter(ShallowEntity entity) {
		List<TypedVariable> parameters = LanguageFeatureParser.ABAP.getTypeInfoForMethodParameters(entity,
				entity.includedTokens());
		Set<String> methodImports = new HashSet<>();
		for (var variable : parameters) {
			if (variable.getModifiers().stream().map(IToken::getType).anyMatch(ETokenType.IMPORTING::equals)) {
				methodImports.add(variable.getVariableName());
			}
		}
		findReturnValue(entity).ifPresent(methodImports::add);
		return methodImports;
	}

	private static Set<String> findAbapDocParameter(List<IToken> commentTokens) {
		Set<String> parameterTokens = new HashSet<>();
		for (int i = 0; i < commentTokens.size(); i++) {
			if (commentTokens.get(i).getType() == ETokenType.ABAPDOC_TAG
					&& commentTokens.get(i).getText().equals("@parameter") && i + 1 < commentTokens.size()) {
				parameterTokens.add(commentTokens.get(i + 1).getText());
			}
		}
		return parameterTokens;
	}

	/**
	 * Looks for RETURNING VALUE ( and takes the token three positions after RETURNING. Example:
	 * RETURNING VALUE(rv_result) TYPE i yields rv_result. The first match that has such a token
	 * wins.
	 */
	private static Optional<String> findReturnValue(ShallowEntity entity) {
		List<IToken> declarationTokens = entity.includedTokens();
		for (int matchIndex : TokenStreamUtils.firstTokenOfTypeSequences(declarationTokens, 0, new ETokenType[] {
				ETokenType.RETURNING, ETokenType.VALUE, ETokenType.LPAREN }) ) {
			if (matchIndex + 3 < declarationTokens.size()) {
				return Optional.of(declarationTokens.get(matchIndex + 3).getText());
			}
		}
		return Optional.empty();
	}

	private Optional<ShallowEntity> getCommentedEntity(
			IToken commentToken,
			List<IToken> filteredPreprocessedTokens,
			List<IToken> commentTokens) throws CheckException {
		// Starting at size() means "no non-comment token found", and the method then returns
		// empty.
		int indexOfEnd = filteredPreprocessedTokens.size();
		// Walks forward from the first block line, collecting and marking every consecutive
		// DOCUMENTATION_COMMENT token. The walk stops at the first token of any other type.
		for (int i = filteredPreprocessedTokens.indexOf(commentToken); i < filteredPreprocessedTokens.size(); i++) {
			if (filteredPreprocessedTokens.get(i).getType() != ETokenType.DOCUMENTATION_COMMENT) {
				indexOfEnd = i;
				break;
			}
			commentTokens.add(filteredPreprocessedTokens.get(i));
			PROCESSED_COMMENTS.add(filteredPreprocessedTokens.get(i));
		}
		if (indexOfEnd == filteredPreprocessedTokens.size()) {
			return Optional.empty();
		}
		// The first token after the block decides which entity the comment documents. It is found
		// by searching the tree depth-first for the entity that contains it.
		IToken nextToken = filteredPreprocessedTokens.get(indexOfEnd);
		return ShallowEntityTraversalUtils.findContainingEntityDepthFirst(nextToken,
				super.context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED));
	}
}
