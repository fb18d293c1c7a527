/*
 * Reports every C# attribute annotation named SuppressMessage. Each match is passed to the base
 * class's processEntity, which places the finding and takes its text from getFindingMessage.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Detects usages of SuppressMessageAttributes.
 */
@Check(id = "cqse-do-not-use-suppress-message-attribute", languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotUseSuppressMessageAttributeCheck extends EntityFirstLineFindingCheckBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> metaEntities = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.META);

		for (ShallowEntity metaEntity : metaEntities) {
			// Both the subtype and the name must match exactly. The constants sit on the left of
			// equals, so a null subtype or name yields false instead of throwing.
			if ("attribute annotation".equals(metaEntity.getSubtype())
					&& "SuppressMessage".equals(metaEntity.getName())) {
				processEntity(metaEntity);
			}
		}
	}

	@Override
	protected String getFindingMessage(ShallowEntity annotation) {
		// The message is fixed and ignores the annotation passed in.
		return "`SuppressMessageAttribute` should not be used";
	}

}
