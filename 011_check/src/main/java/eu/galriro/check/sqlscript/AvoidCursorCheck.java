/*
 * Reports a finding for every attribute entity in the SQL Script syntax tree whose subtype is
 * "cursor". execute lists the attributes for the configured code view, and for each match asks
 * getFindingMessage for the text and stores a finding located at that entity.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * <p>
 * Defines a check for finding SQL Script cursor usage.
 * </p>
 *
 */
@Check(id = "cqse-avoid-cursor", languages = ELanguage.SQLSCRIPT,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidCursorCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.ATTRIBUTE);

		for (ShallowEntity attribute : attributes) {
			// The match is exact and case-sensitive, so an attribute with subtype "CURSOR" is not
			// reported.
			if (attribute.getSubtype().equals("cursor")) {
				buildFinding(getFindingMessage(attribute), buildLocation().forEntity(attribute))
						.createAndStore();
			}
		}
	}

	private String getFindingMessage(ShallowEntity findingEntity) {
		String message = "Usage of cursor";

		List<IToken> startToken = findingEntity.ownStartTokens();

		// The name comes from the third start token: with start tokens a, b, c the message is
		// "Usage of cursor 'c'". With two tokens or fewer, only the base text is returned.
		if (startToken.size() > 2) {
			String identifier = startToken.get(2).getText();
			message += " '" + identifier + "'";
		}

		return message;
	}

}
