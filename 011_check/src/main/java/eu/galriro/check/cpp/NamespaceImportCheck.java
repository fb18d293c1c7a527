package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Namespaces should not be imported as a whole.
 */
@Check(id = "cqse-namespace-import", languages = {
		ELanguage.CPP, ELanguage.CPP_MS_CLI }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NamespaceImportCheck extends CheckImplementationBase {

	/** The name of this check. */
	private static final String CHECK_NAME = "Namespaces should not be imported as a whole";

	/** Set of excluded namespaces */
	@CheckOption(name = CHECK_NAME + ": Excluded namespaces", description = "Comma-separated list of namespaces that can be imported as a whole without resulting in a finding.")
	private Set<String> excludedNamespaces = new HashSet<>();

	/** C++ Namespace name separator. */
	private static final String CPP_NAMESPACE_SEPARATOR = "::";

	// Only meta entities whose subtype is exactly "using namespace" are checked, so
	// using-declarations of single names never produce a finding here.
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> metaEntities = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
						EShallowEntityType.META);
		for (ShallowEntity metaEntity : metaEntities) {
			if ("using namespace".equals(metaEntity.getSubtype())) {
				processEntity(metaEntity);
			}
		}
	}

	/**
	 * Extracts imported namespace and creates a finding if it is not excluded and does not contain
	 * a double colon.
	 * 
	 * @param entity
	 *            the current using meta entity
	 */
	private void processEntity(ShallowEntity entity) {
		// Copied into a list so index-based lookups and subList can be used on the entity's
		// tokens.
		List<IToken> tokens = new ArrayList<>(entity.includedTokens());

		int indexOfUsingNamespace = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				ETokenType.USING, ETokenType.NAMESPACE);
		int indexOfSemicolon = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.SEMICOLON);
		// Either marker missing means the tokens do not form a complete using-directive, so
		// nothing is reported.
		if (indexOfUsingNamespace == -1 || indexOfSemicolon == -1) {
			return;
		}
		
		// The name starts two tokens after the start of the USING, NAMESPACE pair and ends before
		// the semicolon, e.g. for "using namespace std ;" it is just "std".
		List<IToken> namespaceTokens = tokens.subList(indexOfUsingNamespace + 2, indexOfSemicolon);
		String namespace = TokenStreamTextUtils.concatTokenTexts(namespaceTokens);
		// A name such as "std::chrono" is qualified and never reported, whatever the exclusion
		// list holds.
		boolean containsNamespaceSeparator = namespace.contains(CPP_NAMESPACE_SEPARATOR);

		// Create finding if namespace is not excluded and does not contain a scope operator which
		// would make it a qualified namespace.
		if (!excludedNamespaces.contains(namespace) && !containsNamespaceSeparator) {
			// The message uses the entity name, while the exclusion test uses the concatenated
			// token text.
			buildFinding("Do not import `" + entity.getName() + "` as a whole",
					buildLocation().forEntity(entity)).createAndStore();
		}
	}

}
