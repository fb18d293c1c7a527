/*
 * Reports C and C++ top-level variables and functions whose name is declared or defined with
 * `static` in one place and without it in another. execute walks the top-level entities and passes
 * variables and function prototypes to processSimpleDeclaration and function definitions to
 * processFunctionDefinition. Both paths end in checkConsistentLinkage, which records the first
 * occurrence of each name in the shared map and compares every later occurrence with it. Because
 * the map is cleared at the start of execute, comparisons never reach across runs.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.Pair;

/** Check: Storage class modifiers `static` should be used consistently for all the declarations of `a` */
@Check(id = "cqse-consistent-storage-class-modifier", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ConsistentStorageClassModifierCheck extends CheckImplementationBase {

	/** Keys: name, Values: entity with a name and info whether there is internal linkage */
	private final Map<String, Pair<ShallowEntity, Boolean>> nameToFirstOccurrenceXLinkage = new HashMap<>();

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void execute() throws CheckException {
		// Reset state left over from a previous execution
		nameToFirstOccurrenceXLinkage.clear();

		List<ShallowEntity> topLevelEntities = context.getAbstractSyntaxTree(getCodeViewOption());

		for (ShallowEntity topLevelEntity : topLevelEntities) {
			// Any other top-level entity type is skipped, so nothing else has its linkage
			// compared.
			if (topLevelEntity.getType() != EShallowEntityType.ATTRIBUTE
					&& topLevelEntity.getType() != EShallowEntityType.METHOD) {
				continue;
			}

			processEntity(topLevelEntity);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {

		// Variables and prototypes can list several comma-separated declarators, so they take the
		// splitting path; a function definition carries a single name. Other method subtypes match
		// neither branch.
		if (entity.getType() == EShallowEntityType.ATTRIBUTE
				|| (entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().equals("function declaration"))) {
			processSimpleDeclaration(entity);
		} else if (entity.getSubtype().equals("function")) {
			processFunctionDefinition(entity);
		}
		// else: function pointer/template/extern "C" function declaration -> just ignore for now

	}


	private void processFunctionDefinition(ShallowEntity entity) throws CheckException {
		checkConsistentLinkage(entity.getName(), specifyInternalLinkage(entity.ownStartTokens()), entity);
	}


	/** Returns true if the declarator or definition list has `static` keyword */
	private static boolean specifyInternalLinkage(List<IToken> tokens) {
		// `static` anywhere in the given tokens counts, so `static int f(void) {` yields true.
		return TokenStreamUtils.contains(tokens, ETokenType.STATIC);
	}

	private void processSimpleDeclaration(ShallowEntity entity) throws CheckException {
		// Splits only on commas outside parentheses, braces and angle brackets, so `static int a =
		// f(1, 2), b` gives two parts, one starting `static int a` and one holding `b`.
		List<List<IToken>> initializerDeclaratorList = TokenStreamUtils.splitWithNesting(entity.ownStartTokens(), ETokenType.COMMA,
				Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LT),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.GT));

		// Only the first part holds the specifiers, so its `static` flag is applied to every
		// declarator in the list; the entity's own name covers this first declarator.
		List<IToken> declaratorSpecifierSequence = initializerDeclaratorList.get(0);
		boolean internalLinkage = specifyInternalLinkage(declaratorSpecifierSequence);

		checkConsistentLinkage(entity.getName(), internalLinkage, entity);

		// Each later part takes its name from its first identifier; a part with no identifier is
		// skipped.
		for (List<IToken> iTokenList : initializerDeclaratorList.subList(1, initializerDeclaratorList.size())) {
			// Find name of variable...
			int index = TokenStreamUtils.firstTokenMatching(iTokenList, ETokenType.IDENTIFIER);
			if (index != -1) {
				String name = iTokenList.get(index).getText();
				checkConsistentLinkage(name, internalLinkage, entity);
			}
		}
	}


	// The first occurrence wins and is never replaced. For declarations that are static, then
	// non-static, then non-static again, the second and third each differ from the first, giving
	// two findings that each pair the first entity with the later one.
	private void checkConsistentLinkage(String name, boolean internalLinkage, ShallowEntity entity) throws CheckException {
		if (nameToFirstOccurrenceXLinkage.containsKey(name)) {
			Pair<ShallowEntity, Boolean> entityIsInternalPair = nameToFirstOccurrenceXLinkage.get(name);
			if (!entityIsInternalPair.getSecond().equals(internalLinkage)) {
				// conflicting storage class modifiers
				createFindingForSiblingEntities("`" + name + "` has conflicting linkage declarations",
						Arrays.asList(entityIsInternalPair.getFirst(), entity));
			}
		} else {
			// First occurrence of this name
			nameToFirstOccurrenceXLinkage.put(name, new Pair<>(entity, internalLinkage));
		}
	}
}
