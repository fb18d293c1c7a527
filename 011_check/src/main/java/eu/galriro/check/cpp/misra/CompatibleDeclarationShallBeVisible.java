package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Check: reports externally linked function and variable definitions for which no compatible declaration is
 * visible.
 */
@Check(id = "cqse-compatible-declaration-shall-be-visible", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI,
		ELanguage.CPP_MS_CLI,
		ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, phases = CppGlobalDeclarationsExtractorPhase.class)
public class CompatibleDeclarationShallBeVisible extends CheckImplementationBase {

	/** Comma-separated list of function names that should be excluded by this check. */
	@CheckOption(name = "Excluded function names", description = """
			Comma-separated list of function names that are excluded by this check.""")
	private Set<String> excludedFunctionNames = Collections.singleton("main");

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	// Walks top-level entities in order, remembering the previous one so that a function directly
	// following a "template" entity (an explicit specialization) is not processed.
	@Override
	public void execute() throws CheckException {
		// Uses the same filtered, preprocessed view as the extractor phase, so entity names match
		// those of the collected declarations.
		List<ShallowEntity> allTopLevelEntities = context.getAbstractSyntaxTree(getCodeViewOption());
		ShallowEntity prevEntity = null;
		for (ShallowEntity entity : allTopLevelEntities) {
			if (entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().equals("function")) {
				// Template functions reaching this point are explicit specializations of templated function.
				// As we don't care about them, don't analyze them in the following.
				if (prevEntity == null || !prevEntity.getSubtype().equals("template")) {
					processMethodEntity(entity);
				}
			}
			if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
				processAttributeEntity(entity);
			}

			prevEntity = entity;
		}
	}

	// Reports a variable definition with external linkage when no external declaration of the same
	// name is recorded; internally linked variables, class statics and extern declarations without
	// an initializer are skipped.
	private void processAttributeEntity(ShallowEntity entity) throws CheckException {
		if (isInternallyLinked(entity)) {
			return;
		}

		if (isClassVariable(entity)) {
			return;
		}

		// An extern variable with `=` falls through and is treated as a definition, e.g. `extern
		// int x = 1;`.
		if (CppGlobalDeclarationsExtractorPhase.isExternal(entity)) {
			// External variables can have an initializer as external value, so can be an actual definition
			if (!TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.EQ)) {
				// But in most cases there is no initializer and so it is only a declaration, which is skipped
				return;
			}
		}

		if (!isVariableDeclaredPriorDefinition(entity)) {
			buildFinding("No compatible declaration is visible for `" + entity.getName() + "`",
					buildLocation().forTokens(entity.ownStartTokens())).createAndStore();
		}
	}

	/**
	 * Returns {@code true} if an attribute entity is a static class variable
	 * definition (scope identifier).
	 */
	private static boolean isClassVariable(ShallowEntity attributeEntity) {
		List<IToken> entityStartTokens = attributeEntity.ownStartTokens();
		List<Integer> variableDefinition = TokenStreamUtils.firstTokenOfTypeSequences(entityStartTokens, 0,
				ETokenType.SCOPE, ETokenType.IDENTIFIER);

		if (variableDefinition.isEmpty()) {
			return false;
		}

		// Check if the identifier after the scope is the same as the attributeEntity name.
		// `int outer::count = 0;` for example.
		int variableNameTokenIndex = variableDefinition.get(0) + 1;
		return entityStartTokens.size() > variableNameTokenIndex && entityStartTokens.get(variableNameTokenIndex).getText().equals(attributeEntity.getName());
	}


	// Returns false for any extern entity, so an extern definition with an initializer is always
	// reported. Otherwise it needs at least one recorded external declaration of the name; an
	// empty list gives false.
	private boolean isVariableDeclaredPriorDefinition(ShallowEntity attributeEntity) {
		Function<String, List<CppGlobalDeclarationsExtractorPhase.GlobalDeclaration>> declarationsByName = context
				.accessPhaseInvertedResult(CppGlobalDeclarationsExtractorPhase.class);
		List<CppGlobalDeclarationsExtractorPhase.GlobalDeclaration> declarations = declarationsByName
				.apply(attributeEntity.getName());

		return !CppGlobalDeclarationsExtractorPhase.isExternal(attributeEntity)
				&& declarations
						.stream()
						.anyMatch(decl -> decl.isExternal());
	}

	// Unlike variables, any recorded declaration of the name counts here, external or not; only
	// null or empty results are reported.
	private void processMethodEntity(ShallowEntity entity) throws CheckException {
		if (isInternallyLinked(entity)) {
			return;
		}

		if (isClassMethodDefinition(entity)) {
			return;
		}

		// Defaults to only "main", which usually has no prior declaration.
		if (excludedFunctionNames.contains(entity.getName())) {
			return;
		}

		Function<String, List<CppGlobalDeclarationsExtractorPhase.GlobalDeclaration>> declarationsByName = context
				.accessPhaseInvertedResult(CppGlobalDeclarationsExtractorPhase.class);

		List<CppGlobalDeclarationsExtractorPhase.GlobalDeclaration> declarations = declarationsByName
				.apply(entity.getName());
		if (CollectionUtils.isNullOrEmpty(declarations)) {
			buildFinding("No compatible declaration is visible for `" + entity.getName() + "`",
					buildLocation().forTokens(entity.ownStartTokens())).createAndStore();
		}
	}

	// An explicit `extern` token overrides every other linkage heuristic and forces external
	// linkage.
	private boolean isInternallyLinked(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		if (TokenStreamUtils.contains(tokens, ETokenType.EXTERN)) {
			return false;
		}

		return LanguageFeatureParser.CPP.entityHasInternalLinkage(entity) || lineContainsStaticOrConstBeforeEntity(entity);
	}

	// Looks only at tokens before the entity on the same source line; the first token on another
	// line ends the search with false.
	private boolean lineContainsStaticOrConstBeforeEntity(ShallowEntity entity) throws CheckException {
		if (entity.ownStartTokens().isEmpty()) {
			return false;
		}

		// Move backwards from start token in segment to refine.
		// If a static or const modifier resides on the same line, the refinement-segment has internal
		// linkage.
		IToken firstEntityToken = entity.ownStartTokens().get(0);
		int firstEntityTokenLine = firstEntityToken.getLineNumber();

		List<IToken> tokens = context.getTokens(getCodeViewOption());
		// Locates the entity's first token in the full token stream by offset, so the scan can
		// reach modifiers outside the entity's own start tokens.
		int firstEntityTokenIndex = TokenStreamUtils.indexOfByOffset(tokens, firstEntityToken.getOffset());

		// Stops at index 1, so the token at index 0 is never inspected.
		for (int index = firstEntityTokenIndex - 1; index > 0; index--) {
			IToken token = tokens.get(index);

			// If line number changes, there couldn't be a `static` or `const`, because this modifier
			// has to be on the same line as the entity to have internal scope.
			if (token.getLineNumber() != firstEntityTokenLine) {
				return false;
			}

			ETokenType tokenType = token.getType();
			// In C, the `static` modifier gives internal linkage.
			if (context.getLanguage() == ELanguage.C && tokenType == ETokenType.STATIC) {
				return true;
			}
			// Both `static` and `const` on the line count as internal linkage, in every language.
			if (tokenType == ETokenType.STATIC || tokenType == ETokenType.CONST) {
				return true;
			}
		}

		return false;
	}

	// Recognises an out-of-class member definition by the pattern `::` identifier `(` whose
	// identifier equals the entity name, e.g. `void outer::run(float x){}`.
	private static boolean isClassMethodDefinition(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}

		List<IToken> entityStartTokens = entity.ownStartTokens();
		List<Integer> methodDefinitionHeads = TokenStreamUtils.firstTokenOfTypeSequences(entityStartTokens, 0,
				ETokenType.SCOPE, ETokenType.IDENTIFIER, ETokenType.LPAREN);

		if (methodDefinitionHeads.isEmpty()) {
			return false;
		}

		// Check if the identifier after the scope is the same as the entity name.
		// `void outer::run(float x){}` for example.
		int methodNameTokenIndex = methodDefinitionHeads.get(0) + 1;
		return entityStartTokens.size() > methodNameTokenIndex && entityStartTokens.get(methodNameTokenIndex).getText().equals(entity.getName());
	}

}
