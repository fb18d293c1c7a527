/*
 * Reports macro definitions whose body is longer than a configurable number of lines, 25 by
 * default. The parser gives macros as META entities of subtype "macro".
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

import java.util.List;

/**
 * Checks for length of macros.
 */
@Check(id = "cqse-no-complex-logic-in-macro", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoComplexLogicInMacroCheck extends CheckImplementationBase {

	/** Maximum length of a macro body in number of lines. */
	@CheckOption(name = "Maximum macro lines", description = "Maximum length of a macro body in number of lines (approximates macro complexity; default: 25).")
	private int maxMacroLines = 25;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> metaEntities = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.META);
		for (ShallowEntity metaEntity : metaEntities) {
			if ("macro".equals(metaEntity.getSubtype())) {
				processEntity(metaEntity);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		// Subtracting one more than the event-block check does counts only the lines strictly
		// between the start and end lines. For example, 10 to 37 gives 26 and is reported at the
		// default, while 10 to 36 gives 25 and passes.
		int length = entity.getEndLine() - entity.getStartLine() - 1;
		if (length > maxMacroLines) {
			buildFinding("Macro is longer than " + maxMacroLines + " lines", buildLocation().forEntity(entity))
					.createAndStore();
		}
	}

}
