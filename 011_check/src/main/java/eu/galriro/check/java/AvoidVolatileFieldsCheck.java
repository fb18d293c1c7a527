/*
 * Reports every field declaration in Java or C# whose own start tokens include the `volatile`
 * keyword, with one finding per field that names it.
 */
package eu.galriro.check.java;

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

/**
 * {@link Check} that avoids {@code volatile} fields.
 */
@Check(id = "cqse-avoid-volatile-fields", languages = { ELanguage.JAVA,
		ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidVolatileFieldsCheck extends CheckImplementationBase {
	@Override
	public void execute() throws CheckException {
		// Only attribute entities are listed, so local variables and parameters are never
		// examined.
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.ATTRIBUTE);

		for (ShallowEntity attribute : attributes) {
			// The match is on token type, so the word `volatile` inside a string literal, which is
			// a string token, does not trigger a finding.
			if (TokenStreamUtils.contains(attribute.ownStartTokens(), ETokenType.VOLATILE)) {
				processEntity(attribute);
			}
		}
	}

	/** Process the given entity. */
	private void processEntity(ShallowEntity entity) {
		// The finding covers the whole field entity, and the message puts the field name in
		// backticks, e.g. "Avoid marking `counter` as `volatile`".
		buildFinding("Avoid marking `" + entity.getName() + "` as `volatile`", buildLocation().forEntity(entity))
				.createAndStore();
	}
}
