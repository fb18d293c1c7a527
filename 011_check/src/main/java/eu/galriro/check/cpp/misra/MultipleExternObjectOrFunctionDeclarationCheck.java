/*
 * Reports each extern global declaration in the current file that another file also declares with
 * a matching signature. It reads the global-declarations phase twice: the forward result maps a
 * uniform path to that file's declarations, and the inverted result maps a declaration value to
 * its declarations across files. Both lookups are narrowed to external declarations by
 * limitToExternalDeclarations. For each local extern declaration found in the preprocessed token
 * stream, it gathers the same-valued declarations that isSameExternalDeclaration accepts. It then
 * stores one finding at the local declaration, with the others attached as sibling locations.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.cpp.misra.CppGlobalDeclarationsExtractorPhase.DeclarationSignature;
import eu.galriro.check.cpp.misra.CppGlobalDeclarationsExtractorPhase.GlobalDeclaration;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Check for same declaration of extern object or function in two different files; checkID: cqse-multiple-extern-object-or-function-declaration
 */
@Check(id = "cqse-multiple-extern-object-or-function-declaration", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C}, parameters = {}, phases = {CppGlobalDeclarationsExtractorPhase.class})
public class MultipleExternObjectOrFunctionDeclarationCheck extends CheckImplementationBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws CheckException {

		// The forward lookup is keyed by uniform path, and the wrapper removes non-external
		// declarations from every list it returns.
		Function<String, List<GlobalDeclaration>> uniformPathToLiterals = limitToExternalDeclarations(context.accessPhaseResult(CppGlobalDeclarationsExtractorPhase.class));
		// The inverted lookup is keyed by the declaration value, so a single call reaches every
		// file that declares the same name.
		Function<String, List<GlobalDeclaration>> literalToSiblings = limitToExternalDeclarations(context.accessPhaseInvertedResult(CppGlobalDeclarationsExtractorPhase.class));

		String uniformPath = context.getUniformPath();
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);

		List<GlobalDeclaration> externDeclarationsInFile = uniformPathToLiterals.apply(uniformPath);

		for (GlobalDeclaration externDeclaration : externDeclarationsInFile) {

			// A declaration whose start offset matches no token of the filtered preprocessed
			// stream is skipped. The index serves only as this presence test.
			int tokenIndex = TokenStreamUtils.indexOfByOffset(tokens, externDeclaration.getStartOffset());
			if (tokenIndex == -1) {
				continue;
			}

			List<GlobalDeclaration> sameExternDeclarations = literalToSiblings.apply(externDeclaration.getValue());

			// Entries from the current file are rejected by isSameExternalDeclaration, so the
			// declaration itself never shows up as its own sibling.
			List<TextRegionLocation> otherSiblingLocations = CollectionUtils.filterAndMap(sameExternDeclarations,
					literal -> isSameExternalDeclaration(externDeclaration, literal),
					globalDeclaration -> globalDeclaration.getAdditionalInformation().getLocation());

			if (otherSiblingLocations.isEmpty()) {
				continue;
			}

			String message = "Multiple declarations of " + externDeclaration.getValue();
			TextRegionLocation mainLocation = externDeclaration.getAdditionalInformation().getLocation();
			context.buildFinding(message, mainLocation).addSiblingLocations(otherSiblingLocations).createAndStore();
		}
	}

	// The filter runs after each lookup through andThen, so both phase maps hand back only
	// external declarations to execute.
	private static Function<String, List<GlobalDeclaration>> limitToExternalDeclarations(Function<String, List<GlobalDeclaration>> function) {
		return function.andThen(list -> CollectionUtils.filter(list, GlobalDeclaration::isExternal));
	}

	// Two declarations match only when their uniform paths differ. If both are methods, the
	// parameter-type lists must be equal in order and length, and the return types must be equal.
	// Every other pairing returns true, including an object paired with a method. Example: extern
	// int f(int) in a.c and extern long f(int) in b.c gives false, while extern int x in both
	// files gives true.
	private boolean isSameExternalDeclaration(GlobalDeclaration declarationFirst, GlobalDeclaration declarationSecond) {
		if (Objects.equals(declarationFirst.getUniformPath(), declarationSecond.getUniformPath())) {
			return false;
		}
		DeclarationSignature firstEntity = declarationFirst.getAdditionalInformation().getSignature();
		DeclarationSignature secondEntity = declarationSecond.getAdditionalInformation().getSignature();
		if (firstEntity.entityType() == EShallowEntityType.METHOD && secondEntity.entityType() == EShallowEntityType.METHOD) {
			List<String> firstMethodParamTypes = firstEntity.paramTypes();
			List<String> secondMethodParamTypes = secondEntity.paramTypes();
			String firstMethodReturnType = firstEntity.returnType();
			String secondMethodReturnType = secondEntity.returnType();
			return firstMethodParamTypes.equals(secondMethodParamTypes) && Objects.equals(firstMethodReturnType, secondMethodReturnType);
		}
		return true;
	}

}
