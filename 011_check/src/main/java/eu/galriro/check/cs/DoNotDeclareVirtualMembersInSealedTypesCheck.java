/*
 * Flags virtual methods declared directly in C# types whose header carries both public and sealed.
 * execute walks the type entities of the syntax tree and skips any type that lacks either
 * modifier. It then passes the type's direct method children to processMethodsInSealedType, which
 * stores one finding per matching method.
 */
package eu.galriro.check.cs;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Do not declare 'virtual' members in 'public sealed' types.
 */
@Check(id = "cqse-do-not-declare-virtual-members-in-sealed-types", languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotDeclareVirtualMembersInSealedTypesCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			// Both tokens must appear among the type's own start tokens, so an "internal sealed
			// class" is skipped because it has no public token.
			if (!TokenStreamUtils.containsAll(type.ownStartTokens(),
					new ETokenType[] { ETokenType.PUBLIC, ETokenType.SEALED })) {
				continue;
			}

			// Only direct children are examined, so methods of a nested type are not attributed to
			// the enclosing type.
			List<ShallowEntity> topLevelMethodsInType = CollectionUtils.filter(type.getChildren(),
					entity -> entity.getType() == EShallowEntityType.METHOD);
			processMethodsInSealedType(topLevelMethodsInType);
		}
	}

	private void processMethodsInSealedType(List<ShallowEntity> methodsInType) {
		for (ShallowEntity method : methodsInType) {
			// The subtype must be exactly "method", which leaves out other method entities such as
			// constructors. A member carrying both virtual and sealed tokens is not reported.
			if (method.getSubtype().equals("method")
					&& TokenStreamUtils.contains(method.ownStartTokens(), ETokenType.VIRTUAL)
					&& !TokenStreamUtils.contains(method.ownStartTokens(), ETokenType.SEALED)) {
				buildFinding("A `sealed` type should not have `virtual` members", buildLocation().forEntity(method))
						.createAndStore();
			}
		}
	}

}
