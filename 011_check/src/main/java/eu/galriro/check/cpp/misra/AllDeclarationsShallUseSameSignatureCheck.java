/*
 * Compares each function entity in the preprocessed syntax tree with the declarations of the same
 * name that CppMethodDeclarationsExtractorPhase collected. processEntity splits those declarations
 * by parameter count and reports a count mismatch once at the entity's signature. For declarations
 * with the same count, it compares each parameter position by name and by a normalized type token
 * list. Each finding lists the differing declarations as sibling locations.
 */
package eu.galriro.check.cpp.misra;

import static eu.galriro.check.cpp.misra.CppMethodDeclarationsExtractorPhase.getLocationOfParameter;

import eu.galriro.check.cpp.misra.CppMethodDeclarationsExtractorPhase.FunctionDeclaration;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks that all declarations of a function use the same number of
 * parameters, the same parameter names and the same parameter types. The
 * declarations are collected by {@link CppMethodDeclarationsExtractorPhase}.
 */
@Check(id = "cqse-all-declarations-shall-use-same-signature", languages = {
		ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },
		phases = { CppMethodDeclarationsExtractorPhase.class })
public class AllDeclarationsShallUseSameSignatureCheck extends CheckImplementationBase {

	// execute also builds the syntax tree from this view, so entity token offsets come from the
	// preprocessed text.
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> abstractSyntaxTree = context.getAbstractSyntaxTree(getCodeViewOption());
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfTypes(abstractSyntaxTree, EnumSet.of(EShallowEntityType.METHOD));
		for (ShallowEntity method : methods) {
			processEntity(method);
		}
	}

	// Entities that LanguageFeatureParser reports as C++ methods are skipped and get no findings.
	private void processEntity(ShallowEntity entity) {
		List<FunctionDeclaration> declarations = getDifferentDeclarationsFrom(entity);
		if (LanguageFeatureParser.CPP.isCppMethod(entity)) {
			return;
		}
		List<List<IToken>> parameters = LanguageFeatureParser.CPP.getSplitParameterTokens(entity);
		// partitioningBy always fills both the true and the false key, even for an empty list. For
		// example, with 2 implementation parameters and declarations of 2 and 3, true holds the
		// 3-parameter one and false holds the 2-parameter one.
		Map<Boolean, List<FunctionDeclaration>> hasDifferentNumberOfParameters = declarations.stream()
				.collect(Collectors.partitioningBy(declaration -> declaration.getParameters().size() != parameters.size()));
		processDeclarationsWithDifferentNumberOfParameters(entity, hasDifferentNumberOfParameters.get(true));
		// Indexing the declarations by i is in range, because the false partition only holds
		// declarations with the same parameter count.
		for (int i = 0; i < parameters.size(); i++) {
			List<IToken> implementationParameter = parameters.get(i);
			processDeclarationsWithDifferentParameterName(i, implementationParameter, hasDifferentNumberOfParameters.get(false));
			processDeclarationsWithDifferentParameterType(i, implementationParameter, hasDifferentNumberOfParameters.get(false));
		}
	}

	/**
	 * Returns all header declarations for the given implementation that do not have
	 * the same start token offset (we don't want to flag the implementation
	 * itself).
	 */
	private List<FunctionDeclaration> getDifferentDeclarationsFrom(ShallowEntity entity) {
		// An unnamed entity cannot be looked up by name, so it is matched with no declarations.
		if (entity.getName() == null) {
			return Collections.emptyList();
		}
		List<FunctionDeclaration> uniformPaths = context
				.accessPhaseInvertedResult(CppMethodDeclarationsExtractorPhase.class).apply(entity.getName());
		// A declaration that starts at the same offset as the entity's first own token is taken to
		// be the entity itself and is dropped.
		return CollectionUtils.filter(uniformPaths, declaration -> entity.ownStartTokens().get(0)
				.getOffset() != declaration.getLocation().getRawStartOffset());
	}

	private void processDeclarationsWithDifferentNumberOfParameters(ShallowEntity mainDeclaration,
			List<FunctionDeclaration> declarationsWithDifferentNumberOfParameters) {
		// One finding covers every declaration with another count, placed at the entity's
		// signature, with each declaration's signature as a sibling.
		if (declarationsWithDifferentNumberOfParameters.size() > 0) {
			String message = "Parameter count differs from other declaration(s)";
			context
					.buildFinding(message,
							CppCheckUtils.extractSignatureLocationFrom(context.getUniformPath(), mainDeclaration))
					.addSiblingLocations(CollectionUtils.map(declarationsWithDifferentNumberOfParameters,
							FunctionDeclaration::getSignatureLocation))
					.createAndStore();
		}
	}

	private void processDeclarationsWithDifferentParameterName(int parameterIndex,
			List<IToken> mainParameter, List<FunctionDeclaration> declarations) {
		IToken implementationParameterName = LanguageFeatureParser.CPP.getVariableNameFromTokens(mainParameter);
		ArrayList<TextRegionLocation> siblingLocations = new ArrayList<>();
		for (FunctionDeclaration declaration : declarations) {
			List<IToken> declarationParameter = declaration.getParameters().get(parameterIndex);
			IToken declarationParameterName =
					LanguageFeatureParser.CPP.getVariableNameFromTokens(declarationParameter);
			// Names count as equal only when both token type and text match.
			if (!TokenUtils.isEqualTypeAndText(implementationParameterName, declarationParameterName)) {
				siblingLocations.add(getLocationOfParameter(declaration.getUniformPath(), declarationParameter));
			}
		}
		// Each parameter position gives at most one finding, however many declarations differ
		// there.
		if (siblingLocations.size() > 0) {
			String message = "Parameter name ``" + getTextOrUndefined(implementationParameterName)
					+ "`` differs from other declaration(s)";
			context
					.buildFinding(message,
							getLocationOfParameter(
									context.getUniformPath(), mainParameter))
					.addSiblingLocations(siblingLocations).createAndStore();
		}
	}

	private void processDeclarationsWithDifferentParameterType(int parameterIndex,
			List<IToken> mainParameter, List<FunctionDeclaration> declarations) {
		// The trailing name is stripped, so that only type tokens are compared and shown in the
		// message.
		mainParameter = removeNameIfPresent(mainParameter);
		ArrayList<TextRegionLocation> siblingLocations = new ArrayList<>();
		for (FunctionDeclaration declaration : declarations) {
			List<IToken> declarationParameter = removeNameIfPresent(declaration.getParameters().get(parameterIndex));
			// Both sides are normalized on each iteration. For example, "short int a" and "short
			// b" both reduce to ["short"].
			if (!removeRedundantTokensAndSort(mainParameter)
					.equals(removeRedundantTokensAndSort(declarationParameter))) {
				siblingLocations.add(getLocationOfParameter(declaration.getUniformPath(), declarationParameter));
			}
		}
		if (siblingLocations.size() > 0) {
			String message = "Parameter type ``"
					+ TokenStreamTextUtils.concatTokenTexts(mainParameter, " ") + "`` differs from other declaration(s)";
			context
					.buildFinding(message,
							getLocationOfParameter(
									context.getUniformPath(), mainParameter))
					.addSiblingLocations(siblingLocations).createAndStore();
		}
	}

	// A one-token parameter is kept whole, so that a type written as a lone identifier is not
	// removed as if it were a name.
	private static List<IToken> removeNameIfPresent(List<IToken> parameters) {
		if (parameters.size() > 1) {
			return TokenStreamUtils.removeAtEnd(parameters, ETokenType.IDENTIFIER);
		}
		return parameters;
	}

	// Used in the message when no name token could be found for the parameter.
	private static String getTextOrUndefined(IToken token) {
		if (token == null) {
			return "<undefined>";
		}
		return token.getText();
	}

	/**
	 * Sorts the token sequences and removes redundant tokens ({@code signed}, {@code int})
	 */
	private static List<String> removeRedundantTokensAndSort(List<IToken> list) {
		List<String> tokenTexts = TokenStreamTextUtils.getTokenTexts(list);
		Collections.sort(tokenTexts);
		// Sorting makes keyword order irrelevant. "signed long int" sorts to [int, long, signed]
		// and reduces to [long], which matches "long". When "char" is present nothing is removed,
		// so "signed char" stays distinct from "char". "int" and "signed int" both become an empty
		// list.
		if (!tokenTexts.contains("char") && (tokenTexts.contains("short") || tokenTexts.contains("int") || tokenTexts.contains("long"))) {
			tokenTexts.remove("int");
			tokenTexts.remove("signed");
		}
		return tokenTexts;
	}
}
