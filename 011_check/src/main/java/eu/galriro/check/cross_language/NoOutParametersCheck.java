/*
 * Reports method parameters that carry the `out` modifier in C#, PL/SQL and ESQL code. execute
 * lists the method entities of the syntax tree, configures the inherited parameter pattern once
 * from that list, then hands each method to the inherited processEntity, except procedures and
 * methods whose start tokens lack an OUT token.
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.cs.NoParameterModifierBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Check that detects parameters with the "out"-modifier. 
 */
@Check(id = "cqse-no-out-parameters", languages = { ELanguage.CS, ELanguage.PLSQL, ELanguage.ESQL },
	parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoOutParametersCheck extends NoParameterModifierBase {

	/** Short name of detected error. */
	protected static final String NAME = "Avoid using `out` on parameters";

	/** Constructor */
	public NoOutParametersCheck() {
		// OUT is the modifier token given to the base, the same token type execute tests for
		// before calling processEntity.
		super(ETokenType.OUT);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType
				(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		// An empty method list returns before the pattern setup, so nothing is configured or
		// reported.
		if (methods.isEmpty()) {
			return;
		}

		// Called once, before the loop, so the pattern is set before any processEntity call.
		setModifiedParametersPatterBasedOnLanguage(methods);

		for (ShallowEntity method : methods) {
			// Procedures are skipped, as are methods whose start tokens contain no `out` token
			if ("procedure".equals(method.getSubtype())
					|| !TokenStreamUtils.contains(method.ownStartTokens(), ETokenType.OUT)) {
				continue;
			}
			processEntity(method);
		}
	}
}
