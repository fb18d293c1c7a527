/*
 * Reports ABAP event blocks whose line span exceeds a configurable maximum, 25 by default.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.List;

/**
 * Checks for length of event blocks.
 */
@Check(id = "cqse-no-complex-logic-in-event-block", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoComplexLogicInEventBlockCheck extends CheckImplementationBase {

	/** Maximum length of an event block in number of lines. */
	@CheckOption(name = "Maximum lines in event block", description = "Maximum length of an event block body in number of lines (approximates event block complexity; default: 25).")
	private int maxEventBlockLines = 25;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			// The shared EVENT_TYPES set decides which METHOD subtypes count as event blocks.
			if (AbapCheckUtils.EVENT_TYPES.contains(method.getSubtype())) {
				processEntity(method);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		int length = entity.getEndLine() - entity.getStartLine();
		// The comparison is strict, so a length equal to the maximum is allowed.
		if (length > maxEventBlockLines) {
			buildFinding("Event block is longer than " + maxEventBlockLines + " lines", buildLocation().forEntity(entity))
			.createAndStore();
		}
	}

}
