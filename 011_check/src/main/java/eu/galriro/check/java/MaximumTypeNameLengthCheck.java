/*
 * Reports every type entity in the syntax tree whose name is longer than the configurable maximum,
 * placing each finding on the entity's first line.
 */
package eu.galriro.check.java;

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

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Types names should not be longer than a given value
 */
@Check(id = "cqse-maximum-type-name-length", languages = { ELanguage.JAVA}, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class MaximumTypeNameLengthCheck extends CheckImplementationBase {

	/** Option to define the maximum length */
	@CheckOption(name = "Maximum name length", description = "The maximum allowed length of a type name.")
	private int maximumNameLength = 30;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			processEntity(type);
		}
	}

	private void processEntity(ShallowEntity entity) {
		// Entities without a name are skipped; the test is strictly greater, so with the default
		// of 30 a 30-character name passes and a 31-character one is reported.
		if (entity.getName() != null && entity.getName().length() > maximumNameLength) {
			// The message shows the name formatted as source code, followed by the limit in force,
			// for example 'should not be longer than 30 characters'.
			buildFinding("Name " + MarkupUtils.formatAsSourceCode(entity.getName()) + " should not be longer than "
					+ maximumNameLength + " characters", buildLocation().forEntityFirstLine(entity)).createAndStore();
		}
	}

}
