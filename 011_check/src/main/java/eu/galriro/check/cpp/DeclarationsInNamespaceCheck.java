package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks that all top-level declarations in a file are part of a namespace.
 * <p>
 * The following cases are ignored:
 * <ul>
 * <li>Namespaces and meta entities.
 * <li>The main function.
 * <li>Entities preceded by an extern "C" prefix.
 * <li>Definitions qualified with a namespace ({@link #isExplicitOutsideNamespaceDeclaration}).
 * </ul>
 */
@Check(id = "cqse-declarations-in-namespace", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DeclarationsInNamespaceCheck extends CheckImplementationBase {

	/** The name of the main method. */
	private static final String MAIN_FUNCTION_NAME = "main";

	/**
	 * Main execution method for the check.
	 */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> topLevelEntities = context.getAbstractSyntaxTree(getCodeViewOption());
		for (ShallowEntity topLevelEntity : topLevelEntities) {
			// Namespaces themselves are not counted as declarations and excluded.
			if (topLevelEntity.getType() == EShallowEntityType.MODULE
					&& "namespace".equals(topLevelEntity.getSubtype())

					// Preprocessor macros are not counted as declarations and excluded.
					|| topLevelEntity.getType() == EShallowEntityType.META
					|| isSpecialIgnoredCase(topLevelEntity)) {
				continue;
			}
			buildFinding("`" + topLevelEntity.getName() + "` should be part of a namespace",
					buildLocation().forEntity(topLevelEntity)).createAndStore();
		}
	}

	/**
	 * Some types declarations are allowed outside a namespace and they are ignored by this check. Always ignores the
	 * main-functions in their regards.
	 *
	 * @return whether the entity is ignored by this check
	 */
	protected boolean isSpecialIgnoredCase(ShallowEntity entity) {
		// Any method named main is exempt, whatever its signature.
		return entity.getType() == EShallowEntityType.METHOD && MAIN_FUNCTION_NAME.equals(entity.getName())

				// An extern C definition is ignored.
				|| isExternCDefinition(entity)

				// A class or function that has been properly declared outside of a namespace using the identifier.
				|| isExplicitOutsideNamespaceDeclaration(entity);
	}

	/**
	 * Checks for the extern C prefix. This checks if the preceding entity of this entity is an extern C definition
	 * meta tag.
	 * <p>
	 * This is done by looking at the entity immediately preceding this node and checking whether its subtype is the
	 * extern C prefix.
	 */
	private static boolean isExternCDefinition(ShallowEntity entity) {
		ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(entity);
		// The first entity in a file has no predecessor and so cannot be preceded by an extern C
		// prefix.
		if (previousEntity == null) {
			return false;
		}

		// Only the immediately preceding entity is checked, so an extern "C" prefix applies to
		// just the next declaration.
		return previousEntity.getSubtype().equals("extern C prefix");
	}

	/**
	 * Whether a function has been declared outside of the namespace using the identifier. This is equivalent to:
	 *
	 * <pre>
	 * <code>
	 * namespace Foo {
	 * void dynamic_wrap();
	 * }
	 *
	 * void Foo::dynamic_wrap() {
	 *
	 * }
	 * </code>
	 * </pre>
	 */
	private static boolean isExplicitOutsideNamespaceDeclaration(ShallowEntity entity) {
		UnmodifiableList<IToken> startTokens = entity.ownStartTokens();

		List<Integer> sequenceStartingIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(startTokens, 0,
				startTokens.size(), ETokenType.IDENTIFIER, ETokenType.SCOPE, ETokenType.IDENTIFIER);

		for (Integer sequenceStartingIndex : sequenceStartingIndices) {
			// A match of three tokens guarantees index start + 2 exists.
			if (sequenceStartingIndex + 2 > startTokens.size()) {
				continue;
			}

			IToken identifierToken = startTokens.get(sequenceStartingIndex + 2);
			// For "void Foo::dynamic_wrap()" the identifier after "Foo::" equals the entity name,
			// so the definition is exempt; any qualified pair in the start tokens that ends in the
			// name qualifies.
			if (identifierToken.getText().equals(entity.getName())) {
				return true;
			}

		}

		return false;
	}

}
