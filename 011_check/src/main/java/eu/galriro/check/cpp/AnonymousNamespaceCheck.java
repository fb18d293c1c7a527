/*
 * Reports a finding for each anonymous namespace in a header file: it walks every MODULE entity in
 * the syntax tree and flags the ones whose subtype is "namespace" and whose name is an empty
 * string.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Check for anonymous namespaces in header files.
 */
@Check(id = "cqse-anonymous-namespace", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AnonymousNamespaceCheck extends HeaderFileCheckBase {

	/** {@inheritDoc} */
	@Override
	public void executeHeaderCheck() throws CheckException {
		// The list is flat, so namespaces nested inside other namespaces or types are visited as
		// well as top-level ones.
		List<ShallowEntity> modules = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.MODULE);

		for (ShallowEntity module : modules) {
			// The null test keeps isEmpty from throwing, and a module with no name at all is not
			// reported; only an empty name counts as anonymous.
			if ("namespace".equals(module.getSubtype()) && module.getName() != null && module.getName().isEmpty()) {
				buildFinding("Headers should not contain anonymous namespaces", buildLocation().forEntity(module))
						.createAndStore();
			}
		}
	}

}
